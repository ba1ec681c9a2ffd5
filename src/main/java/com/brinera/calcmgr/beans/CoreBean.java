package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.CalcType;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.ICoreBean;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlObject;
import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

import java.awt.Dimension;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This object represents the base class for all the core objects.
 * 
 */

public class CoreBean implements IGenerator, Serializable, Cloneable, Comparable<Object>, IVariableHandler, ITextHandler,
		ICoreBean {
	static final long serialVersionUID = 825327309563755469L;
	// ------------------------------------------------------------------------------

	public final static CoreBean[] EMPTY_COREBEANS = new CoreBean[0];

	/**
	 * Shared mutable instance: callers must not change its width or height.
	 */
	public final static Dimension SINGLE_DIMENSION = new Dimension(1, 1);
	private final static Dimension EMPTY_DIMENSION = new Dimension(0, 0);

	/**
	 * Static counter shared by every bean; it only counts down.
	 */
	protected static int tempId = 0;

	// field length
	public final static int NAME_LENGTH = 50;
	public final static int DESCRIPTION_LENGTH = 255;
	public final static int USER_LENGTH = 255;
	public final static int LOCATION_LENGTH = 255;
	public final static int PLANTYPE_LENGTH = 255;
	public final static int ACTION_LENGTH = 10;

	protected static final String ID_COMMENT_TAG = "ID:"; //$NON-NLS-1$
	protected static final String NAME_COMMENT_TAG = "NAME:"; //$NON-NLS-1$
	protected static final String CAPTION_COMMENT_TAG = "CAPTION:"; //$NON-NLS-1$

	public int id = 0; // $NON-NLS-1$
	public String name = ""; //$NON-NLS-1$
	public String upperName = ""; //$NON-NLS-1$
	public String description = ""; //$NON-NLS-1$
	public Timestamp created = null; // createDate
	public String modifiedBy; // modifiedBy //$NON-NLS-1$
	public Timestamp lastModified = null; // modifyDate
	public Timestamp startDate = null;
	public Timestamp endDate = null;
	public String lockedBy = null; // locked_by //$NON-NLS-1$
	public boolean editable = true;// editable //$NON-NLS-1$
	public String owner;
	public int objectTypeID; // objtypeid
	public int productType = 0; // product type
	public Properties property = null; // properties
	public String openForEditingBy;
	public boolean isOpenForEditing;
	public String body = null;
	public String location = ""; //$NON-NLS-1$
	public String locationSubtype = ""; //$NON-NLS-1$
	public int validateStatus = 1;
	public int deployStatus = 1;

	private String displayLabel = null;
	protected ArrayList<Object> children = null;
	public boolean childrenInitialized = false;
	/**
	 * Transient fields are not serialized. After default deserialization they hold Java defaults
	 * (false, null, 0), not these initializers. clone() copies most of them across explicitly.
	 */
	protected transient boolean isDirty = false;
	protected String beanKey = ""; //$NON-NLS-1$
	protected int tmpId = 0;
	protected transient boolean needsValidationStatusUpdate = true;
	protected transient String deployApplication = null;
	protected transient String deployPlanType = null;
	protected boolean flowEnabled = true;
	protected transient DebugLineData debugData;
	protected transient boolean hasFormula = false;
	protected transient boolean hasTemplate = false;
	protected transient boolean updatedDimensionality = false;
	protected transient long accessTime = System.currentTimeMillis();

	// ------------------------------------------------------------------------------

	/**
	 * Is the object specific type
	 * 
	 * @param type
	 *            type to check
	 * @return true if this object is of the specific type, otherwise false
	 */
	@Override
	public boolean isType(int type) {
		return getObjectType() == type;
	}

	/**
	 * Get id of the object
	 * 
	 * @return ID number from the object
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Set id of the object
	 * 
	 * @param id
	 *            to set
	 * @return original id
	 */
	public int setId(int id) {
		// Children are loaded before the id changes, so readChildren sees the bean as it was. Once
		// loaded, later calls do not reload, so clearing the id keeps the current children.
		if (id == 0) {
			initializeChildren();
		}
		int oldId = this.id;
		this.id = id;
		return oldId;
	}

	/**
	 * Get the name of the object
	 * 
	 * @return name of the object
	 */
	@Override
	public String getName() {
		return checkEmptyString(name);
	}

	/**
	 * Set the name of the object
	 * 
	 * @param newName
	 *            to set
	 */
	public void setName(String newName) {
		// Null becomes "", and surrounding spaces are removed. upperName is kept in step because
		// compareTo, equals and hashCode use it.
		name = checkEmptyString(newName).trim();
		setUpperName(name);
	}

	/**
	 * Get the upper name of the object
	 * 
	 * @return upper name of the object
	 */
	@Override
	public String getUpperName() {
		// The normalized value is written back, so after this call the field is not null.
		return upperName = checkEmptyString(upperName);
	}

	public void setUpperName(String newUpperName) {
		upperName = checkEmptyString(newUpperName).toUpperCase();
	}

	/**
	 * Get the description of the object
	 * 
	 * @return description of the object
	 */
	@Override
	public String getDescription() {
		return description = checkEmptyString(description);
	}

	/**
	 * Get the comment of the object
	 * 
	 * @return comment of the object
	 */
	@Override
	public String getComment() {
		initializeProperty();
		return PropertyUtil.getProperty(property, "comment", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setComment(String comment) {
		PropertyUtil.setProperty(createProperties(), "comment", comment); //$NON-NLS-1$
	}

	/**
	 * Set the description of the object
	 * 
	 * @param desc
	 *            description to set
	 */
	public void setDescription(String desc) {
		desc = checkEmptyString(desc);
		// maximum is 255 character
		if (desc.length() > DESCRIPTION_LENGTH) {
			// Example: a 300-character description keeps its first 255 characters.
			desc = desc.substring(0, DESCRIPTION_LENGTH);
		}

		description = desc;
	}

	@Override
	public String getCaption() {
		initializeProperty();
		return PropertyUtil.getProperty(property, "caption", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void setCaption(String caption) {
		PropertyUtil.setProperty(createProperties(), "caption", caption); //$NON-NLS-1$
	}

	/**
	 * Get the modifiedBy user of the object
	 * 
	 * @return modifiedBy user of the object
	 */
	@Override
	public String getModifiedBy() {
		return modifiedBy = checkEmptyString(modifiedBy);
	}

	/**
	 * Set the modifiedBy user of the object
	 * 
	 * @param user
	 *            to set
	 */
	public void setModifiedBy(String user) {
		modifiedBy = checkEmptyString(user);
	}

	@Override
	public long getLastModified() {
		if (lastModified == null) {
			return 0;
		}
		return lastModified.getTime();
	}

	@Override
	public Timestamp getModifiedTimestamp() {
		return lastModified;
	}

	/**
	 * Set the last modified time of the object
	 * 
	 * @param lastModified
	 *            time to set
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = new Timestamp(lastModified);
	}

	public void setLastModified(Timestamp lastModified) {
		this.lastModified = lastModified;
	}
	
	public Timestamp getStartDate(){
		return this.startDate;
	}
	
	public void setStartDate(long startDate){
		this.startDate = new Timestamp(startDate);
	}
	
	public void setStartDate(Timestamp startDate){
		this.startDate = startDate;
	}
	
	public Timestamp getEndDate(){
		return this.endDate;
	}
	
	public void setEndDate(long endDate){
		this.endDate = new Timestamp(endDate);
	}
	
	public void setEndDate(Timestamp endDate){
		this.endDate = endDate;
	}
	
	public void setNeedsValidationStatusUpdate(boolean needsValidationStatusUpdate) {
		this.needsValidationStatusUpdate = needsValidationStatusUpdate;
	}

	@Override
	public boolean getNeedsValidationStatusUpdate() {
		return this.needsValidationStatusUpdate;
	}

	@Override
	public long getCreateDate() {
		if (created == null) {
			return 0;
		}
		return created.getTime();
	}

	@Override
	public Timestamp getCreateTimestamp() {
		return created;
	}

	/**
	 * Set the created time of the object
	 * 
	 * @param created
	 *            time to set
	 */
	public void setCreateDate(long created) {
		this.created = new Timestamp(created);
	}

	public void setCreateDate(Timestamp created) {
		this.created = created;
	}

	/**
	 * Get the user that the object is locked by
	 * 
	 * @return the locked by user of the object
	 */
	@Override
	public String getLockedBy() {
		return lockedBy = checkEmptyString(lockedBy);
	}

	/**
	 * Set the locked by user of the object
	 * 
	 * @param user
	 *            to set
	 */
	@Override
	public void setLockedBy(String user) {
		lockedBy = checkEmptyString(user);
	}

	@Override
	public boolean isLocked() {
		return !Util.isEmpty(lockedBy);
	}

	@Override
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Set the editable flag of the object
	 * 
	 * @param editable
	 *            to set
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Get the product id of the object
	 * 
	 * @return product id of the object
	 */
	@Override
	public int getProductID() {
		return productType;
	}

	/**
	 * get the product name from product ID
	 * 
	 * @return product name, such as HFM, Planning and Essbase
	 */
	@Override
	public String getProductType() {
		// A product id of 0 means no product is picked.
		if (productType == 0) {
			return ""; // show nothing when there is no location pick
		}
		
		return checkEmptyString(Product.getProductName(productType));
	}

	/**
	 * Set the product id of the object
	 * 
	 * @param id
	 *            to set
	 */
	public void setProductID(int id) {
		productType = id;
	}

	/**
	 * Get the object type of the object
	 * 
	 * @return the object type of the object
	 */
	@Override
	public int getObjectType() {
		return objectTypeID;
	}

	/**
	 * Set the object type of the object
	 * 
	 * @param objectType
	 *            to set
	 */
	public void setObjectType(int objectType) {
		objectTypeID = objectType;
	}

	/**
	 * Set the location of the object
	 * 
	 * @param loc
	 *            location to set
	 */
	public void setLocation(String loc) {
		// Null is kept here; getLocation turns it into "" and stores that back.
		location = loc != null ? loc.trim() : null;
	}

	/**
	 * Get the location of the object, remove any leading and tailing spaces
	 * 
	 * @return location of the object
	 */
	@Override
	public String getLocation() {
		return location = checkEmptyString(location);
	}

	/**
	 * Set the plan type of the object
	 * 
	 * @param planType
	 *            to set
	 */
	public void setPlanType(String planType) {
		locationSubtype = planType != null ? planType.trim() : null;
	}

	/**
	 * Get the plan type of the object, remove any leading and tailing spaces
	 * 
	 * @return plan type of the object
	 */
	@Override
	public String getPlanType() {
		return locationSubtype = checkEmptyString(locationSubtype);
	}

	@Override
	public String getScopeName() {
		return Util.getScopeName(productType, getLocation(), getPlanType(), getName(), getCaption());
	}

	@Override
	public String getScopeLocation() {
		String loc = getLocation();
		String pType = getPlanType();

		// No location
		if (loc.length() == 0) {
			return ""; //$NON-NLS-1$
		}

		// Location and Plan Type
		if (Product.getProduct(this).supportPlanTypes(-1)) {
			if (pType.length() == 0) {
				return loc;
			}
			return loc + "." + pType; //$NON-NLS-1$
		}

		return loc;
	}

	@Override
	public String toString() {
		String s = getScopeName();
		return RepoObjTypes.getObjectType(getObjectType()) + ":" + s; //$NON-NLS-1$
	}

	/**
	 * Get the image name of the object
	 * 
	 * @return image name of the object
	 */
	@Override
	public String getImageName() {
		return getProperty("image"); //$NON-NLS-1$
	}

	/**
	 * Set the image name of the object
	 * 
	 * @param imageName
	 *            to set
	 */
	public void setImageName(String imageName) {

		PropertyUtil.setProperty(createProperties(), "image", imageName); //$NON-NLS-1$

	}

	/**
	 * copy the core data
	 * 
	 * @param toBean
	 */
	public void copyCoreData(CoreBean toBean) {
		// setId runs first. Copying an id of 0 therefore makes toBean load its own children before
		// anything else is set. setName already derives upperName; the next line then overwrites
		// it with this bean's upperName.
		toBean.setId(this.id);
		toBean.setName(this.name);
		toBean.setUpperName(this.upperName);
		toBean.setDescription(this.description);
		toBean.setModifiedBy(this.modifiedBy);
		toBean.setLastModified(this.getLastModified());
		toBean.setCreateDate(this.getCreateDate());
		toBean.setStartDate(this.getStartDate());
		toBean.setEndDate(this.getEndDate());
		toBean.setLockedBy(this.lockedBy);
		toBean.setEditable(this.editable);
		toBean.setObjectType(this.objectTypeID);
		toBean.setProductID(this.productType);
		toBean.setOwner(this.owner);
		toBean.setOpenForEditingBy(this.openForEditingBy);
		toBean.setOpenForEditing(this.isOpenForEditing);
		toBean.setBody(this.getBody());
		toBean.setLocation(this.location);
		toBean.setPlanType(this.locationSubtype);

		// Subclasses may fill the map lazily, so it is initialized before being read. The copy
		// goes into a new Properties so the two beans never share one map. setProperties runs
		// after setLocation, so an "application" property overrides the copied location.
		this.initializeProperty();
		if (this.property != null) {
			Properties p = new Properties();
			p.putAll(this.property);

			toBean.setProperties(p);
		}

		toBean.validateStatus = this.validateStatus;
		toBean.deployStatus = this.deployStatus;
		toBean.displayLabel = this.displayLabel;
		toBean.childrenInitialized = this.childrenInitialized;
		toBean.isDirty = this.isDirty;
		toBean.beanKey = this.beanKey;
		toBean.tmpId = this.tmpId;
		toBean.needsValidationStatusUpdate = this.needsValidationStatusUpdate;
		toBean.deployApplication = this.deployApplication;
		toBean.deployPlanType = this.deployPlanType;
		toBean.flowEnabled = this.flowEnabled;
		toBean.debugData = this.debugData;
		toBean.hasFormula = this.hasFormula;
		toBean.hasTemplate = this.hasTemplate;
		toBean.updatedDimensionality = this.updatedDimensionality;
		// shallow clone the children
		toBean.children = Util.cloneArrayList(this.children);
	}

	public CoreBean shallowClone() {
		try {
			CoreBean bean = (CoreBean) super.clone();
			// Only the Properties map gets its own copy. The children list, timestamps and debug
			// data are shared with the original.
			if (this.property != null) {
				bean.property = new Properties();
				bean.property.putAll(this.property);
			}

			return bean;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Override clone method, falls back to a shallow clone if the full clone fails
	 */
	@Override
	public Object clone() {
		// After a full clone, the bookkeeping fields are copied from this bean, the dirty flag is
		// cleared and the deployment target is dropped. If the full clone returns null, a
		// field-by-field copy with its own Properties is used instead.
		CoreBean toBean = CloneObject.cloneObject(this, true);
		if (toBean != null) {
			toBean.isDirty = false;
			toBean.beanKey = this.beanKey;
			toBean.tmpId = this.tmpId;
			toBean.needsValidationStatusUpdate = this.needsValidationStatusUpdate;
			// deployment settings are not copied
			toBean.deployApplication = null;
			toBean.deployPlanType = null;
			toBean.flowEnabled = this.flowEnabled;
			toBean.debugData = this.debugData;
			toBean.hasFormula = this.hasFormula;
			toBean.hasTemplate = this.hasTemplate;
			toBean.updatedDimensionality = this.updatedDimensionality;
			toBean.updateAccessTime();
		} else {
			try {
				toBean = (CoreBean) super.clone();

				// get the property
				if (this.property != null) {
					toBean.property = new Properties();
					toBean.property.putAll(this.property);
				}
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

		// shallow clone the children
		toBean.children = Util.cloneArrayList(this.children);

		return toBean;
	}

	@Override
	public int compareTo(Object o) {
		// Ordering is object type, then product id, location, plan type and upper name. An
		// IReference is resolved through the internal user context. If it resolves to null it is
		// ordered by type and id. If resolution throws, or the argument is any other kind of
		// object, this bean sorts first.
		CoreBean bean = null;

		if (o instanceof CoreBean) {
			bean = (CoreBean) o;
		} else if (o instanceof IReference) {
			IReference ref = (IReference) o;
			try {
				bean = ref.getCoreBean(InternalUserContext.getContext());
				if (bean == null) {
					int i = this.getObjectType() - ref.getObjectType();
					if (i != 0) {
						return i;
					}

					return this.getId() - ref.getID();
				}
			} catch (Exception e) {
				GenericLogger.logStackTrace(e);
			}
			if (bean == null) {
				return -1;
			}
		} else {
			return -1;
		}

		int i = 0;

		// different object type compare
		if ((i = getObjectType() - bean.getObjectType()) != 0) {
			return i;
		}

		// different product?
		if ((i = getProductID() - bean.getProductID()) != 0) {
			return i;
		}

		// different location
		if ((i = Util.compareTo(getLocation(), bean.getLocation(), true)) != 0) {
			return i;
		}

		// different plan type
		if ((i = Util.compareTo(getPlanType(), bean.getPlanType(), true)) != 0) {
			return i;
		}

		return Util.compareTo(getUpperName(), bean.getUpperName(), false);
	}

	/**
	 * Does the object have properties?
	 * 
	 * @return true if the object has properties, otherwise false
	 */
	public boolean hasProperties() {
		initializeProperty();
		return !Util.isEmpty(property);
	}

	/**
	 * Get the properties of the object
	 * 
	 * @return Properties object
	 */
	public Properties getProperties() {
		initializeProperty();
		return property;
	}

	/**
	 * Set the properties of the object
	 * 
	 * @param p
	 *            properties to set
	 */
	public void setProperties(Properties p) {
		// Null drops the map entirely. Otherwise the existing map's contents are replaced, and an
		// "application" entry overrides the location.
		if (p == null) {
			property = null;
			return;
		}

		createProperties();
		property.clear();
		property.putAll(p);

		String value = getProperty("application");
		if (value != null) {
			setLocation(value);
		}
	}

	/**
	 * Subclasses get a chance to fill the map before one is allocated.
	 */
	private Properties createProperties() {
		initializeProperty();
		if (property == null) {
			property = new Properties();
		}

		return property;
	}

	public void addProperties(Properties p) {
		if (p == null) {
			return;
		}

		createProperties();
		property.putAll(p);

		String value = getProperty("application");
		if (value != null) {
			setLocation(value);
		}
	}

	/**
	 * Get the property from given key
	 * 
	 * @param key
	 *            of the property
	 * @return property value for given key
	 */
	@Override
	public String getProperty(String key) {
		initializeProperty();
		if (property == null) {
			return null;
		}

		return property.getProperty(key);
	}

	/**
	 * Get the property from given key
	 * 
	 * @param key
	 *            of the property
	 * @param defaultValue
	 *            for return value
	 * @return property value for given key
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		String s = getProperty(key);
		if (s == null) {
			return defaultValue;
		}

		return s;
	}

	/**
	 * Get the boolean value for given key
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		initializeProperty();
		return PropertyUtil.getBooleanProperty(property, key, defaultValue);
	}

	/**
	 * Get the boolean value for given key
	 * 
	 * @param key
	 * @return
	 */
	public boolean getBooleanProperty(String key) {
		initializeProperty();
		return PropertyUtil.getBooleanProperty(property, key);
	}

	/**
	 * Set the boolean value for given key
	 * 
	 * @param key
	 * @param value
	 */
	public void setBooleanProperty(String key, boolean value) {
		// False is stored as absence of the key.
		if (value) {
			PropertyUtil.setBooleanProperty(createProperties(), key, value);
		} else {
			setProperty(key, null);
		}
	}

	/**
	 * Set the property value for given key
	 * 
	 * @param key
	 *            of the property
	 * @param value
	 *            of the property
	 */
	public void setProperty(String key, String value) {
		// A null key is ignored; a null value removes the key.
		if (key == null) {
			return;
		}

		// if the value is null, remove it
		if (value == null) {
			initializeProperty();

			if (property != null) {
				property.remove(key);
			}

			return;
		}

		// Keys are mapped to numeric property IDs by XmlDefaultHandler. Cases that return write to
		// a field or are dropped, and never reach the property map. Cases that break are stored in
		// the map, some after their value is changed.
		int id = XmlDefaultHandler.getPropertyID(key);

		switch (id) {
		case 15:
			// Integer.parseInt throws NumberFormatException on a non-numeric value.
			setId(Integer.parseInt(value));
			return; // must return here since we don't handle ID as property
		case 11:
			setName(value.trim());
			return; // must return here since we don't handle name as property
		case 16:
			setDescription(Util.toString(value));
			return; // must return here since we don't handle description as
					// property
		case 8:
			setComment(Util.toString(value));
			return;
		case 5:
			value = CalcType.getCalcType((value));
			break;
		case 4:
			// Rule sets ignore this key.
			if (!isRuleSet()) {
				locationSubtype = value.trim(); // not applicable to rule set
			}

			return;
		case 2:
			location = value.trim();
			return;
		case 17:
			displayLabel = value;
			break;
		case 20:
			// An empty value removes the key instead of storing "".
			if (value.length() == 0) {
				initializeProperty();

				if (property != null) {
					property.remove(key);
				}

				return;
			}

			break;
		case 23:
			// just ignore
			return;
		case 24:
			// The owner is applied only when the EXPORT_OWNER setting is on; otherwise the value
			// is dropped.
			if (ConfigurationManager.getProperty("EXPORT_OWNER", false)) {
				setOwner(value);
			}
			return;
		case 25:
			// Empty clears the date. Otherwise the value must parse as epoch milliseconds, and
			// Long.parseLong throws on anything else.
			if (Util.isEmpty(value)) {
				setStartDate((Timestamp)null);
			} else {
				setStartDate(Long.parseLong(value));
			}
			return;
		case 26:
			if (Util.isEmpty(value)) {
				setEndDate((Timestamp)null);
			} else {
				setEndDate(Long.parseLong(value));
			}
			return;
		}

		createProperties();
		property.setProperty(key, value);
	}

	public void setOpenForEditingBy(String openForEditingBy) {
		this.openForEditingBy = openForEditingBy;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setOpenForEditing(boolean openForEditing) {
		isOpenForEditing = openForEditing;
	}

	@Override
	public boolean isOpenForEditing() {
		return isOpenForEditing;
	}

	@Override
	public String getOpenForEditingBy() {
		if (openForEditingBy == null) {
			return ""; //$NON-NLS-1$
		}

		return openForEditingBy;
	}

	@Override
	public String getOwner() {
		if (owner == null) {
			return ""; //$NON-NLS-1$
		}

		return owner;
	}

	public byte[] getBodyBytes() {
		if (body == null) {
			return Util.EMPTY_BYTES;
		}
		
		try {
			// Every JVM supports UTF-8, so the default-encoding fallback below is not reached in
			// practice.
			return body.getBytes("UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			// Silently ignore and just get the bytes using default encoding
		}
		
		return body.getBytes();
	}

	public String getBody() {
		if (body == null) {
			return ""; //$NON-NLS-1$
		}

		return body;
	}

	@Override
	public Element generateXML(Document document) throws Exception {
		// to be implemented by subclasses
		return null;
	}

	public String generateXML() throws Exception {
		Document doc = XmlObject.createXmlDocument();
		doc.appendChild(generateXML(doc));

		return XmlObject.getXML(doc);
	}

	/**
	 * Generate the calc script which is used in the calc script view
	 * 
	 * @param parent
	 *            of the object
	 * @param buf
	 *            buffer to append the script
	 * @return buffer which is with appended script
	 */
	@Override
	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
		if (getChildCount() == 0) {
			return buf;
		}

		return BeanUtils.getChildrenCalcScript(this, parent, children, buf);
	}

	/**
	 * Generate body bytes
	 * 
	 * @throws Exception
	 */
	public void generateBody() throws Exception {
		GenericLogger.entering();

		try {
			Document document = XmlObject.createXmlDocument();
			Element e = generateXML(document);
			// A null element leaves the current body unchanged.
			if (e != null) {
				// It's OK for some beans to not override this method and
				// XMLElement returning null

				document.appendChild(e);

				setBody(XmlObject.getXML(document));
			}
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * This method is helper to display the XML string of this bean
	 * 
	 * @return xml string
	 * @throws Exception
	 */
	public String getBeanXML() throws Exception {
		GenericLogger.entering();

		try {
			Document document = XmlObject.createXmlDocument();
			Element e = generateXML(document);
			if (e == null) {
				return "";
			}

			document.appendChild(e);
			return XmlObject.getXML(document);
		} finally {
			GenericLogger.exiting();
		}
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void initializeProperty() {
		// Do nothing here
		// Do stuff in subclasses
	}

	public void updateAccessTime() {
		accessTime = System.currentTimeMillis();
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void initializeChildren() {
		// Access time is updated even when the children are already loaded.
		updateAccessTime();

		if (childrenInitialized) {
			return;
		}

		// The flag is set before readChildren runs. Calls back into getChildCount or addChild from
		// inside readChildren therefore do not re-enter, and a read that fails is not retried.
		// Errors are logged and swallowed; the body is logged only for SAX parse errors.
		childrenInitialized = true;

		GenericLogger.entering();
		try {
			readChildren();
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			GenericLogger.println(getScopeName());
			if (t instanceof SAXException && body != null && body.length() > 0) {
				GenericLogger.println(body);
			}

		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Read the children inside this core bean
	 */
	protected void readChildren() {
		// Do nothing here
		// Do stuff in subclasses
	}

	/**
	 * Get the number of children inside this core bean
	 * 
	 * @return number of children inside this core bean
	 */
	public int getChildCount() {
		initializeChildren();

		if (children == null) {
			return 0;
		}

		return children.size();
	}

	/**
	 * Set the children of this core bean
	 * 
	 * @param children
	 *            array to be set
	 */
	public void setChildren(Object[] children) {
		// Marking the children as initialized stops a later lazy read from replacing them. The
		// existing list is reused, so a list already handed out by getChildrenList stays current.
		childrenInitialized = true;
		if (this.children == null) {
			this.children = new ArrayList<Object>();
		} else {
			this.children.clear();
		}

		Util.addToList(this.children, children);
	}

	/**
	 * Get the children of this core bean
	 * 
	 * @return children array
	 */
	public Object[] getChildren() {
		initializeChildren();

		if (children == null) {
			return Util.EMPTY_OBJECTS;
		}

		return children.toArray();
	}

	public List<Object> getChildrenList() {
		initializeChildren();
		// Returns the live list, or null when there are no children.
		return children;
	}

	protected void throwInvalidChild(Object child) {
		throw new IllegalArgumentException();
	}

	/**
	 * Is the passed child a valid one?
	 * 
	 * @param child
	 *            object passed
	 * @return true if the child is not null otherwise false
	 */
	protected boolean isValidChild(Object child) {
		// to be implemented by subclasses
		return child != null;
	}
	/**
	 * call back function when new child is added to this core data
	 */
	protected void childrenAdded() {
		// Do nothing here
		// Do stuff in subclasses
	}
	/**
	 * call back function when children is removed from this core data
	 */
	protected void childrenRemoved() {
		// Do nothing here
		// Do stuff in subclasses
	}

	/**
	 * This method is to be used during initialization only
	 * 
	 * @param child
	 *            to add
	 */
	public void addChild(Object child) {
		// In the base class throwInvalidChild throws IllegalArgumentException. If an override
		// returns instead, the child is still added.
		if (!isValidChild(child)) {
			throwInvalidChild(child);
		}

		initializeChildren();
		if (children == null) {
			children = new ArrayList<Object>();
		}

		children.add(child);
		childrenAdded();
	}

	/**
	 * This method is to be used during initialization only
	 * 
	 * @param children
	 *            to be added
	 */
	public void addChildren(Object[] children) {
		if (children == null) {
			return;
		}

		for (int i = 0; i < children.length; i++) {
			if (children[i] != null) {
				addChild(children[i]);
			}
		}
		// Each addChild call has already fired childrenAdded. This fires it once more, even when
		// every entry was null.
		childrenAdded();
	}

	/**
	 * This method is to be used during initialization only
	 * 
	 * @param index
	 *            to add the child
	 * @param child
	 *            to be added
	 */
	public void addChild(int index, Object child) {
		if (!isValidChild(child)) {
			throwInvalidChild(child);
		}

		initializeChildren();

		if (children == null) {
			children = new ArrayList<Object>();
		}

		// ArrayList.add throws IndexOutOfBoundsException when index is greater than the current
		// size.
		children.add(index, child);
		childrenAdded();
	}

	/**
	 * Set the child into children
	 * 
	 * @param index
	 *            index of the child to set
	 * @param child
	 *            object to set
	 */
	public void setChild(int index, Object child) {
		if (!isValidChild(child)) {
			throwInvalidChild(child);
		}

		initializeChildren();

		if (children == null) {
			children = new ArrayList<Object>();
		}

		// set needs an existing slot. On a freshly created empty list any index throws.
		children.set(index, child);
		childrenAdded();
	}

	/**
	 * Get the child at given index
	 * 
	 * @param index
	 *            of required child
	 * @return child inside this core bean
	 */
	public Object getChild(int index) {
		initializeChildren();

		if (children == null) {
			return null;
		}

		return children.get(index);
	}

	public Object getLastChild() {
		initializeChildren();
		int count = getChildCount();
		if (count > 0) {
			return getChild(count - 1);
		}

		return null;
	}

	/**
	 * Remove the child from given index
	 * 
	 * @param index
	 * @return the removed object, null if there are no children
	 */
	public Object removeChild(int index) {
		initializeChildren();

		if (children == null) {
			return null;
		}
		// childrenRemoved fires even when remove throws IndexOutOfBoundsException.
		try {
			return children.remove(index);
		} finally {
			childrenRemoved();
		}
	}

	public Object removeChild(int id, int objectType) {
		initializeChildren();

		if (children == null) {
			return null;
		}
		try {
			// Only the first child matching both id and object type is removed. childrenRemoved
			// fires whether or not anything matched.
			for (int i = 0; i < children.size(); i++) {
				Object o = children.get(i);

				if (o instanceof IReference) {
					IReference ref = (IReference) o;
					if (ref.getId() == id && ref.getObjectType() == objectType) {
						return children.remove(i);
					}
				} else if (o instanceof CoreBean) {
					CoreBean bean = (CoreBean) o;
					if (bean.getId() == id && bean.getObjectType() == objectType) {
						return children.remove(i);
					}
				}
			}
		} finally {
			childrenRemoved();
		}

		return null;
	}

	/**
	 * Remove the child using reference
	 * 
	 * @param child
	 * @return
	 */
	public Object removeChildByReference(Object child) {
		initializeChildren();

		return removeChildByReference(children, child);
	}

	/**
	 * Remove the child using reference from given list
	 * 
	 * @param list
	 * @param child
	 * @return
	 */
	public Object removeChildByReference(ArrayList<?> list, Object child) {
		// childrenRemoved fires on this bean even when the list passed in is not its own children.
		int index = getChildReferenceIndex(list, child);
		if (index != -1) {
			try {
				return list.remove(index);
			} finally {
				childrenRemoved();
			}
		}

		return null;
	}

	public int getChildReferenceIndex(Object child) {
		initializeChildren();

		return getChildReferenceIndex(children, child);
	}

	public int getChildReferenceIndex(ArrayList<?> list, Object child) {
		if (Util.isEmpty(list)) {
			return -1;
		}

		int count = list.size();
		for (int i = 0; i < count; i++) {
			// Identity (==), not equals: only the exact instance is found.
			if (list.get(i) == child) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove all children
	 */
	public void removeAllChildren() {
		initializeChildren();

		if (children != null) {
			children.clear();

			childrenRemoved();
		}
	}

	/**
	 * Is the core bean is shared? The name is not empty and the ID is positive
	 * 
	 * @return true if the core bean is shared otherwise false
	 */
	@Override
	public boolean isShared() {
		// Temporary ids are negative, so a bean holding one is never shared, whatever its name.
		return getName().length() > 0 && getId() > 0;
	}

	public Object[] getDescendants(IUserContext userContext, IApplicationService appService, boolean forReadOnly) {
		initializeChildren();

		return BeanUtils.getDescendants(userContext, appService, this, forReadOnly);
	}

	@Override
	public int getDeployedStatus() {
		return deployStatus;
	}

	public void setDeployedStatus(int status) {
		deployStatus = status;
	}

	public void setDeployed() {
		deployStatus = 2;
	}

	public void resetDeployStatus() {
		// Only a bean with deploy status 2 moves to status 4; any other status is left as is.
		if (isDeployed()) {
			setDeployedStatus(4);
		}
	}

	/**
	 * Get validation status
	 * 
	 * @return
	 */
	@Override
	public int getValidateStatus() {
		return validateStatus;
	}

	public void setValidateStatus(int status) {
		validateStatus = status;
	}

	public void setValidated() {
		setValidateStatus(2);
	}

	@Override
	public boolean isValid() {
		return validateStatus == 2;
	}

	public void setNotValidated() {
		setValidateStatus(1);
	}

	@Override
	public boolean isNotValidated() {
		return validateStatus == 1;
	}

	public void setInValid() {
		setValidateStatus(4);
	}

	@Override
	public boolean isInValid() {
		return validateStatus == 4;
	}

	@Override
	public boolean isDeployed() {
		return deployStatus == 2;
	}

	/**
	 * Location and plan type are uppercased here because equals compares them with the case flag
	 * set. Beans that equals treats as the same must hash alike, so keep both methods in step.
	 */
	@Override
	public int hashCode() {
		int result = 0;

		result = productType;
		result = result * 31 + getLocation().toUpperCase().hashCode();
		result = result * 31 + getPlanType().toUpperCase().hashCode();
		result = result * 31 + getObjectType();
		result = result * 31 + getUpperName().hashCode();

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof CoreBean)) {
			return false;
		}

		CoreBean bean = (CoreBean) obj;

		return bean.getProductID() == getProductID() && bean.getObjectType() == getObjectType()
				&& Util.compare(getLocation(), bean.getLocation(), true)
				&& Util.compare(getPlanType(), bean.getPlanType(), true)
				&& Util.compare(getUpperName(), bean.getUpperName(), false);
	}

	/**
	 * Unlike equals(Object), this overload compares getName with the case flag rather than
	 * upperName.
	 */
	public boolean equals(int productID, String location, String planType, int objectType, String name) {
		return productID == getProductID() && objectType == getObjectType()
				&& Util.compare(getLocation(), location, true) && Util.compare(getPlanType(), planType, true)
				&& Util.compare(getName(), name, true);

	}

	public boolean isReference(Object obj) {
		if (!(obj instanceof IReference) && !(obj instanceof CoreBean)) {
			return false;
		}

		if (obj instanceof CoreBean) {
			return equals(obj);
		}

		return ((IReference) obj).isReference(this);
	}

	public void resolveChildReferences(IDResolver resolver) throws Exception {
		if (hasChildren()) {
			BeanUtils.resolveComponents(getChildren(), resolver);
		}
	}

	public boolean hasChildren() {
		return getChildCount() > 0;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	public boolean isDirty() {
		return this.isDirty;
	}

	protected CoreBean getChildBean(Object obj) {
		if (obj instanceof CoreBean) {
			return (CoreBean) obj;
		} else if (obj instanceof IReference) {
			return ((IReference) obj).getCoreBean(InternalUserContext.getContext());
		}

		return null;
	}

	public CoreBean[] getChildren(IUserContext userContext, int objType) {
		return BeanUtils.getChildren(userContext, this, objType);
	}

	public boolean isDescandant(IUserContext userContext, IApplicationService appService, CoreBean refBean) {
		return BeanUtils.isDescandant(userContext, appService, this, refBean);
		// to be implemented by subclasses
	}

	public Object hasCircularReference(IUserContext userContext, IApplicationService appService) {
		return null;
		// to be implemented by subclasses
	}

	/**
	 * Key preference is a nonzero id (temporary negative ids included), then the name, then a
	 * temporary id. The temporary id is kept in tmpId, so repeated calls return the same key.
	 * Example: id 0 and empty name with the counter at 0 gives tmpId -1 and key "-1".
	 */
	public String createBeanKey() {
		beanKey = null;
		if (getId() != 0) {
			beanKey = String.valueOf(getId());
		} else if (getName().length() != 0) {
			beanKey = getName();
		} else {
			if (tmpId == 0) {
				tmpId = getNextTempId();
			}
			beanKey = String.valueOf(tmpId);

		}

		return beanKey;
	}

	public String getBeanKey() {
		// An empty key is rebuilt on demand; setupForSaveAs clears it so a fresh key is made.
		if (beanKey == null || beanKey.length() == 0) {
			return createBeanKey();
		}

		return beanKey;
	}

	@Override
	public boolean isHFM() {
		return Product.isHFM(getProductID());
	}

	@Override
	public boolean isPlanning() {
		return Product.isPlanning(getProductID());
	}

	@Override
	public boolean isEssbase() {
		return Product.isEssbase(getProductID());
	}

	@Override
	public String getCalcType() {
		// The calc type is reported only for HFM products, although setCalcType stores it for any
		// product.
		if (this.isHFM()) {
			return getProperty("calctype");
		}

		return null;
	}

	/**
	 * Set the calculation type for this bean, this is for HFM only
	 * @param calcType
	 */
	public void setCalcType(String calcType) {
		setProperty("calctype", calcType);
	}
	
	/**
	 * Get Calculation script
	 * 
	 * @return the script of this bean
	 */
	public String getScript() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Is the children initialized?
	 * 
	 * @return true if the children is initialized
	 */
	protected boolean isChildrenInitialized() {
		return childrenInitialized;
	}

	/**
	 * Set the temp ID, that is for any new built core bean, we don't want the ID value is empty
	 */
	public void setTempId() {
		if (getId() == 0) {
			setId(getNextTempId());
		}
	}

	/**
	 * Get next temp ID, it is for the temporary usage
	 * 
	 * @return
	 */
	protected int getNextTempId() {
		// Pre-decrement on a static counter shared by all beans: calls return -1, -2, -3 and so
		// on. These never collide with the positive ids used by isShared.
		return --tempId;
	}

	/**
	 * generate the caption for this bean
	 * 
	 * @return caption for this bean
	 */
	public String generateCaption() {
		return ""; //$NON-NLS-1$
	}

	@Override
	public Object applyDTP(DTPContext dtpContext) {
		return BeanUtils.applyDTP(dtpContext, this);
	}

	/**
	 * is this object the given reference
	 * 
	 * @param reference
	 * @return
	 */
	public boolean isReference(IReference reference) {
		if (reference == null) {
			return false;
		} else {
			return reference.getObjectType() == this.getObjectType() && reference.getID() == this.getId();
		}
	}

	/**
	 * Make this core bean an un-shared one, the ID and name will be empty. Please check isShared method
	 */
	public void makeitUnshared() {
		// setId(0) loads children first. setTempId then gives a negative id. An existing caption
		// is replaced by the name only when a caption is already present. Clearing the name makes
		// isShared false.
		setId(0);
		setTempId();

		// Name set to empty string
		String name = getName();

		if (!Util.isEmpty(name)) {
			// An existing caption is replaced by the name
			String cap = getCaption();

			if (!Util.isEmpty(cap)) {
				setCaption(name);
			}

			setName(""); //$NON-NLS-1$
		}
	}

	public int getSourceID() {
		initializeProperty();
		return PropertyUtil.getIntProperty(property, "source_id", getId());
	}

	public void setSourceID(int id) {
		PropertyUtil.setProperty(createProperties(), "source_id", String.valueOf(id));
	}

	/**
	 * Is this bean a variable
	 * 
	 * @return
	 */
	@Override
	public boolean isVariable() {
		return this.getObjectType() == 3;
	}

	/**
	 * Is this bean a rule item
	 * 
	 * @return
	 */
	@Override
	public boolean isRule() {
		return this.getObjectType() == 1;
	}

	/**
	 * Is this bean a template item
	 * 
	 * @return
	 */
	@Override
	public boolean isTemplate() {
		return this.getObjectType() == 19;
	}

	/**
	 * Is this bean a rule set
	 * 
	 * @return
	 */
	@Override
	public boolean isRuleSet() {
		return this.getObjectType() == 2;
	}

	@Override
	public boolean isScript() {
		return this.getObjectType() == 8;
	}

	@Override
	public boolean isFormula() {
		return this.getObjectType() == 11;
	}

	@Override
	public boolean isComponent() {
		return isScript() || isFormula();
	}

	public String getDeployApplication() {
		if (deployApplication == null) {
			return "";
		}

		return deployApplication;
	}

	public void setDeployApplication(String deployApplication) {
		this.deployApplication = deployApplication;
	}

	public String getDeployPlanType() {
		if (deployPlanType == null) {
			return "";
		}
		return deployPlanType;
	}

	public void setDeployPlanType(String deployPlanType) {
		this.deployPlanType = deployPlanType;
	}

	// only use ID and object type to check equality
	public boolean isEqual(CoreBean otherBean) {
		if (otherBean == null) {
			return false;
		}

		// A match needs the same id and object type. When both ids are 0, the uppercased names
		// must also match.
		if (this.getId() == otherBean.getId() && this.getObjectType() == otherBean.getObjectType()) {
			if (this.getId() != 0) {
				// id are the same
				return true;
			} else {
				// check name
				if (this.getUpperName().equals(otherBean.getUpperName())) {
					return true;
				}
			}

		}

		return false;
	}

	public String getDisplayLabelValue() {
		return displayLabel;
	}

	/**
	 * The first non-empty caption is cached as the label. Key 17 in setProperty and
	 * setDisplayLabel also set it, and resetDisplayLabel clears it. With no label and no caption
	 * this returns null.
	 */
	public String getDisplayLabel() {
		if (displayLabel != null) {
			return displayLabel;
		}

		String caption = getCaption().trim();

		if (caption.length() != 0) {
			displayLabel = caption;
			return caption;
		}

		return displayLabel;
	}

	public void resetDisplayLabel() {
		// clear the old display label
		displayLabel = null;
	}

	public String setDisplayLabel(String label) {
		return this.displayLabel = label;
	}

	protected String trimCaption(String genCaption) {
		genCaption = genCaption.trim();

		// Example: a 40-character caption becomes its first 26 characters plus "...", 29 in all.
		if (genCaption.length() > 30) {
			return genCaption.substring(0, 26) + "...";
		}

		return genCaption;
	}

	/**
	 * return the single size
	 */
	public Dimension getObjectSize() {
		return SINGLE_DIMENSION;
	}
	
	/**
	 * Get object size
	 * @param dm
	 * @param refresh
	 * @return
	 */
	public Dimension getObjectSize(Dimension dm, boolean refresh,boolean expandAll) {

		dm.width = 1;
		dm.height = 1;

		return dm;
	}

	/**
	 * get the children size and returns cloned one
	 * @return
	 */
	public Dimension getChildrenSize(Object[] children,boolean refresh,boolean expandall){
		// Width is the sum of child widths and height is the tallest child. Example: children of
		// 1x1, 3x2 and 1x1 give 5x2. childDim is passed to each child as scratch, and its result
		// is read into the locals before the next call. An empty input returns a fresh 0x0 the
		// caller may modify.
		GenericLogger.entering();
		try {
			// check size
			if (children == null || children.length <= 0) {
				return (Dimension) EMPTY_DIMENSION.clone();
			}

			int childHeight = 0;
			int childWidth = 0;
			Dimension childDim = new Dimension(0, 0);
			for (int i = 0; i < children.length; i++) {
				Dimension dim;
				if (children[i] instanceof CoreBean) {
					dim = ((CoreBean) children[i]).getObjectSize(childDim, refresh,expandall);
				} else {
					// SINGLE_DIMENSION is only read here, never returned or written.
					dim = CoreBean.SINGLE_DIMENSION;
				}

				childWidth += dim.width;
				childHeight = Math.max(dim.height, childHeight);
			}

			// update to current dimension
			childDim.width = childWidth;
			childDim.height = childHeight;

			return childDim;

		} finally {
			GenericLogger.exiting();
		}

	}

	/**
	 * Get the children size and returns cloned one
	 * @param children
	 * @param refresh - should recalculate
	 * @return
	 */
	public Dimension getChildrenSize(List<Object> children,boolean refresh,boolean expandAll) {
		GenericLogger.entering();
		try {
			// check size
			int size = 0;
			if (children == null || (size = children.size()) == 0) {
				return (Dimension) EMPTY_DIMENSION.clone();
			}

			int childHeight = 0;
			int childWidth = 0;
			Dimension childDim = new Dimension(0, 0);
			for (int i = 0; i < size; i++) {
				Object child = children.get(i);

				Dimension dim;
				if (child instanceof CoreBean) {
					dim = ((CoreBean) child).getObjectSize(childDim, refresh,expandAll);
				} else {
					dim = CoreBean.SINGLE_DIMENSION;
				}

				childWidth += dim.width;
				childHeight = Math.max(dim.height, childHeight);
			}

			// update to current dimension
			childDim.width = childWidth;
			childDim.height = childHeight;

			return childDim;

		} finally {
			GenericLogger.exiting();
		}

	}
	/**
	 * Get the size of this bean's children
	 * @param refresh
	 * @return
	 */
	public Dimension getChildrenSize(boolean refresh,boolean expandAll) {
		// Reads the field as it stands. Children not yet loaded give 0x0.
		return getChildrenSize(children, refresh,expandAll);
	}

	/**
	 * Setup for save as action
	 */
	public void setupForSaveAs() {
		// setId(0) loads children before the identity is cleared, so the copy keeps them. The
		// audit, lock, status and key fields then return to their new-bean values.
		setId(0); // id should be re-generate
		created = null;
		modifiedBy = ""; //$NON-NLS-1$
		lastModified = null;
		lockedBy = ""; //$NON-NLS-1$
		editable = true;
		owner = null;
		openForEditingBy = ""; //$NON-NLS-1$
		isOpenForEditing = false;
		validateStatus = 1;
		deployStatus = 1;

		// clear the old display label
		displayLabel = null;

		// make it un dirty for consistency
		isDirty = false;

		// clear the bean key
		beanKey = ""; //$NON-NLS-1$

		// tmp id is used to generate bean key
		tmpId = 0;

		// clear the body
		setBody(null);
	}

	private String checkEmptyString(String text) {
		if (text == null) {
			return ""; //$NON-NLS-1$
		}

		return text;
	}

	/**
	 * Implementation for Textreplacer
	 */

	@Override
	public Object replaceVariables(IApplicationService service, Map<Object, Object> variables) throws Exception {
		return this;
	}

	/**
	 * Gets the list of Variables used in this Core bean and updates the supplied context
	 * 
	 * @param context
	 *            Variable scanner context
	 * @throws Exception
	 */
	@Override
	public void getVariablesUsed(VariableScanContext context) throws Exception {
	}

	@Override
	public Object findText(SearchContext context) {
		// A null filter never matches. Name, description, comment and caption are tried in order;
		// a compareTo result above -1 counts as a match.
		if (context.getFilter() == null) {
			return null;
		}

		String[] list = { getName(), getDescription(), getComment(), getCaption() };

		for (String value : list) {
			if (!Util.isEmpty(value)) {
				if (context.getFilter().compareTo(value) > -1) {
					return this;
				}
			}
		}

		return null;
	}

	/**
	 * Replace text
	 * 
	 * @param context
	 *            , common settings between all the objects
	 */
	@Override
	public void replaceText(ReplacementContext context) {

		// Only runs when basic properties are part of the search. setName trims the new name and
		// recomputes upperName.
		if ( !context.getSearchContext().isSearchBasicProperties()) {
			return;
		}

		// Basic properties
		if (context.getFilter() != null) {
			// the name - especially for variables
			String val = getName();
			if (!Util.isEmpty(val) && context.getFilter().compareTo(val) > -1) {
				val = Util.replaceText(val, context);
				setName(val);
			}

			// the description
			val = getDescription();
			if (!Util.isEmpty(val) && context.getFilter().compareTo(val) > -1) {
				val = Util.replaceText(val, context);
				setDescription(val);
			}

			// comment too..
			val = getComment();
			if (!Util.isEmpty(val) && context.getFilter().compareTo(val) > -1) {
				val = Util.replaceText(val, context);
				setComment(val);
			}

			// Common - Caption
			val = getCaption();
			if (!Util.isEmpty(val) && context.getFilter().compareTo(val) > -1) {
				val = Util.replaceText(val, context);
				setCaption(val);
			}

		}
	}

	public boolean isDTPUsed() {
		initializeProperty();
		return PropertyUtil.getBooleanProperty(property, "use_dtp");
	}

	public void setUseDTP(boolean useDTP) {
		setBooleanProperty("use_dtp", useDTP);
	}

	public String getDTPName() {
		return getProperty("dtp_name");
	}

	public void setDTPName(String dtpName) {
		PropertyUtil.setProperty(createProperties(), "dtp_name", dtpName);
	}

	public String getDTPValue() {
		return getProperty("dtp_value");
	}

	public Long getKey() {
		return new Long(Util.getLong(getObjectType(), getId()));
	}

	public boolean isFlowEnabled() {
		return flowEnabled;
	}

	public void setFlowEnabled(boolean flowEnabled) {
		this.flowEnabled = flowEnabled;
	}

	public DebugLineData getDebugData() {
		return debugData;
	}

	public void setDebugData(DebugLineData debugData) {
		this.debugData = debugData;
	}

	public boolean hasFormula() {
		return hasFormula;
	}

	public void setHasFormula(boolean hasFormula) {
		this.hasFormula = hasFormula;
	}

	public boolean hasTemplate() {
		return hasTemplate;
	}

	public void setHasTemplate(boolean hasTemplate) {
		this.hasTemplate = hasTemplate;
	}

	public boolean isUpdatedDimensionality() {
		return updatedDimensionality;
	}

	public void setUpdatedDimensionality(boolean updatedDimensionality) {
		this.updatedDimensionality = updatedDimensionality;
	}

	public boolean isDisabled() {
		return PropertyUtil.getBooleanProperty(property, "disabled", false);
	}

	public void setDisabled(boolean disabled) {
		// False removes the key rather than storing "false".
		if (disabled) {
			PropertyUtil.setProperty(createProperties(), "disabled", "true");
		} else {
			PropertyUtil.setProperty(property, "disabled", null);
		}
	}

	public void removeDisabled() {
			PropertyUtil.setProperty(property, "disabled", null);
	}

	public void setASO(boolean isASO) {
		PropertyUtil.setProperty(createProperties(), "isASO", isASO ? "true" : "false");
	}

	public boolean isASO() {
		return PropertyUtil.getBooleanProperty(property, "isASO", false);
	}

	public void unload() {
	}
	
	protected void resetContents() {
		// Clearing the flag makes the next access read the children again.
		childrenInitialized = false;
		
		this.property = null;
		this.children = null;
	}
	
	/**
	 * Does nothing by default
	 */
	public void setIsExpanded(boolean expanded) {
	}

	/**
	 * is logging enable for this bean
	 * @return
	 */
	public boolean isLoggingEnabled() {
		return PropertyUtil.getBooleanProperty(getProperties(), "logging", false);
	}

	/**
	 * set logging enable/disable at the script
	 * @param isLoggingEnabled
	 */
	public void setLoggingEnabled(boolean isLoggingEnabled) {
		if (isLoggingEnabled){
			setProperty("logging", Boolean.toString(isLoggingEnabled));
		}else{
			//remove this attribute
			setProperty("logging", null); //$NON-NLS-1$
		}
	}

	/**
	 * is timer enable for this object
	 * @return
	 */
	public boolean isTimerEnabled() {
		return PropertyUtil.getBooleanProperty(getProperties(), "timer", false);
	}

	/**
	 * enable or disable the time for this object
	 * @param isTimerEnabled
	 */
	public void setTimerEnabled(boolean isTimerEnabled) {
		if (isTimerEnabled){
			setProperty("timer", Boolean.toString(isTimerEnabled));
		}else{
			//remove this attribute
			setProperty("timer", null); //$NON-NLS-1$
		}
	}
	
	public void dispose() {
		if (debugData != null) {
			debugData.dispose();
		}
		
		if (children != null) {
			for (Object o : children) {
				Util.dispose(o, false);
			}
			
			children.clear();
		}
		
		if (property != null) {
			property.clear();
		}
		
		// After dispose, getters that use checkEmptyString return "" rather than null.
		name = null;
		upperName = null;
		description = null;
		created = null;
		modifiedBy = null;
		lastModified = null;
		startDate = null;
		endDate = null;
		lockedBy = null;
		owner = null;
		property = null;
		openForEditingBy = null;
		body = null;
		location = null;
		locationSubtype = null;
		displayLabel = null;
		children = null;
		beanKey = null;
		deployApplication = null;
		deployPlanType = null;
		debugData = null;
	}
	
	public static class ICoreBeanKeyGenerator implements IKeyGenerator<Long, CoreBean> {
		@Override
		public Long generateKey(CoreBean bean) {
			// The key combines object type and id, so two beans with the same type and id share a
			// key.
			return new Long(Util.getLong(bean.getObjectType(), bean.getId()));
		}
	}
	
	public static Long generateKey(CoreBean bean) {
		return new Long(Util.getLong(bean.getObjectType(), bean.getId()));
	}
	
	public static IKeyGenerator<Long, CoreBean> getKeyGenerator() {
		return new ICoreBeanKeyGenerator();
	}
	
	
}
