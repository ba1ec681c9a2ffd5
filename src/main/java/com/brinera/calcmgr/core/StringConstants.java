/*
 * Holds shared string and char literals (punctuation, comparison operators, keywords, markup tags
 * and method names) as compile-time constants, with no state and no instances. Because each is a
 * static final literal, Java inlines the value into every class that references it, so changing
 * one value requires recompiling those callers too.
 */
package com.brinera.calcmgr.core;

/**
 * Declared final and given only a private constructor so it can be neither subclassed nor
 * instantiated.
 */
public final class StringConstants
{
	public static final String QUESTION = "?";
	public static final String AMPERSAND = "&";
	public static final String EQUALTO = "=";
	public static final String EQUALEQUAL = "==";
	public static final String COLON = ":";
	public static final String SEMICOLON = ";";
	public static final String DOT = ".";
	public static final String FWD_SLASH = "/";
	public static final String COMMA = ",";
	public static final String FWD_SLASHES = "//";
	/**
	 * The escape yields one backslash character, so the string's length is one.
	 */
	public static final String BACKWD_SLASHES = "\\";
	public static final String PROTOCOL_SEP = ":/";
	
	public static final String LESSTHAN = "<";
	public static final String LESSTHAN_EQUAL = "<=";
	public static final String GRTRTHAN = ">";
	public static final String GRTRTHAN_EQUAL = ">=";
	public static final String JDBC = "jdbc";
	public static final String SPACE = " ";
	public static final String MORE = "...";
	
	public static final String EQ = "eq";
	public static final String EMPTY_BRACKETS = "()";
	/**
	 * Two double-quote characters, an empty quoted value, unlike DQUOTES below, which is a single
	 * quote character.
	 */
	public static final String TWO_DQUOTES = "\"\"";
	public static final String LEFTSQ_BRACKET = "[";
	public static final String RIGHTSQ_BRACKET = "]";
	public static final String LEFTDBLSQ_BRACKETS = "[[";
	public static final String RIGHTDBLSQ_BRACKETS = "]]";
	
	//constants
	public static final String NULL_STRING = "NULL";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String yes = "yes";
	public static final String no = "no";
	/**
	 * INDENT2 is two spaces and TABSPACES is four spaces; neither contains a tab character, which
	 * only TAB holds.
	 */
	public static final String INDENT2 = "  ";
	public static final String TABSPACES = "    ";
	public static final String DQUOTES = "\"";
	public static final String SQUOTES = "'";
	public static final String LEFT_PARAN = "(";
	public static final String RIGHT_PARAN = ")";
	public static final String STAR = "*";
	public static final String TAB = "\t";
	public static final String AND = "&";
	public static final String AT = "@";
	public static final String CROSSDIM = "->";
	public static final String POUND = "#";
	/**
	 * LFCR is two characters, carriage return then line feed, while CR and NEW_LINE each hold only
	 * the single line feed.
	 */
	public static final String LFCR = "\r\n";
	public static final String CR = "\n";
	public static final String LEFT_CURLY = "{";
	public static final String RIGHT_CURLY = "}";
	public static final String EMPTY_STRING = "";
	public static final String PLUS = "+" ;
	public static final String UNDER_SCORE = "_" ;
	public static final String COMMENT_START = "/*";
	public static final String COMMENT_END = "*/";
	public static final String HYPHEN = "-";
	public static final String PERCENT = "%";
	public static final String COLON_EQ = ":=";
	/**
	 * The only char constant, so it can be compared with == against String.charAt results, where
	 * the String DQUOTES would need equals.
	 */
	public static final char CHDQUOTES = '"'; 
	
	public static final String ID = "ID:";
	public static final String APPLICATION = "Application:";
	public static final String PLAN_TYPE = "Plan Type:";
	public static final String NAME = "Name:";
	public static final String HTTP = "http";
	public static final String SUCCESS = "success";
	
	public static final String IF_NOT = "If NOT";
	public static final String NOT = "NOT";
	public static final String IF = "If";
	public static final String DENSE = "Dense";
	public static final String SPARSE = "Sparse";
	
	public static final String FUNC_TRIM = "trim";
	public static final String FUNC_ISEMPTY = "isEmpty";
	public static final String FUNC_RELEASE = "release";
	public static final String FUNC_INITSTART = "initStartup";
	public static final String FUNC_INIT = "init";
	public static final String FUNC_CLONE = "clone";
	public static final String FUNC_GETNAME = "getName";
	public static final String FUNC_SETPOOLNAME = "setPoolName";
	/**
	 * VBParseHelper.getObjectValue passes this name to Util.invokeMethodString to call getValue
	 * reflectively, and returns an empty string if that call throws.
	 */
	public static final String FUNC_GETVALUE = "getValue";
	public static final String FUNC_GETBEAN = "getBean";
	
	public static final String ENABLED = "enabled";
	public static final String DISABLED = "disabled";
	public static final String CLUSTER = "cluster";
	public static final String OVERRIDE_OBJECTS = "override";
	
	public static final String TEST_XML_FILE = "test.xml";
	public static final String CALC_MGR = "calcmgr";
	public static final String FIX = "FIX";
	public static final String ENDFIX = "ENDFIX";
	/**
	 * These two spellings differ only in case, so a case-sensitive String.equals check matches
	 * only one of them; case-insensitive comparison covers both.
	 */
	public static final String POUND_MISSING = "#Missing";
	public static final String POUND_MISSING1 = "#MISSING";
	public static final String NEW_LINE = "\n";
	public static final String FILE = "file"; 
	public static final String WEB_INF = "WEB-INF";
	public static final String CONF = "conf";
	public static final String ORACLE_INSTANCE = "EPM_ORACLE_INSTANCE";
	public static final String ORACLE_HOME = "EPM_ORACLE_HOME";
	public static final String APP_NAME = "app_name";
	
	public static final String PRE_START_TAG = "<pre>";
	public static final String PRE_END_TAG = "</pre>";
	public static final String CONFLICTING_VARS = "conflictingVars";
	public static final String EXCEPTION_MSG = "exceptionMsg";
	public static final String PRODUCTID = "productID";
	public static final String CONDITIONTEXT = "conditionText";
	public static final String PARSECONDITION = "parseCondition";
	/**
	 * These are digit strings, not numbers, so they must be compared with equals rather than used
	 * in arithmetic.
	 */
	public static final String ONE = "1";
	public static final String TWO = "2";
	
	private StringConstants() {}
}
