/*
 * Defines the abstract base for a product type. It maps numeric product ids to display, internal
 * and alternate names, turns product names back into ids, and hands out either per-context
 * instances or shared instances that are created on first use and carry no context. An instance
 * built with providers registers each provider key with MetadataCache when caching is enabled,
 * then creates a CMApplications holder; every application lookup, listing and refresh goes through
 * that holder. release reverses this: it releases the holder, releases and unregisters each
 * provider, and drops the applications, providers and context. Subclasses supply the
 * product-specific capabilities and validators declared abstract near the end. Equality and
 * hashing combine id, applicationType and the context's user id.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.ValidateContext;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleValidator;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableValidator;
import com.brinera.calcmgr.metadata.cache.MetadataCache;
import com.brinera.calcmgr.parser.tokenizer.EditorTokenMarker;

import java.util.regex.Pattern;

public abstract class Product implements Cloneable, Comparable<Object>
{
	/**
	 * Numeric product ids. The name lookups below map only PRODUCT_TYPE_HFM, PRODUCT_TYPE_Planning
	 * and PRODUCT_TYPE_Essbase, so UNKNOWN and EPMA get empty names there.
	 */
	public static final int					PRODUCT_TYPE_UNKNOWN = 0;
	public static final int					PRODUCT_TYPE_HFM = 1;
	public static final int					PRODUCT_TYPE_Planning = 2;
	public static final int					PRODUCT_TYPE_Essbase = 3;
	public static final int					PRODUCT_TYPE_EPMA = 4;

	/**
	 * Accepted alongside PRODUCT_HFM when a name is parsed, and returned as the alternate name for
	 * that id.
	 */
	public static final String				OLD_PRODUCT_HFM	= "HFM";

	public static final String				PRODUCT_HFM				= "Consolidation";
	public static final String				PRODUCT_Planning		= "Planning";
	/**
	 * Accepted as an alias of PRODUCT_Planning by getProductId, validate and isPlanning(String).
	 */
	public static final String				PRODUCT_HP				= "HP";
	public static final String				PRODUCT_Essbase			= "Essbase";
	/**
	 * Recognized only by isEssbase(String) and the ASO/BSO checks; getProductId does not map these
	 * names and returns 0 for them.
	 */
	public static final String				PRODUCT_EssbaseASO		= "EssbaseASO";
	public static final String				PRODUCT_EssbaseBSO		= "EssbaseBSO";
	public static final String              APP_SOURCE_ASO          = "ASO";
	public static final String              APP_SOURCE_BSO          = "BSO";
	
	/**
	 * Shared instances handed out by getProduct(int). Each is built with the no-argument
	 * constructor on first request and then kept, so it has no context or providers.
	 */
	private static EssbaseProduct 					essbaseProduct	= null;
	private static HFMProduct 						hfmProduct		= null;
	private static PlanningProduct 					planningProduct	= null;

	protected int id = -1;
	protected int applicationType = -1;
	/**
	 * Display name from CalcManagerStrings; it is empty for any id other than the three mapped
	 * ones.
	 */
	protected String name;        // locale specific one
	protected String prodName;    // internal one
	protected String altProdName; // old product name, e.g. HFM
	/**
	 * Stays null unless providers reach the constructor; clone and release also null it. While it
	 * is null, the application methods return null, -1 or an empty array.
	 */
	protected CMApplications applications;

	protected IProvider[] providers = null;
	protected IUserContext context;

	/**
	 * Read from configuration when the instance is created; setting DISABLE_METADATA_CACHE to true
	 * stops initProvider from registering or unregistering cache keys.
	 */
	protected boolean enableCaching = !ConfigurationManager.getProperty("DISABLE_METADATA_CACHE", false);
	protected boolean isCalcMgrContext = true;

	/**
	 * Name-only constructor, used for the shared instances. context stays null, and equals (except
	 * on the same object) and hashCode both call context.getUserID(), so they need a context.
	 */
	public Product(int id)
	{
		this.id = id;
		name = getProductDisplayName(id);
		prodName = getProductIDName(id);
		altProdName = getAlternateProductIDName(id);
	}

	/**
	 * providers must be assigned before initProvider runs, because initProvider walks
	 * this.providers. The CMApplications holder is created after registration. With null providers
	 * no keys are registered and applications stays null.
	 */
	public Product(IUserContext con, int id, int applicationType, IProvider providers[], boolean isCalcMgrContext )
	{
		this.id = id;
		this.name = getProductDisplayName(id);
		this.prodName = getProductIDName(id);
		this.altProdName = getAlternateProductIDName(id);
		this.providers = providers;
		this.context = con;
		this.applicationType = applicationType;
		this.isCalcMgrContext = isCalcMgrContext;

		if (this.providers != null) {
			initProvider(true);
			applications = new CMApplications(this);
		}
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
	
	public String getInternalName()
	{
		return prodName;
	}

	/**
	 * Tries the internal, alternate and display names in turn, each through Util.compare with its
	 * flag set to true; for the Planning id both "Planning" and "HP" can match.
	 */
	public boolean isProduct( String name )
	{
		return Util.compare(prodName, name, true )
		    || Util.compare(altProdName, name, true )
		    || Util.compare(this.name, name, true );
	}

	@Override
	public String toString()
	{
		return name;
	}

	/*
	 * @param o Product
	 */
	public boolean equals(Object o)
	{
		if(o == this) {
			return true;
		}

		if(!(o instanceof Product)) {
			return false;
		}

		if(id != ((Product)o).id) {
			return false;
		}

		if(applicationType != ((Product)o).applicationType) {
			return false;
		}

		return context.getUserID().equals( ((Product)o).context.getUserID() );
	}

	/*
	 * @param o Product
	 */
	public int compareTo(Object o)
	{
		if(!(o instanceof Product))
			return -1;
		else
			return id - ((Product)o).id;
	}

	/**
	 * If applications were already fetched they are reloaded now; otherwise the holder is only
	 * marked dirty so the next fetch reloads. Exceptions from either call are printed and not
	 * rethrown.
	 */
	public void refresh() throws Exception
	{
		try
		{
			if (applications != null)
			{
				if (applications.isApplicationsRetrieved())
					applications.refresh(true);
				else
					applications.setDirty();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isApplicationsRetrieved() {
		return ( (applications != null) && (applications.isApplicationsRetrieved()) );
	}

	public IApplication getApplication(String appName) throws Exception
	{
		if (applications != null)
			return applications.getApplication(this, appName);
		return null;
	}

	public IApplication getApplication(int id) throws Exception
	{
	    if ( applications != null )
	    {
	        return applications.getApplication(this, id);	        
	    }
	    return null;
	}
	
	/**
	 * Returns -1 when there is no holder or no application with that name.
	 */
	public int getApplicationID(String name) throws Exception
	{
		IApplication app = getApplication(name);
		if(app != null)
			return app.getApplicationID();
		else
			return -1;
	}

	/**
	 * Package-private refresh that reloads only when applications were already retrieved;
	 * otherwise it does nothing and, unlike refresh, does not mark the holder dirty.
	 */
	void update()
	{
		try {
			if ( (applications != null) && (applications.isApplicationsRetrieved()) )
				applications.refresh(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public IApplication[] getApplications() throws Exception
	{
		if (applications != null)
			return applications.getApplications(this);
		return IApplication.EMPTY_ARRAY;
	}

	/**
	 * With refresh true the holder reloads before listing, and any exception from that reload
	 * propagates to the caller.
	 */
	public IApplication[] getApplications(boolean refresh) throws Exception
	{
		if (refresh && applications != null)
			applications.refresh(true);
		if (applications != null)
			return applications.getApplications(this);
		return IApplication.EMPTY_ARRAY;
	}

	public String[] getApplicationNames() throws Exception
	{
		if (applications != null)
			return applications.getApplicationNames();
		return Util.EMPTY_STRINGS;
	}

	public boolean isPlanning()
	{
		return isPlanning(id);
	}

	public boolean isHFM()
	{
		return isHFM(id);
	}

	
	public boolean isEssbase()
	{
		return isEssbase(id);
	}

	protected IProvider[] getProviders()
	{
		return providers;
	}

	/**
	 * Swaps in a fresh CMApplications, discarding anything fetched. This also gives a holder to a
	 * product that had none, such as a clone or a shared instance.
	 */
	public void clearCache()
	{
		applications = new CMApplications(this);
	}

	@Override
	public Object clone()
	{
		try
		{
			// Object.clone makes a shallow copy, so providers, context and names are shared with
			// the original. applications is nulled so the copy does no application lookups until
			// clearCache gives it its own holder.
			Product prod = (Product)super.clone();
			prod.applications = null;
			return prod;
		} catch (Exception e) {
			// Any failure during cloning is rethrown unchecked, carrying its message.
			throw new CalcRuntimeException(e.getMessage(), false);
		}
	}

	public IUserContext getContext() {
		return context;
	}

	/*
	 * consistent with equals: uses id, applicationType and user id
	 */
	@Override
	public int hashCode()
	{
		// Standard multiply-by-31 combination. For example, id 2 with applicationType 0 gives
		// 31*2+0 = 62, then 62*31 plus the hash of the user id.
		int result = 0;

		result = id;
		result = 31*result + applicationType;
		result = 31 * result + context.getUserID().hashCode();

		return result;
	}

	// Return the provider for the requested application source or NULL 
	public IProvider getProvider( int applicationSourceType )
	{
		if ( providers != null )
		{
			for ( int i = 0; i < providers.length; i++ )
				if ( providers[i].isApplicationSource( applicationSourceType ) )
					return providers[i];
		}
		return null;		
	}

	public int getApplicationType() {
		return applicationType;
	}

	public void setApplicationType(int applicationType) {
		this.applicationType = applicationType;
	}

	public boolean isEnableCaching() {
		return enableCaching;
	}

	public void setEnableCaching(boolean enableCaching) {
		this.enableCaching = enableCaching;
	}

	public boolean isCalcMgrContext() {
		return isCalcMgrContext;
	}

	/**
	 * The order matters. The holder is released while providers still exist, then
	 * initProvider(false) releases and unregisters each provider before the array is cleared.
	 * After this the instance serves no applications, and hashCode and equals (except on the same
	 * object) no longer have a context.
	 */
	public void release()
	{
		if ( applications != null )
			applications.release();
		initProvider(false);
		applications = null;
		providers = null;
		context = null;
	}
	
	/**
	 * With register true it only adds cache keys; with false it releases each provider and removes
	 * its key. A failure on one provider is logged and the loop continues, so the remaining
	 * providers are still handled.
	 */
	private void initProvider(boolean register)
	{
		if (providers != null)
		{
			for (int i=0; i < providers.length; i++)
			{
				try {
					if (register)
					{
						if (enableCaching)
							MetadataCache.register(providers[i].getKey());
					}
					else
					{
						providers[i].release();
						if (enableCaching)
							MetadataCache.unregister(providers[i].getKey());
					}
				} catch (Throwable t) {
					GenericLogger.logStackTrace(t);
				}
			}
		}
	}
	
	/**
	 * Labels come from the CalcManagerStrings table; any unmapped id gives "".
	 */
	private static String getProductDisplayName(int id)
	{
		switch (id)
		{
			case PRODUCT_TYPE_HFM:
				return CalcManagerStrings.getString(2);

			case PRODUCT_TYPE_Planning:
				return CalcManagerStrings.getString(1);

			case PRODUCT_TYPE_Essbase:
				return CalcManagerStrings.getString(3);
		}
		return "";
	}

	public static String getProductIDName(int id)
	{
		switch (id)
		{
		case PRODUCT_TYPE_HFM:
			return PRODUCT_HFM;

		case PRODUCT_TYPE_Planning:
		    return PRODUCT_Planning;

		case PRODUCT_TYPE_Essbase:
		    return PRODUCT_Essbase;
		}
		return "";
	}

	/**
	 * For PRODUCT_TYPE_Essbase the alternate name is the same as the internal name.
	 */
	public static String getAlternateProductIDName(int id)
	{
	    // the old product names are supported as well
	    switch (id)
        {
        case PRODUCT_TYPE_HFM:
            return OLD_PRODUCT_HFM;

        case PRODUCT_TYPE_Planning:
            return PRODUCT_HP;

        case PRODUCT_TYPE_Essbase:
            return PRODUCT_Essbase;
        }
        return "";	    
	}
	
	/**
	 * Builds a new per-context instance on every call, always with null providers, so it has no
	 * applications holder. An unknown id throws CalcRuntimeException rather than returning null.
	 */
	public static Product getProduct(IUserContext con, int product)
	{
		Product prod;

		switch (product)
		{
		case PRODUCT_TYPE_HFM:
			prod = new HFMProduct(con, null);
			break;
		case PRODUCT_TYPE_Planning:
			prod = new PlanningProduct(con, null, true);
			break;
		case PRODUCT_TYPE_Essbase:
			prod =  new EssbaseProduct(con, null);
			break;
		default:
			throw new CalcRuntimeException(2212);
		}

		return prod;
	}

	public static Product getProduct(CoreBean bean)
	{
		return getProduct(bean.getProductID());
	}

	/**
	 * An unrecognized name maps to 0, for which getProduct(int) returns null.
	 */
	public static Product getProduct(String productName)
	{
		return getProduct(getProductId(productName)); 
	}

	/**
	 * Returns the shared instance for the id, creating it on first use. Ids without a case,
	 * including PRODUCT_TYPE_UNKNOWN and PRODUCT_TYPE_EPMA, give null.
	 */
	public static Product getProduct(int productID)
	{
		Product prod = null;

		switch (productID)
		{
			case PRODUCT_TYPE_HFM:
				if (hfmProduct == null)
				{
					hfmProduct = new HFMProduct();
				}
				prod = hfmProduct; 
				break;

			case PRODUCT_TYPE_Planning:
				if (planningProduct == null)
				{
					planningProduct = new PlanningProduct();
				}
				prod = planningProduct; 
				break;

			case PRODUCT_TYPE_Essbase:
				if (essbaseProduct == null)
				{
					essbaseProduct = new EssbaseProduct();
				}
				prod = essbaseProduct; 
				break;
		}

		return prod; 
	}

	/*
	 * Accepts the internal product name as well as the old product names such as "HFM".
	 */ 
	public static int getProductId(String product)
	{
	    int id = 0;
	    if ( product != null )
	    {
	        product = product.trim();
	        if (product.equalsIgnoreCase(PRODUCT_HFM) || product.equalsIgnoreCase(OLD_PRODUCT_HFM)) {
	            id = PRODUCT_TYPE_HFM;
	        }
	        else if (product.equalsIgnoreCase(PRODUCT_Planning) || product.equalsIgnoreCase(PRODUCT_HP)) {
	            id = PRODUCT_TYPE_Planning;
	        }
	        else if (product.equalsIgnoreCase(PRODUCT_Essbase)) {
	            id = PRODUCT_TYPE_Essbase;
	        }
	    }
	    return id;
	}
	
	/**
	 * Null or empty input returns Util.EMPTY_INTS; each unrecognized name becomes 0 at its own
	 * position.
	 */
	public static int[] getProductIDs(String[] productNames)
	{
		if (Util.isEmpty(productNames) )
		{
			return Util.EMPTY_INTS;
		}
		
		int[] productIDs = new int[productNames.length];
		
		for (int i=0; i < productNames.length; i++)
		{
			productIDs[i] = getProductId(productNames[i]);
		}
		
		return productIDs;
	}

	/**
	 * Same mapping as getProductId, but a non-empty name that matches nothing throws
	 * CalcRuntimeException, while null or empty input returns 0. For example, "Essbase" gives 3
	 * and "xyz" throws.
	 */
	public static int validate(String product)
	{
		int id = 0;

		if (!Util.isEmpty(product)) {
			product = product.trim();
			if (product.equalsIgnoreCase(PRODUCT_HFM) || product.equalsIgnoreCase(OLD_PRODUCT_HFM)) {
				id = PRODUCT_TYPE_HFM;
			}
			else if (product.equalsIgnoreCase(PRODUCT_Planning) || product.equalsIgnoreCase(PRODUCT_HP))
			{
				id = PRODUCT_TYPE_Planning;
			}
			else if (product.equalsIgnoreCase(PRODUCT_Essbase)) {
				id = PRODUCT_TYPE_Essbase;
			} else {
				throw new CalcRuntimeException(2212);
			}
		}

		return id;
	}

	public static String getProductName(int productID)
	{
		if (productID == PRODUCT_TYPE_HFM)
			return PRODUCT_HFM;
		if (productID == PRODUCT_TYPE_Planning)
			return PRODUCT_Planning;
		if (productID == PRODUCT_TYPE_Essbase)
			return PRODUCT_Essbase;

		return "";
	}

	/**
	 * Accepts 1 through 4 inclusive, so PRODUCT_TYPE_EPMA passes here although getProduct(int)
	 * returns null for it.
	 */
	public static boolean validateProductID(int productID)
	{
		return (productID >= PRODUCT_TYPE_HFM && productID <= PRODUCT_TYPE_EPMA);
	}

	public static boolean isPlanning(int productId)
	{
		return productId == PRODUCT_TYPE_Planning;
	}

	public static boolean isHFM(int productId)
	{
		return productId == PRODUCT_TYPE_HFM;
	}

	// product can be either "Consolidation" or "HFM"
    public static boolean isHFM(String product)
    {
        return (product != null)
            && ( (product.equalsIgnoreCase(PRODUCT_HFM)) || (product.equalsIgnoreCase(OLD_PRODUCT_HFM)) );
    }
    
    public static boolean isPlanning(String product)
    {
        return (product != null)
            && ( (product.equalsIgnoreCase(PRODUCT_Planning)) || (product.equalsIgnoreCase(PRODUCT_HP)) );
    }
	public static boolean isEssbase(int productId)
	{
		return productId == PRODUCT_TYPE_Essbase;
	}

	// Essbase BSO/ASO product names count as Essbase too
	public static boolean isEssbase(String product)
	{
		return (product != null) && (product.equalsIgnoreCase(PRODUCT_Essbase) || product.equalsIgnoreCase(PRODUCT_EssbaseASO) || product.equalsIgnoreCase(PRODUCT_EssbaseBSO));
	}

	public static boolean isEssbaseASO(String product)
	{
		return (product != null) && (product.equalsIgnoreCase(PRODUCT_EssbaseASO));
	}

	public static boolean isEssbaseBSO(String product)
	{
		return (product != null) && (product.equalsIgnoreCase(PRODUCT_EssbaseBSO));
	}

	/**
	 * Product-specific capabilities; each concrete subclass answers these for its own product.
	 */
	public abstract boolean supportCalcTypes(int calcType);

	public abstract boolean supportPlanTypes(int planType);
	
	public abstract boolean supportGlobalRange( int rule_range );
	
	public abstract String getHubKey();

	public abstract Pattern getCommentPattern();

	public abstract boolean supportsNestedVariable();

	public abstract boolean supportsRecursiveRule();

	public abstract String[] getSupportedRoles();
	public abstract String[] getGlobalRoles();
	public abstract int maskRole(int role);
	
	public abstract IRuleValidator getRuleValidator(ValidateContext vContext);
	public abstract void validateBeanAttributes(IApplication application, CoreBean bean);
	public abstract boolean checkValidObjectForApplication(IApplication application, CoreBean bean);

	public abstract String existDimensionType(IApplication application, String dimType);

	public abstract String[] getDimensionTypes( IApplication application );

	public abstract IVariableValidator getVariableValidator();

	public abstract boolean isProductApplication(IApplication application);

	public abstract Comparable<Object> getVariableUsageFilter(IDatabase dbase);

	public abstract EditorTokenMarker getTokenMarker();
	
	public abstract boolean showAliasNamesByDefault();
	
	public abstract boolean allowDisabledComponents();
	
	public abstract boolean supportMacros();
	
	public abstract boolean supportRuleAsFunction();

	public abstract boolean supportsRuleLevelVariable();

	public abstract boolean supportCrossAppRulesInRuleSet();

	public abstract boolean constantVariableNeedsDefaultValue();

	public abstract String getDefaultScriptType();

	public abstract boolean supportsCrossAppRulesInRuleSet();

	public void setName(String name)
	{
		this.name = name;
	}

	public void setInternalName(String name)
	{
		prodName = name;
	}
	
	public abstract void addDefaultDTPS(TemplateBean tb);
	public abstract void initializePrompts(IApplication ma, TemplateBean templateBean);
	public abstract void initializePrompts(IApplication app, TemplateReferenceBean trb);
	public abstract void initializeSystemPrompts(TemplateReferenceBean trb);
	public abstract void initializeReferenceBean( IRuleReference iRuleRef, RuleBean rb );
	
	// Returns the applications without the product filter
    public IApplication[] getUnfilteredApplications() throws Exception
    {
        if ( applications != null )
            return applications.getUnfilteredApplications(this);
        return IApplication.EMPTY_ARRAY;        
    }

    /**
     * With refresh true the holder reloads first, and any exception from that reload propagates;
     * the listing then skips the product filter.
     */
    public IApplication[] getUnfilteredApplications(boolean refresh) throws Exception
    {
        if ( (refresh) && (applications != null) )
            applications.refresh(true);

        if ( applications != null )
            return applications.getUnfilteredApplications(this);
        return IApplication.EMPTY_ARRAY;        
    }
}
