/*
 * Gathers shared codes, names and property keys as static fields, plus one helper that scopes a
 * property key to an application. The deployment, validation and application-selection codes are
 * distinct powers of two, and DEPLOYABLE_APPS and ALL_APPS are built from them with bitwise OR.
 * Several groups reuse the same numbers or strings, so a value alone does not tell which group it
 * came from.
 */
package com.brinera.calcmgr.core;

/**
 * Final together with the private constructor below, so the class is used only through its static
 * members.
 */
public final class CalcMgrConstants {
	private CalcMgrConstants() {
		// do not instantiate
	}

	// PRODUCT TYPE CONSTANTS
	 public static final int PRODUCT_TYPE_UNKNOWN = 0;
	 /**
	  * Product codes continue from PRODUCT_TYPE_UNKNOWN at 0; values 1 to 4 are consecutive, so
	  * they are choices, not bit flags.
	  */
	 public static final int PRODUCT_TYPE_HFM = 1;
	 public static final int PRODUCT_TYPE_Planning = 2;	 
	 public static final int PRODUCT_TYPE_Essbase = 3;	 
	 public static final int PRODUCT_TYPE_EPMA = 4;
	 
	 /**
	  * The HFM product has two constants with different text, so comparing against only one of
	  * them misses the other.
	  */
	 public static final String OLD_PRODUCT_HFM = "HFM";
	 public static final String PRODUCT_HFM = "Consolidation"; 
	 public static final String PRODUCT_Planning = "Planning";
	 public static final String PRODUCT_HP = "HP";
	 public static final String PRODUCT_Essbase = "Essbase";
	 /**
	  * The ASO and BSO variants are separate strings, so an equality test against PRODUCT_Essbase
	  * does not match them.
	  */
	 public static final String PRODUCT_EssbaseASO = "EssbaseASO";
	 public static final String PRODUCT_EssbaseBSO = "EssbaseBSO";
	 
	 /**
	  * Source markers differ from the product names above: "ASO" here versus "EssbaseASO" for the
	  * product.
	  */
	 public static final String APP_SOURCE_ASO = "ASO"; 
	 public static final String APP_SOURCE_BSO = "BSO"; 
	 
	 // object types
	 public static final int objectType_All = -1;
	 
	 // deployment status
	 public static final int STATUS_NOTDEPLOYED = 1;
	 /**
	  * Deployment codes 1, 2 and 4 are distinct powers of two, so they can be OR-ed into a mask;
	  * for example, STATUS_DEPLOYED | STATUS_MODIFIED is 6.
	  */
	 public static final int STATUS_DEPLOYED = 2;
	 public static final int STATUS_MODIFIED = 4;
	 /**
	  * String forms of the same three states; nothing here maps them to the int codes.
	  */
	 public static final String deployStatus_DEPLOYED = "Deployed";
	 public static final String deployStatus_NOTDEPLOYED = "NotDeployed";
	 public static final String deployStatus_MODIFIED = "Modified";
	 
	 // validation status
	 public static final int STATUS_NOTVALIDATED = 1;
	 /**
	  * Validation codes reuse the values 1, 2 and 4 of the deployment codes, so an int alone does
	  * not show which kind of status it holds.
	  */
	 public static final int STATUS_VALID = 2;
	 public static final int STATUS_INVALID = 4;
		
	 /**
	  * Consecutive 0 to 2 with -1 for unspecified, so these are plain choices, not flags.
	  */
	 public static final int VALIDATE_EPMA = 0;
	 public static final int VALIDATE_ONSERVER = 1;
	 public static final int VALIDATE_EPMA_SERVER = 2;
	 public static final int VALIDATE_UNSPECIFIED = -1;
	 
	 public static final String validateStatus_VALID = "Valid";
	 public static final String validateStatus_INVALID = "Invalid";
	 public static final String validateStatus_NOTVALIDATED = "NotValidated";
	 /**
	  * A fourth validation string with no matching int code above.
	  */
	 public static final String validateStatus_MBRDUPLICATE = "Duplicate";
	 
	 // Sharing status
	 public static final String sharedStatus_SHARED = "shared";
	 public static final String sharedStatus_NOTSHARED = "notShared";

	 public static final String SORTFIELD_PRODUCT = "productName";
	 
	 public static final String SORTFIELD_APP = "application";
	 
	 public static final String SORTFIELD_OBJTYPE = "objectType";
	 
	 public static final String SORTFIELD_OBJNAME = "objectName";
	 
	 public static final String SORTFIELD_USERDEFTYPE = "userDefinedType";
	 
	 public static final String SORTFIELD_CALCTYPE = "calcType";
	 
	 public static final String GENERIC_DIM_CLASS = "Generic";
	 public static final String CUSTOM_DIM_CLASS = "Custom";
	 /**
	  * Alias of GENERIC_DIM_CLASS, so it always equals "Generic" and follows any change to it.
	  */
	 public static final String CALCTYPE_GENERIC = GENERIC_DIM_CLASS;
	 
	 /**
	  * View identifiers skip 6, running 0 to 5 and then 7 to 12.
	  */
	 public static final int filterTreeView_COMPONENTVIEW = 0;
	 public static final int filterTreeView_CUSTOMVIEW = 1;
	 public static final int filterTreeView_RULEPALETTE = 2;
	 public static final int filterTreeView_RULESETPALETTE = 3;
	 public static final int filterTreeView_TEMPLATEPALETTE = 4;
	 public static final int filterTreeView_DEPLOYMENTVIEW = 5;
	 public static final int filterTreeView_CUSTOMPALETTEVIEW = 7;
	 public static final int filterTreeView_FINDREPLACE = 8;
	 public static final int filterTreeView_EASTREEVIEW = 9;
	 public static final int filterTreeView_SHORTCUTTREEVIEW = 10;
	 public static final int filterTreeView_VARIABLETREEVIEW = 11; 
	 public static final int filterTreeView_CUSTOMTREEPALETTE = 12;

	 /**
	  * Both use -1 for unspecified, the same value as objectType_All and VALIDATE_UNSPECIFIED.
	  */
	 public static final int containerType_UNSPECIFIED = -1;
	 public static final int containerId_UNSPECIFIED = -1;
	 
	 // Rule
	 public static final int RULE_RULEVIEWER = 1;
	 public static final int RULE_RULEDESIGNER = 3;
	 
	 public static final String RULE_DISPLAYMODE_GRAPHICAL = "Graphical";
	 public static final String RULE_DISPLAYMODE_SCRIPT = "Script";
	 
	 public static final String SYSTEM_VIEW_CONTEXT = "system";
	 public static final String DEPLOY_VIEW_CONTEXT = "deploy"; 
	 public static final String SHORTCUT_VIEW_CONTEXT = "shortcut"; 
	 
	 // deployment constants
	 public static final int DEPLOYED_APPS = 1;
	 /**
	  * Selection flags 1, 2 and 4 sit in separate bits, so the two combined constants below can be
	  * tested with a bitwise AND.
	  */
	 public static final int NONDEPLOYED_APPS = 2;
	 public static final int REPOSITORY_APPS = 4;
	 /**
	  * 1 | 2 = 3: deployed and non-deployed applications, without repository ones.
	  */
	 public static final int DEPLOYABLE_APPS = DEPLOYED_APPS | NONDEPLOYED_APPS;
	 /**
	  * 1 | 2 | 4 = 7, every flag, so (ALL_APPS & REPOSITORY_APPS) != 0 holds.
	  */
	 public static final int ALL_APPS = DEPLOYED_APPS | NONDEPLOYED_APPS | REPOSITORY_APPS;
	 
	 // Object Properties	 
	 public static final String PROP_APPLICATION_KEY = "application";
	 /**
	  * Property key names; getApplicationPropertyKey can prefix any of them with an application
	  * name.
	  */
	 public static final String PROP_PLANTYPE_KEY = "plantype";
	 public static final String PROP_CALCTYPE_KEY = "calctype";
	 public static final String PROP_RULESUBTYPEPROP_KEY = "RuleSubTypeProp";
	 public static final String PROP_RULESUBTYPEVAL_KEY = "RuleSubTypeText";
	 public static final String PROP_VALIDATE_STATUS_KEY = "validate_status";
	 public static final String PROP_VALIDATE_TIMESTAMP_KEY = "validate_timestamp";
	 public static final String PROP_DEPLOY_STATUS_KEY = "deploy_status";
	 public static final String PROP_SECURITYCLASS_KEY = "security_class";
	 public static final String PROP_CREATED_TIME_KEY = "created_time";
	 public static final String PROP_MODIFIED_TIME_KEY = "modified_time";
	 public static final String PROP_VALIDATED_TIME_KEY = "validated_time";
	 public static final String PROP_DEPLOYED_TIME_KEY = "deployed_time";
	 public static final String PROP_ENABLE_TIMER_KEY = "enable_timer";
	 public static final String PROP_ENABLE_LOGGING_KEY = "enable_logging";
	 public static final String PROP_ENABLE_COMMENTS_KEY = "enable_comments";
	 public static final String PROP_SOURCE_TYPE_STR = "str_src_type";
	 public static final String PROP_ACTIVE_KEY = "active";
     public static final String PROP_IS_LOADED = "is_loaded";
	 
	// Function Category
    public static final String FUNC_CAT_BOOLEAN = "Boolean";
	
	public static final int MAX_CAPTION_LENGTH = 30;
	
	//Planning pre-defined template view dimension types
	public static final String DIM_TYPE_PLANNING_SCENARIO = "Scenario";
	public static final String DIM_TYPE_PLANNING_ENTITY = "Entity";
	public static final String DIM_TYPE_PLANNING_PERIOD = "Period";
    public static final String DIM_TYPE_PLANNING_CURRENCY = "Currency";
    public static final String DIM_TYPE_PLANNING_VERSION = "Version";
    public static final String DIM_TYPE_PLANNING_YEAR = "Year";
    public static final String DIM_TYPE_PLANNING_ACCOUNT = "Account";
	
	public static final String TIMER_KEY = "timer";
	public static final String LOGGING_KEY = "logging";
	public static final String COMMENTS_KEY = "comments";
	/**
	 * Flag values are the strings "1" and "0", not booleans, so they are compared with equals.
	 */
	public static final String TRUE_PROP = "1";
	public static final String FALSE_PROP = "0";
	
	public static final String PSB = "PSB";
	public static final String WORKFORCE = "Workforce";
	public static final String CAPEX = "Capex";
	
	public static final String COMP_CONDITION_BLOCK_KEY = "comp_condition_block";
	public static final String COMP_BLOCK_CONVERISON_KEY = "comp_split_option";
	/**
	 * Block options 1 to 3 are plain choices, not flags.
	 */
	public static final int SEPARATE_BLOCK = 1;
	public static final int MULTI_BLOCK = 2;
	public static final int SINGLE_BLOCK = 3;
	
	//Pagination constants
	public static final int PAGINATION_LISTVIEW = 1000;
	public static final int PAGINATION_USAGES = 2000;
	public static final int PAGINATION_VARIABLES = 3000;
	
	public static final int DEFAULT_PAGE_SIZE = 50;
	
	public static final int DEFAULT_UNDO_SIZE = 10;
	
	//Form context
    public static final int CONTEXT_NEWOBJECT = 1;
    public static final int CONTEXT_MIGRATE = 2;
    public static final int CONTEXT_NEWSCRIPTOBJECT = 3;
    public static final int CONTEXT_IMPORT = 4;
    
    public static final String IMPORT_MODE_OVERWRITE = "override";
    public static final String IMPORT_MODE_SKIP = "skip";
    public static final String IMPORT_MODE_ERROR	= "error";
	
	//Max component/object length
	public static final int MAX_COMPONENT_NAME_LEN = 512;
	/**
	 * Object names share the 512 limit with components, while deployable Planning object names are
	 * held to 80.
	 */
	public static final int MAX_OBJECT_NAME_LEN = 512;
	public static final int MAX_PLANNING_DEPLOYABLE_OBJECT_NAME_LEN = 80;
	
	//========================================================================
    //Type:  Constants
    //========================================================================
    public static final String LOOP_TYPE		= "loopType";
    public static final String COMP_SUBTPE		= "cmpSubType";
    public static final String LOOP_DATARANGE	= "0";  //intra dim avg
    public static final String LOOP_MBRRANGE	= "1"; //for intra dim when formula selected
    public static final String LOOP_FIXED		= "2";
    /**
     * FORMULA_FORMULA and FORMULA_DTP reuse the strings "1" and "2" of the loop values above, so
     * the value alone does not show its group.
     */
    public static final String FORMULA_FORMULA  = "1";
    public static final String FORMULA_DTP      = "2";
    public static final String TILE_KEY         = "Tile_Key";
    public static final String START_TILE       = "x0y0";
    public static final String DENSE            = "dense";  
    public static final String SPARSE           = "sparse";
    
	//function tree resource type
	public static final int RTP_VALUE_KEY = 1;
	public static final int RTP_VALIDATION_VALUE_KEY = 2;
	
	/**
	 * Lowercases only the application name, using the default locale, then joins it to the key
	 * with a slash: ("Sales", "plantype") gives "sales/plantype". The key keeps its case, and a
	 * null application throws NullPointerException.
	 */
	public static final String getApplicationPropertyKey(String application, String key) {
        return application.toLowerCase() + "/" + key;
	}
	
	/**
	 * ASO is 1 and normal is 0, so an int field left at its default reads as the normal cube type.
	 */
	public static final int ASO_CUBE_TYPE = 1;
	public static final int NORMAL_CUBE_TYPE = 0;
}
