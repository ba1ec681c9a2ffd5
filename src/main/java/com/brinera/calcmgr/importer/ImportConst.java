package com.brinera.calcmgr.importer;

/**
 * These are keys and tag names shared by the text reader and the XML writer. The reader lowercases
 * header lines and property names, so a key compared against parsed input matches only when
 * written in lowercase. XML_ names are written out as given.
 */
public class ImportConst
{
	
	public static final String XML_ATTR_CALC_TYPE = "calctype"; //$NON-NLS-1$
	public static final String XML_ATTR_COMPONENT = "component"; //$NON-NLS-1$
	/**
	 * Import.setIDandSerial writes this, and it is unique only within one object type.
	 */
	public static final String XML_ATTR_ID = "id"; //$NON-NLS-1$
	public static final String XML_ATTR_NAME = "name"; //$NON-NLS-1$
	public static final String XML_ATTR_RULE = "rule"; //$NON-NLS-1$
	public static final String XML_ATTR_SEQUENCE = "seq"; //$NON-NLS-1$
	public static final String XML_ATTR_SERIAL = "serial"; //$NON-NLS-1$
	public static final String XML_ATTR_TYPE = "type"; //$NON-NLS-1$
	public static final String XML_ATTR_USAGE = "usage"; //$NON-NLS-1$

	public static final String XML_TAG_COMPONENT = "component"; //$NON-NLS-1$
	public static final String XML_TAG_COND_BLOCK = "conditionblock"; //$NON-NLS-1$
	public static final String XML_TAG_FORMULA = "formula"; //$NON-NLS-1$
	public static final String XML_IF = "if"; //$NON-NLS-1$
	public static final String XML_TAG_LOOP = "loop"; //$NON-NLS-1$
	public static final String XML_TAG_RULE = "rule"; //$NON-NLS-1$
	public static final String XML_TAG_RULESET = "ruleset"; //$NON-NLS-1$
	public static final String XML_TAG_STATEMENT = "statement"; //$NON-NLS-1$
	public static final String XML_TAG_STEP = "step"; //$NON-NLS-1$
	public static final String XML_TAG_VARIABLE = "variable"; //$NON-NLS-1$
	public static final String XML_prop_breakvar = "break_variable"; //$NON-NLS-1$
	public static final String BRANCH_TYPE_TRUE = "true"; //$NON-NLS-1$
	public static final String BRANCH_TYPE_FALSE = "false"; //$NON-NLS-1$
	public static final String CLOSE_TYPE_LOOP= "loop"; //$NON-NLS-1$
	public static final String CLOSE_TYPE_IF = "condition"; //$NON-NLS-1$
	public static final String CLOSE_TYPE_BLOCK_COND= "blockcondition"; //$NON-NLS-1$
	public static final String COMP_TYPE_SCRIPT= "script"; //$NON-NLS-1$
	public static final String LOOP_TYPE_DATA = "data"; //$NON-NLS-1$
	public static final String LOOP_TYPE_FIXED = "fixed"; //$NON-NLS-1$
	public static final String LOOP_TYPE_METADATA = "metadata";  //$NON-NLS-1$
	/**
	 * This is also the text after "!members=" in a components header and the !structure value for
	 * a component.
	 */
	public static final String OBJ_TYPE_COMPONENT = "component"; //$NON-NLS-1$
	public static final String OBJ_TYPE_IF = "condition"; //$NON-NLS-1$
	public static final String OBJ_TYPE_LOOP = "loop"; //$NON-NLS-1$
	public static final String OBJ_TYPE_LOOP_SCOPE = "loopscope"; //$NON-NLS-1$
	public static final String OBJ_TYPE_RULESET = "ruleset"; //$NON-NLS-1$
	/**
	 * This is also a prefix of "ruleset", which is why Import tests the ruleset header first.
	 */
	public static final String OBJ_TYPE_RULE = "rule"; //$NON-NLS-1$
	public static final String OBJ_TYPE_VARIABLE = "var"; //$NON-NLS-1$
	public static final String OBJ_TYPE_Template = "template"; //$NON-NLS-1$
	public static final String VAR_USAGE_CONST= "const"; //$NON-NLS-1$
	public static final String VAR_USAGE_EXEC= "exec"; //$NON-NLS-1$

	//ASCII

	public static final String ASCII_MEMBERS_SECTION = "!members="; //$NON-NLS-1$
	/**
	 * This serves as the prefix of a structure header and, because getProps splits at '=', also as
	 * the property name holding the object type. For example, "!structure=rule; label=x" gives the
	 * property !structure=rule.
	 */
	public static final String ASCII_STRUCTURE_SECTION = "!structure"; //$NON-NLS-1$

	/**
	 * variable. Application
	 */
	public static final String ASCII_APPLICATION = "app"; //$NON-NLS-1$
	/**
	 * variable assign type. 
	 */
	public static final String ASCII_ASSIGN = "assign"; //$NON-NLS-1$
	/**
	 * expression close.
	 */
	public static final String ASCII_BLOCK_COND= "blockcondition"; //$NON-NLS-1$
	/**
	 * loop interpreter.
	 */
	public static final String ASCII_BRANCH = "branch"; //$NON-NLS-1$
	/**
	 * ruleset attribute.
	 */
	public static final String ASCII_CALC_TYPE= "calctype"; //$NON-NLS-1$
	/**
	 * expression attribute.
	 */
	public static final String ASCII_CLOSE = "close"; //$NON-NLS-1$
	/**
	 * expression comment
	 */
	public static final String ASCII_COMMENT = "comment"; //$NON-NLS-1$
	/**
	 * rule and expression attribute
	 */
	public static final String ASCII_COMP_TYPE= "comptype"; //$NON-NLS-1$
	/**
	 * expression attribute
	 */
	public static final String ASCII_COMPONENT= "component"; //$NON-NLS-1$
	/**
	 * loop expression string condition
	 * & if expression string condition.
	 */
	public static final String ASCII_CONDITION = "test"; //$NON-NLS-1$
	/**
	 * expression attribute
	 */
	public static final String ASCII_DEPLOYED = "deployed";//$NON-NLS-1$
	/**
	 * all object attribute.
	 */
	public static final String ASCII_DESCRIPTION = "desc"; //$NON-NLS-1$
	/**
	 * assignment expr attribute.
	 */
	public static final String ASCII_DESTINATION = "dest"; //$NON-NLS-1$
	/**
	 * variable dimension
	 */
	public static final String ASCII_DIM = "dim"; //$NON-NLS-1$
	/**
	 * ruleset, rule, variable & component.
	 */
	public static final String ASCII_ID = "id"; //$NON-NLS-1$
	/**
	 * expression attribute
	 */
	public static final String ASCII_LOG = "log"; //$NON-NLS-1$
	/**
	 * loginfo block text.
	 */
	public static final String ASCII_LOG_TEXT= "logtext"; //$NON-NLS-1$
	
	/**
	 * LogInfo reads this together with logtext; see addInfo.
	 */
	public static final String ASCII_LOG_CELL_REF= "logcellinfo"; //$NON-NLS-1$
	
	/**
	 * variable attribute
	 */
	public static final String ASCII_LOOP_TYPE = "type"; //$NON-NLS-1$
	/**
	 * all objects. label.
	 */
	public static final String ASCII_NAME = "label"; //$NON-NLS-1$
	/**
	 * rounding.
	 */
	public static final String ASCII_ROUNDING = "rounding"; //$NON-NLS-1$
	/**
	 * expression. RuleVal. 
	 */
	public static final String ASCII_RULE = "rule"; //$NON-NLS-1$
	/**
	 * variable.
	 */
	public static final String ASCII_SECURITY_CLASS = "security"; //$NON-NLS-1$
	/**
	 * variable.
	 */
	public static final String ASCII_SEQUENCE = "seq"; //$NON-NLS-1$
	/**
	 * variable and expression.
	 */
	public static final String ASCII_SEQUENTIAL = "seq"; //$NON-NLS-1$
	/**
	 * variable, expression.
	 */
	public static final String ASCII_SOURCE = "source"; //$NON-NLS-1$
	/**
	 * expression. for loop interpreter.
	 */
	public static final String ASCII_TIMER = "time"; //$NON-NLS-1$
	/**
	 * variable
	 */
	public static final String ASCII_USAGE = "usage"; //$NON-NLS-1$
	/**
	 * expression attribute
	 */
	public static final String ASCII_VALIDATED = "validate"; //$NON-NLS-1$
	/**
	 * expression attribute
	 */
	public static final String ASCII_VALIDATED_TIMESTAMP = "timestamp"; //$NON-NLS-1$
	/**
	 * expression value.
	 */
	public static final String ASCII_VALUE = "value"; //$NON-NLS-1$
	/**
	 * expression attribute
	 */
	public static final String ASCII_VAR_TYPE = "type"; //$NON-NLS-1$
	/**
	 * expression component type
	 */
	public static final String ASCII_VAR = "var"; //$NON-NLS-1$
	/**
	 * These follow "!members=" in a section header, as in "!members=execution_variable". That
	 * prefix already ends in '=', so the type follows it directly.
	 */
	public static final String ASCII_VARIABLES_CONST= "constant_variable"; //$NON-NLS-1$
	public static final String ASCII_VARIABLES_EXEC = "execution_variable"; //$NON-NLS-1$
	/**
	 * This has the same key "time" as ASCII_TIMER, just as ASCII_SEQUENCE and ASCII_SEQUENTIAL
	 * share "seq" and ASCII_LOOP_TYPE and ASCII_VAR_TYPE share "type". Each pair is one property
	 * on a line. Because "type" is in Import's lowercase list, loop type values are lowercased
	 * too.
	 */
	public static final String ASCII_ACTIVE = "time" ; //$NON-NLS-1$
	public static final String ASCII_CAPTION = "caption" ; //$NON-NLS-1$
	public static final String ASCII_DISABLED = "disabled" ; //$NON-NLS-1$
	public static final String ASCII_BLOCKCOMMENT = "blockcomment" ; //$NON-NLS-1$
	public static final String ASCII_Template = "Template"; //$NON-NLS-1$
	public static final String ASCII_TemplatePrompts = "templateprompts"; //$NON-NLS-1$
	public static final String XML_TAG_Template = "template";//$NON-NLS-1$
	public static final String XML_TAG_Templates = "templates";//$NON-NLS-1$
	public static final String ASCII_LOGINFO = "loginfo";
	public static final String ASCII_LOGCondition = "logcondition";
	public static final String ASCII_Prompt = "prompt";
	public static final String ASCII_IsPrompt = "isprompt";
	/**
	 * The input key is lowercase because names are lowercased on read. The written attribute keeps
	 * its camel case.
	 */
	public static final String XML_ATTR_IsPrompt = "isPrompt";
	public static final String XML_TAG_VALUE= "value";
	

}
