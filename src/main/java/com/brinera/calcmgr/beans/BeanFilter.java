package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.DateFilter;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.TextFilter;
import com.brinera.calcmgr.core.ViewFilter;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.Product;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintains Filter criteria for Beans
 * 
 */
public class BeanFilter implements Comparable<Object>
{

	private int[]						types;
	private int[]						ids;
	/**
	 * 0 means any product; compareTo skips the product check for it.
	 */
	private int							productID			= 0;
	private Map<String, Object>			prop				= null;

	private int							parentObjType		= 0;
	// Identifier of the parent object
	private int							parentObjId			= -1;

	/**
	 * A null array means no restriction. An empty array matches nothing, since compare finds no
	 * entry in it.
	 */
	private String[]					applications;

	private String[]					calcTypes;

	private String[]					planTypes;

	private boolean						getChildren			= false;
	/**
	 * -1 means any object type.
	 */
	private int							objectType			= -1;
	private TextFilter					nameFilter			= null;
	private TextFilter					contentFilter		= null;
	private DateFilter					createFilter		= null;
	private DateFilter					modifyFilter		= null;
	private DateFilter					effStartFilter		= null;
	private DateFilter					effEndFilter		= null;
	private String						createUser			= null;
	private String						modifyUser			= null;
	// bit mask, all states by default
	private int							deployStatus		= 7;
	// bit mask, all states by default
	private int							validateStatus		= 7;
	private boolean						checkAccess			= false;
	private IUserContext				userContext;


	/**
	 * Construct a Bean Filter
	 * @param userContext UserContext
	 */
	public BeanFilter(IUserContext userContext)
	{
		this.userContext = userContext;
	}

	/**
	 * Product goes through setProduct, so an invalid ID from the view filter leaves the product at
	 * 0. Properties go through copyProperties, so empty values are dropped.
	 */
	public BeanFilter(IUserContext userContext, final ViewFilter filter, final Map<String,Object> prop)
	{
		this.ids = filter.getObjectId();
		this.types = filter.getObjectTypes();
		this.parentObjType = filter.getContainerObjType();
		this.parentObjId = filter.getContainerObjId();
		this.nameFilter = filter.getNameFilter();
		this.contentFilter = filter.getContentFilter();
		this.createFilter = filter.getCreatedDateFilter();
		this.modifyFilter = filter.getModifiedDateFilter();
		effStartFilter = filter.getEffectiveStartDateFilter();
		effEndFilter = filter.getEffectiveEndDateFilter();
		modifyUser = filter.getModifyUser();
		
		createUser = filter.getCreateUser();
		deployStatus = filter.getDeployStatus();
		validateStatus = filter.getValidateStatus();
		this.checkAccess= filter.isCheckAccess();
		this.userContext = userContext;
		this.setProduct(filter.getProductID());
		this.copyProperties(prop);
	}

	/**
	 * Get Object IDs
	 * 
	 * @return Object IDS
	 */
	public int[] getIDs()
	{
		return ids;
	}

	/**
	 * Set Array of Object IDS
	 * 
	 * @param ids
	 *            Object ID Array
	 */
	public void setIDs( int[] ids )
	{
		this.ids = ids;
	}

	/**
	 * Get Type array
	 * 
	 * @return Type Array
	 */
	public int[] getTypes()
	{
		return types;
	}

	/**
	 * Set Object types
	 * 
	 * @param types
	 *            Types of Object
	 */
	public void setTypes( int[] types )
	{
		this.types = types;
	}

	/**
	 * Get Product ID
	 * 
	 * @return Product ID
	 */
	public int getProduct()
	{
		return this.productID;
	}

	/**
	 * Set Product ID
	 * 
	 * @param productID
	 *            Product ID
	 */
	public void setProduct( int productID )
	{
		// An invalid ID is ignored and the previous value is kept.
		if ( Product.validateProductID(productID))
		{
			this.productID = productID;
		}
	}

	/**
	 * Get Property Map
	 * 
	 * @return Property Map
	 */
	public Map<String,Object> getProperties()
	{
		return prop;
	}

	/**
	 * Get Parent Type
	 * 
	 * @return Parent Type
	 */
	public int getParentType()
	{
		return parentObjType;
	}

	/**
	 * Set Parent Type
	 * 
	 * @param type
	 *            Parent Type
	 */
	public void setParentType( int type )
	{
		this.parentObjType = type;
	}

	public int getParentId()
	{
		return parentObjId;
	}

	
	private void copyProperties(final Map<String, Object> prop)
	{
		if ( prop == null )
		{
			return;
		}
		
		Iterator<String> en = prop.keySet().iterator();
		
		while(en.hasNext())
		{
			final String key = en.next();
			Object value = prop.get(key);

			// These three keys become the filter arrays rather than properties. Their values must
			// be String[], or the cast throws ClassCastException.
			if ( key.equals( "application" ) )
			{
				this.applications = ( String[] ) value;
			}
			else if ( key.equals( "plantype" ) )
			{
				this.planTypes = ( String[] ) value;
			}
			else if ( key.equals( "calctype" ) )
			{
				this.calcTypes = ( String[] ) value;
			}
			else if ( value instanceof Object[] )
			{
				final Object[] values = ( Object[] ) value;
				// An array is kept whole, null entries included, as long as at least one entry is
				// non-null. Arrays with only null entries are dropped.
				for (int i = 0; i < values.length; i++)
				{
					if (values[i] != null)
					{
						if ( this.prop == null )
						{
							this.prop = new HashMap<String,Object>();
						}
						this.prop.put(key, value);
						break;
					}
				}				
			}
			else
			{
				// Scalar values are kept only when they are non-null and have a non-empty string
				// form. The map stays null when nothing is kept, so compareTo skips property
				// matching.
				if ( value != null && value.toString().length() > 0 )
				{
					if ( this.prop == null )
					{
						this.prop = new HashMap<String,Object>();
					}
					this.prop.put(key, value);
				}
			}
		}
	}

	public String getApplication()
	{
		// Only the first of several names is returned.
		if ( applications != null && applications.length > 0 )
		{
			return applications[0];
		}
		else
		{
			return null;
		}
	}

	public String getPlanType()
	{
		if ( planTypes != null && planTypes.length > 0 )
		{
			return planTypes[0];
		}
		else
		{
			return null;
		}
	}

	/**
	 * Get Application Names
	 * 
	 * @return Application Names
	 */
	public String[] getApplications()
	{
		return this.applications;
	}

	/**
	 * Get PlanType Names
	 * 
	 * @return PlanType Names
	 */
	public String[] getPlanTypes()
	{
		return this.planTypes;
	}

	/**
	 * Set Plan Type Names
	 * 
	 * @param planTypes
	 *            Plan Type Names
	 */
	public void setPlanTypes( String[] planTypes )
	{
		this.planTypes = planTypes;
	}

	/**
	 * Set Application Names
	 * 
	 * @param apps
	 *            Application Names
	 */
	public void setApplications( String[] apps )
	{
		this.applications = apps;
	}

	/**
	 * Set Application Name
	 * 
	 * @param app
	 *            Application Name
	 */
	public void setApplication( String app )
	{
		this.applications = new String[] { app };
	}

	/**
	 * Set Plan Type Name
	 * 
	 * @param planType
	 *            Plan Type Name
	 */
	public void setPlanType( String planType )
	{
		this.planTypes = new String[] { planType };
	}

	/**
	 * Get Calculation Types
	 * 
	 * @return Calculation Types
	 */
	public String[] getCalcTypes()
	{
		return this.calcTypes;
	}

	/**
	 * Get Children Indicator
	 * @return true, children will be matched
	 * 		   false otherwise
	 */
	private boolean getChildren()
	{
		return getChildren;
	}

	/**
	 * Make the Filter Match all Children
	 * 
	 * @param getChildren
	 *            set to true, if children are to be matched.
	 */
	public void setGetChildren( boolean getChildren )
	{
		this.getChildren = getChildren;
	}

	/**
	 * Set type of Object
	 * 
	 * @param type
	 *            Object Type
	 */
	public void setObjectType( int type )
	{
		this.objectType = type;
	}

	private boolean compare( String[] source, String dest )
	{
		return compare( source, dest, false );
	}

	/**
	 * dest may be null. equals and equalsIgnoreCase then give false, so a null value only passes
	 * when the source list itself is null.
	 */
	private boolean compare( String[] source, String dest, boolean ignoreCase )
	{

		if ( source == null )
		{
			return true; // No restriction, everything matches.
		}
		String src;
		for ( int j = 0; j < source.length; j++ )
		{
			src = source[j];
			// Null entries never match
			if (src == null)
			{
				continue;
			}
			else if ( ignoreCase )
			{
				if ( src.equalsIgnoreCase( dest ) )
				{
					return true;
				}
			}
			else
			{ // Compare as is
				if ( src.equals( dest ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Set a filter property Either its a String or a String[]
	 * 
	 * @param key
	 *            Key of Filter
	 * @param value
	 *            Value of Filer
	 */
	public void setProperty( String key, Object value )
	{
		if ( prop == null )
		{
			prop = new HashMap<String,Object>();
		}
		// compareTo only compares String and String[] values. For any other type, the bean merely
		// needs a non-null property under the key.
		prop.put( key, value );
	}

	/**
	 * Returns 0 when every criterion that is set matches, and -1 at the first one that does not.
	 * User names are compared without case.
	 */
	private int checkFilter(final CoreBean bean)
	{
		if (nameFilter != null && nameFilter.compareTo(bean.getName())!= 0)
		{
			return -1;
		}
		if (contentFilter != null && bean.findText(new SearchContext(contentFilter,true,true))==null)
		{
			return -1;
		}
		if (createFilter != null && createFilter.compareTo(bean.getCreateTimestamp())!= 0)
		{
			return -1;
		}
		
		if (modifyFilter != null && modifyFilter.compareTo(bean.getModifiedTimestamp())!= 0)
		{
			return -1;
		}
		
		if (this.effStartFilter != null && effStartFilter.compareTo(bean.getStartDate())!= 0)
		{
			return -1;
		}
		if (this.effEndFilter != null && effEndFilter.compareTo(bean.getEndDate())!= 0)
		{
			return -1;
		}
		
		if ( this.createUser != null )
		{
			if ( !this.createUser.equalsIgnoreCase(bean.getOwner()))
			{
				return -1;
			}

		}

		if ( this.modifyUser != null )
		{
			if ( !this.modifyUser.equalsIgnoreCase(bean.getModifiedBy()))
			{
				return -1;
			}

		}

		return 0;
	}
	
	/**
	 * Compare the IReference to see if it matches the specified filter
	 * Implements basic matching on String and String[] properties
	 * @param o Object to be compared (IReference or CoreBean)
	 * 
	 * @return 0 , if matches 
	 */
	@Override
	public int compareTo( Object o )
	{

		// Returns 0 for a match and -1 otherwise, so this is a match test rather than an ordering.
		// Null, and objects other than CoreBean or IReference, never match.
		CoreBean bean = null;
		int productID = getProduct();
		String[] apps = getApplications();
		String[] plnTypes = getPlanTypes();
		String[] calTypes = getCalcTypes();
		Map<String,Object> prop = getProperties();

		// First check against bean in order to avoid initialization.
		if ( o instanceof CoreBean )
		{
			bean = ( CoreBean ) o;
		}
		else if ( o instanceof IReference )
		{
			// With children requested and no positive parent ID, references match on object type
			// alone, without loading their core bean.
			if ( getChildren() && getParentId() <= 0 )
			{
				if ( this.objectType == -1 )
				{
					return 0;
				}
				else if ( ( ( IReference ) o ).getObjectType() == this.objectType )
				{
					return 0;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				// Loading the bean needs the user context. A null result is rejected below.
				bean = ( ( IReference ) o ).getCoreBean( userContext );
			}
		}
		else
		{
			return -1;
		}

		if ( bean == null )
		{
			return -1;
		}

		if ( this.objectType != -1 && bean.getObjectType() != this.objectType )
		{
			return -1;
		}

		// Product Check.
		if ( productID != 0 && ( productID != bean.getProductID() ) )
		{
			return -1;
		}

		// Calc types, applications and plan types compare without case. Property values further
		// down compare with case.
		if ( calTypes != null && !compare( calTypes, bean.getCalcType(), true ) )
		{
				return -1;
		}

		if ( !compare( apps, bean.getLocation(), true ) )
		{
			return -1;
		}

		if ( !compare( plnTypes, bean.getPlanType(), true ) )
		{
			return -1;
		}

		// Bean statuses are tested against the filter masks with a bitwise AND. The default mask 7
		// accepts status 1, 2 or 4. A mask of 1 rejects a bean whose status is 2, since 2 & 1 is
		// 0.
		if ( ( bean.getValidateStatus() & this.getValidateStatus() ) == 0)
		{
			return -1;
		}

		if ( ( bean.getDeployedStatus() & this.getDeployStatus() ) == 0)
		{
			return -1;
		}
		
		// userContext must be non-null by this point, since it is used for every candidate bean.
		if ( !userContext.hasViewAccess(bean.getProductID(),
				bean.getLocation(), bean.getOwner(), bean.getObjectType()))
		{
			return -1;
		}

		// Without properties, the remaining criteria decide the result directly.
		if ( prop == null || prop.size() == 0 )
		{
			// no other match compare for start date, end date
			return checkFilter(bean);
		}
		else
		{
			if ( checkFilter(bean)!= 0)
			{
				return -1;
			}
		}
		
		
		// A filter that has properties rejects beans that have none.
		if ( !bean.hasProperties() )
		{
			return -1;
		}
		Object value1;

		Iterator<String> en = prop.keySet().iterator();
		String key;
		String value2;
		while(en.hasNext())
		{
			key = en.next();
			value1 = prop.get(key);
			value2 = bean.getProperty(key);
			
			if ( value2 == null )
			{
				return -1;
			}
			if ( value1 instanceof String )
			{
				if (!value1.toString().equals( value2 ))
				{
					return -1;
				}
			}
			else
			{
				if ( value1 instanceof String[] && !compare( ( String[] ) value1, value2 ) )
				{
					return -1;
				}
			}
		}

		if ( this.checkAccess && !userContext.hasViewAccess(bean.getProductID(),bean.getLocation(),bean.getOwner(),bean.getObjectType()))
		{
			return -1;
		}

		return 0;
	}

	/**
	 * @return the deployStatus
	 */
	public int getDeployStatus()
	{
		return this.deployStatus;
	}

	/**
	 * @param status the deployStatus to set
	 */
	public void setDeployStatus( int status )
	{
		this.deployStatus = status;
	}

	/**
	 * @return the validateStatus
	 */
	public int getValidateStatus()
	{
		return this.validateStatus;
	}

	/**
	 * @param status the validateStatus to set
	 */
	public void setValidateStatus( int status )
	{
		this.validateStatus = status;
	}

	/**
	 * @return the checkAccess
	 */
	public boolean isCheckAccess()
	{
		return checkAccess;
	}

	/**
	 * @param checkAccess the checkAccess to set
	 */
	public void setCheckAccess( boolean checkAccess )
	{
		this.checkAccess = checkAccess;
	}
}
