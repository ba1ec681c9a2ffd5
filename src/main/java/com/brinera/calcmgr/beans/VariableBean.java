package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.Scope;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.DimensionNotFoundException;
import com.brinera.calcmgr.excp.InvalidDefaultValueException;
import com.brinera.calcmgr.excp.InvalidMinMaxException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.expressions.DataRange;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.MemberFormatter;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.SAXHandlerFactory;
import com.brinera.calcmgr.xml.handlers.VariableTagHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VariableBean class represents a Variable
 *
 */
public class VariableBean extends CoreBean
{
    /** Serial Version UID for Serializable interface to allow object serialization */
    static final long serialVersionUID = -2688442036046224745L;

    public static final VariableBean[] EMPTY_ARRAY = new VariableBean[0];
    
    // generator for string keys that cache variables by name
    private static NameKeyGenerator nameGenerator = null;
    
    /** temporary variable id */
    protected static int tempVarId = 0;

    /** Max length of the variable value */
    public final static int ValueMaxLen = 255;

    /** Values for valueType - string type */
    public final static int TYPE_STRING = 0;
    /** Values for valueType - number type */
    public final static int TYPE_NUMBER = 1;
    /** Values for valueType - percent type */
    public final static int TYPE_PERCENT = 2;
    /** Values for valueType - member type */
    public final static int TYPE_MEMBER = 3;
    /** Values for valueType - members type */
    public final static int TYPE_MEMBERS = 4;
    /** Values for valueType - dimension type */
    public final static int TYPE_DIMENSION = 5;
    /** Values for valueType - dimensions type */
    public final static int TYPE_DIMENSIONS = 6;
    /** Values for valueType - cellref type */
    public final static int TYPE_CELLREF = 7;
    /** Values for valueType - driver type */
    public final static int TYPE_DRIVER = 8;
    /** Values for valueType - essbase type */
    public final static int TYPE_ESSBASE = 9;
    /** Values for valueType - string as number type */
    public final static int TYPE_STRINGASNUMBER = 10;
    /** Values for valueType - date as number type */
    public final static int TYPE_DATEASNUMBER = 11;
    /** Values for valueType - boolean type */
    public final static int TYPE_BOOLEAN = 12;
    /** Values for valueType - member range type */
    public final static int TYPE_MEMBERRANGE = 13;
    /** Values for valueType - smartlist type */
    public final static int TYPE_SMARTLIST = 14;
    /** Values for valueType - array type */
    public final static int TYPE_ARRAY = 15;
    /** Values for valueType - log info type */
    public final static int TYPE_LOGINFO = 16; 
    /** Values for valueType - data range */
    public final static int TYPE_DATARANGE = 17; 
    /** Values for valueType - integer */
    public final static int TYPE_INTEGER = 18;


    /** Array String Text **/
    public final static String ARRAY_TYPE_STRING = "string";
    public final static String ARRAY_TYPE_NUMBER = "numeric";
    
    public final static String VAR_START = "{";
    public final static String VAR_END = "}";
    
    /**
     * Maps XML value-type tokens to TYPE_ constants. It must stay the inverse of
     * getValueTypeString so that exported XML imports with the same type.
     */
    private static final HashMap<String, Integer> typeMap = new HashMap<String, Integer>();


    /**
     * Maps usage tokens to variable types and must match getTypeString. ESSBASE_SERVER_TYPE has no
     * token.
     */
    private static final HashMap<String, Integer> varTypeMap = new HashMap<String, Integer>();
    static
    {
        typeMap.put("str", new Integer(TYPE_STRING));
        typeMap.put("num", new Integer(TYPE_NUMBER));
        typeMap.put("integer", new Integer(TYPE_INTEGER));
        typeMap.put("percent", new Integer(TYPE_PERCENT));
        typeMap.put("member", new Integer(TYPE_MEMBER));
        typeMap.put("members", new Integer(TYPE_MEMBERS));
        typeMap.put("dimension", new Integer(TYPE_DIMENSION));
        typeMap.put("dimensions", new Integer(TYPE_DIMENSIONS));
        typeMap.put("driver", new Integer(TYPE_DRIVER));
        typeMap.put("cellref", new Integer(TYPE_CELLREF));
        typeMap.put("essbase", new Integer(TYPE_ESSBASE));
        typeMap.put("smartlist", new Integer(TYPE_SMARTLIST));
        typeMap.put("member_range", new Integer(TYPE_MEMBERRANGE));
        typeMap.put("str_as_num", new Integer(TYPE_STRINGASNUMBER));
        typeMap.put("date_as_num", new Integer(TYPE_DATEASNUMBER));
        typeMap.put("boolean", new Integer(TYPE_BOOLEAN));
        typeMap.put("array", new Integer(TYPE_ARRAY));
        typeMap.put("log_info", new Integer(TYPE_LOGINFO));
        typeMap.put("data_range", new Integer(TYPE_DATARANGE));

        // These constants are compile-time values, so using them before their declaration is
        // legal.
        varTypeMap.put("const", new Integer(VariableBean.CONSTANT_TYPE));
        varTypeMap.put("rtp", new Integer(VariableBean.RTP_TYPE));
        varTypeMap.put("exec", new Integer(VariableBean.EXEC_TYPE));
    }

    /** Variable Type */
    public int type = CONSTANT_TYPE;
    /** Value Type */
    public int valueType = TYPE_STRING;

    /** Value Object */
    protected Object value = null;
    /** Limit Object */
    protected Object limit = null;
    /** Range Object */
    protected Object range = null;
    /** LogInfo Object */
    protected Object logInfo = null;
        
    /** CellReference Object */
    protected CellRefPrompt cellReference = null;

    /** Variable Parent ID. */
    public int parentId = -1;
    /** Variable Parent Type. */
    public int parentType = -1;

    /** Constants */
    public final static int CONSTANT_TYPE = 0;
    public final static int EXEC_TYPE = 1;
    public final static int RTP_TYPE = 2;
    public final static int ESSBASE_SERVER_TYPE = 3;

    /** Constants */
    public final static String INTEGER_TXT = "Integer";
    public final static String NUMERIC_TXT = "Numeric";
    public final static String STRING_TXT = "String";
    public final static String MEMBER_RANGE_TXT = "Member Range";
    public final static String DATA_RANGE_TXT = "Data Range";
    public final static String LOG_INFO_TXT = "Log Information";
    public final static String BOOLEAN_TXT = "Boolean";
    public final static String ESSBASE_TXT = "Essbase";
    public final static String DIMENSION_TXT = "Dimension";
    public final static String DIMENSIONS_TXT = "Dimensions";
    public final static String MEMBER_TXT = "Member";
    public final static String MEMBERS_TXT = "Members";
    public final static String PERCENT_TXT = "Percent";
    public final static String DATEASNUMBER_TXT = "DateAsNumber";
    public final static String VAR_TXT = "var";
    public final static String ARRAY_TXT = "Array";
    public final static String DRIVER_TEXT = "Driver";
    public final static String CROSSDIMENSION_TXT = "Cross Dimension";
    public final static String STRINGASNUMBER_TXT = "StringAsNumber";

    public final static String POUND_MISSING = "#MISSING";

    public final static String STR_AS_NUM_DEF_VAL = "0";


    public final static String DIMENSION_NAME_MODE = "name";
    public final static String DIMENSION_TYPE_MODE = "type";

    /**
     * Constructs a new VariableBean instance
     */
    public VariableBean ()
    {
        // variable object type
        setObjectType(3);
    }


    /**
     * Gets the Value
     */
    public Object getValue ()
    {
        initializeChildren();
        return (value);
    }


    /**
     * Sets the Value
     */
    public void setValue ( Object value )
    {
        // Accessors call initializeChildren before touching a field. validateValue, validateLimits
        // and isValueEmpty read the fields directly.
        initializeChildren();
        this.value = value;
    }


    /**
     * Gets the range
     */
    public Object getRange ()
    {
        initializeChildren();
        return (range);
    }

    /**
     * Gets the range's DataRanges
     */
    public DataRange[] getRanges ()
    {
        initializeChildren();
        
        if (range != null)
        {
            // A non-null range must be an Expression here.
            return ((Expression) range).convertToRange();
        }
        return (DataRange.EMPTY_ARRAY);
    }

    /**
     * sets the Range
     */
    public void setRange ( Object range )
    {
        initializeChildren();
        this.range = range;
    }

    /**
     * Gets the CellReference value
     */
    public CellRefPrompt getCellReference ()
    {
        initializeChildren();
        return (cellReference);
    }

    /**
     * Sets the CellReference value
     */
    public void setCellReference ( CellRefPrompt value )
    {
        initializeChildren();
        cellReference = value;
    }

    /**
     * Gets the Prompt Text
     */
    public String getPromptText ()
    {
        initializeChildren();
        return (super.getProperty("prompt_text"));
    }

    /**
     * Sets the Prompt Text
     */
    public void setPromptText ( String text )
    {
        initializeChildren();
        super.setProperty("prompt_text", text);
    }

    /**
     * Gets the limit
     */
    public Object getLimit ()
    {
        initializeChildren();
        return (this.limit);
    }

    /**
     * Sets the limit
     */
    public void setLimit ( Object limit )
    {
        initializeChildren();
        this.limit = limit;
    }

    /**
     * Gets the log info
     */
    public Object getLogInfo ()
    {
        initializeChildren();
        return (this.logInfo);
    }

    
    
    /**
     * Sets the log info
     */
    public void setLogInfo ( Object logInfo )
    {
        initializeChildren();
        this.logInfo = logInfo;
    }

    /**
     * Gets the value type
     */
    public int getValueType ()
    {
        initializeChildren();
        return (this.valueType);
    }

    /**
     * Sets the value type
     */
    public void setValueType ( int type )
    {
        initializeChildren();
        valueType = type;
    }

    /**
     * Sets the value type
     */
    public void setValueType ( String type )
    {
        // Null or unknown tokens leave the value type unchanged.
        initializeChildren();
        if (type != null)
        {
            Integer val = typeMap.get(type);
            if (val != null)
            {
                setValueType((int) val);
            }
        }
    }

    /**
     * Gets the variable type
     */
    public int getVariableType ()
    {
        initializeChildren();
        return (this.type);
    }

    /**
     * Sets the variable type
     */
    public void setVariableType ( int type )
    {
        initializeChildren();
        this.type = type;
    }

    /**
     * Sets the variable type
     */
    public void setVariableType ( String type )
    {
        // Null or unknown tokens leave the variable type unchanged.
        initializeChildren();
        if (type != null)
        {
            Integer val = varTypeMap.get(type);
            if (val != null)
            {
                setVariableType(val);
            }
        }
    }

    /**
     * Determines if this is a constant variable.
     * 
     * @return true if this is a constant variable 
     */
    public boolean isConstant ()
    {
        return (getVariableType() == CONSTANT_TYPE);
    }

    /**
     * Determines if this is an execution variable.
     * 
     * @return true if this is an execution variable 
     */
    public boolean isExecution ()
    {
        return (getVariableType() == EXEC_TYPE);
    }

    /**
     * Determines if this is a variable used when connected to an Essbase Server.
     * 
     * @return true if this is the variable type used when an Essbase Server exists
     */
    @Override
    public boolean isEssbase ()
    {
        return (isConstant() && (valueType == TYPE_ESSBASE));
    }

    /**
     * Determines if this is a log information type.
     * 
     * @return true if this is the log information type
     */
    public boolean isLogInfoType ()
    {
        initializeChildren();
        return (valueType == TYPE_LOGINFO);
    }

    
    /**
     * Sets the component ID for this variable.
     * 
     * @param id component ID to set
     * @param componentType component type
     */
    public void setComponentId ( int id, int componentType )
    {
        initializeChildren();
        // setParentTypeID takes the type first, the reverse of this method's arguments.
        setParentTypeID(componentType, id);
    }

    /**
     * Gets the ID of the object to which this variable belongs.
     * 
     * @return this variable's parent ID
     */
    public int getParentId ()
    {
        initializeChildren();
        return (parentId);
    }

    /**
     * Sets the ID of the object to which this variable belongs.
     * 
     * @param parentId parent ID to set
     */
    public void setParentId ( int parentId )
    {
        initializeChildren();
        // Keeps the current parent type.
        setParentTypeID(parentType, parentId);
    }

    /**
     * Gets the type of object to which this variable belongs.
     * 
     * @return the parent type
     */
    public int getParentType ()
    {
        initializeChildren();
        return (parentType);
    }

    /**
     * Sets the type of object to which this variable belongs.
     * 
     * @param type the parent type to set
     */
    public void setParentType ( int type )
    {
        initializeChildren();
        // Keeps the current parent ID.
        setParentTypeID(type, parentId);
    }

    /**
     * Sets the rule id and the rule object type as parent type.
     * 
     * @param id ID to set
     */
    public void setRuleId ( int id )
    {
        initializeChildren();
        // rule object type
        setParentTypeID(1, id);
    }

    /**
     * Resets the parent type and ID.
     */
    public void resetParent ()
    {
        // setRuleName(null) only clears rule_name. A non-empty name would set parent type 1 again,
        // which is why null is passed here.
        setParentTypeID(-1, -1);
        setRuleName(null);
    }

    /**
     * Determines if this is a rule set variable.
     * 
     * @return true if this is a rule set variable
     */
    public boolean isRuleSetVariable ()
    {
        return (getParentType() == 2);
    }

    /**
     * Determines if this is a rule variable.
     * 
     * @return true if this is a rule variable 
     */
    public boolean isRuleVariable ()
    {
    	return (getParentType() == 1);
    }
	
	public boolean isScriptVariable() {
		return (getParentType() == 8);
	}
	
    public boolean isFormulaVariable() {
        return (getParentType() == 11);
    }
    
    /**
     * Determines if this is a global variable.
     * 
     * @return true if this is a global variable 
     */
    public boolean isGlobalVariable ()
    {
    	// A global variable has no location and no object parent. getLocation() must return
    	// non-null here.
    	return (getLocation().length() == 0 && ! isObjectVariable());
    }

    public boolean isApplicationVariable()
    {
        // Application scope means a location, no plan type and no object parent.
        return (!Util.isEmpty(getLocation()) && Util.isEmpty(getPlanType()) && !isObjectVariable());
    }


    
    /**
     * Determines if this is a plan type variable.
     * 
     * @return true if this is a plan type variable (has a location and plan type, but is not an object variable)
     */
    public boolean isPlanTypeVariable ()
    {
    	return (! Util.isEmpty(getLocation()) && ! Util.isEmpty(getPlanType()) && ! isObjectVariable());
    }

    /**
     * Determines if this is an object variable (rule set, rule, script or formula parent).
     * 
     * @return true if this is an object variable.
     */
    public boolean isObjectVariable ()
    {
		// Parent codes 1, 2, 8 and 11 count only with a positive ID. A variable whose parent still
		// has a negative temporary ID, for example type 1 and ID -3, is not an object variable.
		return ((getParentType() == 2 || 
				 getParentType() == 1 || 
				 getParentType() == 8 ||
                 getParentType() == 11) &&
		 	      	getParentId() > 0);
    }

    /**
     * Determines if this variable is associated with the given object ID and type.
     * 
     * @param objectId the object ID to check
     * @param objectType the object object type to check
     * @return true if the given objectId and objectType match this variable's parent
     */
    public boolean isObjectVariable ( int objectId, int objectType )
    {
        return (getParentId() == objectId && getParentType() == objectType);
    }

    /**
     * Determines if this is a Run Time Prompt variable.
     * 
     * @return true if this is a Run Time Prompt variable
     */
    public boolean isRTPVariable ()
    {
        // A prompt is recognized only on a constant variable with prompt text, so a variable whose
        // usage is RTP_TYPE returns false.
        if (getVariableType() != VariableBean.CONSTANT_TYPE)
        {
            return (false);
        }
        String promptText = getPromptText();
        return (! Util.isEmpty(promptText));
    }

    
    
    /**
     * Determines if this variable should be replaced with the user name. 
     * 
     * @return true if this variable should be replaced with the user name
     */
    public boolean isUserNameVariable ()
    {
        String systemDefault = super.getProperty("systemDefault", "");
        return (Util.isNotBlank(systemDefault));
    }

    
    /**
     * Determines if this variable has a value.
     *  
     * @return true if the value or cellReference is non-empty
     */
    public boolean hasValue ()
    {
        // Only constant variables can have a value. When a cell reference is present it alone
        // decides. Otherwise an empty string counts as no value, while any other non-null object
        // counts as a value.
        if (getVariableType() != VariableBean.CONSTANT_TYPE)
        {
            return (false);
        }

        // If the variable has a cell reference, check that it has a value.

        if (cellReference == null)
        {
            if (value == null)
            {
                return (false);
            }
            if (value instanceof String)
            {
                return (((String)value).length() > 0);
            }
            return (true);
        }
        return (cellReference.hasValue());
    }


    /**
     * Determines if this variable should use the last value used.
     * 
     * @return true if the last value used should be used
     */
    public boolean getSaveUserValue ()
    {
        initializeChildren();
        return (super.getProperty("useLastValue", "false").equalsIgnoreCase("true"));
    }


    /**
     * Gets whether this variable should be hidden.
     * 
     * @return true if this variable is hidden
     */
    public boolean isHideVar ()
    {
        initializeChildren();
        return (super.getProperty("showHideEssbase", "false").equalsIgnoreCase("true"));
    }


    
    /**
     * Gets whether this variable allows missing value.
     * 
     * @return true if this variable allows missing value
     */
    public boolean isAllowMissing ()
    {
        initializeChildren();
        return (super.getProperty("allowMissing", "false").equalsIgnoreCase("true"));
    }


    /**
     * Gets the array type of this variable.
     * 
     * @return the array type of this variable
     */
    public String getArrayType ()
    {
        initializeChildren();
        if (isArray())
        {
            // Arrays default to the string array type; non-arrays always report an empty type.
            return (super.getProperty("array_type", ARRAY_TYPE_STRING));
        }
        return ("");
    }

    
    /**
     * Sets the array type of this variable.
     * 
     * @param type array type to set
     */
    public void setArrayType ( String type )
    {
        initializeChildren();
        super.setProperty("array_type", type);
    }

    /**
     * Gets the array bounds of this variable.
     * 
     * @return the array bounds of this variable
     */
    public String getArrayBounds ()
    {
        initializeChildren();
        return (super.getProperty("array_bounds", ""));
    }

    
    /**
     * Sets the array bounds of this variable.
     * 
     * @param bounds array bounds to set
     */
    public void setArrayBounds ( String bounds )
    {
        initializeChildren();
        super.setProperty("array_bounds", bounds);
    }

    
    /**
     * Gets the scope of this variable.
     * 
     * @return the scope of this variable
     */
    public String getScope ()
    {
        initializeChildren();
        return (super.getProperty("scope", ""));
    }

    /**
     * Sets the scope of this variable.
     * 
     * @param scope scope to set
     */
    public void setScope ( String scope )
    {
        initializeChildren();
        super.setProperty("scope", scope);
    }

    /**
     * Determines if this is a rule set scoped variable.
     * 
     * @return true if the variable is a rule set scoped variable
     */
    public boolean isRuleSetScope ()
    {
        // Scopes apply only to execution variables; other usages report no scope.
        if (isExecution())
        {
            return ("ruleset".equals(getScope()));
        }
        return (false);
    }


    /**
     * Sets this variable to the rule set scope.
     */
    public void setRuleSetScope ()
    {
        initializeChildren();
        super.setProperty("scope", "ruleset");
    }


    /**
     * Determines if this is a rule scoped variable.
     * 
     * @return true if the variable is a rule scoped variable
     */
    public boolean isRuleScope ()
    {
        if (isExecution())
        {
            return ("rule".equals(getScope()));
        }
        return (false);
    }


    /**
     * Determines if the variable is an array.
     * 
     * @return true if the variable is an array
     */
    public boolean isArray ()
    {
        // Only execution variables can be arrays.
        if (isExecution())
        {
            return (getValueType() == TYPE_ARRAY);
        }
        return (false);
    }


    /**
     * Determines if the variable is a Data Range.
     * 
     * @return true if the variable is a data range
     */
    public boolean isDataRange()
    {
        return (getValueType() == TYPE_DATARANGE);
    }


    /**
     * Determines if the variable is a Date as Number.
     * 
     * @return true if the variable is a date as number
     */
    public boolean isDateAsNumber ()
    {
        return (getValueType() == TYPE_DATEASNUMBER);
    }


    /**
     * Determines if the variable is a Cross Dimensional.
     * 
     * @return true if the variable is cross dimensional
     */
    public boolean isCrossDim ()
    {
        return (getValueType() == TYPE_CELLREF);
    }


    /**
     * Determines if the variable is a Member Range.
     * 
     * @return true if the variable is a member range
     */
    public boolean isMemberRange ()
    {
        return (getValueType() == TYPE_MEMBERRANGE);
    }


    /**
     * Determines if the variable is a Member.
     * 
     * @return true if the variable is a member
     */
    public boolean isMember ()
    {
        return (getValueType() == TYPE_MEMBER);
    }


    /**
     * Determines if the variable is a Members.
     * 
     * @return true if the variable is a members
     */
    public boolean isMembers ()
    {
        return (getValueType() == TYPE_MEMBERS);
    }


    /**
     * Determines if the variable is a Dimension.
     * 
     * @return true if the variable is a dimension
     */
    public boolean isDimension ()
    {
        return (getValueType() == TYPE_DIMENSION);
    }


    /**
     * Determines if the variable is a Numeric.
     * 
     * @return true if the variable is a numeric
     */
    public boolean isNumeric ()
    {
        return (getValueType() == TYPE_NUMBER);
    }


    /**
     * Determines if the variable is a Integer.
     * 
     * @return true if the variable is an integer
     */
    public boolean isInteger ()
    {
        return (getValueType() == TYPE_INTEGER);
    }


    /**
     * Determines if the variable is a Percent.
     * 
     * @return true if the variable is a percent
     */
    public boolean isPercent ()
    {
        return (getValueType() == TYPE_PERCENT);
    }



    /**
     * Sets the name of the rule to which this variable is associated (rule variables only).
     * 
     * @param name rule name to set
     */
    public void setRuleName ( String name )
    {
        initializeChildren();
        // A non-empty name also makes the parent a rule and keeps parentId. An empty name clears
        // the property and leaves the parent as it is.
        if (! Util.isEmpty(name))
        {
            setProperty("rule_name", name);
            // rule object type
            setParentTypeID(1, parentId);
        }
        else
        {
            setProperty("rule_name", null);
        }
    }


    /**
     * Gets the name of the rule to which this variable is associated (rule variables only).
     * 
     * @return associated rule name
     */
    public String getRuleName ()
    {
        initializeChildren();
        return (getProperty("rule_name", ""));
    }


    /**
     * Imports the XML document and state information into this object.
     * 
     *@param xml XML document in various forms such as file, object etc 
     */
    public void importXML ( Object xml ) throws Exception
    {
        // Null or empty input does nothing.
        if (Util.isObjectEmpty(xml))
        {
            return;
        }

        GenericLogger.entering();

        try
        {
            VariableTagHandler handler = SAXHandlerFactory.getHandler(VariableTagHandler.class, this);
            XmlUtil.parse(handler, xml);
            handler.dispose();
        }
        finally
        {
            GenericLogger.exiting();
        }
    }


    /**
     * Writes calc script for this variable.
     *
     * @param parent parent hierarchy class to use
     * @param buf buffer to add this variable to.
     * @return buffer that was passed in.  The buffer is passed in so that everything is written to the same buffer
     */
    @Override
    public CalcScriptStringBuffer generateCalcScript ( IHierarchy parent, CalcScriptStringBuffer buf )
    {
        // Do NOT generate Calc Script for variables.
        return (buf);
    }


    /**
     * Generates XML document and state information for the object.
     * 
     *@param document XML document to use to create the elements
     */
    @Override
    public Element generateXML ( Document document ) throws Exception
    {
        super.initializeChildren();

        Element node = XmlUtil.createNode(document, null, "variable");
        XmlUtil.setAttribute(node, "name"     , getName());
        // The type and usage tokens are the keys of typeMap and varTypeMap, so the XML reads back
        // through setValueType(String) and setVariableType(String).
        XmlUtil.setAttribute(node, "type"     , getValueTypeString());
        XmlUtil.setAttribute(node, "usage"    , getTypeString());

        XmlUtil.createPropertiesNodes(this, node);

        // With dependency export the parent ID is written, as component for script and formula
        // variables and as rule for rule variables. Rule set variables write neither.
        if (ConfigurationManager.isExportDependency())
        {
            if (isScriptVariable() || isFormulaVariable())
            {
                XmlUtil.createPropertyNode(document, node, "component",
                                        String.valueOf(getParentId()));
            }
            else if (isRuleVariable())
            {
                XmlUtil.createPropertyNode(document, node, "rule", String.valueOf(getParentId()));
            }
        }
        else if (isRuleVariable())
        {
            // Create a scope property so we can use it on import, because the
            // parent do not exist when rule sets are imported individually.
            XmlUtil.createPropertyNode(document, node, "scope", "rule");
        }

        // Create a node for the value.

        if (value != null)
        {
            XmlUtil.createTextNode(document, node, "value", value.toString());
        }

        // Create a node for the limit.

        if (limit != null)
        {
            XmlUtil.generateXML(node, limit, document);
        }

        // Create a node for the celref if it exists.

        if (cellReference != null)
        {
            XmlUtil.generateXML(node, cellReference, document);
        }

        // Create a node for the range if it exists.

        if (range != null)
        {
            // The test node is always created; a String range leaves it empty.
            Element tNode = XmlUtil.createNode(document, node, "test");
            if (!(range instanceof String))
            {
                XmlUtil.generateXML(tNode, range, document);
            }
        }

        // Create a node for the loginfo object if it exists.
		if (logInfo != null) {
			XmlUtil.generateXML(node, logInfo, document);
		}

        return (node);
    }


    /**
     * Reads children of this Business Object.
     */
    @Override
    public void readChildren ()
    {
        // Parse errors are logged and dropped, so the bean keeps whatever was read before the
        // failure.
        try
        {
            importXML(getBody());
        }
        catch ( Throwable t )
        {
            GenericLogger.getLogger().logStackTrace(t);
        }
    }


    public String getValueTypeDisplayString ()
    {
        return (getValueTypeDisplayString(getValueType()));
    }
    
    /**
     * TYPE_DRIVER and TYPE_SMARTLIST have no case and display as an empty string.
     */
    public static String getValueTypeDisplayString ( int valueType )
    {
        String retVal = "";
        switch (valueType)
        {
            case TYPE_STRING: 
                retVal = STRING_TXT;
                break;
            case TYPE_NUMBER: 
                retVal = NUMERIC_TXT;
                break;
            case TYPE_BOOLEAN: 
                retVal = BOOLEAN_TXT;
                break;
            case TYPE_LOGINFO:
                retVal = LOG_INFO_TXT;
                break;
            case TYPE_MEMBERS:
                retVal = MEMBERS_TXT;
                break;
            case TYPE_MEMBER:
                retVal = MEMBER_TXT;
                break;
            case TYPE_DIMENSION:
                retVal = DIMENSION_TXT;
                break;
            case TYPE_DIMENSIONS:
                retVal = DIMENSIONS_TXT;
                break;
            case TYPE_ESSBASE:
                retVal = ESSBASE_TXT;
                break;
            case TYPE_MEMBERRANGE:
                retVal = MEMBER_RANGE_TXT;
                break;
            case TYPE_DATARANGE:
                retVal = DATA_RANGE_TXT;
                break;
            case TYPE_CELLREF:
                retVal = CROSSDIMENSION_TXT;
                break;
            case TYPE_PERCENT:
                retVal = PERCENT_TXT;
                break;
            case TYPE_DATEASNUMBER:
                retVal = DATEASNUMBER_TXT;
                break;
            case TYPE_STRINGASNUMBER:
                retVal = STRINGASNUMBER_TXT;
                break;
            case TYPE_ARRAY:
                retVal = ARRAY_TXT;
                break;
            case TYPE_INTEGER:
                retVal = INTEGER_TXT;
                break;
        }
        return (retVal);
    }


    /**
     * A type with no case gives an empty token. setValueType(String) ignores that token on import,
     * so the value type stays TYPE_STRING.
     */
    public String getValueTypeString ()
    {
         switch (getValueType())
         {
             case TYPE_ARRAY: 
                 return ("array");
             case TYPE_DATARANGE: 
                 return ("data_range");
             case TYPE_LOGINFO:
                 return ("log_info");
             case TYPE_BOOLEAN:
                 return ("boolean");
             case TYPE_DATEASNUMBER:
                 return ("date_as_num");
             case TYPE_STRINGASNUMBER:
                 return ("str_as_num");
             case TYPE_MEMBERRANGE:
                 return ("member_range");
             case TYPE_ESSBASE:
                 return ("essbase");
             case TYPE_DRIVER:
                 return ("driver");
             case TYPE_DIMENSIONS:
                 return ("dimensions");
             case TYPE_DIMENSION:
                 return ("dimension");
             case TYPE_MEMBER:
                 return ("member");
             case TYPE_MEMBERS:
                 return ("members");
             case TYPE_NUMBER:
                 return ("num");
             case TYPE_CELLREF:
                 return ("cellref");
             case TYPE_PERCENT:
                 return ("percent");
             case TYPE_SMARTLIST:
                 return ("smartlist");
             case TYPE_STRING: 
                 return ("str");
             case TYPE_INTEGER: 
                 return ("integer");
         }
         return ("");
    }


    /**
     * ESSBASE_SERVER_TYPE and any other unlisted usage write an empty token.
     */
    protected String getTypeString ()
    {
        switch (getVariableType())
        {
            case CONSTANT_TYPE: 
                return ("const");
            case RTP_TYPE: 
                return ("rtp");
            case EXEC_TYPE:
                return ("exec");
            default:
                return ("");
        }
    }

    /**
     * Resolves all child references.
     * @param resolver used to get new values for child references.
     */
    @Override
    public void resolveChildReferences ( IDResolver resolver ) throws Exception
    {
        // Parents with a type of zero or below, such as unset (-1), are skipped. A positive parent
        // ID is remapped directly. Otherwise the parent is resolved by rule name within this
        // variable's product, location and plan type.
        int parentId = getParentId();
        int parentType = getParentType();

        if (parentType > 0)
        {
            if (parentId > 0)
            {
                parentId = resolver.getNewID (parentId, parentType);
                setParentTypeID (this.parentType, parentId);
    
                // this.parentId already holds the resolved ID, so when old ID 5 maps to 42 the
                // name is fetched for 42.
                String parentName = resolver.getNewName (this.parentId, parentType);
                if (parentName != null)
                {
                    setRuleName (parentName);
                }
            }
            else if (! Util.isEmpty(getRuleName()))
            {
                parentId = resolver.getNewID (getProductID(), getLocation(), getPlanType(), getRuleName(), parentType);
                setParentTypeID (this.parentType, parentId);
            }
        }
    }


    /**
     * Generates the next negative sequence number for the BusinessObject ID.
     * 
     * @return the next sequence number
     */
    @Override
    protected int getNextTempId()
    {
        // Pre-decrement yields -1, -2 and so on, from one counter shared by every VariableBean.
        return (--tempVarId);
    }


    /**
     * Any failure loading the application is ignored, and formatting continues with a null
     * application.
     */
    public String toString ( IApplicationService appService )
    {
        String application = getLocation();
        if (! Util.isEmpty(application))
        {
            try
            {
                return (toString(getProductID(), appService.getApplication(getProductID(), application)));
            }
            catch ( Exception e )
            {
                // ignore exception
            }
        }

        return (toString(getProductID(), null));
    }

    /**
     * Convert to a calc script string
     *
     * @return calc script string 
     */
    public String toString ( int productID, IApplication app ) {
        initializeChildren();
        
        switch (valueType)
        {
            case TYPE_DATEASNUMBER:
                if (value != null)
                {
            	    try
            	    {
            	        String val = value.toString();

            	        if (! Util.isEmpty(val))
            	        {
            	            // Truncates toward zero to a whole number: 123.7 gives 123 and -2.9
            	            // gives -2. Unparsable text falls through to the plain value below.
            	            return (String.valueOf((long)Double.parseDouble(val)));
            	        }
            	    }
                    catch ( Throwable t ) 
                    { 
                        // ignore exception and use value
                    }
                }
                break;

                
            // A stored value wins. Otherwise the range is built from the cell reference dimensions
            // for Product.isPlanning or Product.isEssbase, and from the range expression for other
            // products.
            case TYPE_MEMBERRANGE:
                 if (value != null)
                 {
                     return (value.toString());
                 }

                 if (Product.isPlanning(productID) || Product.isEssbase(productID))
                 {
                     // A cell reference must exist for these products.
                     return (MemberFormatter.formatRange(app, getCellReference().getDimensions()));
                 }

                 return (MemberFormatter.formatRange(app, Dimension.getDimensions(range)));

            default: break; // do nothing
        }   // end switch 

        if (value != null)
        {
            // An empty numeric or integer prompt that allows missing is written as #MISSING.
            if ( isRTPVariable() && (isNumeric() || isInteger()) && isAllowMissing() && Util.isEmpty(value.toString()) )
            {
                return POUND_MISSING;
            }
            return (Util.toString(value));
        }
        else if (cellReference != null)
        {
            // Without a value, a cell reference is written as a single member.
            return (MemberFormatter.formatMember(app, getCellReference().getDimensions()));
        }
        return ("");
    }


    /**
     * Convert to a calc script string
     *
     * @return calc script string 
     */
    public String toReplaceString ( int productID, IApplication app )
    {
        initializeChildren();
        
        // A percent is scaled in the script text, so 15 becomes 15/100. #MISSING, matched in any
        // case, comes back in upper case, and empty text stays empty.
        if (isPercent())
        {
            String s = Util.toString(value);
            if (s.length() > 0)
            {
                if (!POUND_MISSING.equalsIgnoreCase(s))
                    return (s + "/100");
                else
                    return (POUND_MISSING);
            }
            return ("");
        }

        return (toString(productID, app));
    }

    /**
     * Convert to a string
     *
     * @return string 
     */
    @Override
    public String toString ()
    {
        initializeChildren();
        
        if (value != null)
        {
            return (value.toString());
        }
        return ("");
    }


    /**
     * Creates a complete copy of this object.
     *
     * @return copy of this BusinessObject
     */
    @Override
    public Object clone ()
    {
        initializeChildren();
        
        // Make a copy of the object nothing more.

        VariableBean  vb = (VariableBean) super.clone();

        vb.value = Util.cloneObject(value);
        vb.limit = Util.cloneObject(limit);
        vb.range = Util.cloneObject(range);
        vb.cellReference = (CellRefPrompt) Util.cloneObject(cellReference);
        vb.logInfo = Util.cloneObject(logInfo);

        vb.type = type;
        vb.valueType = valueType;
        vb.parentId = parentId;
        vb.parentType = parentType;

        return (vb);
    }


    /**
     * Creates a clone of this variable to be associated with the given rule.
     *
     * @param rule rule to which the new variable will belong
     * @return new variable cloned for the new rule
     */
    public VariableBean cloneForRule(RuleBean rule, String location, String planType)
    {
        initializeChildren();
        
        // First, create a new variable from this one by making it a
        // different id.

        VariableBean var = (VariableBean)clone();

        // The clone gets a fresh temporary ID shifted down by 10, so an ID of -4 from setTempId
        // ends as -14.
        var.setId(0);
        var.setTempId();
        var.setId(var.getId() - 10);

        // Order matters here. setRuleName below sets parent type 1 for any non-empty name, which
        // overrides the type taken from rule.getObjectType(). Only an empty rule name keeps that
        // type.
        var.setParentId(rule.getId());
        var.setParentType(rule.getObjectType());
        var.setRuleName(rule.getName());

        // now set its planType and location
        var.setPlanType(!Util.isEmpty(planType) ? planType : rule.getPlanType());
        var.setLocation(!Util.isEmpty(location) ? location : rule.getLocation());

        // Return the new variable.

        return (var);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof VariableBean))
            return false;

        if (!super.equals(obj))
            return false;

        VariableBean bean = (VariableBean)obj;
        // Beans that are equal under CoreBean still differ when they belong to different parents.
        if (bean.getParentId() != getParentId() || bean.getParentType() != getParentType())
            return false;
        
        return true;
    }

    @Override
    public int compareTo ( Object obj )
    {
        if (this == obj)
            return 0;

        int compareTo;
        if ( (compareTo = super.compareTo(obj)) != 0 )
            return compareTo;

        VariableBean bean = (VariableBean) obj;
        // After the CoreBean ordering, beans are ordered by parent type and then by parent ID.
        if ( (compareTo = getParentType() - bean.getParentType()) != 0)
            return compareTo;

        if ( (compareTo = getParentId() - bean.getParentId()) != 0)
            return compareTo;

        return 0;
    }


    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // An unset (-1) parent field adds nothing to the hash. This stays consistent with equals,
        // since equal beans share both parent fields.
        if (parentType != -1)
        {
            result = 31*result + parentType;
        }
        if (parentId != -1)
        {
            result = 31*result + parentId;
        }
        return result;
    }


    /**
     * Copies the variables associated with the given rule to the new rule.
     *
     * @param variables source variables to copy
     * @param toRule rule to which to copy the variables
     * @return copy of the variables associated with the new rule
     */
    public static VariableBean[] copyRuleVariables(VariableBean[] variables, RuleBean toRule)
    {
        // Null or empty input is returned as given. Only rule variables are copied, as clones
        // moved to toRule; the source beans are not changed, and other variables are left out.
        if (!Util.isEmpty(variables))
        {   
            List<VariableBean> list = ArrayListCache.getArrayList();

            try 
            {
                for ( VariableBean variable : variables )
                {  
                    if (variable.isRuleVariable())
                    {
                        variable = (VariableBean)variable.clone();
                        variable.setupForSaveAs();
                        variable.setRuleId(toRule.getId());
                        variable.setRuleName(toRule.getName());
                        variable.setLocation(toRule.getLocation());
                        variable.setPlanType(toRule.getPlanType());
                        list.add(variable);
                    }
                }
                if (list.isEmpty())
                {
                    // Returns the shared empty array when no rule variable was found.
                    return EMPTY_ARRAY;
                }
                // The array is built before the finally block returns the pooled list.
                return list.toArray(new VariableBean[list.size()]);
            }
            finally 
            {
                ArrayListCache.releaseList(list);
            }
        }
        return (variables);
    }


    /**
     * Set the value for converted property to true.
     * 
     */
    public void setMoved()
    {
        setProperty("converted", "true");
    }


    /**
     * Return whether converted property is true.
     * 
     * @return true if converted property is true
     */
    public boolean isMoved()
    {
        return (Util.compare("true", getProperty("converted", "false"), true));
    }


    public String getDimension()
    {
    	return (super.getProperty("dimension", ""));
    }


    public void setDimension( String dimension )
    {
    	super.setProperty("dimension", dimension);
    }


    public String getDimensionType()
    {
    	return (super.getProperty("dimensionType", ""));
    }


	public void setDimensionType( String dimType )
    {
		super.setProperty("dimensionType", dimType);
	}

	@Override
	public String getScopeName()
	{
		String loc   = getLocation();
		String pType = getPlanType();
		String name  = getName();
		String rule  = getRuleName();

		if ( loc.length() == 0 )
			return (name);

		// Builds location[.planType][.rule].name, so App, Plan1, R1 and v give App.Plan1.R1.v.
		// With no location only the name is returned, even when a plan type is set.
		StringBuilder buf = StringBufferCache.getBuffer();

		try
		{
			buf.append(loc);

			if ( pType.length() != 0 )
			{
				buf.append(".");
				buf.append(pType);
			}

			if ( rule.length() != 0 )
			{
				buf.append(".");
				buf.append(rule);
			}

			buf.append(".");
			buf.append(name);

			return (buf.toString());
		}
		finally
		{
			// The buffer goes back to the cache only after toString has produced the result.
			StringBufferCache.releaseBuffer(buf);
		}
	}

	public void copyTo(IApplicationService appService, final Object destination) throws Exception
    {
        // copyTo rewrites this bean in place. Plan type and rule variables go to a rule or plan
        // type by checking names, and anywhere else by turning dimension names into dimension
        // types.
        if (isPlanTypeVariable() || isRuleVariable())
        {
            if (destination instanceof RuleBean || destination instanceof IDatabase)
            {
                copyRulePlanTypeToRulePlanType(appService, destination);
            }
            else
            {
                // rule plan type to global
                copyRulePlanTypeToApplicationGlobal(appService, destination);
            }
        }
        else
        {
            // Global and application variables go the other way: dimension types are resolved to
            // names in the target plan type.
            if (destination instanceof RuleBean || destination instanceof IDatabase)
            {
                // application global to rule plan type
                copyAppGlobalToPlanTypeRule(appService, destination);
            }
            else
            {
                // For isHFM member or data ranges the destination must be an IApplication. The
                // range is first remapped to its dimensions, and the global-to-global steps below
                // still run.
                if ((isMemberRange() || isDataRange()) && isHFM())
                {
                    if (destination instanceof IApplication == false)
                    {
                        throw new RuntimeException("Not supported");
                    }
                    
                    // application global to application global
                    copyAppGlobalToAppGlobal(appService, destination);
                    
                }
                    
                    
                // Global to Global
                setupForSaveAs();

                // Any destination that is not an IApplication, including null, makes the variable
                // fully global with an empty location.
                if (destination instanceof IApplication)
                    setLocation(((IApplication) destination).getName());
                else
                    setLocation("");

                setPlanType("");

                resetParent();
            }
        }
    }

	private void copyRulePlanTypeToRulePlanType(IApplicationService appService,
			final Object destination) throws Exception {
	    IDatabase db = null;
	    RuleBean rule = null;

	    // A RuleBean destination supplies its plan type through the service and later becomes the
	    // parent. An IDatabase destination leaves the variable with no parent at plan type scope.
	    if (destination instanceof RuleBean)
	    {
	        rule = (RuleBean)destination;
	        db = appService.getPlanType(rule.getProductID(), rule.getLocation(), rule.getPlanType());
	        if (db == null)
	        {
	            throw new PlanTypeNotFoundException(rule.getLocation(), rule.getPlanType());
	        }
	    }
	    else if (destination instanceof IDatabase)
	    {
	        db = (IDatabase)destination;
	    }
	    else
	    {
	        // Any other destination returns with the bean unchanged.
	        return;
	    }
	    
	    // An Essbase variable may still move to a plan type; only a rule destination is refused.
	    if (isEssbase())
	    {
	        if (rule != null)
	        {
	            // Essbase variables cannot be copied to a rule
	            throw new CalcRuntimeException(2189);
	        }
	    }
	    else if (isMember() || isMembers())
	    {
	        String dimension = getDimension();
	        if (! Util.isEmpty(dimension))
	        {
	            // Member variables keep their dimension name, so that name must exist in the
	            // target plan type.
	            IDimension dim = db.findDimension(dimension);
	            if (dim == null)
	            {
	                throw new DimensionNotFoundException(dimension);
	            }
	        }
	    }
	    else if (isCrossDim() || isMemberRange())
	    {
	        // A cell reference must be present. Prompts whose dimension is null or absent from the
	        // target plan type are dropped without error.
	        VariablePrompt prompts[] = getCellReference().getPrompts();
	        if (! Util.isEmpty(prompts))
	        {
	            List<VariablePrompt> list = ArrayListCache.getArrayList();
	            try
	            {
	                for (int i = 0; i < prompts.length; i++)
	                {
	                    VariablePrompt prompt = prompts[i];
	                    Dimension dm = prompt.getDimension(); 
	                    if (dm != null)
	                    {
	                        IDimension dim = db.findDimension(dm.getName());
	                        if (dim != null)
	                        {
	                            list.add(prompt);
	                        }
	                    }
	                }
	                // setPrompts receives the pooled list before the list goes back to the cache,
	                // so the release must stay after this call.
	                getCellReference().setPrompts(list);
	            }
	            finally
	            {
	                ArrayListCache.releaseList(list);
	            }
	        }
	    }
	    else if (isNumeric() || isInteger())
	    {
	        if (getLimit() instanceof SmartListLimit)
	        {
	            SmartListLimit limit = (SmartListLimit) getLimit();
            String name = limit.getName();
	            
                if (! Util.isEmpty(name))
                {
                    // The smart-list name is looked up as a dimension of the target application. A
                    // single value that is not a member of it clears the whole limit instead of
                    // failing the copy.
                    IDimension dim = db.getApplication().findDimension(name);
                    if (dim == null)
                    {
                        throw new DimensionNotFoundException(name);
                    }
                    String[] values = limit.getValues();
                    if (! Util.isEmpty(values))
                    {
                        for (int i=0; i<values.length; i++)
                        {
                            if (dim.findMember(values[i]) == null)
                            {
                                limit.clear();
                                break;
                            }
                        }
                    }
	            }
	        }
	    }
	    else if (isDimension() && getValue() != null)
	    {
	        String dimension = getValue().toString();
	        if (! Util.isEmpty(dimension))
	        {
	            IDimension dim = db.findDimension(dimension);
	            if (dim == null)
	            {
	                throw new DimensionNotFoundException(dimension);
	            }
	        }
	    }

	    // Every check above runs before location, plan type and parent change, so a failed check
	    // leaves those fields untouched.
	    setupForSaveAs();

	    setLocation(db.getApplicationName());
	    setPlanType(db.getName());
	    
	    if (rule != null)
	    {
	        setRuleId(rule.getId());
	        setRuleName(rule.getName());
	    }
	    else
	    {
	        // With a plan type destination the variable ends with no parent, which makes it a plan
	        // type variable.
	        resetParent();
	    }
	}

	private void copyRulePlanTypeToApplicationGlobal(IApplicationService appService,
			final Object destination) throws Exception {
	    // The source plan type is found from this variable's own location and plan type, because
	    // the dimension classes are read from it.
	    IDatabase db = appService.getPlanType( getProductID(), getLocation(), getPlanType() );
	    if (db == null)
	    {
	        throw new PlanTypeNotFoundException(getLocation(), getPlanType());
	    }
	    
	    Product product = db.getApplication().getProduct();

	    // Essbase variables are refused only when the destination is null; copying them to an
	    // application passes.
	    if (isEssbase() && destination == null)
	    {
	        throw new CalcRuntimeException(2132);
	    }
	    else if (isMember() || isMembers())
	    {
	        // change to dimension type

	        String dimension = getDimension();
	        if (! Util.isEmpty(dimension))
	        {
	            IDimension dim = db.findDimension( dimension );
	            if (dim == null)
	            {
	                throw new DimensionNotFoundException(dimension);
	            }

	            // The dimension name is replaced by its dimension type. A type the product does
	            // not know raises error 2191.
	            String type = validateDimensionType(product, db.getApplication(), dim.getDimensionClass(), true);
	            setDimension(null);
	            setDimensionType(type);
	        }
	    }
	    else if (isCrossDim() || isMemberRange())
	    {
	        // change to dimension type

	        VariablePrompt prompts[] = getCellReference().getPrompts();
	        if (! Util.isEmpty(prompts))
	        {
	            List<VariablePrompt> list = ArrayListCache.getArrayList();

	            for (int i = 0; i < prompts.length; i++)
	            {
	                VariablePrompt prompt = prompts[i];
	                Dimension dm = prompt.getDimension(); 
	                if (dm != null)
	                {
	                    IDimension dim = db.findDimension(dm.getName());
	                    if (dim != null)
	                    {
	                        // Here an unknown type returns null instead of throwing, and such
	                        // prompts are dropped. Kept prompts hold a type and an empty name.
	                        String type = validateDimensionType(product, db.getApplication(), dim.getDimensionClass(), false);

	                        // add to new prompts only if valid type
	                        if (type != null)
	                        {
	                            dm.setType(type);
	                            dm.setName("");

	                            list.add(prompt);
	                        }
	                    }
	                }
	            }
	            getCellReference().setPrompts(list);

	            ArrayListCache.releaseList(list);
	        }
	    }
	    else if (isNumeric() || isInteger())
	    {
	        if (getLimit() instanceof SmartListLimit)
	        {
	            SmartListLimit limit = (SmartListLimit) getLimit();
	            String name = limit.getName();
	            
	            if (! Util.isEmpty(name))
	            {
	                // A smart-list limit cannot go fully global. An application destination must
	                // define a smart list of the same name; other destinations are not checked.
	                if (destination == null)
	                {
	                    throw new CalcRuntimeException(2190);
	                }
	                else if (destination instanceof IApplication)
	                {
	                    IApplication app = (IApplication)destination;
	                    if (app.getSmartList(name) == null)
	                    {
	                        throw new CalcRuntimeException(2188, name);
	                    }
	                }
	            }
	        }
	    }
	    else if (isDimension() && getValue() != null)
	    {
	        // change to dimension type

	        String dimension = getValue().toString();
	        if (! Util.isEmpty(dimension))
	        {
	            IDimension dim = db.findDimension(dimension);
	            if (dim == null)
	            {
	                throw new DimensionNotFoundException(dimension);
	            }

	            // The dimension value itself is replaced by the dimension type text.
	            String type = validateDimensionType(product, db.getApplication(), dim.getDimensionClass(), true);
	            setValue(type);
	        }
	    }

	    setupForSaveAs();

	    if (destination instanceof IApplication)
	        setLocation(((IApplication) destination).getName());
	    else
	        setLocation("");

	    setPlanType("");

	    resetParent();
	}

	private void copyAppGlobalToPlanTypeRule(IApplicationService appService,
			final Object destination) throws Exception {
	    IDatabase db = null;
	    RuleBean rule = null;
	    // A rule destination finds its plan type through the service; an IDatabase destination is
	    // used directly.
	    if (destination instanceof RuleBean)
	    {
	        rule = (RuleBean) destination;
	        db = appService.getPlanType( rule.getProductID(), rule.getLocation(), rule.getPlanType());
	    }
	    else
	    {
	        db = (IDatabase)destination;
	    }

	    if (db == null)
	    {
	        throw new PlanTypeNotFoundException(rule.getLocation(), rule.getPlanType());
	    }
	    
	    if (isEssbase() && rule != null)
	    {
	        throw new CalcRuntimeException(2132);
	    }
	    else if (isMember() || isMembers())
	    {
	        // change to dimension

	        String dimension = getDimensionType();
	        if (! Util.isEmpty(dimension))
	        {
	            // The stored dimension type is resolved to the dimension of that type in the
	            // target plan type, and that dimension's name replaces the type.
	            IDimension dim = db.findDimensionByType( dimension );
	            if (dim == null)
	            {
	                throw new DimensionNotFoundException(dimension);
	            }
	            
	            setDimension(dim.getName());
	            setDimensionType(null);
	        }
	    }
	    else if (isCrossDim() || isMemberRange())
	    {
	        // change to dimension

	        VariablePrompt prompts[] = getCellReference().getPrompts();
	        if (! Util.isEmpty(prompts))
	        {
	            List<VariablePrompt> list = ArrayListCache.getArrayList();

	            for (int i = 0; i < prompts.length; i++)
	            {
	                VariablePrompt prompt = prompts[i];
	                Dimension dm = prompt.getDimension(); 
	                if (dm != null)
	                {
	                    // Each prompt's type is turned back into a dimension name. Prompts whose
	                    // type has no dimension in the plan type are dropped.
	                    IDimension dim = db.findDimensionByType(dm.getType());
	                    if (dim != null)
	                    {
	                        dm.setName(dim.getName());
	                        dm.setType("");

	                        list.add(prompt);
	                    }
	                }
	            }

	            getCellReference().setPrompts(list);

	            ArrayListCache.releaseList(list);
	        }
	    }
	    else if (isNumeric() || isInteger())
	    {
	        if (getLimit() instanceof SmartListLimit)
	        {
	            SmartListLimit limit = (SmartListLimit) getLimit();
	            String name = limit.getName();
	            
	            if (! Util.isEmpty(name))
	            {
	                // Only the smart-list dimension is checked here; its values are not checked.
	                IDimension dim = db.getApplication().findDimension(name);
	                if (dim == null)
	                {
	                    throw new DimensionNotFoundException(name);
	                }
	            }
	        }
	    }
	    else if (isDimension() && getValue() != null)
	    {
	        // change to dimension

	        String dimension = getValue().toString();
	        if (! Util.isEmpty(dimension))
	        {
	            // The value holds a dimension type here and is replaced by the matching
	            // dimension's name.
	            IDimension dim = db.findDimensionByType(dimension);
	            if (dim == null)
	            {
	                throw new DimensionNotFoundException(dimension);
	            }

	            setValue(dim.getName());
	        }
	    }

	    setupForSaveAs();

	    setLocation(db.getApplicationName());
	    setPlanType(db.getName());
	    
	    if (rule != null)
	    {
	        setRuleId(rule.getId());
	        setRuleName(rule.getName());
	    }
	    else
	    {
	        resetParent();
	    }
	}

	private void copyAppGlobalToAppGlobal(IApplicationService appService,
			final Object destination) throws Exception {
	    if ( !isMemberRange() && !isDataRange() )
		        return;
		        
	    if (destination instanceof IApplication == false)
	        return;
	    
	    IApplication app = (IApplication) destination;
	    IDimension[] actualDims = app.filterExcludedDimensions(null);
	    if (isDataRange())
	    {
	        // Data ranges also drop dimensions whose isExcluded is true.
	        actualDims = orderDimensionsForDataRange(actualDims);
	    }
	    Dimension[] sourceDims = Dimension.getDimensions(getRange());
	    int sourceDimLength = sourceDims.length;
	    List<Dimension> destDims = ArrayListCache.getArrayList(actualDims.length);
	    Dimension sourceDim;
	    String sourceDimName;
	    Dimension destDim;
	    String dimName;
	    // Rebuilds the range in the destination's dimension order, matching names without regard
	    // to case, and drops source dimensions the application lacks. With destination dimensions
	    // Account, Entity, Period and a source range of Period, Account, Scenario, the result is
	    // Account, Period.
	    for (int i=0; i<actualDims.length; i++)
	    {
	        dimName = actualDims[i].toString();
	        for (int j=0;j<sourceDimLength;j++)
	        {
	        sourceDim = sourceDims[j];
	        sourceDimName = sourceDim.getName();
	        if (dimName.equalsIgnoreCase(sourceDimName))
	        {
	            destDim = sourceDim;
	            
	            destDims.add(destDim);
	            
	            break;
	            }
	        }
	    }
	    
	    // toArray copies the entries, so the pooled list can be released afterwards.
	    setRange(Dimension.createDimensionsExpression(destDims.toArray(new Dimension[destDims.size()])));
	    ArrayListCache.releaseList(destDims);
	}

	private String validateDimensionType(Product product, IApplication application,
	                                     String dimType, boolean throwExcep)
	{
	    // Keeps the original text for the error message, because dimType is overwritten by the
	    // lookup result.
	    String s = dimType;
	    
	    // Yields the product's resolved type, or null for an unknown type when throwExcep is
	    // false.
	    if ( (dimType = product.existDimensionType( application, dimType )) == null )
	    {
	        if ( throwExcep )
	        {
	            throw new CalcRuntimeException(2191, s);
	        }
	    }
	    return dimType;
	}


    /**
     * The limit is not scanned for variables.
     */
    @Override
    public void getVariablesUsed ( VariableScanContext context ) throws Exception
    {
        super.initializeChildren();
        
        if (value != null)
        {
            VariableHelper.parseObjectForVariables(context, value);
        }
        if (range != null)
        {
            VariableHelper.parseObjectForVariables(context, range);
        }
        if (logInfo != null)
        {
            VariableHelper.parseObjectForVariables(context, logInfo);
        }
        if (cellReference != null)
        {
            VariableHelper.parseObjectForVariables(context, cellReference);
        }
    }

    @Override
    public Object replaceVariables(IApplicationService service, Map<Object, Object> vars) throws Exception
    {
        super.initializeChildren();
        
        if ( value != null )
        {
            // Only value is reassigned from the result. The results for range, logInfo and
            // cellReference are discarded, so those objects must be updated in place by the call.
            value = VariableHelper.callReplaceVariables(service, value, vars);
        }
        if ( range != null )
        {
            VariableHelper.callReplaceVariables(service, range, vars);
        }
        if ( logInfo != null )
        {
            VariableHelper.callReplaceVariables(service, logInfo, vars);
        }
        if ( cellReference != null )
        {
           VariableHelper.callReplaceVariables(service, cellReference, vars);
        }
        return this;
    }

    /**
     * Keeps the input order and only drops excluded dimensions.
     */
    private static IDimension[] orderDimensionsForDataRange(IDimension[] dims)
    {
        List<IDimension> dimsList = ArrayListCache.getArrayList(dims.length);
        try
        {
            for (IDimension dim : dims)
            {
                if (! dim.isExcluded())
                {
                    dimsList.add(dim);
                }
            }
            return dimsList.toArray(new IDimension[dimsList.size()]);
        }
        finally
        {
            ArrayListCache.releaseList(dimsList);
        }
    }

    /**
     * Every parent setter in this class routes through here.
     */
    protected void setParentTypeID ( int parentType, int parentId )
    {
        this.parentType = parentType;
        this.parentId = parentId;
    }


    /**
     * Validates the value of the variable when constant.
     * Non-numeric strings are not allowed for Integer, Numeric and Percent types.
     * <p>
     * When applicable the value of the variable bean is set to a validated value.
     * If the value is not valid, an Exception is thrown.
     * 
     * @throws InvalidDefaultValueException when the value is not valid.
     */
    public void validateValue ()
    {
        // We can't validate a null value (no value has been entered yet).

        if (value == null)
        {
            return;
        }

        // Get the string version and return if empty.

        String valString = Util.toString(value);
        // Empty text is always accepted. #MISSING, in any case, is accepted only when allowMissing
        // is set.
        if (valString.length() == 0 || ( isAllowMissing() && valString.equalsIgnoreCase(POUND_MISSING)) )
        {
            return;
        }

        // Validate the value based on the type.

        if (isConstant())
        {
            // Only constant variables are type-checked; variables with other usages pass any
            // value.
            switch(getValueType())
            {
                case TYPE_STRING:
                    return;

                case TYPE_NUMBER:
                case TYPE_INTEGER:
                	// A number or integer with a smart-list limit is not parsed as a number.
                	if (getLimit() instanceof SmartListLimit) {
                		return;
                	}
                	// DO NOT PUT A BREAK HERE because we want to fall through.
                case TYPE_PERCENT:
                    try
                    {
                        // parseDouble accepts forms such as 2.5 or 1e3 for every type in this
                        // group, including integer.
                        Double.parseDouble(valString);
                    }
                    catch ( NumberFormatException e )
                    {
                        throw new InvalidDefaultValueException(valString);
                    }
                    return;

                case TYPE_STRINGASNUMBER:
                    try
                    {
                        // The value is replaced by truncated integer text, so 12.9 is stored as
                        // 12.
                        valString = validateInteger(valString);
                        value = valString;
                        break;
                    }
                    catch ( NumberFormatException e )
                    {
                        throw new InvalidDefaultValueException(valString);
                    }

                case TYPE_DATEASNUMBER:
                    try
                    {
                        // The value is truncated the same way and then must also pass the
                        // date-as-number check.
                        value = validateInteger(valString);
                    }
                    catch ( NumberFormatException e )
                    {
                        throw new InvalidDefaultValueException(valString);
                    }

                    valString = Util.toString(value);
                	if (! Util.isEmpty(valString) && !NumberLimit.validateDateAsNumber(valString))
                	{
                	    throw new InvalidDefaultValueException(valString);
                	}
                    return;

            }
        }

        return;
    }

    
    /**
     * Validates the min and max text of a number limit, normalizing them for
     * integer based types and clearing the limit when it sets no bounds.
     * 
     * @throws InvalidMinMaxException when the min or max is not valid.
     */
    public void validateLimits ()
    {
        // Only NumberLimit instances are handled; other limits are left as they are.
        NumberLimit limit = null;

        if (this.limit instanceof NumberLimit)
        {
            limit = (NumberLimit)this.limit;
        }
        
        if (limit == null)
        {
            return;
        }

        String minText = limit.getMinText();
        String maxText = limit.getMaxText();
        // A limit with neither bound is removed.
        if (Util.isEmpty(minText) && Util.isEmpty(maxText))
        {
            this.limit = null;
            return;
        }

        switch (getValueType())
        {
            // String and dimension variables never keep a number limit.
            case TYPE_STRING:
            case TYPE_DIMENSION:
                this.limit = null;
                return;

            case TYPE_NUMBER:
            case TYPE_INTEGER:
            case TYPE_PERCENT:
                // For these types the bounds are only tested for no-limit and are never written
                // back.
                if (isNoLimitText(minText, maxText))
                {
                    this.limit = null;
                    return;
                }
                break;

            case TYPE_STRINGASNUMBER:
            	try {
            		minText = validateInteger(minText);
            	    }
            	    catch ( NumberFormatException e )
            	    {
            	    	// minText still holds the original text here, because the failed call
            	    	// never assigned it.
            	    	throw new InvalidMinMaxException(minText);
            	    }
            	try {
            		maxText = validateInteger(maxText);
            	    }
            	    catch ( NumberFormatException e )
            	    {
            	    	throw new InvalidMinMaxException(maxText);
            	    }

            	// The zero test runs on the normalized text, so a min of 0.4 and an empty max
            	// become 0 and null, and the limit is removed.
            	if (isNoLimitText(minText, maxText))
            	{
            		this.limit = null;
            		return;
            	}
            	
        		// Normalized bounds are written back; an empty bound is stored as null.
        		limit.setMin(minText);
        		limit.setMax(maxText);
                break;

            case TYPE_DATEASNUMBER:
            	try {
            		minText = validateInteger(minText);
            	    }
            	    catch ( NumberFormatException e )
            	    {
            	    	throw new InvalidMinMaxException(minText);
            	    }
            	try {
            		maxText = validateInteger(maxText);
            	    }
            	    catch ( NumberFormatException e )
            	    {
            	    	throw new InvalidMinMaxException(maxText);
            	    }
            	if (isNoLimitText(minText, maxText))
            	{
            		this.limit = null;
            		return;
            	}
            	
            	// Date bounds must also pass the date-as-number check.
            	if (!Util.isEmpty(minText) && ! NumberLimit.validateDateAsNumber(minText))
            	{
            		throw new InvalidMinMaxException(minText);
            	}
            	if (!Util.isEmpty(maxText) && ! NumberLimit.validateDateAsNumber(maxText))
            	{
            		throw new InvalidMinMaxException(maxText);
            	}
            		
           		limit.setMin(minText);
            	limit.setMax(maxText);
            	break;

            default: 
                break;
        }
        return;
    }
    

    /**
     * Indicates if the variable's value is empty.
     *
     * @return true if value fields are empty, false otherwise.
     */
    public boolean isValueEmpty()
    {
        // This reads the fields directly and does not initialize children first.
        if ( value == null && range == null && logInfo == null && cellReference == null )
            return true;

        if ( value != null && !Util.isEmpty(Util.toString(value)) )
            return false;

        if ( cellReference != null && cellReference.hasValue() )
            return false;

        // A present logInfo or range counts as a value whatever it holds; only value and
        // cellReference are tested for content.
        if ( logInfo != null )
            return false;

        if ( range != null )
            return false;

        return true;
    }
    
    
   /**
    * Determines if the passed in values are empty or zero
    *
    */    
    public boolean isNoLimitText(String min, String max) {
    	
    	// Only the exact texts "0" and "0.0" count as zero, so "0.00" or "-0" keeps the limit.
    	if ((Util.isEmpty(min) || "0".equals(min) ||  "0.0".equals(min)) && 
    		(Util.isEmpty(max) || "0".equals(max) ||  "0.0".equals(max)) )
    					return true;
    	return false;
    }


    /**
     * Null or empty text yields null. Text that NumberLimit.isInteger rejects is parsed as a
     * double and cast to int, which truncates toward zero and saturates: 7.8 gives 7, -7.8 gives
     * -7, 3e10 gives 2147483647. Non-numeric text throws NumberFormatException.
     */
    private String validateInteger ( String text ) throws NumberFormatException
    {
        if (! Util.isEmpty(text))
        {
            if (! NumberLimit.isInteger(text))
            {
                return (String.valueOf((int) Double.parseDouble(text)));
            }
            return (text);
        }
        return (null);
    }


    /**
     * Determines if the item matches at least one of the given variable valueTypes.
     * A null or empty list always returns true.
     * 
     * @param valueTypes the types to compare this item with
     * @return true if this item matches at least one of the given types.
     */
    public boolean isOfValueType ( int[] valueTypes )
    {
        // An empty or null list of types matches any variable.
        if (Util.isEmpty(valueTypes))
        {
            return (true);
        }

        for ( int valueType : valueTypes )
        {
            if (getValueType() == valueType)
            {
                return (true);
            }
        }
        return (false);
    }


    /**
     * Sets the dynamic member parent property.
     * 
     * @param parent parent member name
     */
    public void setDynamicMemberParent ( String parent )
    {
        initializeChildren();
        super.setProperty("dynamicMemberParent", parent);
    }


    /**
     * Gets the dynamic member parent property.
     * 
     * @return parent member name
     */
    public String getDynamicMemberParent ()
    {
        initializeChildren();
        return (super.getProperty("dynamicMemberParent"));
    }


    /**
     * Sets the dimension input mode property to either name or type.
     * The logic here is just to know whether the type or the name
     * field is relevant here.
     * 
     * @param mode mode to set, i.e. "name" or "type"
     */
    public void setDimensionInputMode ( String mode )
    {
        initializeChildren();
        super.setProperty("dimensionInputMode", mode);
    }


    /**
     * Gets the dimension input mode property either name or type.
     * 
     * @return mode of this variable, "type" or "name".
     */
    public String getDimensionInputMode ()
    {
        // An explicit mode wins. Otherwise type mode is inferred when a dimension type is set, and
        // name mode is used when it is not.
        String dimInputMode = super.getProperty("dimensionInputMode");
        if (Util.isEmpty(dimInputMode))
        {
            dimInputMode = (Util.isNotBlank(getDimensionType())) ? DIMENSION_TYPE_MODE : DIMENSION_NAME_MODE;
        }
        return (dimInputMode);
    }


    /**
     * Determines if the dimension input mode is name mode.
     * 
     * @return true if the mode is name, false if mode is type
     */
    public boolean isNameMode ()
    {
        return (DIMENSION_NAME_MODE.equalsIgnoreCase(getDimensionInputMode()));
    }


    /**
     * Sets the dimension input mode property to "name".
     */
    public void setNameMode ()
    {
        super.setProperty("dimensionInputMode", DIMENSION_NAME_MODE);
    }

    
    /**
     * Gets the scope value of this variable bean
     *
     * @return scope of this variable
     */
    public Scope getScopeValue ()
    {
        // The checks run in this order and the last branch catches everything else. Script and
        // formula variables, and any object variable, therefore report RULE.
        if (isGlobalVariable())
        {
            return Scope.GLOBAL;
        }
        else if (isApplicationVariable())
        {
            return Scope.APPLICATION;
        }
        else if (isPlanTypeVariable())
        {
            return Scope.PLANTYPE;
        }
        else
        {
            return Scope.RULE;
        }
    }

    
    /**
     * Created on first use. NameKeyGenerator holds no state and keys only by name, so two beans
     * with the same name share a key.
     */
    public static IKeyGenerator<String, VariableBean> getNameKeyGenerator()
    {
        if (nameGenerator == null)
            nameGenerator = new NameKeyGenerator();
        
        return nameGenerator;
    }
    
    public static class NameKeyGenerator implements IKeyGenerator<String, VariableBean>
    {
        @Override
        public String generateKey(VariableBean bean)
        {
            return bean.getName();
        }
    }

    public static String getDateAsStringValue(String value) {
        if (!Util.isEmpty(value)) {
            try {
                // Uses the same truncation as date-as-number output, so 45.6 gives 45. Unparsable
                // text, null and empty are returned unchanged.
                return String.valueOf((long) Double.parseDouble(value));
            } catch (Throwable t) {
                return value;
            }
        }

        return value;

    }
    
} // end class VariableBean
