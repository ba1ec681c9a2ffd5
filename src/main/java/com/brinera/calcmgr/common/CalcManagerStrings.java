/*
 * Maps integer message keys to localized text in a resource bundle, so other code names each
 * string by an int constant instead of a bundle key. Every lookup pads the int to a five-character
 * key with formatKey, finds the bundle named by RESOURCE_FILE through ResourceUtils for a given
 * locale or ResourceUtils' current one, and reads either plain text or a message built with
 * arguments. The getMessageForJS variants then escape apostrophes for single-quoted script
 * literals. validate checks each public constant by reflection and prints those whose lookup
 * returns the padded key. The class keeps no mutable state, so calls need no order.
 */
package com.brinera.calcmgr.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Final, with only static members and a private constructor, so it serves purely as a holder of
 * keys and lookup helpers. Every constant is a static final int set to a literal, which makes it a
 * compile-time constant: the Java compiler copies the number into each class that uses it, so a
 * changed value reaches a caller only after that caller is recompiled.
 */
public final class CalcManagerStrings {
  /**
   * Base name handed to findResourceBundle by both getBundle overloads. Being private keeps it out
   * of validate: getFields returns only public fields, and a public String here would reach
   * Integer.parseInt, throw NumberFormatException and end the whole scan through its catch block.
   */
  private static final String RESOURCE_FILE = "CalcManagerStrings";

  // For object types 0-100
  public static final int PRODUCT_NAME_PLANNING = 1;
  /**
   * The bundle entry for each constant is chosen by its value, not its name, so this one is read
   * under key 00002. Renaming a constant is harmless, while changing its value points every caller
   * at a different entry.
   */
  public static final int PRODUCT_NAME_CONSOLIDATION = 2;
  public static final int PRODUCT_NAME_ESSBASE = 3;
  public static final int BEGIN_NAME = 4;
  public static final int END_NAME = 5;
  public static final int DEPLOYED = 6;
  public static final int TO_BE_DEPLOYED = 7;
  /**
   * The NEW_OBJECT constants here take 8 through 16 in order; the two further NEW_OBJECT keys
   * below use 300 and 301 rather than 17 and 18.
   */
  public static final int NEW_OBJECT_FIXEDLOOP = 8;
  public static final int NEW_OBJECT_DTPASSIGNMENT = 9;
  public static final int NEW_OBJECT_SCRIPT = 10;
  public static final int NEW_OBJECT_FORMULA = 11;
  public static final int NEW_OBJECT_CONDITION = 12;
  public static final int NEW_OBJECT_MEMBERRANGE = 13;
  public static final int NEW_OBJECT_ALLOCATION = 14;
  public static final int NEW_OBJECT_POINTOFVIEW = 15;
  public static final int NEW_OBJECT_DATARANGE = 16;

  /**
   * These two sit among the one- and two-digit keys in source but are looked up as 00300 and
   * 00301, since only the value matters, not the position. A new constant needs a value no other
   * constant uses, otherwise both names read the same bundle entry.
   */
  public static final int NEW_OBJECT_MEBERBLOCK = 300;
  public static final int NEW_OBJECT_METADATALOOP = 301;
  /**
   * Numbering resumes at 17, one past NEW_OBJECT_DATARANGE at 16, and runs without gaps to
   * SYSTEM_TEMPLATES at 33.
   */
  public static final int NEW_FORMULA_NAME = 17;
  public static final int NEW_CONDITION_NAME = 18;
  public static final int NEW_LOOP_NAME = 19;
  public static final int NEW_SCRIPT_NAME = 20;
  public static final int NEW_COMPONENT_NAME = 21;
  public static final int CUSTOM_CALC = 22;
  public static final int ALLOC_CALC = 23;
  public static final int SCRIPTS = 24;
  public static final int FORMULAS = 25;
  public static final int RULES = 26;
  public static final int RULESETS = 27;
  public static final int GLOBAL = 28;
  public static final int TEMPLATES = 29;
  public static final int FORMULA_TARGET = 30;
  public static final int FORMULA_SOURCE = 31;
  public static final int FORMULA_OFFSET = 32;
  public static final int SYSTEM_TEMPLATES = 33;

  // DTP
  public static final int SEPARATOR = 34;
  /**
   * Continues the run begun by SEPARATOR at 34, one step per constant, up to CROSSDIMENSION at 53.
   */
  public static final int BOOLEAN = 35;
  public static final int CONDITION = 36;
  public static final int DIMENSION = 37;
  /**
   * MEMBER (38), MEMBERS (55) and CGY_MEMBERS (215) are three separate keys, each reading its own
   * entry.
   */
  public static final int MEMBER = 38;
  public static final int NUMERIC = 39;
  public static final int RESTRICTEDLIST = 40;
  public static final int STRING = 41;
  public static final int MEMBERRANGE = 42;
  public static final int DATARANGE = 43;
  public static final int LOGINFORMATION = 44;
  public static final int ARRAY = 45;
  public static final int STRINGASNUMBER = 46;
  public static final int DATEASNUMBER = 47;
  public static final int ESSBASE = 48;
  public static final int PERCENT = 49;
  /**
   * VAR (50) and VARIABLE (150) are different keys, so swapping one for the other changes which
   * entry is shown.
   */
  public static final int VAR = 50;
  public static final int PASSWORD = 51;
  public static final int ATTRIBUTE = 52;
  public static final int CROSSDIMENSION = 53;

  /**
   * 54 and 55 carry straight on from 53; their padded keys are 00054 and 00055.
   */
  public static final int DIMENSIONS = 54; // API Dims in rule
  public static final int MEMBERS = 55; // API Dims in rule

  /**
   * INTEGER at 56 is followed by SUCCESS at 118, so no constant in this class uses 57 through 117.
   */
  public static final int INTEGER = 56;
  /**
   * Three-digit values take two leading zeros in formatKey, so this one is read as 00118; the run
   * counts up by one to DEFAULT at 167.
   */
  public static final int SUCCESS = 118;
  public static final int WARNING = 119;
  public static final int ERROR = 120;
  public static final int FILE = 121;
  public static final int BROWSE_TO_UPLOAD = 122;
  public static final int CLICK_BROWSE = 123;
  public static final int NOTE = 124;
  public static final int IMPORT_INFORMATION = 125;
  public static final int LOCATION_DETAILS = 126;
  public static final int NAME = 127;
  public static final int APP_TYPE = 128;
  public static final int APPLICATION = 129;
  public static final int PLAN_TYPE = 130;
  public static final int UPDATE_LOCATION_DETAILS = 131;
  public static final int IMPORT_OPTIONS = 132;
  public static final int BROWSE = 133;
  public static final int OVERRIDE_EXIST_OBJECTS = 134;
  public static final int SKIP_EXIST_OBJECTS = 135;
  public static final int ERROR_DUP_OBJECTS = 136;
  public static final int FILE_DETAILS_MSG = 137;
  public static final int HELP = 138;
  public static final int CANCEL = 139;
  public static final int IMPORT = 140;
  public static final int OBJECT_TYPE = 141;
  public static final int OBJECT_SCOPE = 142;
  public static final int MESSAGE = 143;
  public static final int RULESET = 144;
  public static final int RULE = 145;
  public static final int FORMULA = 146;
  public static final int SCRIPT = 147;
  public static final int TEMPLATE = 148;
  public static final int INVALID = 149;
  public static final int VARIABLE = 150;
  public static final int USER = 151;
  public static final int GROUP = 152;
  public static final int ROLE = 153;
  public static final int LOOPCOMPONENT = 154;
  public static final int IFCOMPONENT = 155;
  public static final int FOLDER = 156;
  public static final int VARIABLES = 157;
  public static final int USERS = 158;
  public static final int GROUPS = 159;
  public static final int ROLES = 160;
  public static final int FOLDERS = 161;
  public static final int FUNCTION = 162;
  public static final int MODIFIED = 163;
  public static final int NOT_DEPLOYED = 164;
  public static final int VALID = 165;
  public static final int NOT_VALIDATED = 166;
  /**
   * 167 ends this run; no constant in the class uses 168 through 199.
   */
  public static final int DEFAULT = 167;

  // for category types 200-300
  public static final int CGY_ALL = 200;
  /**
   * The CGY constants run from 200 at CGY_ALL to 224 at CGY_ID, 25 values in all, padded to 00200
   * through 00224.
   */
  public static final int CGY_DECLARATIONS = 201;
  public static final int CGY_CONTROLFLOW = 202;
  public static final int CGY_FUNCTIONAL = 203;
  public static final int CGY_BOOLEAN = 204;
  public static final int CGY_RELATIONSHIP = 205;
  public static final int CGY_RANGEFINANCIAL = 206;
  public static final int CGY_ALLOCATION = 207;
  public static final int CGY_STATISTICAL = 208;
  public static final int CGY_DATETIME = 209;
  public static final int CGY_FORECASTING = 210;
  public static final int CGY_OPERATORS = 211;
  public static final int CGY_MEMBERSET = 212;
  public static final int CGY_MISC = 213;
  public static final int CGY_ATTRIBUTE = 214;
  public static final int CGY_MEMBERS = 215;
  public static final int CGY_STRING = 216;
  public static final int CGY_LIST = 217;
  public static final int CGY_STATUS = 218;
  public static final int CGY_DATA = 219;
  public static final int CGY_MATHEMATICAL = 220;
  public static final int CGY_CALCULATION = 221;
  public static final int CGY_CDF = 222;
  public static final int CGY_CDM = 223;
  public static final int CGY_ID = 224;

  /**
   * Picks up at 225, one past CGY_ID, and goes on to 233.
   */
  public static final int ASOALLOCCOMPONENT = 225;
  public static final int ASONONFUSIONALLOCCOMPONENT = 226;
  public static final int CONVERT_TO_SCRIPT_COMP = 227;
  public static final int CONVERT_TO_GRAPHICAL_COMP = 228;
  public static final int COMP_OPTION_ON_COMMENTS = 229;
  public static final int SEPARATE_COMPONENT = 230;
  public static final int MULTI_BLOCK_COMPONENT = 231;
  public static final int SINGLE_BLOCK_COMPONENT = 232;
  public static final int COMPONENT_SPLITTINF_OPTIONS = 233;

  /**
   * The PDF labels in this block take 234 through 262 with no gaps.
   */
  public static final int PDF_TEMPLATE_COMP_COND = 234;
  public static final int PDF_HDR_TEMP_DET = 235;
  public static final int PDF_LBL_TEMP_NAME = 236;
  public static final int PDF_HDR_TEMP_PRMTS = 237;
  public static final int PDF_LBL_IS_PROMPT = 238;
  public static final int PDF_LBL_IS_MAND = 239;
  public static final int PDF_LBL_IS_RO = 240;
  public static final int PDF_LBL_TEMP_LIMIT = 241;
  public static final int PDF_LBL_LIM_DIM = 242;
  public static final int PDF_LBL_LIM_DIM_TYPE = 243;
  public static final int PDF_HDR_WIZ_STEPS = 244;
  public static final int PDF_LBL_DEP = 245;
  public static final int PDF_LBL_HIDDEN = 246;
  public static final int PDF_RULE_SHORTCUT = 247;
  public static final int PDF_LBL_RULESET_NAME = 248;
  public static final int PDF_HDR_TEMP_PRMTS_DETAIL = 249;
  public static final int PDF_LBL_DETAILS = 250;
  public static final int PDF_LBL_DEP_NAME = 251;
  public static final int PDF_LBL_DEP_TYPE = 252;
  public static final int PDF_LBL_RESTRCT_NAME = 253;
  public static final int PDF_LBL_RESTRCT_VAL = 254;
  public static final int PDF_LBL_PAGE_NO = 255;
  public static final int PDF_LBL_VAR_DETAILS = 256;
  public static final int PDF_LBL_SMARTLIST = 257;
  public static final int PDF_LBL_RANGE = 258;
  public static final int PDF_REP_VAR_TYPE = 259;
  public static final int PDF_EXE_VAR_TYPE = 260;
  public static final int PDF_LBL_LOG_EXPR = 261;
  public static final int PDF_LBL_LOG_TEXT = 262;

  /**
   * 263 directly follows the last PDF value above; 264 through 299 are not used by any constant,
   * as the next values are 300, 301 and then 400.
   */
  public static final int ASOPLANNINGALLOCCOMPONENT = 263;

  /**
   * Values 400 to 407 run in order here, but the metadata-loop entry below takes 418, so reading
   * this block by position does not give sorted keys.
   */
  public static final int INSERT_NEW_SCRIPT = 400;
  public static final int INSERT_NEW_MEMBER_RANGE = 401;
  public static final int INSERT_NEW_FIXED_LOOP = 402;
  public static final int INSERT_NEW_CONDITION = 403;
  public static final int INSERT_NEW_FORMULA = 404;
  public static final int INSERT_NEW_ASO_ALLOC = 405;
  public static final int INSERT_NEW_MEMBER_BLOCK = 406;
  public static final int INSERT_NEW_DATA_RANGE = 407;
  /**
   * 418 is out of numeric order with its neighbours; it is looked up as 00418 and has nothing to
   * do with 408, which comes next in source.
   */
  public static final int INSERT_NEW_METADATA_LOOP = 418;
  /**
   * 408 and 409 continue the sequence that stopped at 407.
   */
  public static final int VALIDATION_FROM_ESSBASE = 408;
  public static final int MIGRATE = 409;

  /**
   * 410 to 412 follow 409; no constant uses 413, and the run restarts at 414.
   */
  public static final int PDF_LBL_USE_LAST_ENTERED = 410;
  public static final int BEFORE_DEBUG_HDR = 411;
  public static final int AFTER_DEBUG_HDR = 412;
  /**
   * From 414 the values go up by one to GRAPHICAL_COMPONENT at 417, which leaves 418 for
   * INSERT_NEW_METADATA_LOOP above.
   */
  public static final int USE_COMP_LEVEL_COND_OBJECTS = 414;
  public static final int CONVERSION_OPTIONS = 415;
  public static final int SCRIPT_COMPONENT = 416;
  public static final int GRAPHICAL_COMPONENT = 417;

  /**
   * This block takes 554 through 615, one value per line in source order, 62 constants in all.
   */
  public static final int PDF_LBL_SORT_DIMENSION = 554;
  public static final int PDF_LBL_SORT_METHOD = 555;
  public static final int PDF_LBL_OBJ_TYPE = 556;
  /**
   * STEPF (557), STEP (616) and STEPT (617) are separate keys despite the shared stem.
   */
  public static final int STEPF = 557;
  public static final int PDF_OBJTYPE_TEMP = 558;
  public static final int PDF_LBL_STEP = 559;
  public static final int PDF_LBL_APPLICATION = 560;
  public static final int PDF_LBL_EXE_VARS = 561;
  public static final int PDF_LBL_ENABLE_TIMER = 562;
  public static final int PDF_LBL_PROMPT = 563;
  public static final int PDF_HDR_COMP_DET = 564;
  public static final int PDF_LBL_LOGGING_VAR = 565;
  public static final int PDF_OBJNAME_FORM = 566;
  public static final int PDF_LBL_VALUE = 567;
  public static final int PDF_LBL_RULE_NAME = 568;
  public static final int PDF_HDR_SUMM = 569;
  public static final int PDF_LBL_SCOPE = 570;
  public static final int PDF_OBJTYPE_COND = 571;
  public static final int PDF_LBL_MR_VAR = 572;
  public static final int PDF_OBJTYPE_SCRIPT = 573;
  public static final int PDF_LBL_DIM = 574;
  public static final int PDF_OBJTYPE_MR = 575;
  public static final int PDF_HDR_FLOW_SUMM = 576;
  public static final int PDF_LBL_TYPE = 577;
  public static final int PDF_LBL_APPLICATIONS = 578;
  public static final int PDF_LBL_OBJ_CAPT = 579;
  public static final int PDF_HDR_VAR_SUMM = 580;
  public static final int PDF_HDR_FLOW_CHART = 581;
  public static final int PDF_LBL_CALC_TYPE = 582;
  public static final int PDF_LBL_NAME = 583;
  public static final int PDF_LBL_REP_VARS = 584;
  public static final int PDF_LBL_ENABLE_LOG = 585;
  public static final int PDF_OBJTYPE_FL = 586;
  public static final int PDF_OBJNAME_INLINE = 587;
  public static final int PDF_LBL_DISABLED = 588;
  public static final int PDF_LBL_COND = 589;
  public static final int PDF_LBL_PLANTYPES = 590;
  public static final int PDF_LBL_LOGGING_DETAILS = 591;
  public static final int PDF_LBL_MOD_BY = 592;
  public static final int PDF_LBL_COMM = 593;
  public static final int PDF_OBJTYPE_FORM = 594;
  public static final int PDF_OBJNAME_TEMP = 595;
  public static final int PDF_LBL_OBJ_LBL = 596;
  public static final int PDF_LBL_MOD_DATE = 597;
  public static final int PDF_HDR_OBJTYPE_DET = 598;
  public static final int PDF_LBL_PLANTYPE = 599;
  public static final int PDF_VALUE_NO = 600;
  public static final int PDF_VALUE_YES = 601;
  public static final int PDF_OBJTYPE_DR = 602;
  public static final int PDF_OBJTYPE_RULE = 603;
  public static final int PDF_LBL_AUTHOR = 604;
  public static final int PDF_LBL_OBJ_DESC = 605;
  public static final int PDF_OBJNAME_SCRIPT = 606;
  public static final int PDF_VALUE_SHARED = 607;
  public static final int PDF_LBL_PRODUCT = 608;
  public static final int PDF_CALCULATION_DETAILS = 609;
  public static final int PDF_OBJNAME_LOOPTYPE = 610;
  public static final int PDF_LBL_VAR = 611;
  public static final int PDF_OBJNAME_NA = 612;
  public static final int PDF_LBL_GROUP = 613;
  public static final int PDF_LBL_DESC = 614;
  public static final int PDF_LBL_CREATE_DATE = 615;

  /**
   * 616 to 621 continue directly from PDF_LBL_CREATE_DATE at 615.
   */
  public static final int STEP = 616;
  public static final int STEPT = 617;
  public static final int SP_CALC_DRIVER = 618;
  public static final int WHAT_IF = 619;
  public static final int DATA_VALIDATION = 620;
  public static final int CONSTRAINT = 621;

  /**
   * 622 to 625 close the values below 700.
   */
  public static final int USER_DEFINED = 622;
  public static final int INTERNAL = 623;
  public static final int DATABASE = 624;
  public static final int OFFSET_MEMBER = 625;

  /**
   * The twelve month constants are contiguous, so JANUARY plus a zero-based month index gives that
   * month's key: JANUARY + 2 is 702, which is MARCH. That arithmetic holds only while the values
   * stay contiguous.
   */
  public static final int JANUARY = 700;
  public static final int FEBRUARY = 701;
  public static final int MARCH = 702;
  public static final int APRIL = 703;
  public static final int MAY = 704;
  public static final int JUNE = 705;
  public static final int JULY = 706;
  public static final int AUGUST = 707;
  public static final int SEPTEMBER = 708;
  public static final int OCTOBER = 709;
  public static final int NOVEMBER = 710;
  public static final int DECEMBER = 711;
  /**
   * Weekday keys run from SUNDAY at 712 to SATURDAY at 718, so with Sunday as day zero, SUNDAY + 3
   * is 715, WEDNESDAY.
   */
  public static final int SUNDAY = 712;
  public static final int MONDAY = 713;
  public static final int TUESDAY = 714;
  public static final int WEDNESDAY = 715;
  public static final int THURSDAY = 716;
  public static final int FRIDAY = 717;
  public static final int SATURDAY = 718;
  /**
   * FIRST through FOURTH take 719 to 722 and LAST takes 723, with no value set aside between them.
   */
  public static final int FIRST = 719;
  public static final int SECOND = 720;
  public static final int THIRD = 721;
  public static final int FOURTH = 722;
  public static final int LAST = 723;
  /**
   * 724 to 730 close the calendar block; no constant uses 731 through 1999, and the next one is
   * 2000.
   */
  public static final int YEARLY_DAY = 724;
  public static final int YEARLY_MONTH = 725;
  public static final int MONTHLY_DAY = 726;
  public static final int MONTHLY_WDAY = 727;
  public static final int WEEKLY_DAY = 728;
  public static final int DAILY = 729;
  public static final int RUN_ONCE = 730;

  // for deploy message
  public static final int RULE_DEPLOYED = 2000;
  /**
   * Four-digit values get a single leading zero, so this one is read as 02001. The keys from here
   * to START_DATE_GREATERTHAN_END_DATE form one unbroken run from 2000 to 2436.
   */
  public static final int VARIABLE_DEPLOYED = 2001;
  public static final int PARSING_INPUT_STREAM = 2002;
  public static final int RESOLVING_OBJECTS = 2003;
  public static final int RULE_VALIDATION_SUCCESS = 2004;
  public static final int CHECK_IMPORT_LOG = 2005;
  public static final int SHORTCUTS_CREATION_UNSUCC = 2006;
  public static final int IMPORT_SUCC_ACTION = 2007;
  public static final int RULE_VALIDATED_SUCC = 2008;
  public static final int DEPLOYMENT_SUCC = 2009;
  public static final int DEPLOYMENT_NOT_SUCC = 2010;
  public static final int COMP_VALIDATED_SUCC = 2011;
  public static final int RULESET_VALIDATED_SUCC = 2012;
  public static final int MIGRATION_SUCC = 2013;
  public static final int MIGRATE_UNSUCCESSFUL = 2014;
  public static final int NO_FILE_SELECTED = 2015;
  public static final int INVALID_IMPORT_FILE = 2016;
  public static final int SHORTCUTS_CREATION_SUCC = 2017;
  public static final int IMPORT_NO_SUCC = 2018;
  public static final int FILES_EXCEED = 2019;
  public static final int CAN_NOT_ATTACH_MOREFILES = 2020;
  public static final int IMPORT_SUCCESS = 2021;
  public static final int IMPORT_UNSUCCESS = 2022;
  public static final int RULE_EXECUTION_SUCCESS = 2023;
  public static final int ERROR_PROCESSING_EXECUTION = 2024;

  /**
   * Values 2025 to 2039 carry straight on from ERROR_PROCESSING_EXECUTION at 2024.
   */
  public static final int CHECKING_EXIST_RULESETS = 2025;
  public static final int CHECKING_EXIST_OBJECTS = 2026;
  public static final int CHECKING_EXIST_COMPONENTS = 2027;
  public static final int CHECKING_EXIST_RULES = 2028;
  public static final int CHECKING_EXIST_VARS = 2029;
  public static final int CHECKING_EXIST_FOLDERS = 2030;
  public static final int CHECKING_EXIST_TEMPLATES = 2031;
  public static final int SAVING_COMPONENTS = 2032;
  public static final int SAVING_RULES = 2033;
  public static final int SAVING_TEMPLATES = 2034;
  public static final int SAVING_FOLDERS = 2035;
  public static final int SAVING_RULESETS = 2036;
  public static final int SAVING_VARIABLES = 2037;
  public static final int SAVING_OBJECTS = 2038;
  public static final int RESOLVING_OBJ_IDS = 2039;

  /**
   * 2040 through 2049 follow and are read with one leading zero, as 02040 to 02049.
   */
  public static final int INVALID_RULE_ID = 2040;
  public static final int NO_RULE_NAME_ID_FOUND = 2041;
  public static final int INVALID_RULE_NAME_FOUND = 2042;
  public static final int INVALID_RULENAME = 2043;
  public static final int INVALID_VBNAME = 2044;
  public static final int INVALID_VBNAMEKEYWORD = 2045;
  public static final int INVALID_RULENAMEKEYWORD = 2046;
  public static final int OBJECT_NAME_CHANGED = 2047;
  public static final int ERROR_VALIDATING_IMPORT_OBJECT = 2048;
  public static final int INVALID_IMPORTMODE = 2049;

  /**
   * 2050 to 2060 continue the run with no value skipped.
   */
  public static final int UPDATING_RULES = 2050;
  public static final int UPDATING_RULESETS = 2051;
  public static final int UPDATING_FOLDERS = 2052;
  public static final int INVALID_OBJECT_FOUND = 2053;
  public static final int COULD_NOT_RESOLVE_RULESET = 2054;
  public static final int COULD_NOT_RESOLVE_RULE = 2055;
  public static final int COULD_NOT_RESOLVE_FOLDER = 2056;
  public static final int COULD_NOT_RESOLVE_COMPONENT = 2057;
  public static final int COULD_NOT_RESOLVE_TEMPLATE = 2058;
  public static final int COULD_NOT_RESOLVE_VARIABLE = 2059;
  public static final int INVALID_OBJECT_TYPE = 2060;

  /**
   * 2061 to 2065 follow INVALID_OBJECT_TYPE at 2060.
   */
  public static final int ERROR_RESOLVING_RULE_CHILDREN = 2061;
  public static final int ERROR_RESOLVING_RULEVAR_CHILDREN = 2062;
  public static final int ERROR_RESOLVING_RULESET_CHILDREN = 2063;
  public static final int ERROR_RESOLVING_RULESETVAR_CHILDREN = 2064;
  public static final int ERROR_RESOLVING_FOLDER_CHILDREN = 2065;

  public static final int ERROR_RESOLVING_DEPLOYOBJ = 2066;
  public static final int ERROR_SAVING_DEPLOYOBJ = 2067;

  public static final int SETFOR_DEPLOY = 2068;
  public static final int SAVING_FUNCTIONS = 2069;
  public static final int ERROR_SAVING_FUNCTIONS = 2070;

  /**
   * 2071 and 2072 sit between ERROR_SAVING_FUNCTIONS at 2070 and ERROR_RESOLVING_SHORTCUT at 2073.
   */
  public static final int INVALID_SHORTCUT_SAME_APP = 2071;
  public static final int SHORTCUT_FORULEONLY = 2072;

  public static final int ERROR_RESOLVING_SHORTCUT = 2073;
  public static final int SAVING_SHORTCUTS = 2074;

  public static final int CREATE_SHORTCUT = 2075;
  public static final int ERROR_SAVING_SHORTCUT = 2076;
  public static final int UPDATE_FAILED = 2077;
  public static final int FAILED = 2078;
  public static final int OVERWRITTEN = 2079;
  public static final int INSERTED = 2080;
  public static final int SKIPPED = 2081;
  public static final int EXISTS = 2082;
  public static final int NO_ACCESS = 2083;
  public static final int SAVING_DEPLOY_OBJECTS = 2084;
  public static final int VARS_SAVED_SUCC = 2085;

  /**
   * 2086 to 2097 continue without a gap.
   */
  public static final int VARS_PASTED_SUCC = 2086;
  public static final int DATABASE_ERROR = 2087;
  public static final int SYS_TEMPL_CANNOT_BE_SAVED = 2088;
  public static final int DTPASSIGNMENT_IN_A_RULE = 2089;
  public static final int PREPARING_OBJECTS_FOR_EXPORT = 2090;
  public static final int CREATING_EXPORT_DOCUMENT = 2091;
  public static final int PREPARING_OBJECTS_FOR_DEPLOY = 2092;
  public static final int NO_ESSBASE_SERVERS_FOUND = 2093;
  public static final int RETRIEVING_MIGRATE_OBJECTS = 2094;
  public static final int IMPORTING_MIGRATE_OBJECTS = 2095;
  public static final int SENDING_MIGRATE_STATUS = 2096;
  public static final int MIGRATION_IN_PROGRESS = 2097;

  /**
   * 2098 begins a run of 28 values ending at UNABLE_TO_FIND_RULESET_ID, 2125.
   */
  public static final int NO_MBRBLOCK_IN_IF = 2098;
  public static final int NO_MBRRANGE_IN_IF = 2099;
  public static final int ADDING_OBJECT_TOSELF = 2100;
  public static final int PARSING_INPUT = 2101;
  public static final int STARTING_DEPLOY = 2102;
  public static final int PREPARE_LIST_OBJECTS = 2103;
  public static final int PREPARE_XML_FOR_DEPLOY = 2104;
  public static final int MISSING_PLANTYPE_ADD_APP = 2105;
  public static final int MISSING_OBJ_ADD_PLANTYPE = 2106;
  public static final int VALIDATING_LOCATIONS = 2107;
  public static final int UPDATING_LOCATIONS = 2108;
  public static final int DEPLOYING_OBJECTS_TOSERVER = 2109;
  public static final int INVALID_XML_CONTENTS = 2110;
  public static final int NAME_OVERFLOW = 2111;
  public static final int OBJECT_LOCKED = 2112;
  public static final int OBJECT_ALREADY_OPEN_FOR_EDIT = 2113;
  public static final int EMPTY_NAME = 2114;
  public static final int SELECT_VALID_EXTN = 2115;
  public static final int INVALID_CSC_IMPORT = 2116;
  public static final int SESSION_NOT_AUTHENTICATED = 2117;
  public static final int INVCHARS_IN_NAME = 2118;
  public static final int TEMPLATE_EMPTY_PROMPT_TEXT = 2119;
  public static final int TEMPLATE_PROMPT_DUPLICATE_NAME = 2120;
  public static final int NO_STEPS_DEFINED_FOR_TEMPLATE = 2121;
  public static final int UNABLE_TO_FIND_COMPONENT_ID = 2122;
  public static final int RESOLVING_RULESETS = 2123;
  public static final int UNABLE_TO_FIND_RULE_ID = 2124;
  public static final int UNABLE_TO_FIND_RULESET_ID = 2125;

  public static final int UNABLE_TO_FIND_TEMPLATE_ID = 2126;
  public static final int RESOLVING_RULES = 2127;
  public static final int RULESET_NOT_FOUND = 2128;
  public static final int RULE_VALIDATION_ON_PLANSERVER = 2129;
  public static final int ERROR_VALIDATING_FROMSERVER = 2130;
  public static final int UNABLE_TO_SHARE = 2131;
  public static final int COPY_ESSBASEVAR_TOGLOBAL = 2132;

  public static final int RULE_NOT_FOUND = 2133;
  public static final int INVALID_PARENTMOVE_IN_RULEMAP = 2134;
  public static final int OBJECT_EDITED_BY = 2135;
  public static final int INVALID_OBJECT_NAME_OVERFLOW = 2136;
  public static final int ERROR_PROCESSING_VALIDATION = 2137;
  public static final int INVALID_CALCTYPE = 2138;
  public static final int DESCRIPTION_OVERFLOW = 2139;

  public static final int COMPONENT_NOT_FOUND = 2140;
  public static final int INTERNAL_ERROR = 2141;
  public static final int CALCTYPE_NOTDEFINED = 2142;
  /**
   * VAR_HAS_NO_DEF_VALUE (2143) and VALIDATE_VAR_HAS_NO_DEF_VALUE (2163) are different keys, so
   * switching between them changes which bundle entry is shown.
   */
  public static final int VAR_HAS_NO_DEF_VALUE = 2143;
  public static final int INVALID_VAR_NAME = 2144;
  public static final int ERROR_MIGRATING_FROMSERVER = 2145;

  public static final int RULE_WITHIN_TEMPLATE = 2146;
  public static final int NO_VALID_HFM_SERVERS = 2147;
  public static final int COULD_NOT_VALIDATE = 2148;
  public static final int APP_NOT_CONNECTED = 2149;
  public static final int INVALID_OBJECT_NAME = 2150;
  public static final int INVALID_COMPONENT = 2151;
  public static final int VALIDATE_PARSER_ERROR = 2152;
  public static final int VALIDATE_INVALID_NUM_PARAMETERS_IN_FUNCTION = 2153;
  public static final int DIMENSION_NOTFOUND = 2154;
  /**
   * VALIDATE_MEMBER_NOT_FOUND here is 2155, while VALIDATE_MBR_NOT_FOUND below is 2160; each reads
   * its own entry.
   */
  public static final int VALIDATE_MEMBER_NOT_FOUND = 2155;

  public static final int GENERATE_SCRIPT_FOR_OBJ = 2156;
  public static final int EMPTY_SCRIPT = 2157;
  public static final int GET_VARIABLES_USED = 2158;
  public static final int DEPLOYMENT_ERROR = 2159;
  public static final int VALIDATE_MBR_NOT_FOUND = 2160;
  public static final int VALIDATE_FUNCTION_NOT_FOUND = 2161;
  public static final int VALIDATE_VAR_NOT_FOUND = 2162;
  public static final int VALIDATE_VAR_HAS_NO_DEF_VALUE = 2163;
  public static final int DEPLOY_NAME_EXISTS = 2164;
  public static final int DEPLOY_CALC_TYPE_EXISTS = 2165;
  public static final int DEPLOY_INVALID_OBJECTTYPE = 2166;
  public static final int DEPLOY_INVALID_OBJECTID = 2167;

  public static final int IMP_NO_APP_SET = 2168;
  public static final int IMP_INVALID_APP = 2169;
  public static final int IMP_NO_NAME_SET = 2170;
  public static final int PRODUCT_CHANGED = 2171;
  public static final int IMP_NO_PRODUCT_SET = 2172;
  public static final int IMPORT_INV_OBJECT = 2173;

  /**
   * 2174 to 2207 run unbroken, 34 values in all.
   */
  public static final int IMP_INVALID_PLANTYPE = 2174;
  public static final int IMP_NO_PLANTYPE_SET = 2175;
  public static final int SECURITY_NO_OWNER_PRIV = 2176;
  public static final int SECURITY_NO_CREATE_PRIV = 2177;
  public static final int SECURITY_NO_DELETE_PRIV = 2178;
  public static final int SECURITY_INSUFF_OBJECT_ACCESS = 2179;
  public static final int INVALID_VARTYPE_AT_SCOPE = 2180;
  public static final int MIGRATION_ON_NON_DEPLOYED_APP = 2181;
  public static final int CYCLIC_DEPENDANCY = 2182;
  public static final int GRAPHICAL_TO_SCRIPT_WARN_MSG = 2183;
  public static final int OBJECT_REF_IN_ANOTHER = 2184;
  public static final int FAILED_TO_UPDATE_MIGRATE_STATUS = 2185;
  public static final int SHORTCUTS_DEPLOYED_SUCCESS = 2186;
  public static final int SHORTCUTS_DEPLOYED_FAILED = 2187;
  public static final int SMARTLIST_NOTFOUND = 2188;
  /**
   * COPY_ESSBASE_TOGLOBAL (2189) is a different key from COPY_ESSBASEVAR_TOGLOBAL (2132) above.
   */
  public static final int COPY_ESSBASE_TOGLOBAL = 2189;
  public static final int COPY_SMARTLIST_TOGLOBAL = 2190;
  public static final int COPY_VAR_DIMTYPE_NOT_EXISTS = 2191;
  public static final int NAME_VIOLATION = 2192;
  public static final int OBJECT_WITH_NAME_EXISTS = 2193;
  public static final int SHORTCUT_WITH_NAME_EXISTS = 2194;
  public static final int MOVE_SHORT_CUT_EXISTS_IN_APP = 2195;
  public static final int MOVE_SHORT_CUT_EXISTS_IN_PLANTYPE = 2196;
  public static final int MOVE_SHORT_CUT_OBJECT_EXISTS_IN_APP = 2197;
  public static final int COULD_NOT_CONNECT_PLANNING = 2198;
  public static final int COMMUNICATION_ERROR = 2199;
  public static final int PASTING_RULETEMPLATE_NOTALLOWED = 2200;
  public static final int CANT_LOCATE_OJECT = 2201;
  public static final int TEMPLATE_WITHIN_TEMPLATE_SAME = 2202;
  public static final int TEMPLATE_WITHIN_TEMPLATE_CYCLIC = 2203;
  public static final int TEMPLATE_RULE_HAS_TEMPLATE_CYCLIC = 2204;
  public static final int INVALID_OBJECTS_TO_PASTE = 2205;
  public static final int INVALID_OBJECTID_FORMOVE = 2206;
  public static final int ADDING_INVALID_OBJ = 2207;

  /**
   * 2208 to 2219 carry on from ADDING_INVALID_OBJ at 2207.
   */
  public static final int SHORTCUTS_EXISTS_APP_PLAN = 2208;
  public static final int SHORTCUTS_EXISTS_APP = 2209;
  public static final int NOAPP_TOCREATE_SHORTCUT = 2210;
  public static final int ERROR_ADDING_TEMPLATE = 2211;
  public static final int INVALID_PRODUCT = 2212;
  public static final int ONLYBSO_SUPPORTED = 2213;
  public static final int STEP_WITH_INVALID_DTP = 2214;
  public static final int STEP_WITH_NONPROMPT_DTP = 2215;
  public static final int VALIDATE_INVALID_FUNCTION = 2216;
  public static final int MEMBER_NOT_FOUND_ON_DIM = 2217;
  public static final int VALUE_NOT_WITHIN_LIMITS = 2218;
  public static final int FUNC_RETURNS_MULTI_MEMS = 2219;

  public static final int INVALID_DATE_NUM_ATTR_DIM = 2220;
  public static final int INVALID_TEXT_ATTR_DIM = 2221;
  public static final int INVALID_BOOLEAN_ATTR_DIM = 2222;
  /**
   * NO_DELETE_PRVILEGE (2223), NO_DELETE_PRIV (2245) and SECURITY_NO_DELETE_PRIV (2178) are three
   * separate keys; the create-privilege names likewise map to 2224, 2244 and 2177.
   */
  public static final int NO_DELETE_PRVILEGE = 2223;
  public static final int NO_CREATE_PRVILEGE = 2224;
  public static final int INVALID_VAR_DEFVALUE = 2225;
  public static final int INVALID_VAR_MINMAX = 2226;
  public static final int PASTING_OBJECTS_ACROSS_CALC_TYPES = 2227;
  public static final int PASTING_OBJECTS_ACROSS_ESSAPP = 2228;
  public static final int APP_NOTFOUND = 2229;
  public static final int PLANTYPE_NOTFOUND = 2230;
  public static final int DATABSE_NOTFOUND = 2231;
  public static final int REF_PLANTYPE_NOTFOUND = 2232;
  public static final int WRKFORCE_PLANTYPE_NOTFOUND = 2233;
  public static final int INVALID_PSB_MODEL_SPECIFIED = 2234;
  public static final int RULE_ALREADY_BEING_DEBUGGED = 2235;
  public static final int VALIDATE_ATTR_MEMBER_NOT_FOUND = 2236;

  /**
   * 2237 to 2246 follow VALIDATE_ATTR_MEMBER_NOT_FOUND at 2236.
   */
  public static final int NO_DIMSERVER_ENTRY_IN_REGISTRY = 2237;
  public static final int ERROR_CONNECTING_TO_DIMSERVER = 2238;
  public static final int USERLIST_ERROR = 2239;
  public static final int ERROR_IN_USERLIST_REQUEST = 2240;
  public static final int ERROR_GETTING_CLASSIC_APPS = 2241;
  public static final int LOADING_PREDEF_RULES_FAILED = 2242;
  public static final int NO_FUSION_PERMISSION = 2243;
  public static final int NO_CREATE_PRIV = 2244;
  public static final int NO_DELETE_PRIV = 2245;
  public static final int NO_DTP_ASSOCIATED = 2246;

  public static final int NO_NAME_APP_PLANTYPE = 2247;
  public static final int NO_DTP_VALUE_ASSOCIATED = 2248;
  public static final int INVALID_APPLICATION_TYPE = 2249;
  public static final int DEPLOY_ESSBASE_VAR_ONLY = 2250;
  public static final int OBJECT_NOT_FOUND_ADD = 2251;
  public static final int FOLDER_NOT_FOUND = 2252;
  public static final int OBJECT_NOT_FOUND_REMOVE = 2253;
  public static final int FORMULA_CONVERSION_ERROR = 2254;
  public static final int ERROR_ON_SCRIPT_CONVERSION = 2255;
  public static final int PASTING_OBJECTS_ACROSS_PRODUCT = 2256;

  /**
   * 2257 stands on its own between the group ending at 2256 and the next one, which begins at
   * 2258.
   */
  public static final int OBJECT_NOT_FOUND_INSESSION = 2257;

  // for cdf messages
  public static final int NO_DIM_ATTACHED_TO_MEMBER = 2258;
  /**
   * 2259 to 2262 follow 2258 above and are looked up as 02259 to 02262.
   */
  public static final int NO_CUBE_ATTACHED_TO_DATABASE = 2259;
  public static final int NO_DB_ATTACHED_TO_DIMENSION = 2260;
  public static final int COULDNOT_LOCATEID = 2261;
  public static final int INVALID_NUM_PARAMS = 2262;

  // RT problem messages
  public static final int ERROR_IN = 2263;
  /**
   * WARNING_IN (2264) is separate from WARNING (119), just as ERROR_IN (2263) is from ERROR (120).
   */
  public static final int WARNING_IN = 2264;

  // for update deploy status
  public static final int UPDATING_DEPLOY_STATUS_FOR_APP = 2265;

  // for plan changes
  public static final int OBJECT_NOT_EXISTS = 2266;
  /**
   * 2267 to 2270 follow OBJECT_NOT_EXISTS at 2266.
   */
  public static final int OBJECT_ID_NOT_EXISTS = 2267;
  public static final int COPY_VAR_FAILED = 2268;
  public static final int APP_NOT_DEPLOYED = 2269;
  public static final int INVALID_MEBER = 2270;

  // for IBD comments
  public static final int UNKNOWN_FILE_EXTENSION = 2271;
  /**
   * 2272 to 2274 follow 2271 above.
   */
  public static final int ACTION_NOT_SUCCESSFUL = 2272;
  public static final int INVALID_REFERENCE_OBJECT = 2273;
  public static final int ERROR_PARSING_SCRIPT = 2274;

  // cache
  public static final int CACHE_ERROR_LOADING = 2275;
  /**
   * 2276 to 2279 follow CACHE_ERROR_LOADING at 2275.
   */
  public static final int COULD_NOT_RESOLVE_ID = 2276;
  public static final int CACHE_NULLKEY = 2277;
  public static final int CACHE_INVALIDUSEKEY = 2278;
  public static final int CACHE_NULLKEYDEF = 2279;

  // ASO Header
  public static final int NO_HEADER_SUPPLIED = 2280;
  /**
   * 2281 pairs with NO_HEADER_SUPPLIED at 2280.
   */
  public static final int INVALID_HEADER_SUPPLIED = 2281;

  // PRINT PDF progress message
  public static final int PREPARE_OBJECTS_FOR_PRINTING = 2282;
  /**
   * 2283 to 2285 follow PREPARE_OBJECTS_FOR_PRINTING at 2282.
   */
  public static final int CREATING_PDF_DOCUMENT = 2283;
  public static final int WRITING_PDF_DOCUMENT = 2284;
  public static final int CREATING_IMAGE = 2285;

  // CreateFormulaRulesFromESSAsoSession
  public static final int REGISTER_CDF = 2286;
  /**
   * 2287 to 2292 follow REGISTER_CDF at 2286.
   */
  public static final int READING_FROM_ESSBASE = 2287;
  public static final int CREATING_RULES = 2288;
  public static final int NO_CALC_SCRIPTS = 2289;
  public static final int PARSE_ERROR_ON_CONVERSION = 2290;
  public static final int ANALYSIS_COMPLETE = 2291;
  public static final int INVCHARS_IN_STEPNAME = 2292;

  public static final int ERROR_RESOLVING_TEMPLATE_CHILDREN = 2293;
  public static final int UPDATING_TEMPLATES = 2294;
  public static final int UNDO_FAILED = 2295;

  /**
   * 2296 to 2299 end this group; the next one starts at 2300, read as 02300.
   */
  public static final int VALIDATING_RULESET = 2296;
  public static final int VALIDATING_RULE = 2297;
  public static final int VALIDATING_FORMULA = 2298;
  public static final int VALIDATING_SCRIPT = 2299;

  public static final int APPLICATION_VALIDATED_SUCC = 2300;
  public static final int FORMULA_VALIDATED_SUCC = 2301;
  public static final int SCRIPT_VALIDATED_SUCC = 2302;
  public static final int START_RULE_LAUNCH = 2303;
  public static final int RULESET_CHILD_NOTOWNED_NODEPLOY = 2304;
  public static final int UNSHARE_SCRIPT_TO_CONVERT = 2305;
  public static final int INVALID_DEBUG_CONDITION = 2306;

  // IBDCDFSESSIONCOMMENTS
  public static final int SCRIPT_TO_CONVERT_IS_EMPTY = 2307;
  /**
   * 2308 to 2312 follow SCRIPT_TO_CONVERT_IS_EMPTY at 2307.
   */
  public static final int CONVERTED_RULE_UNIDENTIFIABLE = 2308;
  public static final int ERROR_STORING_CONVERTED_SHARED_COMPONENT_OR_RULE = 2309;
  public static final int IMPORTED_COMP_EXISTS = 2310;
  public static final int PARTIAL_SCRIPT_FOR_ANALYSIS = 2311;
  public static final int ANALYSIS_NO_COUNT = 2312;

  /**
   * 2313 to 2322 follow ANALYSIS_NO_COUNT at 2312.
   */
  public static final int CALC_TYPE_CHANGED_TO_GENERIC = 2313;
  public static final int VAR_ASSOCIATION_NOTCHANGED = 2314;
  public static final int DTP_ASSOCIATION_NOTCHANGED = 2315;
  public static final int NO_REP_TEXT_FOUND = 2316;
  public static final int NO_OBJECTS_FOR_IMPORT = 2317;
  public static final int VALIDATE_MISSING_VALUE_FOR_PARAMETER_IN_FUNCTION = 2318;
  public static final int REPLACE_SUCCESS = 2319;
  public static final int NO_OBJECTS_FOR_REPLACE = 2320;
  public static final int OBJECTS_REPLACED = 2321;
  public static final int OBJECTS_NOT_REPLACED = 2322;

  // App operations related
  public static final int DB_LEVEL_LOCKS_REMOVED = 2323;
  /**
   * 2324 to 2343 follow DB_LEVEL_LOCKS_REMOVED at 2323.
   */
  public static final int DB_PROPS_UPDATED = 2324;
  public static final int DB_PROPS_UPDATE_FAILED = 2325;
  public static final int APP_NOT_LOADED = 2326;
  public static final int APP_ALREADY_LOADED = 2327;
  public static final int FAILED_APP_LOAD = 2328;
  public static final int FAILED_APP_UNLOAD = 2329;
  public static final int FAILED_ALL_DB_START = 2330;
  public static final int FAILED_ALL_DB_STOP = 2331;
  public static final int FAILED_DB_START = 2332;
  public static final int FAILED_DB_STOP = 2333;
  public static final int APP_STARTED = 2334;
  public static final int APP_STOPPED = 2335;
  public static final int SUCCESS_ALL_DB_START = 2336;
  public static final int SUCCESS_ALL_DB_STOP = 2337;
  public static final int SUCCESS_DB_START = 2338;
  public static final int SUCCESS_DB_STOP = 2339;
  public static final int DB_NOT_LOADED = 2340;
  public static final int DB_ALREADY_LOADED = 2341;
  public static final int RUNNING_OPTIMIZER = 2342;
  public static final int OPTIMIZATION_COMPLETED = 2343;

  /**
   * 2344 stands alone between two groups.
   */
  public static final int CANT_FIND_MACRO_TEMPL = 2344;

  // DB related messages
  public static final int PREPARING_OUTLINE_CHANGES = 2345;
  /**
   * 2346 to 2348 follow PREPARING_OUTLINE_CHANGES at 2345.
   */
  public static final int VERIFYING_OUTLINE = 2346;
  public static final int SAVING_OUTLINE = 2347;
  public static final int NOTIFY_PLANNING_START_CUBE_CHANGE = 2348;

  public static final int FAILED_TO_READ_DIMENSIONS = 2349;
  public static final int DIMENSIONS_NOT_MATCH = 2350;

  // DB properties update
  public static final int UPDATING_DB_PROPERTIES = 2351;
  /**
   * DB_PROPS_UPDATE_FAILURE (2352) is a separate key from DB_PROPS_UPDATE_FAILED (2325), so each
   * reads its own bundle entry.
   */
  public static final int DB_PROPS_UPDATE_FAILURE = 2352;
  public static final int FAILED_TO_UPDATE_DIM_STATUS = 2353;
  public static final int NOTIFY_PLANNING_POST_CUBE_CHANGE = 2354;
  public static final int NO_CONFIRM_DIM_CHANGE_START = 2355;
  public static final int READING_DIM_INFO_FROM_ESSBASE = 2356;
  public static final int OPTIMIZER_RETURNED_EMPTY = 2357;

  // Title strings for Steps in DB Property failures log
  public static final int DATA_LOAD = 2358;
  /**
   * 2359 and 2360 follow DATA_LOAD at 2358.
   */
  public static final int OUTLINE_UPDATE = 2359;
  public static final int UNKNOWN = 2360;

  public static final int COMPLETED_RULE_LAUNCH = 2361;
  public static final int SELECT_VALID_XML_FILE = 2362;
  public static final int IMPORT_SIMULATION_PAGE = 2363;

  // DB SIMULATION related messages
  public static final int DBTUNE_SIMUL_ITER_NUM_STARTED = 2364;
  /**
   * 2365 to 2368 follow DBTUNE_SIMUL_ITER_NUM_STARTED at 2364.
   */
  public static final int DBTUNE_SIMULATION_STARTED = 2365;
  public static final int DBTUNE_SIMUL_ITER_NUM_COMPLETED = 2366;
  public static final int DBTUNE_SIMUL_ITER_NUM_FAILED = 2367;
  public static final int DBTUNE_SIMULATION_COMPLETED = 2368;

  /**
   * The DBTUNE script and statistics keys in these three groups run from 2369 to 2378 without a
   * gap.
   */
  public static final int DBTUNE_STARTING_PRESIM_SCRIPTS = 2369;
  public static final int DBTUNE_FINIHSED_PRESIM_SCRIPTS = 2370;
  public static final int DBTUNE_STARTING_SIMULITER_SCRIPTS = 2371;
  public static final int DBTUNE_FINIHSED_SIMULITER_SCRIPTS = 2372;

  public static final int DBTUNE_STARTING_POSTSIM_SCRIPTS = 2373;
  public static final int DBTUNE_FINIHSED_POSTSIM_SCRIPTS = 2374;

  public static final int DBTUNE_COLLECTED_STATS = 2375;
  public static final int DBTUNE_APPLYING_ITERNUM_VALUES = 2376;
  public static final int DBTUNE_APPLIED_ITERNUM_VALUES = 2377;
  public static final int DBTUNE_FETCHING_CURRENT_PARAMVALS = 2378;

  public static final int UNRESOLVED_RTPS = 2379;
  public static final int VARIABLE_VALIDATION_VAL = 2380;

  public static final int SIMULATION_IN_PROGRESS = 2381;
  public static final int DBTUNE_RESETIING_DB_PARAMETERS = 2382;

  public static final int RUNNING_RULE = 2383;

  // Informative message type
  public static final int MSG_TYPE_INFO = 2384;

  /**
   * 2385 to 2387 follow MSG_TYPE_INFO at 2384.
   */
  public static final int STEP_WITH_INVALID_RESTRICTEDDTP = 2385;
  public static final int OBJECT_WITH_INVALID_DTP = 2386;
  public static final int OBJECT_WITH_INVALID_RESTRICTEDDTP = 2387;

  // Optimizer Web service related IDs
  public static final int APP_LOG_DELETE_SUCC = 2388;
  /**
   * 2389 to 2405 follow APP_LOG_DELETE_SUCC at 2388; in each success and failure pair the success
   * key is even and its failure key is the next odd value.
   */
  public static final int APP_LOG_DELETE_FAIL = 2389;
  public static final int DB_RESTRUCT_SUCC = 2390;
  public static final int DB_RESTRUCT_FAIL = 2391;
  public static final int DB_CLEAR_SUCCESS = 2392;
  public static final int DB_CLEAR_FAIL = 2393;
  public static final int DB_UPPER_CLEAR_SUCCESS = 2394;
  public static final int DB_UPPER_CLEAR_FAIL = 2395;
  public static final int DB_NONINPUT_CLEAR_SUCCESS = 2396;
  public static final int DB_NONINPUT_CLEAR_FAIL = 2397;
  public static final int DB_DYN_CLEAR_SUCCESS = 2398;
  public static final int DB_DYN_CLEAR_FAIL = 2399;
  public static final int DB_EMPTY_CLEAR_SUCCESS = 2400;
  public static final int DB_EMPTY_CLEAR_FAIL = 2401;
  public static final int DB_AGG_CLEAR_SUCCESS = 2402;
  public static final int DB_AGG_CLEAR_FAIL = 2403;
  public static final int DB_CLEAR_PART_SUCCESS = 2404;
  public static final int DB_CLEAR_PART_FAIL = 2405;

  // new RT alerts message
  public static final int RTP_TYPE_IS_NOTALLOWED = 2406;
  public static final int RTP_TYPE_IMPORT_IS_NOTALLOWED = 2407;

  // deploy web service messages
  public static final int START_PRE_PROCESSING = 2408;
  public static final int START_POST_PROCESSING = 2409;

  public static final int TEMPLATES_NOT_SUPPORTED = 2410;
  public static final int INVALID_DIM_REFERENCE_IN_OBJ = 2411;
  public static final int INVALID_RTPVARTYPE_AT_SCOPE = 2412;

  public static final int ANALYSIS_COMPLETE_WITH_NO_INFO = 2413;

  // Web service return messages - success and failure conditions
  public static final int COMPACT_OUTLINE_SUCCESS = 2414;
  /**
   * The success and failure keys in these four pairs sit next to each other, 2414 to 2421, with
   * success first in each pair.
   */
  public static final int COMPACT_OUTLINE_FAILURE = 2415;

  public static final int MERGE_DATA_SUCCESS = 2416;
  public static final int MERGE_DATA_FAILURE = 2417;

  public static final int EXECUTE_AGGR_SUCCESS = 2418;
  public static final int EXECUTE_AGGR_FAILURE = 2419;

  public static final int SUCCESS_COMP_DIM_CHANGE = 2420;
  public static final int FAILURE_COMP_DIM_CHANGE = 2421;

  // Access related strings for ASO
  public static final int CALCULATE_CUBE_DATA = 2422;
  public static final int DESIGN_CUBE = 2423;
  public static final int FILTER_ACCESS = 2424;
  public static final int NONE = 2425;
  public static final int READ_CUBE_DATA = 2426;
  public static final int READ_WRITE_CUBE_DATA = 2427;

  // Load/Unload related strings for ASO
  public static final int LOADED = 2428;
  public static final int LOADING = 2429;
  public static final int NOT_LOADED = 2430;
  public static final int UNLOADING = 2431;

  // ASO - BSO
  public static final int ASO = 2432;
  public static final int CURRENCY = 2433;
  public static final int NORMAL = 2434;

  public static final int RE_ENABLED_QUERY_TRACK = 2435;

  /**
   * 2436 is the top of the 2000 series; no constant uses 2437 through 3152.
   */
  public static final int START_DATE_GREATERTHAN_END_DATE = 2436;

  // LCM Messages
  public static final int VALIDATE_MBR_NOT_LEVEL0_IN_DIMENSION = 3153;
  /**
   * 3154 and 3155 follow VALIDATE_MBR_NOT_LEVEL0_IN_DIMENSION at 3153, and the validation keys
   * then run without gaps to 3221.
   */
  public static final int VALIDATE_MBR_DUPLICATE = 3154;
  public static final int VALIDATE_NOT_ALL_DIMS_USED = 3155;

  public static final int VALIDATE_FUNCTIONS_NOT_ALLOWED = 3156;
  public static final int VALIDATE_POV_HAS_MULTI_SCEN_MEMS = 3157;
  public static final int VALIDATE_CUSTCALC_RHSMEM_ON_LHS = 3158;
  public static final int VALIDATE_AMOUNTDIM_IN_POV = 3159;
  public static final int VALIDATE_POVDIM_USED = 3160;

  public static final int VALIDATE_EXPRESSION_NOT_ALLOWED = 3161;
  public static final int VALIDATE_INVMBR_IN_DIMENSION = 3162;
  public static final int VALIDATE_DUPMBR_IN_DIMENSION = 3163;
  public static final int FUNCTIONS_ARE_NOT_ALLOWED = 3164;
  public static final int VALIDATE_RTP_VARS_NO_DEF_VALUE = 3165;

  public static final int VALIDATE_AMOUNTDIM_IN_LHS_FORMULA = 3166;
  public static final int VALIDATE_BALANCE_AMTDIM_REQ = 3167;
  public static final int VALIDATE_TARGET_EQUALS_OFFSET = 3168;
  public static final int VALIDATE_FORMULA_IN_SOURCE = 3169;
  public static final int VALIDATE_PARSE_EXCEPTION = 3170;

  public static final int VALIDATE_DEST_STARTPERIOD_EMPTY = 3171;
  public static final int VALIDATE_DEST_ENDPERIOD_EMPTY = 3172;
  public static final int VALIDATE_INVALID_FUNC_ARG_MEMBER = 3173;
  public static final int VALIDATE_INVALID_FUNC_ARG_VARIABLE = 3174;
  public static final int VALIDATE_FUNC_ARG_VAR_NOVALUE = 3175;
  public static final int VALIDATE_INVALID_FUNC_ARG_RTP_VAR = 3176;
  public static final int VALIDATE_FUNC_ARG_MEMBER_DUPLICATE = 3177;
  public static final int VALIDATE_FUNC_ARG_MEMBER_EMPTY = 3178;

  public static final int VALIDATE_INVALID_FUNC_RETURNS_NOMEMBER = 3179;
  public static final int VALIDATE_MULTIPLE_EXPR_FOUND = 3180;
  public static final int VALIDATE_EXCLUDE_NOTWITHIN_RANGE = 3181;
  public static final int VALIDATE_RANGE_EQUALS_EXCLRANGE = 3182;
  public static final int VALIDATE_NEGBASIS_OPTIONS_FOR_SPREAD = 3183;
  public static final int VALIDATE_DIFF_LEDGERS_USED_TARGET_OFFSET = 3184;
  public static final int VALIDATE_ENTER_VALID_LOCATION = 3185;

  public static final int VALIDATE_ROUNDLOC_NOTWITHIN_RANGE = 3186;
  public static final int VALIDATE_ROUNDLOC_RANGE_DIFFER_DIM = 3187;

  public static final int VALIDATE_MISSING_DIMENSIONS_ASO = 3188;
  public static final int VALIDATE_MISSING_TIME_DIM_ASO = 3189;
  public static final int VALIDATE_MISSING_MEMBERS_ASO = 3190;
  public static final int DEPLOY_RULE_TO_ASOAPP = 3191;
  public static final int DEPLOY_RULE_WITHIN_RULESET_TO_ASOAPP = 3192;
  public static final int VALIDATE_ERROR_GLOBAL_RANGE = 3193;

  public static final int INVALID_OPTION_FOR_ARG = 3194;
  public static final int INVALID_VALUE_FOR_ARG = 3195;
  public static final int VALIDATE_UDA_NOT_FOUND = 3196;
  public static final int INVALID_INT_VALUE_FOR_ARG = 3197;
  public static final int INVALID_GENNUM_VALUE_FOR_ARG = 3198;
  public static final int INVALID_LEVNUM_VALUE_FOR_ARG = 3199;
  public static final int ACTUAL_MEM_IN_SCENARIO_DIM = 3200;
  public static final int VALIDATE_SCENARIO_DIM_USED = 3201;
  public static final int NO_ACCESS_TO_OBJECT_ACTION = 3202;
  public static final int NO_GL_ENDPOINT_URL_IN_REGISTRY = 3203;
  public static final int NOT_ALL_ANAL_VALUES_CAPTURED = 3204;
  public static final int NO_OP_ENDPOINT_URL_IN_REGISTRY = 3205;
  public static final int GENERATING_VAL_DOC_PLNSERVER = 3206;
  public static final int GENERATED_VAL_DOC_PLNSERVER = 3207;
  public static final int START_VALID_AGINST_PLNSERVER = 3208;
  public static final int FINISH_VALID_AGINST_PLNSERVER = 3209;
  public static final int GENRATING_SCRIPT = 3210;
  public static final int SCAN_FOR_SCRIPT_VARS = 3211;
  public static final int START_VALIDATION_MEMBERS = 3212;
  public static final int FINISH_VALIDATION_MEMBERS = 3213;
  public static final int START_VALIDATION_FUNCTIONS = 3214;
  public static final int FINISH_VALIDATION_FUNCTIONS = 3215;
  public static final int START_VALIDATION_VARS = 3216;
  public static final int FINISH_VALIDATION_VARS = 3217;
  public static final int VALIDATING_N_MBRS = 3218;
  public static final int VALIDATING_FUNCTION = 3219;
  public static final int RANGE_CONTAINS_LEVELZERO_MEMS = 3220;
  public static final int SOURCE_AMOUNT_OR_MEMBERS_MANDATORY = 3221;

  /**
   * 3250 to 3257 start after a gap following 3221; no constant uses 3222 through 3249.
   */
  public static final int TOTAL_AFFECTED_BLOCKS = 3250;
  public static final int TOTAL_AFFECTED_CELLS = 3251;
  public static final int NUM_OF_PASSES = 3252;
  public static final int NUM_OF_ASSIGN_MISMATCH = 3253;
  public static final int NUM_OF_IMPROPER_DIM_USAGE = 3254;
  public static final int SUMMARY_LABEL = 3255;
  public static final int WARNINGS_LABEL = 3256;
  public static final int VALIDATION_ERRORS_LABEL = 3257;

  public static final int TOTAL_COUNTED_BLOCKS = 3258;

  // new message for maxl execute to complete successfully
  public static final int MAXL_COMPLETED_SUCCESSFULLY = 3301;
  /**
   * 3302 follows MAXL_COMPLETED_SUCCESSFULLY at 3301; no constant uses 3259 through 3300.
   */
  public static final int OUTPUT_COLS_PREPARED = 3302;

  public static final int PDF_LBL_INDEX_DTP = 3303;

  public static final int REPLACE_WARN_OPENFOREDIT = 3304;

  // Optimizer Messages
  public static final int OPT_WARN_DENSEDIMS = 4000;
  /**
   * 4000 to 4014 follow OPT_WARN_DENSEDIMS without gaps; no constant uses 3305 through 3999.
   */
  public static final int OPT_WARN_MISSING_SPARSE_DIMS = 4001;
  public static final int OPT_WARN_SPARSE_MBRS_INDIFF_BLKS = 4002;
  public static final int OPT_WARN_UNCACHED_SPARSE_MBRS = 4003;
  public static final int OPT_WARN_IF_SPARSE_MBRS = 4004;
  public static final int OPT_WARN_NOT_SUPPORTED = 4005;
  public static final int OPT_WARN_CALC_CMD = 4006;
  public static final int OPT_WARN_CALCMODE_TD = 4007;
  public static final int OPT_WARN_CALCMODE_BLOCK = 4008;
  public static final int OPT_WARN_CALCMODE_CELL = 4009;
  public static final int OPT_WARN_CREATENONMISSINGBLK_BU_IGNORED = 4010;
  public static final int OPT_WARN_CREATENONMISSINGBLK = 4011;
  public static final int OPT_WARN_CREATEBLOCKONEQ = 4012;
  public static final int OPT_WARN_BLOCKS_FIXSTMT = 4013;
  public static final int OPT_BLOCKS_SECTION = 4014;

  /**
   * 5000 to 5008 are the highest keys. Because the largest value, 5008, has four digits, every
   * constant in the class is looked up with at least one leading zero, as in 05008.
   */
  public static final int IMPORT_SELECT_FILE = 5000;
  public static final int IMPORT_SELECTED_FILE = 5001;
  public static final int IMPORT_FOCUS_FIRSTELE = 5002;
  public static final int IMPORT_LOC_DETAILS = 5003;
  public static final int IMPORT_UPDATE_LOC_DETAILS = 5004;
  public static final int IMPORT_RADIO_GRP = 5005;
  public static final int IMPORT_ACTIVATE_HELP = 5006;
  public static final int IMPORT_ACTIVATE_CANCEL = 5007;
  public static final int IMPORT_ACTIVATE_IMPORT = 5008;

  /**
   * Private, so the class cannot be instantiated from outside; every member is reached statically.
   */
  private CalcManagerStrings() {
  }

  /**
   * Takes the locale from ResourceUtils.getLocale on every call through getBundle; this class
   * caches neither locale nor bundle. For example, SUCCESS (118) is read from that bundle under
   * key 00118.
   */
  public static String getString(int key) {
    return ResourceUtils.getString(getBundle(), formatKey(key));
  }

  /**
   * Bypasses ResourceUtils.getLocale and looks in the given locale's bundle; the key is padded the
   * same way, so getString(118, locale) reads 00118.
   */
  public static String getString(int key, Locale locale) {
    return ResourceUtils.getString(getBundle(locale), formatKey(key));
  }

  /**
   * arguments is a single Object passed unchanged to ResourceUtils.getMessage along with the
   * padded key; how it is applied to the text is decided there, and this method only picks the
   * bundle and pads the key.
   */
  public static String getString(int key, Object arguments) {
    return ResourceUtils.getMessage(getBundle(), formatKey(key), arguments);
  }

  /**
   * Combines the explicit locale with arguments; the padded key and the arguments reach getMessage
   * unchanged.
   */
  public static String getString(int key, Object arguments, Locale locale) {
    return ResourceUtils.getMessage(getBundle(locale), formatKey(key), arguments);
  }

  /**
   * Resolves the bundle named by RESOURCE_FILE for ResourceUtils' current locale each time it is
   * called; nothing is stored here, so every lookup goes through findResourceBundle.
   */
  private static ResourceBundle getBundle() {
    return ResourceUtils.findResourceBundle(RESOURCE_FILE, ResourceUtils.getLocale());
  }

  /**
   * Same base name with the caller's locale, which is passed on without any check in this class.
   */
  private static ResourceBundle getBundle(Locale locale) {
    return ResourceUtils.findResourceBundle(RESOURCE_FILE, locale);
  }

  /**
   * Converts through the decimal string form, so key 5 becomes "5" and then "00005"; a negative
   * key keeps its minus sign inside the padding, so -5 gives "000-5".
   */
  public static String formatKey(int key) {
    return formatKey(String.valueOf(key));
  }

  /**
   * Public, so it also serves callers that already hold the key as text. It pads by length only
   * and does not check that the text is numeric, so "AB" becomes "000AB".
   */
  public static String formatKey(String value) {
    // A null value throws NullPointerException here.
    int len = value.length();
    switch (len) {
    // Each case pads the result to five characters: "7" gives "00007", "42" gives "00042", "118"
    // gives "00118" and "2384" gives "02384".
    case 1:
      return "0000" + value;
    case 2:
      return "000" + value;
    case 3:
      return "00" + value;
    case 4:
      return "0" + value;
    // case 5 shares the default body, so any text of five characters or more comes back unchanged:
    // "12345" stays "12345" and "123456" is not trimmed.
    case 5:
    default:
      return value;
    }
  }

  // Get message strings having apostrophes for JS code snippets
  public static String getMessageForJS(int key) {
    // The source literal "\\\\'" is \\' at run time, which as a regex replacement writes a
    // backslash followed by the apostrophe; "can't" becomes "can\'t", so the text can sit inside a
    // single-quoted JavaScript literal. Double quotes and existing backslashes are left as they
    // are. null is passed for arguments, and the bundle is always that of ResourceUtils' current
    // locale.
    return ResourceUtils.getMessage(getBundle(), formatKey(key), null).replaceAll("'", "\\\\'");
  }

  /**
   * replaceAll runs on the text getMessage returns, so every apostrophe in it is escaped, whatever
   * its source.
   */
  public static String getMessageForJS(int key, Object arguments) {
    return ResourceUtils.getMessage(getBundle(), formatKey(key), arguments).replaceAll("'", "\\\\'");
  }

  /**
   * Diagnostic scan that writes to standard output instead of returning a result. It checks only
   * the bundle for ResourceUtils' current locale, because it calls the one-argument getString.
   */
  public static void validate() {
    // Printed once, before any field name.
    System.out.println("Validating " + CalcManagerStrings.class.getSimpleName());
    // One try wraps the whole loop, so the first exception of any kind ends the scan and the
    // remaining fields go unchecked; the stack trace is printed and the method returns normally.
    try {
      Class<?> cl = CalcManagerStrings.class;
      // getFields returns only public fields, inherited ones included; this class extends Object,
      // which has none, so the array holds exactly its public int constants. RESOURCE_FILE is
      // private and not among them.
      Field[] fields = cl.getFields();
      for (int i = 0; i < fields.length; i++) {
        // The mask test passes when either the PUBLIC or the STATIC bit is set; since getFields
        // already returns only public fields, every field reaches the lookup.
        if ((fields[i].getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) != 0) {
          // For a static field the object passed to Field.get is ignored; the int comes back boxed
          // as an Integer.
          Object val = fields[i].get(cl);
          // Round-trips the boxed value through its string form back to an int; a public field
          // holding anything other than an integer would throw NumberFormatException here and stop
          // the scan.
          int key = Integer.parseInt(val.toString());
          // Uses the default-locale overload, so for INTEGER (56) the message is read under key
          // 00056.
          String msg = getString(key);
          // a key with no resource entry comes back as the key itself
          if (msg.equals(formatKey(key))) {
            // Prints the qualified field name rather than the key, so each line names a constant
            // whose value has no entry in the bundle.
            System.out.println("CalcManagerStrings." + fields[i].getName());
          }
        }
      }
    } catch (Throwable t) {
      // The trace goes to standard error, while the header and field names above go to standard
      // output.
      t.printStackTrace();
    }
  }
}
