/*
 * Turns numeric trace codes into English debug text from the CalcMgrTraceMessages bundle. The text
 * is written either to GenericLogger or to a supplied CalcMgrLogger. Each int constant is
 * converted to a bundle key by CalcManagerStrings.formatKey. That key and any arguments go to
 * ResourceUtils.getMessage, and the result is printed, logged or returned. The bundle is loaded
 * once and shared by every caller through a static field, and validate prints the codes whose key
 * has no text in it.
 */
package com.brinera.calcmgr.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

public final class CalcManagerTraceMessages {

    /**
     * Codes are plain ints grouped into numeric blocks; the number becomes the bundle key through
     * formatKey, so each constant needs a distinct value and a matching entry in the trace bundle.
     * This first block runs consecutively from 1 to 101.
     */
    public static final int DIM_SERVER_URL = 1;
    public static final int EPMA_URL = 2;
    public static final int PLANNING_URL = 3;
    public static final int HFM_URL = 4;
    public static final int APS_URL = 5;
    public static final int ESSBASE_URL = 6;
    public static final int CLEANUP_SESSIONS = 7;
    public static final int STARTING_JOB = 8;
    public static final int JOB_STATUS = 9;
    public static final int ERROR_LOG = 10;
    public static final int STATUS_LOG = 11;
    public static final int LOADED_SYS_TEMPLATE = 12;
    public static final int FUSION_MODE = 13;
    public static final int ESSBASE_HOSTPORT = 14;
    public static final int INV_TEMPLJAVA = 15;
    public static final int CLASS_NOT_FOUND = 16;
    public static final int REM_INV_PROMPT = 17;
    public static final int APPY_DEP_RULES = 18;
    public static final int APPY_DIM_LIMITS = 19;
    public static final int EVAL_CONDITION = 20;
    public static final int HFM_SCRIPT_URL = 21;
    public static final int GLOBAL_ROLES = 22;
    public static final int APPLICATION_ROLES = 23;
    public static final int MEMBER_NOTFOUND = 24;
    public static final int MULTICURRENCY_FORAPP = 25;
    public static final int OBP_FORAPP = 26;
    public static final int PRODUCT_URL_FORAPP = 27;
    public static final int HSPRATES_PERFORDER = 28;
    public static final int HSPRATES_DENSITY = 29;
    public static final int SESSION_CREATED = 30;
    public static final int SESSION_RELEASED = 31;
    public static final int SESSION_USAGE = 32;
    public static final int SESSION_REM_USAGE = 33;
    public static final int SESSION_ADD_USAGE = 34;
    public static final int VALUE_BOUND_SESS = 35;
    public static final int VALUE_UNBOUND_SESS = 36;
    public static final int CANTGET_GLOB_ROLES = 37;
    public static final int GLOB_ROLE_FOR_USER = 38;
    public static final int APP_ROLE_FOR_USER = 39;
    public static final int ESSBASE_IN_NON_SSO = 40;
    public static final int NO_DBS_FOUND = 41;
    public static final int APP_EXCLUDED = 42;
    public static final int NO_APPS_FOUND = 43;
    public static final int CONN_FAILED_ESSBASE = 44;
    public static final int ROOT_PATH = 45;
    public static final int LIST_GEN_URL = 46;
    public static final int HFM_CLU_NAME = 47;
    public static final int LIST_URL_FOR_APP = 48;
    public static final int GETTING_USERLIST_FOR_APP = 49;
    public static final int INITIATING_MIGRATION = 50;
    public static final int POSTING_MIGRATE_REQUEST = 51;
    public static final int CONVERT_VAR_GLOB_TO_APP = 52;
    public static final int SENDING_MIGRATE_STATUS_TO = 53;
    public static final int UNKNOWN_OBJECT_ID = 54;
    public static final int CALC_MANAGER_URL = 55;
    public static final int STEP_EVALUATION = 56;
    public static final int TEMPLATE_PROMPT_LOG1 = 57;
    public static final int TEMPLATE_PROMPT_LOG2 = 58;
    public static final int TEMPLATE_PROMPT_LOG3 = 59;
    public static final int TEMPLATE_PROMPT_LOG4 = 60;
    public static final int CLEANUP_TEMPFILES = 61;
    public static final int CLOSING_REGISTRY = 62;
    public static final int ESSBASE_ROLE_FOR_APP = 63;
    public static final int POST_URL = 64;
    public static final int SETTING_HEADER = 65;
    public static final int RESPONSE_CODE = 66;
    public static final int CONTENT_TYPE = 67;
    public static final int CHARSET = 68;
    public static final int CONTENT_LEN = 69;
    public static final int ENCODING = 70;
    public static final int POST_TIME = 71;
    public static final int RETURN_CODE = 72;
    public static final int ADD_KEY_DEPLOY_STORE = 73;
    public static final int REMOVE_KEY_DEPLOY_STORE = 74;
    public static final int UNCLOSED_STATEMENTS_IN_CONN = 75;
    public static final int DATA_SOURCE_NAME = 76;
    public static final int DB_INFORMATION = 77;
    public static final int SHUTTING_DOWN = 78;
    public static final int WSDL_LOCATION = 79;
    public static final int BSO_APP_EXCLUDED = 80;
    public static final int ASO_APP_EXCLUDED = 81;
    public static final int PLN_APP_EXCLUDED = 82;
    public static final int CSS_LANGUAGE = 83;
    public static final int CSS_APPID = 84;
    public static final int POSTING_MIGRATE_REQ = 85;
    public static final int POSTING_GETRULES_REQ = 86;
    public static final int TEMP_FILE_CREATED = 87;
    public static final int TEMP_FILE_DELETED = 88;
    public static final int SERVELET_INITIALIZING = 89;
    public static final int SERVELET_INITIALIZED = 90;
    public static final int CSS_DATE_FORMAT = 91;
    public static final int CSS_TIME_ZONE = 92;
    public static final int ASO_APP_EXCLUDED_EMPTY_DESC = 93;
    public static final int ASO_APP_EXCLUDED_ADB = 94;
    public static final int NONGL_ESSBASE_CLUSTER = 95;
    public static final int DEL_ORPHAN_VARS = 96;
    public static final int UPD_INVALID_VAR_LINKS = 97;
    public static final int SP_WSDL_LOCATION = 98;
    public static final int BSO_APP_EXCLUDED_EMPTY_DESC = 99;
    public static final int DEL_INV_RULESETS_DEPLOYVIEW = 100;
    public static final int DEL_INV_RULES_DEPLOYVIEW = 101;
    
    /**
     * A second block starts at 200, leaving 102 to 199 unassigned; a new code may take a free
     * number in any gap as long as no other constant already holds it.
     */
    public static final int MC_CREATE_KEY = 200;
    public static final int MC_REGISTERING_CACHE = 201;
    public static final int MC_UNREGISTER_CACHE = 202;
    public static final int MC_KEY_NOT_FOUND = 203;
    public static final int MC_REMOVE_KEY = 204;

    /**
     * 251 is not assigned, so this block is 250 and then 252 to 256; the blocks after it continue
     * upward to 317 with no further gaps.
     */
    public static final int LOADED_ALL_CACHES = 250;
    public static final int LOADING_ALL_SYS_TEMPLATES = 252;
    public static final int CACHE_LOADED = 253;
    public static final int LOADING_ALL_CACHES = 254;
    public static final int LOADED_ALL_SYS_TEMPLATES = 255;
    public static final int CLEANUP_DB_CONNECTIONS = 256;

    public static final int CONNECT_TO_ORACLE = 257;
    public static final int USING_DB_PROFILE = 258;
    public static final int CONNECT_TO_DB2 = 259;
    public static final int CONNECT_TO_SQL_SERVER = 260;

    public static final int CONFIG_CONFIG_FILE = 261;

    public static final int RELEASE_CONNECTION = 262;
    public static final int GETTING_CONNECTION = 263;
    public static final int INIT_POOL = 264;
    public static final int CREATED_CONNECTION = 265;
    public static final int WAIT_FOR_CONNECTION = 266;
    public static final int CREATED_CONNECTION_POOL = 267;
    public static final int CREATE_CONNECTION_POOL = 268;
    public static final int REGISTER_DRIVER = 269;
    public static final int DEREGISTER_DRIVER = 270;
    public static final int NO_CONNECTION_POOL = 271;
    public static final int EXISTS_CONNECTION_POOL = 272;
    public static final int DB_URL = 273;
    public static final int CLOSED_CONNECTION = 274;
    
    public static final int OBJECT_EXISTS = 275;
    public static final int RESETTING_RULEID_FORVAR = 276;
    public static final int SAVING_OBJECT = 277;
    public static final int RESOLVING_CHILD_REFERENCES = 278;
    public static final int RESOLVED = 279;
    public static final int RESOLVED_VAR_USAGES = 280;
    public static final int RESOLVING_RULESET_CHILDREN = 281;
    public static final int RESOLVING_FOLDER_CHILDREN = 282;
    public static final int RESOLVING_DEPLOY_CHILDREN = 283;
    public static final int SAVING_DEPLOY_OBJECTS = 284;
    public static final int SAVING_FUNCTION = 285;
    public static final int RESOLVING_SHORTCUTS = 286;
    public static final int SAVING_SHORTCUT = 287;
    
    public static final int REPOSITORY_DOESNOT_EXIST_FOR_POOL = 288;
    public static final int CREATING_REPOSITORY_FOR_POOL = 289;
    public static final int FINSISHED_IMPORT_OBJECTS = 290;
    public static final int CONFIG_FROMREGISTRY = 291;
    public static final int LAST_DEPLY_TRANS_ID_ZERO = 292;

    public static final int ESSBASE_ROLE_FORUSER = 293;
    public static final int REGESTR_CDF_FAILED = 294;

    public static final int CACHE_INVALID_OBJECT = 295;
    public static final int CONTENT_LENGTH_DIFFERENT = 296;
    public static final int UNABLE_TO_CREATE_CONNECTION = 297;
    
    public static final int TAG_HANDLER_NOTFOUND = 298;
    public static final int ERROR_PARSING = 299;

    public static final int DTP_NOT_FOUND = 300;
    public static final int DEPENDANT_PROMPT_MISSING = 301;
    public static final int CACHE_IGNORE_UPDATE = 302;
    
    public static final int INVALID_ID_FORMAT = 303;
    public static final int INVALID_DTP_IN_STEP_CONDITION = 304;
    public static final int INVALID_RESTR_PRMPT_IN_STEP_CONDITION = 305;
    public static final int INVALID_DEPENDANCY_NAME = 306;
    public static final int CAN_NOT_FIND_XML_FOR_KEY = 307;
    public static final int RULES_DEPLOYED_TO_GL = 308;
    public static final int PRODUCT_CONTEXT_SESSION = 309;
    public static final int APPLICATION_CONTEXT_SET = 310;
    public static final int RULES_DEPLOYED_TO_SP = 311;
    public static final int BROWSER_LOCALE = 312;
    public static final int SESSION_DATE_FORMAT = 313;
    public static final int SESSION_LOCALE = 314;
    public static final int SENDING_UPDATED_DIM_INFO_TO = 315;
    public static final int SENDING_START_DIM_CHANGES_TO = 316;
    public static final int CALCMGR_RUNNING_CLUSER_MODE = 317;
    


    /**
     * Base name handed to ResourceUtils.findResourceBundle; it differs from the name
     * CalcManagerMessages uses, so trace text lives in its own bundle.
     */
    private static final String MESSAGE_FILE = "CalcMgrTraceMessages";
    /**
     * Cached bundle, null until the first getBundle call, then shared by every trace and
     * getMessage call.
     */
    private static ResourceBundle bundle = null;

    private CalcManagerTraceMessages() {
    }

    /**
     * Writes unconditionally through GenericLogger, so the bundle lookup and formatting run on
     * every call, whatever logging level is set.
     */
    public static void trace(int key) {
     GenericLogger.println(ResourceUtils.getMessage(getBundle(), CalcManagerStrings.formatKey(key), null));
    }

    /**
     * arguments goes straight to ResourceUtils.getMessage along with the formatted key; the
     * one-argument form passes null instead.
     */
    public static void trace(int key, Object arguments) {
        GenericLogger.println(ResourceUtils.getMessage(getBundle(),  CalcManagerStrings.formatKey(key), arguments));
    }

    /**
     * Same lookup as trace, but the text is returned rather than written, so the caller decides
     * where it goes.
     */
    public static String getMessage(int key) {
      return ResourceUtils.getMessage(getBundle(),  CalcManagerStrings.formatKey(key), null);
    }

    public static String getMessage(int key, Object arguments) {
      return ResourceUtils.getMessage(getBundle(),  CalcManagerStrings.formatKey(key), arguments);
    }

    /**
     * isDebugEnabled is checked before the message is built, so with debug off no bundle lookup or
     * formatting happens; a null logger throws NullPointerException here.
     */
    public static void trace(CalcMgrLogger logger, int key) {
      if (logger.isDebugEnabled())
        logger.logDebugMsg(ResourceUtils.getMessage(getBundle(),  CalcManagerStrings.formatKey(key), null));
    }

    /**
     * Same guard as the form above; arguments only reach ResourceUtils when debug logging is on.
     */
    public static void trace(CalcMgrLogger logger, int key, Object arguments) {
      if (logger.isDebugEnabled())
        logger.logDebugMsg(ResourceUtils.getMessage(getBundle(),  CalcManagerStrings.formatKey(key), arguments));
    }

    /**
     * Loads the bundle lazily on first use and keeps it in the static field from then on.
     */
    private static ResourceBundle getBundle() {
        if (bundle == null) {
            // Always Locale.ENGLISH, unlike CalcManagerMessages, so trace text does not follow the
            // user's locale; if the lookup yields null, the next call simply tries again.
            bundle = ResourceUtils.findResourceBundle(CalcManagerTraceMessages.MESSAGE_FILE, Locale.ENGLISH);
        }

        // This may still be null if findResourceBundle produced none, and that value goes straight
        // to ResourceUtils.getMessage.
        return bundle;
    }

    /**
     * Prints the simple class name and then one line per code constant whose message came back
     * unresolved. Any exception, including a reflection failure, is caught and its stack trace
     * printed, so validation never throws to its caller.
     */
    public static void validate() {
        System.out.println("Validating " + CalcManagerTraceMessages.class.getSimpleName());
        try {
            Class<?> cl = CalcManagerTraceMessages.class;
            // getFields returns only public fields, which here are all int codes, so the private
            // MESSAGE_FILE and bundle fields are skipped.
            Field[] fields = cl.getFields();
            for (int i = 0; i < fields.length; i++) {

                if ((fields[i].getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) != 0) {
                    Object val = fields[i].get(cl);
                    // The int value is read as a boxed object and parsed back; for example
                    // PLANNING_URL yields 3, and 3 is what formatKey receives.
                    int key = Integer.parseInt(val.toString());
                    String msg = CalcManagerTraceMessages.getMessage(key);
                    // A message equal to the formatted key itself is treated as a missing bundle
                    // entry, and the constant's name is printed.
                    if (msg.equals(CalcManagerStrings.formatKey(key))) {
                        System.out.println("CalcManagerTraceMessages." + fields[i].getName());
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
