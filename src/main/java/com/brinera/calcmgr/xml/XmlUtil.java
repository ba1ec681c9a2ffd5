/*
 * Builds and reads the repository's XML. It holds a large set of tag, attribute and value string
 * constants. Its helpers add elements, attributes and property nodes to a DOM Document, and
 * matching helpers write the same shapes through a StAX XMLStreamWriter. SAX parsing feeds any
 * supported input into a caller's ContentHandler. Objects become XML in one of three ways: an
 * Expression or IXMLGenerator builds its own element, and any other object is called by reflection
 * through a public generateXML method that takes a Document or an XMLStreamWriter. Bean properties
 * are written as property elements, with the key in the name attribute and the value as text, and
 * read back from SAX attributes into CoreBean fields. A static flag shared by every caller decides
 * whether property nodes come out sorted, and text escaping, unescaping, header stripping and
 * trimming work on plain strings or on any stream StreamWriter accepts.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.ConditionComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.LoopComponentBean;
import com.brinera.calcmgr.beans.MemberBlockComponentBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CStringReader;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.interfaces.IComponentReference;
import com.brinera.calcmgr.interfaces.IFormulaComponentReference;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IScriptComponentReference;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.metadata.Product;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every field and method here is static, and nested types are static classes.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class XmlUtil {

    // Both reflective generateXML overloads look up this name, so a target class needs a public
    // method with exactly this name and a single Document or XMLStreamWriter parameter.
    private static final String GENERATEXML_FUNCTION = "generateXML";

    // One resolver instance serves every reader made by createXMLReader, so every parse shares its
    // single InputSource.
    private static final CustomResolver resolver = new CustomResolver();

    /*
     * XML Tags
     */

    public static final String XML_HEADER_START_TAG = "<?xml";

    // stripXMLHeader uses this to find where a declaration that begins with XML_HEADER_START_TAG
    // ends.
    public static final String XML_HEADER_END_TAG = "?>";

    // Same value as XML_TAG_END; both close an empty element.
    public static final String XML_END_TAG = "/>";

    // Root element name; trim relies on ROOT_END_TAG spelling the matching closing tag exactly, so
    // the two must change together.
    public static final String ROOT_NAME = "HBRRepo";

    public static final String MIGRATE_NODE_TAG = "migrate";

    public static final String CALC_ROOT = "CalcMgrRepo";

    // trim discards everything after the first occurrence of this closing tag.
    public static final String ROOT_END_TAG = "</HBRRepo>";

    public static final String RULE_SETS_NODE_TAG = "rulesets";

    public static final String RULE_SET_NODE_TAG = "ruleset";

    public static final String RULES_NODE_TAG = "rules";

    public static final String RULE_NODE_TAG = "rule";

    public static final String JOBS_NODE_TAG = "jobs";

    public static final String JOB_NODE_TAG = "job";

    public static final String JOBDATAPARAM_NODE_TAG = "jobParam";

    public static final String SCHEDULER_NODE_TAG = "Scheduler";

    public static final String TRIGGER_NODE_TAG = "trigger";

    public static final String CRONTEXT_PROP_TAG = "crontext";

    public static final String ORIG_START_DATE_PROP_TAG = "origStartDate";

    public static final String TRIGGER_DAYTYPE = "trigDayType";

    public static final String TRIGGER_MONTHTYPE = "trigMonthType";

    public static final String TRIGGER_DAYOFMONTH = "trigDOM";

    public static final String TRIGGER_WEEKOFMONTH = "trigWOM";

    public static final String RULENAME_NODE_TAG = "rule_name";

    public static final String COMPONENTS_NODE_TAG = "components";

    public static final String COMPONENT_NODE_TAG = "component";

    public static final String CHILDREN_NODE_TAG = "children";

    public static final String CHILD_NODE_TAG = "child";

    public static final String PROPERTY_NODE_TAG = "property";

    public static final String THEN_NODE_TAG = "then";

    public static final String ELSE_NODE_TAG = "else";

    public static final String NODES_NODE_TAG = "nodes";

    public static final String NODE_NODE_TAG = "node";

    public static final String FORMULAE_NODE_TAG = "formulae";

    public static final String FORMULA_NODE_TAG = "formula";

    public static final String OR_NODE_TAG = "or";

    public static final String AND_NODE_TAG = "and";

    public static final String RELATIONAL_NODE_TAG = "relational";

    public static final String ARGUMENTS_NODE_TAG = "arguments";

    public static final String ARGUMENT_NODE_TAG = "argument";

    public static final String TEST_NODE_TAG = "test";

    public static final String STEP_NODE_TAG = "step";

    public static final String STATEMENT_NODE_TAG = "statement";

    public static final String DESTINATION_NODE_TAG = "destination";

    public static final String LOGINFO_NODE_TAG = "log_info";

    public static final String LOGCONDITION_NODE_TAG = "log_condition";

    public static final String USE_VARIABLE_NODE_TAG = "use_variable";

    public static final String VAR_NAME_NODE_TAG = "variable_name";

    public static final String STD_DISPLAY_NODE_TAG = "std_display";

    public static final String VARIABLES_NODE_TAG = "variables";

    public static final String VARIABLE_NODE_TAG = "variable";

    public static final String UNARYOP_NODE_TAG = "unop";

    public static final String BINARYOP_NODE_TAG = "biop";

    public static final String SOURCE_NODE_TAG = "source";

    public static final String EXPRESSION_NODE_TAG = "expression";

    public static final String SLICE_NODE_TAG = "slice";

    public static final String DIMENSION_NODE_TAG = "dimension";

    public static final String DIMENSION_TYPE_PROP_TAG = "dimensionType";

    public static final String OWNER_PROP_TAG = "owner";

    public static final String CONDITIONBLOCK_NODE_TAG = "conditionblock";

    public static final String FOLDERS_NODE_TAG = "folders";

    public static final String FOLDER_NODE_TAG = "folder";

    public static final String FOLDER_ITEM_NODE_TAG = "folderitem";

    public static final String USER_INP_NODE_TAG = "user_inp";

    public static final String CONSTANT_NODE_TAG = "constant";

    public static final String ATTR_MEMBER_NODE_TAG = "AttributeMember";

    public static final String MEMBER_NODE_TAG = "member";

    public static final String MEMBERS_NODE_TAG = "members";

    public static final String TEMPLATES_NODE_TAG = "templates";

    public static final String TEMPLATE_NODE_TAG = "template";

    public static final String TEMPLATE_PROMPTS_NODE_TAG = "template_prompts";

    public static final String TEMPLATE_PROMPT_NODE_TAG = "template_prompt";

    public static final String TEMPLATE_LAYOUT_NODE_TAG = "template_layout";

    public static final String TEMPLATE_LAYOUT_ROW_NODE_TAG = "layout_row";

    public static final String TEMPLATE_LAYOUT_COL_NODE_TAG = "layout_col";

    public static final String TEMPLATE_REF_NODE_TAG = "template_ref";

    public static final String TEMPLATE_SLICE_PROMPT = "template_slice_prompt";

    public static final String TEMPLATE_RESTRICTED_PROMPT = "restricted_prompt";

    public static final String TEMPLATE_RESTRICTED_PROMPT_ITEM = "restricted_prompt_item";

    public static final String SHORTCUTS_NODE_TAG = "shortcuts";

    public static final String SHORTCUT_NODE_TAG = "shortcut";

    public static final String UDA_BINDINGS = "udaBindings";

    public static final String UDA_BINDING = "udaBinding";

    public static final String UDAS_NODE_TAG = "udas";

    public static final String UDA_NODE_TAG = "uda";

    public static final String ATTRIB_DIM_NODE_TAG = "attributeDimension";

    public static final String NAME_REF_ATTR = "nameRef";

    public static final String RUNTIMESTATS_NODE_TAG_ID = "runtimestats";

    public static final String TEMPLATE_WIZARD_STEP_TAG = "wizard_step";

    public static final String TEMPLATE_WIZARD_TAG = "template_wizard";

    public static final String IS_MANDATORY_PROP_TAG = "isMandatory";

    public static final String IS_READONLY_PROP_TAG = "isreadOnly";

    public static final String VARIABLE_REFERENCES = "variable_references";

    public static final String VARIABLE_REFERENCE = "variable_reference";

    public static final String MergeLaunchVars = "mergeVars";

    public static final String SECURITY_PROP_TAG = "security";

    // Same string as SECURITY_PROP_TAG, but the two are separate constants, so editing one leaves
    // the other as it is.
    public static final String SECURITY_NODE_TAG = "security";

    public static final String USER_NODE_TAG = "user";

    public static final String GROUP_NODE_TAG = "group";

    public static final String ACCESS_NODE_TAG = "access";

    public static final String APPLICATION_ID = "application_id";

    public static final String DEPLOY_OBJECTS_NODE_TAG = "deployobjects";

    public static final String DEPLOY_OBJECT_NODE_TAG = "deployobject";

    public static final String OBJ_ID_PROP_TAG = "obj_id";

    public static final String OBJ_TYPE_PROP_TAG = "obj_type";

    public static final String GLOBAL_RANGE_NODE_TAG = "globalrange";

    public static final String LIMITS_NODE_TAG = "limits";

    public static final String DEPENDENCY_NODE_TAG = "dependency";

    // Functions
    public static final String FUNCTIONS_NODE_TAG = "functions";

    public static final String FUNCTION_PROP_TAG = "function";

    public static final String LOOP_PROP_TAG = "loop";

    public static final String IF_PROP_TAG = "if";

    public static final String VALUE_PROP_TAG = "value";

    public static final String EXCLUDE_PROP_TAG = "exclude";

    public static final String USE_AS_OVERRIDEVALUE_PROP_TAG = "useAsOverrideValue";

    public static final String VALIDATIONVALUE_PROP_TAG = "validation_value";

    public static final String NAME_PROP_TAG = "name";

    public static final String ORIG_NAME_PROP_TAG = "orig_name";

    public static final String ID_PROP_TAG = "id";

    // Differs from ID_PROP_TAG only by case; XML attribute names are case-sensitive, so the two
    // match different attributes.
    public static final String ID1_PROP_TAG = "Id";

    public static final String PASSINGMETHOD_PROP_TAG = "passing_method";

    public static final String BY_REF = "ByRef";

    public static final String BY_VAL = "ByVal";

    public static final String VERSION_ATTR_TAG = "version";

    public static final String TYPE_PROP_TAG = "type";

    // Differs from TYPE_PROP_TAG only by case, so the two match different attributes.
    public static final String TYPE1_PROP_TAG = "Type";

    public static final String KIND_PROP_TAG = "kind";

    public static final String DESCRIPTION_PROP_TAG = "description";

    public static final String SCRIPT_PROP_TAG = "script";

    public static final String VBSCRIPT_PROP_TAG = "vbscript";

    public static final String SEQUENCE_PROP_TAG = "seq";

    public static final String NOT_PROP_TAG = "not";

    public static final String NEG_PROP_TAG = "neg";

    public static final String PAREN_PROP_TAG = "parens";

    public static final String PRODUCT_PROP_TAG = "product";

    public static final String COMMENTPROP_TAG = "comment";

    public static final String COMMENTS_PROP_TAG = "comments";

    public static final String EDITING_PROP_TAG = "editing";

    public static final String FORMULATYPEPROP_TAG = "formulatype";

    public static final String USAGE_ATTR_TAG = "usage";

    public static final String RUN_TIME_PROMPT_TAG = "runtimeprompt";

    public static final String PROMPT_TEXT_PROP_TAG = "prompt_text";

    public static final String PROMPT_PROP_TAG = "prompt";

    public static final String USE_LAST_VALUE_PROP_TAG = "useLastValue";

    public static final String USE_SYSTEM_DEFAULTS_PROP_TAG = "useSystemDefaults";

    public static final String SYSTEM_DEFAULT_PROP_TAG = "systemDefault";

    public static final String HIDE_VARIABLE_PROP_TAG = "showHideEssbase";

    public static final String ALLOW_MISSING_PROP_TAG = "allowMissing";

    public static final String IS_PROMPT_PROP_TAG = "isPrompt";

    public static final String ROWS_PROP_TAG = "rows";

    public static final String COLS_PROP_TAG = "cols";

    public static final String CUSTOM_PROP_TAG = "custom";

    public static final String CONTAINER_PROP_TAG = "container";

    public static final String APPLICATION_PROP_TAG = "application";

    public static final String TEMPLATE_TYPE_CONDITION = "Condition";

    public static final String TEMPLATE_TYPE_SEPARATOR = "Separator";

    public static final String TEMPLATE_TYPE_CROSS_DIMENSION = "Cross Dimension";

    public static final String RULE_DISP_MODE_PROP_TAG = "displayMode";

    // Same value as RULE_DISP_MODE_PROP_TAG; they are independent constants.
    public static final String RULESET_DISP_MODE_PROP_TAG = "displayMode";

    public static final String BREAK_VARIABLE = "break_variable";

    public static final String USE_DTP = "use_dtp";

    public static final String DTP_NAME = "dtp_name";

    public static final String DTP_VALUE = "dtp_value";

    public static final String DIMENSION_LIMIT = "dimension_limit";

    public static final String DIMENSION_TYPE_LIMIT = "dim_type_limit";

    public static final String DTP_ISEMPTY = "empty";

    public static final String DTP_IS_EMPTY = "Is Empty";

    public static final String DTP_IS_NOTEMPTY = "Is Not Empty";

    public static final String DTP_IS_TRUE = "Is True";

    public static final String DTP_IS_FALSE = "Is False";

    public static final String USER_IDENTITY = "identity";

    public static final String HIDDEN_PROP_TAG = "hidden";

    public static final String PARAM_PROP_TAG = "parameter";

    public static final String VAR_GROUP_PROP_TAG = "group";

    public static final String GUID_PROP_TAG = "guid";

    public static final String DEPLOY_ID_PROP_TAG = "deployId";

    public static final String DTP_ISDENSE = "Is Dense";

    public static final String DTP_ISSPARSE = "Is Sparse";

    public static final String DTP_IS_AVAILABLE = "Is Available";

    public static final String DTP_IS_NOT_AVAILABLE = "Is Not Available";

    public static final String DTP_IS_SYSTEM = "is_system";

    public static final String DTP_USE_MEMBER_DTP = "usememberdtp";

    public static final String DTP_MEMBER_DTP = "memberdtp";

    public static final String GENERIC_PROMPT_TAG = "generic_prompt";

    public static final String CELLREF_PROMPTS_TAG = "cellref_prompts";

    public static final String CELLREF_PROMPT_TAG = "cellref_prompt";

    public static final String START_DATE_PROP_TAG = "startDate";

    public static final String END_DATE_PROP_TAG = "endDate";

    public static final String DATABASE_PROP_TAG = "database";

    public static final String VAR_USAGE_GROUP = "rtpGroup";

    // Expressions
    public static final String AND_PROP_TAG = "and";

    public static final String OR_PROP_TAG = "or";

    public static final String ADD_PROP_TAG = "add";

    public static final String MULT_PROP_TAG = "multi";

    public static final String DIV_PROP_TAG = "div";

    public static final String SUB_PROP_TAG = "sub";

    public static final String EQ_PROP_TAG = "eq";

    public static final String NE_PROP_TAG = "ne";

    public static final String GT_PROP_TAG = "gt";

    public static final String GE_PROP_TAG = "ge";

    public static final String LT_PROP_TAG = "lt";

    public static final String LE_PROP_TAG = "le";

    public static final String VAR_TYPE_STRING = "str";

    public static final String VAR_TYPE_INTEGER = "integer";

    public static final String VAR_TYPE_NUMBER = "num";

    public static final String VAR_TYPE_MEMBER = "member";

    public static final String VAR_TYPE_MEMBERS = "members";

    public static final String VAR_TYPE_INT = "int";

    public static final String VAR_TYPE_REAL = "real";

    public static final String VAR_TYPE_DRIVER = "driver";

    public static final String VAR_TYPE_CELLREF = "cellref";

    public static final String VAR_TYPE_DIMENSION = "dimension";

    public static final String VAR_TYPE_DIMENSIONS = "dimensions";

    public static final String VAR_TYPE_PERCENT = "percent";

    public static final String VAR_TYPE_ESSBASE = "essbase";

    public static final String VAR_TYPE_SMARTLIST = "smartlist";

    public static final String VAR_TYPE_MBR_RANGE = "member_range";

    public static final String VAR_TYPE_STR_AS_NUM = "str_as_num";

    public static final String VAR_TYPE_DATE_AS_NUM = "date_as_num";

    public static final String VAR_TYPE_BOOLEAN = "boolean";

    public static final String VAR_TYPE_ARRAY = "array";

    public static final String VAR_TYPE_LOG_INFO = "log_info";

    public static final String VAR_TYPE_DATA_RANGE = "data_range";

    // Properties
    public static final String ARRAY_TYPE_PRP_TAG = "array_type";

    public static final String ARRAY_BOUNDS_PRP_TAG = "array_bounds";

    public static final String SCOPE_PRP_TAG = "scope";

    // Limit Types
    public static final String LIMIT_MINMAX = "minmax";

    public static final String LIMIT_LIST = "list";

    public static final String LIMIT_SMARTLIST = "smartlist";

    public static final String LIMIT_EXPRESSION = "expression";

    public static final String VAR_USAGE_CONST = "const";

    public static final String VAR_USAGE_RTP = "rtp";

    public static final String VAR_USAGE_EXEC = "exec";

    public static final String VAR_USAGE_LOOP = "loop";

    public static final String LOOP_SORT_DIMENSION = "sort_dimension";

    public static final String LOOP_SORT_ORDER = "sort_order";

    public static final String CONST_TYPE_STRING = "str";

    // CONST_TYPE values equal the matching VAR_TYPE values (str, num, member), but the constants
    // are independent of each other.
    public static final String CONST_TYPE_NUMBER = "num";

    public static final String CONST_TYPE_MEMBER = "member";

    public static final String LOOP_TYPE_METADATA = "metadata";

    public static final String LOOP_TYPE_DATA = "data";

    public static final String LOOP_TYPE_FIXED = "fixed";

    // Attribute Names
    public static final String CALC_TYPE_ATTR = "calctype";

    public static final String APPLICATION_ATTR = "app";

    public static final String PLAN_TYPE_ATTR = "plantype";

    public static final String TYPE_PLAN_TYPE_ATTR = "pttype";

    public static final String APP_ID_ATTR = "appid";

    public static final String APP_LIB_ID_ATTR = "applibid";

    public static final String PLANTYPE_ID_ATTR = "plantype_id";

    public static final String TEMPLATE_TYPE_STRING = "String";

    public static final String TEMPLATE_TYPE_NUMERIC = "Numeric";

    public static final String TEMPLATE_TYPE_ATTRIBUTE = "Attribute";

    public static final String TEMPLATE_TYPE_MEMBER = "Member";

    public static final String TEMPLATE_TYPE_MEMBERS = "Members";

    public static final String TEMPLATE_TYPE_DIMENSION = "Dimension";

    public static final String TEMPLATE_TYPE_DIMENSIONS = "Dimensions";

    public static final String TEMPLATE_TYPE_RESTRICTED = "Restricted List";

    public static final String TEMPLATE_TYPE_CUBE_SLICE = "Member Range";

    public static final String TEMPLATE_TYPE_APPLICATION = "Application";

    public static final String TEMPLATE_TYPE_APPLICATION_TYPE = "Application Type";

    public static final String TEMPLATE_TYPE_BOOLEAN = "Boolean";

    public static final String TEMPLATE_TYPE_PASSWORD = "Password";

    // Calc Support
    public static final String USE_VARIABLE = "use_var";

    public static final String VARIABLE_NAME = "var_name";

    public static final String IS_EXCLUDE = "is_exclude";

    public static final String FORMULA_CONDITION = "condition";

    public static final String MEMBER_BLOCK = "memberblock";

    public static final String OFFSET_MEMBER = "offsetmember";

    public static final String VALUE_VARIABLE = "value_var";

    public static final String INDEX_DTP = "index_dtp";

    public static final String INCLUSIVE_LINK = "Inclusive";

    public static final String EXCLUSIVE_LINK = "Exclusive";

    public static final String DTP_TAB_NAME = "tab_name";

    // Additional Tags for Rule Enhancements
    public static final String DISPLAYMODE_GRAPHICAL = "graphical";

    public static final String DISPLAYMODE_SCRIPT = "script";

    public static final String CAPTION_PROP_TAG = "caption";

    public static final String ENABLETIMER_KEY_PROP_TAG = "timer";

    public static final String ENABLELOGGER_KEY_PROP_TAG = "logger";

    public static final String ENABLELOGGING_KEY_PROP_TAG = "logging";

    public static final String COMMENTBLOCK_KEY_PROP_TAG = "commentblock";

    public static final String LOGTEXT_KEY_PROP_TAG = "log_text";

    public static final String LOGCELLREF_KEY_PROP_TAG = "log_cell_ref";

    public static final String SOURCE_ID_PROP_TAG = "source_id";

    public static final String LAUNCHTYPE_PROP_TAG = "launch_type";

    public static final String ISFUNC_KEY_PROP_TAG = "is_function";

    public static final String EMBEDDED_PROP_TAG = "embedded";

    public static final String PARAMETERS_PROP_TAG = "parameters";

    public static final String TARGET_PLAN_TYPE_PROMPT = "Prompt";

    public static final String TARGET_PLAN_TYPE_DEPLOY = "Deploy";

    public static final String LAUNCH_PROP_TAG = "launch";

    public static final String EDIT_PROP_TAG = "edit";

    public static final String VIEW_PROP_TAG = "view";

    public static final String SCOPE_PROP_TAG = "scope";

    public static final String LAUNCH_APPLICATION = "launch_application";

    public static final String LAUNCH_PLANTYPE = "launch_plantype";

    public static final String SOURCE_APPLICATION = "source_application";

    public static final String SOURCE_PLANTYPE = "source_plan_type";

    public static final String PARALLEL_PROP_TAG = "parallel";

    public static final String DISABLED_PROP_TAG = "disabled";

    public static final String DISPLAY_LBAEL_PROP_TAG = "display_label";

    public static final String DISPLAY_WIDTH = "display_width";

    public static final String DISPLAY_HEIGHT = "display_height";

    // Scheduler markers
    public static final String STATUS_TAG = "status";

    public static final String STATUS_SUCCESS = "success";

    public static final String TITLE_WARNING = "warning";

    public static final String STATUS_WARNING = "warning";

    public static final String ERROR_NODE_TAG = "error";

    public static final String MSG_NODE_TAG = "message";

    public static final String CALC_SCRIPT_NODE_TAG = "calcscript";

    // Validation tags
    public static final String UNRESOLVED_RTP_NAMES = "unresolved_rtp_names";

    public static final String ERROR_LINE_NO = "error_line_no";

    public static final String DIM_MAPPING_TAG = "DimensionMapping";

    public static final String GLOB_SET_TAG = "globalsettings";

    public static final String IMAGE_PROP_TAG = "image";

    public static final String JAVA_CLASS_PROP_TAG = "java_classname";

    public static final String DTP_ASSIGNMENT_PROP_TAG = "dtp_assignment";

    public static final String DYNAMIC_MBR_PARENT = "dynamicMemberParent";

    public static final String DIMENSION_INPUT_MODE = "dimensionInputMode";

    public static final String DIMENSIONS_NODE_TAG = "dimensions";

    public static final String PLANTYPES_NODE_TAG = "plantypes";

    public static final String ALIAS_TBLS_NODE_TAG = "aliasTables";

    public static final String ALIAS_TBL_NODE_TAG = "aliasTable";

    public static final String CURRENCIES_NODE_TAG = "currencies";

    public static final String CURRENCY_NODE_TAG = "currency";

    public static final String ALIAS_ATTR_TAG = "alias";

    public static final String SYMBOL_ATTR_TAG = "symbol";

    public static final String ORDER_ATTR_TAG = "order";

    public static final String PROP_TAG_ENABLE_PRE_PROCESSING = "enablePreProcessing";

    public static final String PROP_TAG_ENABLE_POST_PROCESSING = "enablePostProcessing";

    public static final String PROP_TAG_TWO_COLUMN_LAYOUT_RTP = "enableTwoColLayout";

    public static final String PROP_TAG_ENABLE_NOTIFICATIONS = "enableNotifications";

    public static final String TEMPLATE_BEGIN_PROP_TAG = "template_begin";

    public static final String TEMPLATE_END_PROP_TAG = "template_end";

    public static final String SHOW_SCRIPT_TAB = "showScript";

    public static final String DIMENSIONMAP = "DimensionMap";

    public static final String RULESET_ROOT_PROP_TAG = "root";

    public static final String MIN = "min";

    public static final String MAX = "max";

    public static final String YES = "yes";

    public static final String NO = "no";

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final String PARENT = "parent";

    public static final String ARTIFACTLISTING_BEGIN = "<artifactListing>";

    public static final String ARTIFACTLISTING_END = "</artifactListing>";

    public static final String LCM_STATUS_BEGIN = "<lcm_status>";

    public static final String LCM_STATUS_END = "</lcm_status>";

    // Simulation
    public static final String SIMULATION_ROOT_NAME_TAG = "simulation";

    public static final String DIMENSIONS_TAG = "dimensions";

    public static final String SIMULATION_RULES_TAG = "simulationrules";

    public static final String SIMULATION_RULE_TAG = "simulationrule";

    public static final String ITERATIONS_TAG = "iterations";

    public static final String ITERATION_TAG = "iteration";

    public static final String TIMESTAMP_TAG = "timestamp";

    public static final String ITERATION_COUNT_TAG = "iterationcount";

    public static final String ITERATION_CREATE_DB = "createDatabase";

    public static final String MSG_LEVEL_SETTING = "messageLevel";

    public static final String SIMUL_PARAMS_NODE_TAG = "simulationParameters";

    public static final String SIMUL_PARAM_NODE_TAG = "simulationParameter";

    public static final String RUNTIMEPARAMS_NODE_TAG = "runtimeParameters";

    public static final String RUNTIMEPARAM_NODE_TAG = "runtimeParameter";

    public static final String RUNTIME_STATISTICS_TAG = "runtimeStatistics";

    public static final String LOG_MESSAGES_NODE_TAG = "logmessages";

    public static final String LOG_MSG_NODE_TAG = "logMessage";

    public static final String IS_SOURCE_PLANNING = "isSourcePlanning";

    public static final String IS_USER_SIMULATION = "isUserSimulation";

    public static final String PARAMS_INIT_VALUE_PROP_TAG = "initvalue";

    public static final String PARAMS_INCR_VALUE_PROP_TAG = "incrvalue";

    public static final String EXEC_TIME_PROP_TAG = "exectime";

    public static final String LOG_MSG_LEVEL_PROP_TAG = "msgLevel";

    // Same string as LOGTEXT_KEY_PROP_TAG.
    public static final String LOG_MSG_TEXT_PROP_TAG = "log_text";

    public static final String DIM_MEMBER_COUNT_PROP_TAG = "memberCount";

    public static final String DIM_STORAGEMEMBER_COUNT_PROP_TAG = "storageMemberCount";

    public static final String DIM_DENSITY_PROP_TAG = "density";

    public static final String PRE_PROCESS_TAG = "preprocess";

    public static final String POST_PROCESS_TAG = "postprocess";

    public static final String DATACOPY_TAG = "datacopy";

    public static final String TARGET_APP_PROP_TAG = "TargetApplication";

    public static final String TARGET_DB_PROP_TAG = "TargetDatabase";

    public static final String SOURCE_APP_PROP_TAG = "SourceApplication";

    public static final String SOURCE_DB_PROP_TAG = "SourceDatabase";

    public static final String TARGET_POV_COLS_PROP_TAG = "TargetPOVCols";

    public static final String MDX_PROP_TAG = "MDX";

    public static final String MEMBERLIST_TAG = "MemberList";

    public static final String MEMBERMAPPINGS_TAG = "MemberMappings";

    public static final String SMARTLISTMAPPINGS_TAG = "SmartListMappings";

    public static final String TARGET_NODE_TAG = "target";

    public static final String ESSBASE_SERVER_PROP_TAG = "essbaseserver";

    public static final String APPSERVER_TAG = "appServer";

    public static final String DIMENSIONNAME_TAG = "dimensionname";

    public static final String MAXL_TAG = "MAXL";

    // Automated Migration - Types
    public static final String EXPORT = "export";

    public static final String DEPLOY = "deploy";

    public static final String MIGRATE = "migrate";

    public static final String PARTIAL = "partial_deploy";

    public static final String INTERNAL = "internal";

    public static final String ERROR = "Error";

    public static final String WARNING = "Warning";

    public static final String RULE = "Rule";

    public static final String RULESET = "RuleSet";

    public static final String VARIABLE = "Variable";

    // Escaped entities
    public static final String LESSTHAN = "&lt;";

    // Together with LESSTHAN above, these entities are matched by unescapeXMLString using fixed
    // skip lengths: 4 for &lt; and &gt;, 5 for &amp; and 6 for the rest. Changing a value here
    // requires changing the matching length there.
    public static final String GREATERTHAN = "&gt;";

    public static final String AMPERSAND = "&amp;";

    public static final String SINGLEQUOTE = "&apos;";

    public static final String DOUBLEQUOTE = "&quot;";

    public static final String NBSP = "&nbsp;";

    // XML delimeters
    public static final String XML_HEADER_BEG = "<?xml version=\"1.0\" encoding=\"";

    // writeXMLHeader writes XML_HEADER_BEG, the encoding and then this; removeXMLHeader searches
    // for this string to find the end of a declaration.
    public static final String XML_HEADER_END = "\"?>";

    public static final String CDATA_BEG = "<![CDATA[";

    public static final String CDATA_END = "]]>";

    // The value is the opening of an end tag, as in </rule>.
    public static final String XML_TAG_START = "</";

    public static final String XML_TAG_END = "/>";

    // Global switch read by createPropertyNodes. It is static, so one setSortPropertyNodes call
    // changes property order for every later export in this class loader.
    private static boolean sortPropertyNodes = false;

    // Shared comparator used to sort property keys; it holds no state.
    private static StringComparator stringComparator = new StringComparator();

    // Orders strings case-insensitively by comparing lower-cased copies and puts null after any
    // non-null value; for example "beta" sorts before "Gamma", and null sorts after both.
    private static class StringComparator implements Comparator<String> {

        public StringComparator() {
            super();
        }

        @Override
        public int compare(String name1, String name2) {
            // Two nulls are equal. A lone null on the left returns 1 and a lone null on the right
            // returns -1, which pushes nulls to the end.
            if (name1 == null && name2 == null) {
                return 0;
            }

            if (name1 == null) {
                return 1;
            }

            if (name2 == null) {
                return -1;
            }

            // Two empty strings compare as equal, the same result compareTo would give.
            if (name1.isEmpty() && name2.isEmpty()) {
                return 0;
            }

            return name1.toLowerCase().compareTo(name2.toLowerCase());
        }
    }

    // Logs each external entity the parser asks for and returns one shared InputSource with no
    // stream or system id set, so the parser is not pointed at the requested location.
    private static class CustomResolver implements EntityResolver {

        InputSource inpSource = new InputSource();

        public CustomResolver() {
            super();
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
                IOException {
            GenericLogger.println("Resolving entity: " + publicId + " " + systemId);
            return inpSource;
        }
    }

    // Holds an AccessControlContext whose single ProtectionDomain has no code source and no
    // permissions. parseXML runs the SAX parse under it, so when a security manager checks
    // permissions, code reached during parsing is granted none.
    private static class RestrictedAccessControlContext {

        static final AccessControlContext INSTANCE = new AccessControlContext(
                new ProtectionDomain[] { new ProtectionDomain(null, null) });
    }

    // Creates an element with the given tag from doc and appends it to parent when parent is
    // non-null; with a null parent the element stays detached and the caller must attach it.
    public static Element createNode(Document doc, Element parent, String tag) {
        Element node = doc.createElement(tag);
        if (parent != null) {
            parent.appendChild(node);
        }

        return node;
    }

    // Int form of setAttribute; the value is written in decimal, so 12 becomes "12".
    static public void setAttribute(Element node, String name, int value) {
        setAttribute(node, name, String.valueOf(value));
    }

    // A null value leaves the attribute unset rather than writing an empty one.
    static public void setAttribute(Element node, String name, String value) {
        if (value != null) {
            node.setAttribute(name, value);
        }
    }

    // Always sets the attribute, to "yes" or "no".
    static public void setYesNoAttribute(Element node, String name, boolean value) {
        node.setAttribute(name, value ? XmlUtil.YES : XmlUtil.NO);
    }

    public static void setTrueFalseAttribute(Element node, String name, boolean value) {
        node.setAttribute(name, value ? XmlUtil.TRUE : XmlUtil.FALSE);
    }

    // Takes the owner document from parent, so parent must be non-null here, unlike in the
    // four-argument form.
    static public void createPropertyNode(Element parent, String key, String value) {
        createPropertyNode(parent.getOwnerDocument(), parent, key, value);
    }

    // Writes "yes" or "no" as the property text; createTrueFalsePropertyNode uses "true" and
    // "false" instead.
    static public Element createYesNoPropertyNode(Document doc, Element parent, String key,
            boolean value) {
        return createPropertyNode(doc, parent, key, value ? XmlUtil.YES : XmlUtil.NO);
    }

    static public Element createTrueFalsePropertyNode(Document doc, Element parent, String key,
            boolean value) {
        return createPropertyNode(doc, parent, key, value ? XmlUtil.TRUE : XmlUtil.FALSE);
    }

    static public Element createPropertyNode(Document doc, Element parent, String key, int value) {
        return createPropertyNode(doc, parent, key, String.valueOf(value));
    }

    // Builds <property name="key">value</property>. A key that Util.isEmpty rejects returns null
    // and creates nothing. A null value becomes empty text, so the element is still written. With
    // a null parent the element is returned detached. For example, key "scope" with value "app"
    // gives <property name="scope">app</property>.
    static public Element createPropertyNode(Document doc, Element parent, String key, String value) {
        if (Util.isEmpty(key)) {
            return null;
        }

        Element element = doc.createElement(XmlUtil.PROPERTY_NODE_TAG);
        setAttribute(element, XmlUtil.NAME_PROP_TAG, key);

        if (value == null) {
            value = "";
        }

        element.appendChild(doc.createTextNode(value));

        if (parent != null) {
            parent.appendChild(element);
        }

        return element;
    }

    // Writes a bean's common fields onto element in a fixed order: the id attribute (only when
    // dependency export is on), the name attribute, description, start-date and end-date property
    // nodes when present, the product attribute, then the application and plan-type property
    // nodes. Returns the same element.
    @SuppressWarnings("unused")
    public static Element setBasicProperties(Element element, CoreBean bean) {
        if (ConfigurationManager.isExportDependency()) {
            element.setAttribute(ID_PROP_TAG, String.valueOf(bean.getId()));
        }

        setAttribute(element, NAME_PROP_TAG, bean.getName());
        String desc = null;
        desc = bean.getDescription();
        if (!Util.isEmpty(desc)) {
            createPropertyNode(element, DESCRIPTION_PROP_TAG, desc);
        }

        Timestamp stamp = bean.getStartDate();
        // Dates are written as milliseconds since the epoch; a Timestamp one second past the epoch
        // is written as "1000".
        if (!Util.isEmpty(stamp)) {
            createPropertyNode(element, START_DATE_PROP_TAG, String.valueOf(stamp.getTime()));
        }

        stamp = bean.getEndDate();
        if (!Util.isEmpty(stamp)) {
            createPropertyNode(element, END_DATE_PROP_TAG, String.valueOf(stamp.getTime()));
        }

        setProductAttribute(element, bean);

        addLocationNode(element, bean);

        addPlanTypeNode(element, bean);

        return element;
    }

    // Sets the product attribute only when the bean's product type is non-empty.
    public static void setProductAttribute(Element element, CoreBean bean) {
        String prod = bean.getProductType();
        if (!Util.isEmpty(prod)) {
            setAttribute(element, PRODUCT_PROP_TAG, prod);
        }
    }

    // Attribute form of the location, under the name "application"; addLocationNode writes the
    // same information as a property node instead.
    public static void setLocationAttribute(Element element, CoreBean bean) {
        String location = bean.getLocation();
        if (!Util.isEmpty(location)) {
            setAttribute(element, APPLICATION_PROP_TAG, location);
        }
    }

    public static void setPlanTypeAttribute(Element element, CoreBean bean) {
        String planType = bean.getPlanType();
        if (!Util.isEmpty(planType)) {
            setAttribute(element, PLAN_TYPE_ATTR, planType);
        }
    }

    // In dependency export the bean's location is written as it is. Otherwise the value comes from
    // ConfigurationManager's EXPORT_APPLICATION property, with the location passed as the second
    // argument.
    public static void addLocationNode(Element element, CoreBean bean) {
        String location = bean.getLocation();
        if (!Util.isEmpty(location)) {
            if (ConfigurationManager.isExportDependency()) {
                createPropertyNode(element, APPLICATION_PROP_TAG, location);
            } else {
                createPropertyNode(element, APPLICATION_PROP_TAG, ConfigurationManager.getProperty(
                        "EXPORT_APPLICATION", location));
            }
        }
    }

    // Writes the plan type as a property node named "plantype"; setPlanTypeAttribute writes it as
    // an attribute instead.
    public static void addPlanTypeNode(Element element, CoreBean bean) {
        String plnaType = bean.getPlanType();
        if (!Util.isEmpty(plnaType)) {
            createPropertyNode(element, PLAN_TYPE_ATTR, plnaType);
        }
    }

    // Reads id, name and product from a SAX element's attributes into bean, the reverse of the
    // attribute part of setBasicProperties. A missing attribute leaves that field as it was, and a
    // null bean makes the call do nothing.
    public static void getBasicProperties(CoreBean bean, Attributes attributes) {
        if (bean == null) {
            return;
        }

        String id = attributes.getValue(ID_PROP_TAG);
        String name = attributes.getValue(NAME_PROP_TAG);
        String product = attributes.getValue(PRODUCT_PROP_TAG);
        if (!Util.isEmpty(id)) {
            try {
                bean.setId(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                GenericLogger.println(CalcManagerTraceMessages.getMessage(303, new Object[] {
                        id, bean.getName() }));

                GenericLogger.logStackTrace(e);
            }
        }

        if (name != null) {
            bean.setName(name);
        }

        if (product != null) {
            // The product name is turned into a numeric id by Product.getProductId before it is
            // stored.
            bean.setProductID(Product.getProductId(product));
        }
    }

    public static void setProductType(CoreBean bean, Attributes attributes) {
        String product = attributes.getValue(PRODUCT_PROP_TAG);
        if (product != null) {
            bean.setProductID(Product.getProductId(product));
        }
    }

    // Copies one name/value attribute pair into the bean's properties. It needs a non-empty name
    // and a non-null value, so value="" is stored but a missing value attribute is skipped.
    public static void setBeanProperty(CoreBean bean, Attributes attributes) {
        if (bean == null) {
            return;
        }

        String name = attributes.getValue(NAME_PROP_TAG);
        String value = attributes.getValue(VALUE_PROP_TAG);
        if (name != null && name.length() > 0 && value != null) {
            bean.setProperty(name, value);
        }
    }

    // Writes the basic properties first. It then stores the bean's display label into the bean's
    // own properties, so this call changes the bean, and writes every property as a node. The
    // owner node is added only when the EXPORT_OWNER setting is true and the bean has a positive
    // id.
    public static Element createPropertiesNodes(CoreBean bean, Element element) {
        setBasicProperties(element, bean);
        bean.setProperty(DISPLAY_LBAEL_PROP_TAG, bean.getDisplayLabel());
        createPropertyNodes(element.getOwnerDocument(), element, bean.getProperties());
        if (ConfigurationManager.getProperty("EXPORT_OWNER", false) && bean.getId() > 0) {
            createPropertyNode(element.getOwnerDocument(), element, OWNER_PROP_TAG,
                    bean.getOwner());
        }

        return element;
    }

    // Adds a display_label property node only for a non-empty label, and leaves the bean's
    // properties untouched.
    public static Element createDisplayLabelNodes(CoreBean bean, Element element) {
        String displayLabel = bean.getDisplayLabel();
        if (!Util.isEmpty(displayLabel)) {
            createPropertyNode(element, DISPLAY_LBAEL_PROP_TAG, displayLabel);
        }

        return element;
    }

    // Appends XML for each object to parent in array order; an empty array does nothing, and the
    // three-argument overload skips null entries.
    @SuppressWarnings("unused")
    public static void generateXML(Document doc, Element parent, Object[] objects) throws Exception {
        if (Util.isEmpty(objects)) {
            return;
        }

        for (Object object : objects) {
            generateXML(parent, object, doc);
        }
    }

    /*
     * Expressions and IXMLGenerator objects generate their own elements; any
     * other object is asked reflectively for a generateXML(Document) method.
     */
    @SuppressWarnings("unused")
    public static Element generateXML(Element parent, Object object, Document doc) throws Exception {
        Element e = null;
        if (object == null) {
            return null;
        }

        // An Expression is handed the parent only when one exists; with a null parent, an
        // Expression falls through to the IXMLGenerator and reflective branches.
        if (parent != null && object instanceof Expression) {
            e = ((Expression) object).generateXML(doc, parent);
        } else if (object instanceof IXMLGenerator) {
            e = ((IXMLGenerator) object).generateXML(doc);
        } else {
            e = generateXML(object, doc);
        }

        // The returned element is appended to parent here. If the node is already in the tree, DOM
        // appendChild moves it to the end of parent's children.
        if (e != null && parent != null) {
            parent.appendChild(e);
        }

        return e;
    }

    // Calls the object's public generateXML(Document) by reflection and casts the result to
    // Element. A class without such a method makes getMethod throw NoSuchMethodException, and an
    // exception inside the method arrives wrapped in InvocationTargetException; both propagate to
    // the caller.
    @SuppressWarnings("unused")
    public static Element generateXML(Object object, Document doc) throws Exception {
        if (object == null) {
            return null;
        }

        Class<?>[] cl = { Document.class };
        Object[] pa = { doc };
        return (Element) object.getClass().getMethod(GENERATEXML_FUNCTION, cl).invoke(object, pa);
    }

    // Builds <argument name="key">text</argument>, where text is String.valueOf(value); an Integer
    // 5 becomes "5", a null value becomes empty text, and an empty key returns null.
    static public Element createArgumentNode(Document doc, Element parent, String key, Object value) {
        if (Util.isEmpty(key)) {
            return null;
        }

        Element element = doc.createElement(XmlUtil.ARGUMENT_NODE_TAG);
        setAttribute(element, XmlUtil.NAME_PROP_TAG, key);

        if (value == null) {
            value = "";
        }

        if (value != null) {
            if (!(value instanceof String)) {
                value = String.valueOf(value);
            }
        } else {
            value = "";
        }

        element.appendChild(doc.createTextNode(value.toString()));
        if (parent != null) {
            parent.appendChild(element);
        }

        return element;
    }

    // Writes one statement element per child, numbered by seq from 1 in array order. Rules, rule
    // references, and formula, script and template references carry a type, an upper-cased name
    // and, in dependency export, an id. Component beans are written in full only when their id is
    // zero or negative, so saved components with positive ids appear only as references. A child
    // matching no branch still leaves a statement element carrying only seq.
    @SuppressWarnings("unused")
    public static void addStatementNodes(Document document, Element parent, Object[] children)
            throws Exception {

        if (Util.isEmpty(children)) {
            return;
        }

        // Read once, so the whole list uses one setting.
        boolean exportDepnd = ConfigurationManager.isExportDependency();
        for (int i = 0; i < children.length; i++) {
            Element stmtElement = createNode(document, parent, XmlUtil.STATEMENT_NODE_TAG);
            Object child = children[i];
            stmtElement.setAttribute(XmlUtil.SEQUENCE_PROP_TAG, String.valueOf((i + 1)));
            // Concrete beans are tested before the reference interfaces, so an object that is both
            // takes the first matching branch; reordering these checks changes the output.
            if (child instanceof RuleBean) {
                RuleBean rule = (RuleBean) child;
                stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.RULE_NODE_TAG);
                if (exportDepnd) {
                    stmtElement.setAttribute(ID_PROP_TAG, String.valueOf(rule.getId()));
                }

                setAttribute(stmtElement, XmlUtil.NAME_PROP_TAG, rule.getUpperName());
                // HFM rules get no disabled flag.
                if (!rule.isHFM()) {
                    addDisabledProperty(document, stmtElement, rule.getProperties());
                }
            } else if (child instanceof IRuleReference) {
                IRuleReference rule = (IRuleReference) child;
                stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.RULE_NODE_TAG);
                if (exportDepnd) {
                    stmtElement.setAttribute(ID_PROP_TAG, String.valueOf(rule.getID()));
                }

                setAttribute(stmtElement, XmlUtil.NAME_PROP_TAG, rule.getName().toUpperCase());
                // HFM rule references carry their variable usages in a variable_references child
                // instead of the disabled flag.
                if (rule.isHFM()) {
                    Element vnode = createNode(document, stmtElement,
                            XmlUtil.VARIABLE_REFERENCES);
                    createListNodes(document, vnode, rule.getVariableUsages());
                } else {
                    addDisabledProperty(document, stmtElement, rule);
                }
            } else if (child instanceof IFormulaComponentReference) {
                IReference formula = (IReference) child;
                if (exportDepnd) {
                    stmtElement.setAttribute(ID_PROP_TAG, String.valueOf(formula.getID()));
                }

                stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.COMPONENT_NODE_TAG);
                stmtElement.setAttribute(XmlUtil.KIND_PROP_TAG, XmlUtil.FORMULA_NODE_TAG);
                setAttribute(stmtElement, XmlUtil.NAME_PROP_TAG, formula.getName().toUpperCase());
                if (!formula.isHFM()) {
                    addDisabledProperty(document, stmtElement, formula);
                }
            } else if (child instanceof IScriptComponentReference) {
                IReference script = (IReference) child;
                if (exportDepnd) {
                    stmtElement.setAttribute(ID_PROP_TAG, String.valueOf(script.getID()));
                }

                stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.COMPONENT_NODE_TAG);
                stmtElement.setAttribute(XmlUtil.KIND_PROP_TAG, XmlUtil.SCRIPT_PROP_TAG);
                setAttribute(stmtElement, XmlUtil.NAME_PROP_TAG, script.getName().toUpperCase());
                if (!script.isHFM()) {
                    addDisabledProperty(document, stmtElement, script);
                }
            } else if (child instanceof TemplateReferenceBean) {
                TemplateReferenceBean refBean = (TemplateReferenceBean) child;
                if (exportDepnd) {
                    stmtElement.setAttribute(ID_PROP_TAG, String.valueOf(refBean.getId()));
                }

                stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.TEMPLATE_NODE_TAG);
                setAttribute(stmtElement, XmlUtil.NAME_PROP_TAG, refBean.getName().toUpperCase());
                // The template reference's own XML is generated into the statement, in addition to
                // its type and name attributes.
                generateXML(stmtElement, child, document);
                if (!refBean.isHFM()) {
                    addDisabledProperty(document, stmtElement, refBean.getProperties());
                }
            } else {
                // Component references not matched above are resolved to their bean through the
                // internal user context, so the branches below can test the bean type.
                if (child instanceof IComponentReference) {
                    child = ((IReference) child).getCoreBean(InternalUserContext.getContext());
                }

                if (child instanceof ComponentBean) {
                    ComponentBean cBean = (ComponentBean) child;
                    int id = cBean.getId();
                    if (id > 0 && exportDepnd) {
                        stmtElement.setAttribute(ID_PROP_TAG, String.valueOf(id));
                    }

                    if (child instanceof ConditionComponentBean) {
                        stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.IF_PROP_TAG);
                        // Condition statements get no name attribute; with a positive id, only the
                        // type (and the id in dependency export) identifies the component.
                        if (id <= 0) {
                            generateXML(stmtElement, child, document);
                        }

                    } else if (child instanceof LoopComponentBean) {
                        stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.LOOP_PROP_TAG);
                        if (id <= 0) {
                            generateXML(stmtElement, child, document);
                        }

                    } else if (child instanceof FormulaComponentBean) {
                        FormulaComponentBean formula = (FormulaComponentBean) child;
                        stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.COMPONENT_NODE_TAG);
                        stmtElement.setAttribute(XmlUtil.KIND_PROP_TAG, XmlUtil.FORMULA_NODE_TAG);
                        setAttribute(stmtElement, XmlUtil.NAME_PROP_TAG, formula.getUpperName());
                        if (id <= 0) {
                            generateXML(stmtElement, child, document);
                        }

                    } else if (child instanceof ScriptComponentBean) {
                        ScriptComponentBean script = (ScriptComponentBean) child;
                        stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, XmlUtil.COMPONENT_NODE_TAG);
                        stmtElement.setAttribute(XmlUtil.KIND_PROP_TAG, SCRIPT_PROP_TAG);
                        setAttribute(stmtElement, XmlUtil.NAME_PROP_TAG, script.getUpperName());
                        if (id <= 0) {
                            generateXML(stmtElement, child, document);
                        }
                    } else if (child instanceof MemberBlockComponentBean) {
                        stmtElement.setAttribute(XmlUtil.TYPE_PROP_TAG, MEMBER_BLOCK);
                        if (id <= 0) {
                            generateXML(stmtElement, child, document);
                        }
                    }
                }
            }
        }
    }

    // Adds a nodeName wrapper under parent with one elementName child per map entry, in the map's
    // iteration order. Key and value go into attributes named elementKeyName and elementValueName,
    // and null values become "". Returns parent, not the wrapper, and a null map writes nothing.
    // For example, {a=1} with the names vars, var, k and v gives <vars><var k="a" v="1"/></vars>.
    public static Element createMapNodes(Document doc, Element parent, Map<?, ?> map,
            String nodeName, String elementName, String elementKeyName, String elementValueName) {
        if (map == null) {
            return parent;
        }

        Element element = createNode(doc, parent, nodeName);
        Iterator<?> it = map.keySet().iterator();
        while (it.hasNext()) {
            Object oKey = it.next();
            Object oVal = map.get(oKey);

            String key = String.valueOf(oKey);
            String value = oVal != null ? String.valueOf(oVal) : "";
            // Each entry becomes an empty element with two attributes; nothing is written as text.
            Element e = doc.createElement(elementName);
            e.setAttribute(elementKeyName, key);
            e.setAttribute(elementValueName, value);
            element.appendChild(e);

        }

        return parent;
    }

    // Writes disabled=true as a property node only when the property is present and PropertyUtil
    // reads it as true; a false or missing value writes nothing, so the flag is never written as
    // false.
    private static void addDisabledProperty(Document document, Element parent, Properties prop) {
        String disabled = (prop != null) ? prop.getProperty(DISABLED_PROP_TAG) : null;
        if (disabled != null) {
            boolean b = PropertyUtil.getBooleanProperty(disabled, false);
            if (b) {
                createPropertyNode(document, parent, DISABLED_PROP_TAG, "true");
            }
        }
    }

    // Writes every property in Hashtable enumeration order, including empty values as empty text,
    // with no exclusion or sorting; createPropertyNodes differs by skipping empty values.
    public static Element createPropertyNodesOrig(Document doc, Element parent, Properties prop) {
        if (prop == null) {
            return parent;
        }

        Enumeration<Object> en = prop.keys();
        while (en.hasMoreElements()) {
            String key = en.nextElement().toString();
            String value = prop.getProperty(key);
            createPropertyNode(doc, parent, key, value);
        }

        return parent;
    }

    public static Element createPropertyNodes(Document doc, Element parent, Properties prop) {
        return createPropertyNodes(doc, parent, prop, null);
    }

    // Writes one property node per key of prop, skipping keys listed in excludeProps and values
    // that are null or empty. Keys come out in case-insensitive order when the sort flag is set,
    // and in Hashtable order otherwise. Returns parent; a null prop writes nothing.
    public static Element createPropertyNodes(Document doc, Element parent, Properties prop,
            String[] excludeProps) {

        if (prop == null) {
            return parent;
        }

        Map<String, Object> map = null;
        try {
            if (!Util.isEmpty(excludeProps)) {
                // Excluded names go into a pooled map from CHashMapCache, and the finally block
                // returns it to the pool even when node creation throws.
                map = CHashMapCache.getMap(true);
                for (String excludeProp : excludeProps) {
                    map.put(excludeProp, Boolean.TRUE);
                }
            }
            // Sorting with the case-insensitive comparator makes the output order independent of
            // the Hashtable's internal order, except for keys that differ only in case.
            if (isSortPropertyNodes()) {
                Set<?> keys = prop.keySet();
                // Keys are copied into a String array for sorting; prop itself is not reordered.
                String[] keyArray = keys.toArray(new String[keys.size()]);
                Arrays.sort(keyArray, stringComparator);

                for (String key : keyArray) {
                    if (map != null && map.containsKey(key)) {
                        continue;
                    }

                    String value = prop.getProperty(key);

                    // Unlike createPropertyNodesOrig, an empty value produces no node.
                    if (value != null && !value.isEmpty()) {
                        createPropertyNode(doc, parent, key, value);
                    }
                }
            } else {
                Enumeration<Object> en = prop.keys();
                while (en.hasMoreElements()) {
                    String key = en.nextElement().toString();
                    if (map != null && map.containsKey(key)) {
                        continue;
                    }
                    String value = prop.getProperty(key);
                    if (value != null && !value.isEmpty()) {
                        createPropertyNode(doc, parent, key, value);
                    }
                }
            }
        } finally {
            if (map != null) {
                CHashMapCache.releaseMap(map);
            }
        }
        return parent;
    }

    // Generates each element in list order under parent; null entries produce nothing, and a null
    // list returns parent unchanged.
    public static Element createListNodes(Document doc, Element parent, List<? extends Object> list)
            throws Exception {

        if (list == null) {
            return parent;
        }

        int count = list.size();

        for (int i = 0; i < count; i++) {
            generateXML(parent, list.get(i), doc);
        }

        return parent;
    }

    // Like createListNodes, but numbers each generated element with a seq attribute starting at 1,
    // so the third entry gets seq="3".
    public static Element createSeqListNodes(Document doc, Element parent,
            List<? extends Object> list) throws Exception {

        if (list == null) {
            return parent;
        }

        int count = list.size();

        for (int i = 0; i < count; i++) {
            Element e = generateXML(parent, list.get(i), doc);
            setAttribute(e, XmlUtil.SEQUENCE_PROP_TAG, String.valueOf((i + 1)));
        }

        return parent;
    }

    public static Element createListNodes(Document doc, Element parent, Object[] objects)
            throws Exception {
        if (objects == null) {
            return parent;
        }

        for (int i = 0; i < objects.length; i++) {
            generateXML(parent, objects[i], doc);
        }

        return parent;
    }

    // Behaves like the array form of createListNodes, except that it returns nothing and returns
    // early on an empty array.
    public static void createChildNodes(Document doc, Element parent, Object[] children)
            throws Exception {

        if (children == null || children.length == 0) {
            return;
        }

        for (int i = 0; i < children.length; i++) {
            Object child = children[i];
            generateXML(parent, child, doc);
        }
    }

    // Writes the literal text "true" or "false".
    static public Element createTextNode(Document doc, Element parent, String tag, boolean value) {
        return createTextNode(doc, parent, tag, value ? "true" : "false");
    }

    // With a non-empty tag, a new child element holds the text and that child is returned. With a
    // null or empty tag, the text is appended directly to parent and parent is returned. Null text
    // creates nothing and returns null.
    static public Element createTextNode(Document doc, Element parent, String tag, Object text) {
        if (text != null) {
            if (tag != null && tag.length() > 0) {
                parent = createNode(doc, parent, tag);
            }
            parent.appendChild(doc.createTextNode(text.toString()));
            return parent;
        } else {
            return null;
        }
    }

    // Appends text to parent's content; null text returns null and leaves parent unchanged.
    static public Element createTextNode(Document doc, Element parent, Object text) {
        if (text != null) {
            parent.appendChild(doc.createTextNode(text.toString()));
            return parent;
        } else {
            return null;
        }
    }

    // Delegates to parseXML.
    static public void parse(ContentHandler handler, Object stream) throws SAXException,
            IOException {

        parseXML(handler, stream);
    }

    // Wraps the input in an InputSource, creates a fresh non-validating reader, sets the handler
    // and parses under a context with no permissions. Accepted inputs are String, byte[],
    // InputStream, Reader, File, StringBuffer and StringBuilder; anything else, including null,
    // throws IllegalArgumentException. An empty String or byte array returns without calling the
    // handler.
    static public void parseXML(ContentHandler handler, Object stream) throws SAXException,
            IOException {

        InputSource inputSource = null;
        Object inpStream = null;
        if (stream instanceof String) {
            String xml = (String) stream;
            if (xml.isEmpty()) {
                return;
            }

            inpStream = new StringReader(xml);
            inputSource = new InputSource((StringReader) inpStream);
        } else if (stream instanceof byte[]) {
            byte[] bytes = (byte[]) stream;
            if (bytes.length == 0) {
                return;
            }

            inpStream = new ByteArrayInputStream(bytes);
            inputSource = new InputSource((InputStream) inpStream);
        } else if (stream instanceof InputStream) {
            // A caller's InputStream or Reader is also closed in the finally block, so it cannot
            // be read again after this call.
            inpStream = stream;
            inputSource = new InputSource((InputStream) inpStream);
        } else if (stream instanceof Reader) {
            inpStream = stream;
            inputSource = new InputSource((Reader) inpStream);
        } else if (stream instanceof File) {
            // The file is opened here, before the try block, so a missing file throws
            // FileNotFoundException before any reader is made or the handler is called.
            inpStream = new FileInputStream((File) stream);
            inputSource = new InputSource((InputStream) inpStream);
        } else if (stream instanceof StringBuffer) {
            inpStream = new CStringReader((StringBuffer) stream);
            inputSource = new InputSource((CStringReader) inpStream);
        } else if (stream instanceof StringBuilder) {
            inpStream = new CStringReader((StringBuilder) stream);
            inputSource = new InputSource((CStringReader) inpStream);
        } else {
            throw new IllegalArgumentException();
        }

        try {
            final XMLReader rdr = createXMLReader();
            // Final copies let the anonymous action use the reader and the source.
            final InputSource inpSource = inputSource;
            rdr.setContentHandler(handler);
            // Parse with a context that grants no permissions
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

                @Override
                public Object run() throws SAXException, IOException {
                    rdr.parse(inpSource);
                    return null;
                }
            }, RestrictedAccessControlContext.INSTANCE);
        } catch (PrivilegedActionException e) {
            // The wrapped exception is logged and then rethrown as its original type. run declares
            // only SAXException and IOException, so one of the two casts applies. Runtime
            // exceptions from the handler are not wrapped by doPrivileged and skip this block.
            GenericLogger.logStackTrace(e);
            if (e.getException() instanceof SAXException) {
                throw (SAXException) e.getException();
            } else {
                throw (IOException) e.getException();
            }
        } finally {
            // Closes whatever stream was opened here or passed in, whether the parse succeeded or
            // failed.
            if (inpStream instanceof Reader) {
                FileUtils.close((Reader) inpStream);
            } else if (inpStream instanceof InputStream) {
                FileUtils.close((InputStream) inpStream);
            }
        }
    }

    // Makes a new non-validating SAX reader on each call, attaches the shared resolver, and tries
    // to switch off external entities and DOCTYPE declarations. Returns null, after logging, if
    // the factory cannot build a parser.
    static public XMLReader createXMLReader() {
        XMLReader reader = null;
        SAXParserFactory spf = null;
        SAXParser saxParser = null;
        try {
            spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            saxParser = spf.newSAXParser();
            reader = saxParser.getXMLReader();
            if (reader == null) {
                return null;
            }

            reader.setEntityResolver(resolver);
            // Each feature goes through setFeature, which ignores failures, so a parser that lacks
            // one of these features is still returned with the remaining settings.
            setFeature(reader, "http://xml.org/sax/features/external-general-entities", false);
            setFeature(reader, "http://xml.org/sax/features/external-parameter-entities", false);

            // Will prevent XXE (XML External Entity) attacks
            setFeature(reader, "http://javax.xml.XMLConstants/feature/secure-processing", true);
            setFeature(reader, "http://apache.org/xml/features/disallow-doctype-decl", true);
            return reader;
        } catch (SAXException e) {
            GenericLogger.logStackTrace(e);
        } catch (ParserConfigurationException e) {
            GenericLogger.logStackTrace(e);
        }

        return null;
    }

    // Any Throwable from setFeature is swallowed, including SAXNotRecognizedException and
    // SAXNotSupportedException, so callers cannot tell whether the feature took effect.
    public static void setFeature(XMLReader reader, String key, boolean enable) {
        try {
            reader.setFeature(key, enable);
        } catch (Throwable t) {
            // no op if feature cannot be set
        }
    }

    // Removes a leading declaration only when the string starts exactly with "<?xml", and returns
    // the trimmed text after the first "?>". For example, "<?xml version="1.0"?>  <a/>" becomes
    // "<a/>", while whitespace before the declaration leaves the string unchanged.
    static public String stripXMLHeader(String xml) {
        if (xml.startsWith(XML_HEADER_START_TAG)) {
            int index = xml.indexOf(XML_HEADER_END_TAG);
            // index > 0 also covers the case where indexOf finds nothing and returns -1.
            if (index > 0) {
                xml = xml.substring(index + XML_HEADER_END_TAG.length()).trim();
            }
        }

        return xml;
    }

    // Writes XML_HEADER_BEG, the encoding and XML_HEADER_END; with "UTF-8" this gives <?xml
    // version="1.0" encoding="UTF-8"?>. The newLine flag is passed to StreamWriter on the last
    // piece only.
    static public void writeXMLHeader(Object stream, String charEncoding, boolean newLine)
            throws IOException {

        StreamWriter.write(stream, XML_HEADER_BEG);
        StreamWriter.write(stream, charEncoding);
        StreamWriter.write(stream, XML_HEADER_END, newLine);
    }

    // Writes </tag> in four pieces, with the newLine flag applied to the closing bracket.
    static public void writeEndTag(Object stream, String tag, boolean newLine) throws IOException {
        StreamWriter.write(stream, "<");
        StreamWriter.write(stream, "/");
        StreamWriter.write(stream, tag);
        StreamWriter.write(stream, ">", newLine);
    }

    // Cuts off everything after the first </HBRRepo> and drops anything before the first '<'. For
    // example, "ab<HBRRepo>c</HBRRepo>zz" becomes "<HBRRepo>c</HBRRepo>". Null returns "", and
    // text without the root end tag is trimmed only at the front.
    static public String trim(String xml) {
        if (xml == null) {
            return "";
        }

        int endIndx = xml.indexOf(ROOT_END_TAG);
        if (endIndx != -1) {
            xml = xml.substring(0, endIndx + ROOT_END_TAG.length());
        }

        endIndx = xml.indexOf('<');
        // endIndx > 0 leaves a string as it is when it already starts with '<' or contains no '<'.
        if (endIndx > 0) {
            xml = xml.substring(endIndx);
        }

        return xml;
    }

    // Unlike stripXMLHeader, this looks for the first XML_HEADER_END (a double quote followed by
    // ?>) anywhere in the string and returns the trimmed text after it. A declaration such as
    // <?xml version='1.0'?> is not matched, and null or empty input comes back unchanged.
    public static String removeXMLHeader(String xml) {
        if (xml == null || xml.isEmpty()) {
            return xml;
        }

        int index = xml.indexOf(XML_HEADER_END);
        if (index > 0) {
            return xml.substring(index + XML_HEADER_END.length()).trim();
        }

        return xml;
    }

    // Changes the static flag for every thread and for all later createPropertyNodes calls.
    public static void setSortPropertyNodes(boolean sortPropertyNodes) {
        XmlUtil.sortPropertyNodes = sortPropertyNodes;
    }

    public static boolean isSortPropertyNodes() {
        return sortPropertyNodes;
    }

    // Escapes <, >, & and both quote kinds, and turns each space into &nbsp;.
    public static String escapeHtml(String text) {
        return escapeXMLString(text, true, true);
    }

    // Escapes <, >, & and both quote kinds; spaces are kept.
    public static String escapeXml(String text) {
        return escapeXMLString(text, true, false);
    }

    // Builds the result in a pooled StringBuilder that is returned to StringBufferCache in
    // finally. If escaping throws, whatever was built so far is returned instead of the error, and
    // input that Util.isEmpty reports as empty yields an empty string.
    public static String escapeXMLString(String text, boolean escapeQuotes, boolean escapeSpace) {
        StringBuilder b = StringBufferCache.getBuffer();
        try {
            escapeXMLString(b, text, escapeQuotes, escapeSpace);
            return b.toString();
        } catch (Throwable t) {
            return b.toString();
        } finally {
            StringBufferCache.releaseBuffer(b);
        }
    }

    // Scans text once, writing unchanged runs as substrings and replacing each escaped character
    // with its entity. For example, with escapeSpace set, "a<b c" writes "a", "&lt;", "b",
    // "&nbsp;" and "c". Only <, >, &, the two quotes and space are considered; every other
    // character passes through.
    static public void escapeXMLString(Object stream, String text, boolean escapeQuotes,
            boolean escapeSpace) throws IOException {

        if (Util.isEmpty(text)) {
            return;
        }

        int length = text.length();
        int pos = 0;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);

            String rep = null;
            switch (ch) {
            case '<':
                rep = LESSTHAN;
                break;
            case '>':
                rep = GREATERTHAN;
                break;
            case '&':
                rep = AMPERSAND;
                break;
            case '\'':
                if (escapeQuotes) {
                    rep = SINGLEQUOTE;
                }
                break;
            case '"':
                if (escapeQuotes) {
                    rep = DOUBLEQUOTE;
                }
                break;
            case ' ':
                if (escapeSpace) {
                    rep = NBSP;
                }
                break;
            }

            // pos marks the start of the pending run of plain text and moves past each replaced
            // character.
            if (rep != null) {
                if (i > pos) {
                    StreamWriter.write(stream, text.substring(pos, i));
                }

                StreamWriter.write(stream, rep);
                pos = i + 1;
            }
        }

        // pos stays 0 only when nothing was replaced, because any replacement leaves pos at least
        // 1; in that case the whole string is written in one call.
        if (pos == 0) {
            StreamWriter.write(stream, text);
        } else {
            StreamWriter.write(stream, text.substring(pos));
        }
    }

    // Reverses escapeXMLString for the six entities it writes, copying runs of plain text and
    // writing one character per recognized entity. For example, "a&lt;b" writes "a", then '<',
    // then resumes at index 5 and writes "b". An '&' that starts no known entity is copied as it
    // is.
    static public void unescapeXMLString(Object stream, String text) throws IOException {
        int length = text.length();
        int pos = 0;
        int inc = 0;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch != '&') {
                continue;
            }

            char rep = 0;
            // inc is the entity's length, so pos jumps past it; these numbers must match the
            // entity constants.
            if (Util.subcompare(text, i, LESSTHAN, false)) {
                rep = '<';
                inc = 4;
            } else if (Util.subcompare(text, i, GREATERTHAN, false)) {
                rep = '>';
                inc = 4;
            } else if (Util.subcompare(text, i, AMPERSAND, false)) {
                rep = '&';
                inc = 5;
            } else if (Util.subcompare(text, i, SINGLEQUOTE, false)) {
                rep = '\'';
                inc = 6;
            } else if (Util.subcompare(text, i, DOUBLEQUOTE, false)) {
                rep = '"';
                inc = 6;
            } else if (Util.subcompare(text, i, NBSP, false)) {
                rep = ' ';
                inc = 6;
            }

            if (rep != 0) {
                if (i > pos) {
                    StreamWriter.write(stream, text.substring(pos, i));
                }

                StreamWriter.write(stream, rep);
                pos = i + inc;
            }
        }

        // pos is 0 only when no entity was found, and then text is written whole.
        if (pos == 0) {
            StreamWriter.write(stream, text);
        } else {
            StreamWriter.write(stream, text.substring(pos));
        }
    }

    // Creates a StAX writer over an OutputStream or a Writer through a new XMLOutputFactory; any
    // other type throws IllegalArgumentException.
    public static XMLStreamWriter getXMLWriter(Object stream) throws XMLStreamException {
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        if (stream instanceof OutputStream) {
            return xof.createXMLStreamWriter((OutputStream) stream);
        } else if (stream instanceof Writer) {
            return xof.createXMLStreamWriter((Writer) stream);
        } else {
            throw new IllegalArgumentException();
        }
    }

    // Defaults to encoding UTF-8 and version 1.0.
    public static void startDocument(XMLStreamWriter writer) throws XMLStreamException {
        startDocument(writer, "UTF-8");
    }

    public static void startDocument(XMLStreamWriter writer, String encoding)
            throws XMLStreamException {

        startDocument(writer, encoding, "1.0");
    }

    public static void startDocument(XMLStreamWriter writer, String encoding, String version)
            throws XMLStreamException {
        writer.writeStartDocument(encoding, version);
    }

    public static void createNode(XMLStreamWriter writer, String name) throws XMLStreamException {
        writer.writeStartElement(name);
    }

    // writeEndDocument closes any open elements, and then the writer itself is closed. By the StAX
    // contract, close does not close the underlying stream or writer, so the caller still owns it.
    public static void endDocument(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEndDocument();
        writer.close();
    }

    public static void endNode(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeEndElement();
    }

    static public void setAttribute(XMLStreamWriter writer, String name, int value)
            throws XMLStreamException {
        setAttribute(writer, name, String.valueOf(value));
    }

    static public void setAttribute(XMLStreamWriter writer, String name, boolean value)
            throws XMLStreamException {
        setAttribute(writer, name, String.valueOf(value));
    }

    // A null value writes no attribute. StAX attributes must be written right after the start
    // element, before any text or child.
    static public void setAttribute(XMLStreamWriter writer, String name, String value)
            throws XMLStreamException {
        if (value != null) {
            writer.writeAttribute(name, value);
        }
    }

    static public void createPropertyNode(XMLStreamWriter writer, String key, boolean value)
            throws XMLStreamException {
        createPropertyNode(writer, key, String.valueOf(value));
    }

    static public void createPropertyNode(XMLStreamWriter writer, String key, int value)
            throws XMLStreamException {
        createPropertyNode(writer, key, String.valueOf(value));
    }

    // Writes <property name="key">value</property>. Unlike the DOM form, a null value writes
    // nothing at all, and an empty key is skipped too; writeCharacters escapes the text.
    static public void createPropertyNode(XMLStreamWriter writer, String key, String value)
            throws XMLStreamException {
        if (Util.isEmpty(key)) {
            return;
        }

        if (value == null) {
            return;
        }

        writer.writeStartElement(XmlUtil.PROPERTY_NODE_TAG);
        writer.writeAttribute(XmlUtil.NAME_PROP_TAG, key);
        writer.writeCharacters(value);
        writer.writeEndElement();
    }

    static public void createTextNode(XMLStreamWriter writer, Object text)
            throws XMLStreamException {
        createTextNode(writer, null, text);
    }

    // With a non-empty tag, the text is wrapped in its own start and end element; otherwise it
    // goes into the element that is currently open. Null text writes nothing.
    static public void createTextNode(XMLStreamWriter writer, String tag, Object text)
            throws XMLStreamException {
        if (text != null) {
            if (tag != null && tag.length() > 0) {
                createNode(writer, tag);
            }
            writer.writeCharacters(text.toString());
            if (tag != null && tag.length() > 0) {
                endNode(writer);
            }
        }
    }

    // Generates each item in order through the reflective XMLStreamWriter overload; a null or
    // empty list writes nothing.
    public static void createListNodes(XMLStreamWriter writer, List<? extends Object> list)
            throws Exception {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (Object o : list) {
            generateXML(o, writer);
        }
    }

    public static void createListNodes(XMLStreamWriter writer, Object[] objects) throws Exception {
        if (objects == null || objects.length == 0) {
            return;
        }

        for (Object o : objects) {
            generateXML(o, writer);
        }
    }

    // Calls the object's public generateXML(XMLStreamWriter) by reflection, so whatever it writes
    // goes straight to writer. The return value is cast to Element, so a method declared void
    // yields null.
    public static Element generateXML(Object object, XMLStreamWriter writer) throws Exception {
        if (object == null) {
            return null;
        }

        Class<?>[] cl = { XMLStreamWriter.class };
        Object[] pa = { writer };
        return (Element) object.getClass().getMethod(GENERATEXML_FUNCTION, cl).invoke(object, pa);
    }

    // The value is never null, so the attribute is always written as "yes" or "no".
    public static void setYesNoAttribute(XMLStreamWriter writer, String attributeName,
            boolean value) throws XMLStreamException {
        setAttribute(writer, attributeName, value ? YES : NO);
    }
}
