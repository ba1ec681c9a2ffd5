/*
 * Holds the criteria for listing objects in a view: product, object types and ids, application,
 * calc type and plan type lists kept in a shared map, deploy and validate status bit masks, name
 * and content text filters, user names, date filters, and paging and tree settings. Callers fill
 * it through setters, and the status setters also accept string arrays that they fold into bit
 * masks. getFilterProperties flattens part of the criteria into string Properties, and the static
 * setFilterProperties rebuilds a new filter from them, so the key constants and value formats on
 * both sides must stay in step. Calc types are kept only for HFM products and plan types only for
 * other products, so productID must be set before either list.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.DateFilter;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.TextFilter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.Product;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ViewFilter {
	/**
	 * Property keys shared by getFilterProperties and setFilterProperties; renaming one on only
	 * one side breaks the round trip for that criterion.
	 */
	private static final String OBJ_TYPES = "objecttypes";
	private static final String VALID = "valid";
	private static final String OBJ_LABEL = "objlabel";
	private static final String OBJ_LABEL_SRCH_MODE = "objlabelsearchmode";
	private static final String OBJ_LABEL_IGNR_CASE = "objlabelignorecase";
	private static final String MBR_OBJ_LABEL = "mbrobjects";
	private static final String MBR_OBJ_LABEL_IGNORECASE = "mbrobjignorecase";
	private static final String MBR_OBJ_LABEL_SEARCHMODE = "mbrobjsearchmode";
	private static final String CREATED_BY = "createdby";
	private static final String MODIFIED_BY = "modifiedby";
	private static final String CR_DATE_OPTION = "createddateoption";
	private static final String CR_DATE_START = "createddatestart";
	private static final String CR_DATE_END = "createddateend";
	private static final String MOD_DATE_OPTION = "modifieddateoption";
	private static final String MOD_DATE_START = "modifieddatestart";
	private static final String MOD_DATE_END = "modifieddateend";
	
	/**
	 * Zero means no product chosen: setCalcTypes and setPlanTypes ignore their input while it is
	 * zero, and getFilterProperties leaves out the "product" key.
	 */
	private int productID = 0;
	private int[] objectTypes = new int[0];
	private int[] objectIds = new int[0];

	/**
	 * Keeps "application", "calctype" and "plantype" as String[] values, plus whatever addProperty
	 * puts in; getProperties and setProperties hand over this map itself rather than a copy.
	 */
	Map<String, Object> prop = new HashMap<String, Object>();
	private int treeDepth = 0;
	private int treeViewType;
	
	/**
	 * -1 marks that no container object is set.
	 */
	private int containerObjType = -1;
	private int containerObjId = -1;
	private int startPos = 0;
	private int maxToRetrieve = 0;
	private boolean save = false;
	
	private TextFilter nameFilter = null;
	private TextFilter contentFilter = null;
	private DateFilter createdDateFilter = null;
	private DateFilter modifiedDateFilter = null;
	private DateFilter effectiveStartDateFilter = null;
	private DateFilter effectiveEndDateFilter = null;
	private String objectName = null;
	private String createUser = null;
	private String modifyUser = null;
	
	private boolean customViewInDeploy;
	private String viewContext = null;
	private boolean isRefresh = false;
	
	// bit mask: 1 = not deployed, 2 = deployed, 4 = modified
	private int deployStatus = 7;
	// bit mask: 1 = not validated, 2 = valid, 4 = invalid
	private int validateStatus = 7; 
	  
	private boolean checkAccess = false;
	private String beanKey = null;
	  
	/**
	 * The product is set first because the calc type and plan type setters check it.
	 */
	public ViewFilter(int productID) {
		setProductID(productID);
	}

    /**
     * @return the objectTypes
     */
    public int[] getObjectTypes() {
        return objectTypes;
    }
	
  	/**
     * @return Returns the checkAccess.
     */
    public boolean isCheckAccess() {
        return checkAccess;
    }

    /**
     * @param checkAccess The checkAccess to set.
     */
    public void setCheckAccess(boolean checkAccess) {
        this.checkAccess = checkAccess;
    }

    /**
     * Returns the first entry when several types are set, and 0 when the array is null or empty.
     */
    public int getObjectType() {
    	if ((objectTypes != null) && (objectTypes.length > 0)) {
    		return objectTypes[0];
    	}
        return 0;
    }

    /**
	 * 
	 * @param objectTypes the objectTypes to set
	 */
    public void setObjectType(int[] objectTypes) {
        this.objectTypes = objectTypes;
    }

    /**
     * Replaces the whole type array with one entry, so types set earlier are dropped.
     */
    public void setObjType(int objectType) {
    	objectTypes = new int [] {objectType};
    }
    
    /**
     * @return the objectId
     */
    public int[] getObjectId() {
        return objectIds;
    }

    /**
     * @param objectIds the objectId to set
     */
    public void setObjectId(int[] objectIds) {
        this.objectIds = objectIds;
    }

    public void setObjId(int objectId) {
        objectIds = new int[] {objectId};
    }
 
    public int getProductID() {
		return productID;
	}
	public void setProductID(int productID) {
		this.productID = productID;
	}
	
	public boolean isHFM() {
		return Product.isHFM(getProductID());
	}
	
	public boolean isPlanning() {
		return Product.isPlanning(getProductID());
	}
	
	public boolean isEssbase() {
		return Product.isEssbase(getProductID());
	}
	
	public int getMaxToRetrieve() {
		return maxToRetrieve;
	}
	public void setMaxToRetrieve(int maxToRetrieve) {
		this.maxToRetrieve = maxToRetrieve;
	}
	public int getStartPos() {
		return startPos;
	}
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
	
	public int getTreeDepth() {
        return treeDepth;
    }
    public void setTreeDepth(int treeDepth) {
        this.treeDepth = treeDepth;
    }
    
    
    /**
	 * combine with getApplicationName() if you know there is going to be only one.
     * @return the application
     */
    public String[] getApplication() {
        return (String[])prop.get("application");
    }

    /**
     * Returns "" rather than null when no application is stored, so callers can use the result
     * without a null check.
     */
    public String getApplicationName() {
    	String[] apps = getApplication();
    	if (apps != null && apps.length > 0)
    		return apps[0];
    	return "";
    }
    /**
     * @param application the application to set
     */
    public void setApplication(String[] application) {
    	// A null or empty array removes the key instead of storing it, so getApplication returns
    	// null rather than an empty array.
    	if (application != null && application.length > 0)
    		prop.put("application", application);
    	else
    		prop.remove("application");
    }

    /**
     * A null name removes the key, which clears every application set earlier through
     * setApplication.
     */
    public void setApplicationName(String application) {
    	if (application != null)
    		prop.put("application",new String[]{application});
    	else
    		prop.remove("application");
    }

    /**
     * Unlike getApplicationName, this returns null when nothing is stored; getPlanType behaves the
     * same way.
     */
    public String getCalcType() {
    	String[] calcTypes = (String[])prop.get("calctype");
    	if (calcTypes != null && calcTypes.length > 0)
    		return calcTypes[0];
    	return null;
    }

    public String getPlanType() {
    	String[] planTypes = (String[])prop.get("plantype");
    	if (planTypes != null && planTypes.length > 0)
    		return planTypes[0];
    	return null;
    }

    public String[] getCalcTypes() {
        return (String[])prop.get("calctype");
    }
    
    public String[] getPlanTypes() {
    	return (String[])prop.get("plantype");
    }
    
    /**
     * A null calc type is passed on as Util.EMPTY_STRINGS, so whether anything is stored is
     * decided by setCalcTypes and its product check.
     */
    public void setCalcType(String calcType) {
    	if (calcType != null)
    		setCalcTypes(new String[]{calcType});
    	else
    		setCalcTypes(Util.EMPTY_STRINGS);
    }
    
    public void setPlanType(String planType) {
    	if (planType != null)
    		setPlanTypes(new String[]{planType});
    	else
    		setPlanTypes(Util.EMPTY_STRINGS);
    }
    
    /**
	 * @param calcType the calctype to set
	 */
    public void setCalcTypes(String[] calcType) {
    	// On a zero or non-HFM product the call does nothing, and any calc types stored earlier
    	// stay in the map.
    	if (productID != 0 && Product.isHFM(productID)) {
    		if (calcType != null && calcType.length > 0)
    			prop.put("calctype", calcType);
    		else
    			prop.remove("calctype");
    	}
    }
    
    public void setPlanTypes(String[] planTypes) {
    	// The reverse of setCalcTypes: plan types are kept only for a nonzero product that is not
    	// HFM, and are otherwise ignored.
    	if (productID != 0 && (!Product.isHFM(productID))) {
    		if (planTypes != null && planTypes.length > 0)
    			prop.put("plantype", planTypes);
    		else
    			prop.remove("plantype");
    	}
    }
    
    /**
     * @return bit-masked int of deploy status
     */
    public int getDeployStatus() {
		return deployStatus;
	}
	public void setDeployStatus(int status) {
		this.deployStatus = status;
	}
	/**
     * This method converts a String array of deploy status into bit-masked int
     * 
     * @param status String[] of deploy status. Acceptable strings are "deployed", "notdeployed", "modified" (case-insensitive).  
     * Other strings are ignored. A null array or one of length 3 selects all statuses.
     */
	public void setDeployStatus(String[]status) {
		// Any three-element array gives 7 (all statuses) without checking its strings; an empty
		// array gives 0.
		if ( (status == null) || (status.length == 3) ) {
			deployStatus = 7;
		}
		else {
			deployStatus = 0;
			for (int i=0;i<status.length;i++) {
				// Unknown strings add no bit, so {"deployed", "modified"} gives 2 | 4 = 6, and
				// {"other"} gives 0.
				if(status[i].equalsIgnoreCase("Deployed"))
					deployStatus |= 2;
				else if(status[i].equalsIgnoreCase("NotDeployed"))
					deployStatus |= 1;
				else if(status[i].equalsIgnoreCase("Modified"))
					deployStatus |= 4;
			}
		}
	}
    
    /**
     * @return bit-masked int of validate status 
     */
    public int getValidateStatus() {
		return validateStatus;
	}
	public void setValidateStatus(int status) {
		this.validateStatus = status;
	}
    /**
     * This method converts a String array of validate status into bit-masked int
     * 
     * @param status String[] of validate status. Acceptable strings are "valid", "invalid", "notvalidated" (case-insensitive).  
     * Other strings are ignored. A null array or one of length 3 selects all statuses.
     */
	public void setValidateStatus(String[]status) {
		if ( (status == null) || (status.length == 3) ) {
			validateStatus = 7;
		}
		else {
			validateStatus = 0;
			for (int i=0;i<status.length;i++) {
				// Same folding as the deploy status: {"valid", "notvalidated"} gives 2 | 1 = 3.
				if(status[i].equalsIgnoreCase("Valid"))
					validateStatus |= 2;
				else if(status[i].equalsIgnoreCase("Invalid"))
					validateStatus |= 4;
				else if(status[i].equalsIgnoreCase("NotValidated"))
					validateStatus |= 1;
			}
		}
	}
	
	/**
	 * Returns the live map, so a caller's changes show up in this filter's application, calc type
	 * and plan type getters.
	 */
	public Map<String, Object> getProperties() {
		return prop;
	}
	/**
	 * Replaces the shared map; later application, calc type and plan type calls read and write the
	 * caller's map.
	 */
	public void setProperties(Map<String, Object> propHash) {
		prop = propHash;
	}
	
	public void addProperty(String key, Object value) {
		prop.put(key, value);
	}
	
	public int getContainerObjId() {
		return containerObjId;
	}

	public void setContainerObjId(int containerObjId) {
		this.containerObjId = containerObjId;
	}

	public int getContainerObjType() {
		return containerObjType;
	}

	public void setContainerObjType(int containerObjType) {
		this.containerObjType = containerObjType;
	}

	public int getTreeViewType() {
		return treeViewType;
	}

	public void setTreeViewType(int treeViewType) {
		this.treeViewType = treeViewType;
	}

	public void setSave() {
		save = true;
	}
	public void setSave(boolean save) {
		this.save = save;
	}
	public boolean shouldSave() {
		return save;
	}
	
	/**
	 * Turns the mask back into the strings setValidateStatus(String[]) accepts, in the order
	 * Valid, Invalid, NotValidated; for example 6 gives {"Valid", "Invalid"}.
	 */
	public String[] getValidateStatusStrings() {
		List<String> status = ArrayListCache.getArrayList();
		try {
			if ((validateStatus & 2) == 2)
				status.add("Valid");
			if ((validateStatus & 4) == 4)
				status.add("Invalid");
			if ((validateStatus & 1) == 1)
				status.add("NotValidated");
			// toArray copies the entries before the finally block hands the borrowed list back to
			// ArrayListCache, so the returned array stays valid after the release.
			return status.toArray(new String[status.size()]);
		} finally {
			ArrayListCache.releaseList(status);
		}
	}
	
	/**
	 * Same as the validate version, in the order Deployed, NotDeployed, Modified; for example 5
	 * gives {"NotDeployed", "Modified"}.
	 */
	public String[] getDeployStatusStrings() {
		List<String> status = ArrayListCache.getArrayList(3);
		try {
			if ((deployStatus & 2) == 2)
				status.add("Deployed");
			if ((deployStatus & 1) == 1)
				status.add("NotDeployed");
			if ((deployStatus & 4) == 4)
				status.add("Modified");
			return status.toArray(new String[status.size()]);
		} finally {
			ArrayListCache.releaseList(status);
		}
	}
	
	/**
	 * Flattens the filter into string properties that setFilterProperties can read back. Object
	 * ids, object name, paging, tree settings, effective-date filters and the flags are not
	 * written.
	 */
	public Properties getFilterProperties() {
		Properties prp = new Properties();
		try {
			if (getProductID() != 0)
				prp.setProperty("product", String.valueOf(getProductID()));
			
			int[] x = getObjectTypes();
			
			String s;
			// Types {3, 5} are written as "3,5"; an empty array writes "", which getIds reads back
			// as an empty array.
			if (x != null) {
				s = "";
				for (int i=0;i<x.length;i++) {
					if (i != 0)
						s += ",";
					s += x[i];
				}
				prp.setProperty(OBJ_TYPES, s);
			}

			// convertArray returns null only for a null array, so an absent application, calc type
			// or plan type leaves its key out entirely.
			s = convertArray(getApplication());
			if (s != null) {
				prp.setProperty("application", s);
			}
			s = convertArray(getCalcTypes());
			if (s != null) {
				prp.setProperty("calctype", s);
			}
			s = convertArray(getPlanTypes());
			if (s != null) {
				prp.setProperty("plantype", s);
			}
			// Both masks are always written as decimal numbers, for example 6 as "6".
			prp.setProperty("deploy", ""+deployStatus);
			prp.setProperty(VALID, ""+validateStatus);
	
			// The mode and case flag are written even when the text is null, in which case only
			// the text key is omitted.
			TextFilter name = getNameFilter();
			if (name != null) {
				s = name.getText();
				if (s != null)
					prp.setProperty(OBJ_LABEL, s);
				prp.setProperty(OBJ_LABEL_SRCH_MODE, Integer.toString(name.getMode()));
				prp.setProperty(OBJ_LABEL_IGNR_CASE, Boolean.toString(name.isIgnoreCase()));
			}

			TextFilter content = getContentFilter();
			if (content != null) {
				s = content.getText();
				if (s != null)
					prp.setProperty(MBR_OBJ_LABEL, s);
				prp.setProperty(MBR_OBJ_LABEL_SEARCHMODE, Integer.toString(content.getMode()));
				prp.setProperty(MBR_OBJ_LABEL_IGNORECASE, Boolean.toString(content.isIgnoreCase()));
			}
			
			s = getCreateUser();
			if (s != null)
				prp.setProperty(CREATED_BY, s);

			s = getModifyUser();
			if (s != null)
				prp.setProperty(MODIFIED_BY, s);

			// Dates are stored as epoch milliseconds from Date.getTime; setFilterProperties tries
			// to parse them that way first.
			DateFilter createdDate = getCreatedDateFilter();
			if (createdDate != null) {
				int opt = createdDate.getOption();
				prp.setProperty(CR_DATE_OPTION, Integer.toString(opt));
				Date start = createdDate.getStartTime();
				if (start != null)
					prp.setProperty(CR_DATE_START, Long.toString(start.getTime()));
				Date end = createdDate.getEndTime();
				if (end != null)
					prp.setProperty(CR_DATE_END, Long.toString(end.getTime()));
			}
	
			DateFilter modifiedDate = getModifiedDateFilter();
			if (modifiedDate != null) {
				int opt = modifiedDate.getOption();
				prp.setProperty(MOD_DATE_OPTION, Integer.toString(opt));
				Date start = modifiedDate.getStartTime();
				if (start != null)
					prp.setProperty(MOD_DATE_START, Long.toString(start.getTime()));
				Date end = modifiedDate.getEndTime();
				if (end != null)
					prp.setProperty(MOD_DATE_END, Long.toString(end.getTime()));
			}
		} catch (Exception e) {}
		// Any exception thrown while building is caught and ignored above, so the properties
		// filled so far are returned.
		return prp;
	}

	/**
	 * Builds a new filter from properties written by getFilterProperties. It returns null for null
	 * input, and also returns null, after logging, when any Throwable escapes, for example a
	 * non-numeric product or object type.
	 */
	public static ViewFilter setFilterProperties(Properties prp) {
		try {
			if (prp == null)
				return null;
			// Starts at product 0 so that a missing "product" key leaves the filter with no
			// product.
			ViewFilter filter = new ViewFilter(0);
			String x = prp.getProperty("product");
			if (x != null)
				filter.setProductID(Integer.parseInt(x));
			x = prp.getProperty(OBJ_TYPES);
			// getIds parses each comma-separated entry, so "3,x" throws NumberFormatException and
			// the whole call returns null.
			if (x != null)
				filter.setObjectType(getIds(x));
			x = prp.getProperty("application");
			if (x != null) {
				filter.setApplication(x.split(","));
			}
			
			// Runs after the product is set; otherwise setCalcTypes and setPlanTypes would see
			// product 0 and drop the lists.
			x = prp.getProperty("calctype");
			if (x != null) {
				filter.setCalcTypes(x.split(","));
			}
			
			x = prp.getProperty("plantype");
			if (x != null) {
				filter.setPlanTypes(x.split(","));
			}

			// A non-numeric mask is ignored here, leaving the default 7, instead of failing the
			// whole rebuild.
			x = prp.getProperty("deploy");
			if (x != null) {
				try {
					filter.setDeployStatus(Integer.parseInt(x));
				} catch (Exception e) {}
			}
		
			x = prp.getProperty(VALID);
			if (x != null) {
				try {
					filter.setValidateStatus(Integer.parseInt(x));
				} catch (Exception e) {}
			}

			int opt;
			boolean ignoreCase;
			
			// Name and content text filters are always created, even when no keys are present,
			// using mode 4 and ignoreCase true as the defaults passed to PropertyUtil.
			x = prp.getProperty(OBJ_LABEL);
			opt = PropertyUtil.getIntProperty(prp, OBJ_LABEL_SRCH_MODE, 4);
			ignoreCase = PropertyUtil.getBooleanProperty(prp, OBJ_LABEL_IGNR_CASE, true);
			TextFilter nameFilter = new TextFilter(x, opt, ignoreCase);
			filter.setNameFilter(nameFilter);
			
			x = prp.getProperty(MBR_OBJ_LABEL);
			opt = PropertyUtil.getIntProperty(prp, MBR_OBJ_LABEL_SEARCHMODE, 4);
			ignoreCase = PropertyUtil.getBooleanProperty(prp, MBR_OBJ_LABEL_IGNORECASE, true);
			TextFilter contentFilter = new TextFilter(x, opt, ignoreCase);
			filter.setContentFilter(contentFilter);
			
			x = prp.getProperty(CREATED_BY);
			filter.setCreateUser(x);
			
			x = prp.getProperty(MODIFIED_BY);
			filter.setModifyUser(x);
			
			// The created-date option defaults to 3 when its key is absent.
			opt = 3;
			if (prp.getProperty(CR_DATE_OPTION) != null)
				opt = Integer.parseInt(prp.getProperty(CR_DATE_OPTION));

			String start = prp.getProperty(CR_DATE_START);
			String end = prp.getProperty(CR_DATE_END);
			// No created-date filter is set when the start is empty, even if an end is present.
			if (Util.isEmpty(start)) {
				//do nothing
			} else {
				// A start of "1000" with no end gives a filter from new Date(1000) with a null
				// end; non-numeric text falls to DateFilter.buildFilter.
				try {
					if (!Util.isEmpty(end)) {
						filter.setCreatedDateFilter(new DateFilter(new Date(Long.parseLong(start)), new Date(Long.parseLong(end)), opt, true));
					} else {
						filter.setCreatedDateFilter(new DateFilter(new Date(Long.parseLong(start)), null, opt, true));
					}
				} catch (NumberFormatException nfe) {
					// not stored as milliseconds; let DateFilter parse the text
					filter.setCreatedDateFilter(DateFilter.buildFilter(start, end, opt));
				}
			}

			opt = 3;
			if (prp.getProperty(MOD_DATE_OPTION) != null)
				opt = Integer.parseInt(prp.getProperty(MOD_DATE_OPTION));

			start = prp.getProperty(MOD_DATE_START);
			end = prp.getProperty(MOD_DATE_END);
			// With no start key, Long.parseLong(null) throws NumberFormatException, so the catch
			// below passes the raw start and end to DateFilter.buildFilter instead.
			try {
				if (!Util.isEmpty(end)) {
					filter.setModifiedDateFilter(new DateFilter(new Date(Long.parseLong(start)), new Date(Long.parseLong(end)), opt, true));
				} else {
					filter.setModifiedDateFilter(new DateFilter(new Date(Long.parseLong(start)), null, opt, true));
				}
			} catch (NumberFormatException nfe) {
				filter.setModifiedDateFilter(DateFilter.buildFilter(prp.getProperty(MOD_DATE_START), prp.getProperty(MOD_DATE_END), opt));
			}


			return filter;
		} catch (Throwable e) {
			// Any failure is logged and reported to the caller only as a null return.
			GenericLogger.getLogger().logStackTrace(e);
			return null;
		}
	}
	
	/**
	 * Joins with commas using String.valueOf semantics, so {"A", "B"} gives "A,B", a null element
	 * gives "null", and an empty array gives "".
	 */
	private static String convertArray(Object[] sArray) {
		if (sArray != null) {
			String s = "";
			for (int i=0;i<sArray.length;i++) {
				if (i != 0)
					s += ",";
				s += sArray[i];
			}
			return s;
		}
		return null;
	}
	
	/**
	 * Inverse of the object-type join in getFilterProperties: "3,5" gives {3, 5}, and null or ""
	 * gives an empty array.
	 */
	private static int[] getIds(String text) {
		if (text == null || text.length() == 0)
			return new int[0];
		String[] s = text.split(",");
		int[] d = new int[s.length];
		for (int i=0;i<d.length;i++) {
			d[i] = Integer.parseInt(s[i]);
		}
		return d;
	}

	public DateFilter getCreatedDateFilter() {
		return createdDateFilter;
	}

	public void setCreatedDateFilter(DateFilter createdDateFilter) {
		this.createdDateFilter = createdDateFilter;
	}

	public String getObjectName() {
		return objectName;
	}
	
	public void setObjectName(String name) {
		this.objectName = name;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public DateFilter getModifiedDateFilter() {
		return modifiedDateFilter;
	}

	public void setModifiedDateFilter(DateFilter modifiedDateFilter) {
		this.modifiedDateFilter = modifiedDateFilter;
	}

	/**
	 * The effective start and end date filters are kept only in memory; they are not part of the
	 * properties round trip.
	 */
	public DateFilter getEffectiveStartDateFilter() {
		return effectiveStartDateFilter;
	}

	public void setEffectiveStartDateFilter(DateFilter effStartDateFilter) {
		this.effectiveStartDateFilter = effStartDateFilter;
	}
	
	public DateFilter getEffectiveEndDateFilter() {
		return effectiveEndDateFilter;
	}

	public void setEffectiveEndDateFilter(DateFilter effEndDateFilter) {
		this.effectiveEndDateFilter = effEndDateFilter;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	public TextFilter getNameFilter() {
		return nameFilter;
	}

	public void setNameFilter(TextFilter nameFilter) {
		this.nameFilter = nameFilter;
	}

	public TextFilter getContentFilter() {
		return contentFilter;
	}

	public void setContentFilter(TextFilter contentFilter) {
		this.contentFilter = contentFilter;
	}

	/**
	 * @return Returns the customViewInDeploy.
	 */
	public boolean isCustomViewInDeploy() {
		return customViewInDeploy;
	}

	/**
	 * @param customViewInDeploy The customViewInDeploy to set.
	 */
	public void setCustomViewInDeploy(boolean customViewInDeploy) {
		this.customViewInDeploy = customViewInDeploy;
	}
 
	public String getViewContext() {
		return viewContext;
	}

	public void setViewContext(String viewContext) {
		this.viewContext = viewContext;
	}
	
	public boolean getIsRefresh() {
		return isRefresh;
	}

	public void setIsRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}
	
	public void setBeanKey(String beanKey) {
		this.beanKey = beanKey;
	}
	
	/**
	 * Passes the stored key through Util.toString rather than returning the field directly.
	 */
	public String getBeanKey() {
		return Util.toString(beanKey);
	}
	
}
