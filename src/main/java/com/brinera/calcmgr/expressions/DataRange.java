package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IVariableHandler;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents a dimension with its value or variable
 * @bean
 */
public class DataRange implements Cloneable, Serializable, IVariableHandler {

    static final long serialVersionUID = -8561400523199326739L;

    /**
     * Represents an empty array of this range
     */
    public static final DataRange EMPTY_ARRAY[] = new DataRange[0];

    /**
     * The dimension mapping to this range
     * @field
     */
    public String dimension;
    
    /**
     * Corresponding value (if present)
     * @field
     */
    public Object value;
    
    /**
     * The variable representing the mapping of the dimension (if present)
     * @field
     */
    public String variable;
    
    /**
     * Comments associated with this range
     * @field
     */
    public String comment;
    
    /**
     * Flag indicating if the user will be prompted for the dimension while creating the calcscript
     * @field
     */
    public boolean prompt = false;
    
    /**
     * Default constructor
     */
    public DataRange() {
    }

    /**
     * Flag indicating if the user will be prompted for the dimension while creating the calcscript
     */
    public boolean isPrompt() {
        return prompt;
    }

    /**
     * Setter function
     */
    public void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }

    
    /**
     * Getter method
     */
    public String getDimension() {
        // The getters turn null into "", so callers never see null even though the fields
        // themselves can be null.
        if (dimension == null) {
            return "";
        } else {
            return dimension;
        }
    }

    /**
     * Getter method
     */
    public Object getValue() {
        // A null value reads back as the empty string, not null.
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    
    /**
     * Getter method
     */
    public String getVariable() {
        if (variable == null) {
            return "";
        } else {
            return variable;
        }
    }

    /**
     * Getter method
     */
    public String getComment() {
        if (comment == null) {
            return "";
        } else {
            return comment;
        }
    }

    
    /**
     * Setter method
     */
    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    
    /**
     * Setter method
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Appends a value, comma separated, to the existing value
     */
    public void addValue(Object value_) {
        // Null or empty input is ignored. Example: with value "Jan", addValue("Feb") gives
        // "Jan,Feb". A non-string value becomes a string after the first append.
        if (value_ == null || Util.isEmpty(value_.toString()))
            return;
        // An empty current value is replaced outright, so the result never starts with a comma.
        if (value == null || Util.isEmpty(value.toString()))
            value = value_;
        else
            value = value + "," + value_.toString();
    }

    /**
     * Setter method
     */
    public void setVariable(String variable) {
        this.variable = variable;
    }

    /**
     * Setter method
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Collects the variables used by this range
     */
    public void getVariablesUsed(VariableScanContext context) throws Exception {
        // The variable is reduced to its name before it is recorded in the context.
        if (!Util.isEmpty(variable))
            context.addVariable(VariableHelper.getNameFromVariable(variable));
        if (value != null)
            VariableHelper.parseObjectForVariables(context, value);
    }

    /**
     * Replaces the variables within the value
     */
    public Object replaceVariables(IApplicationService service, Map<Object, Object> variables) throws Exception {
        if (value != null)
            value = VariableHelper.callReplaceVariables(service, value, variables);
        return this;
    }

    /**
     * Resets dimension, value, variable and comment
     */
    public void clear() {
        // prompt is left as it was.
        this.dimension = null;
        this.value = null;
        this.variable = null;
        this.comment = null;
    }

    /**
     * Creates a map of the ranges keyed by dimension
     * @param range 
     */
    public static Map<String, DataRange> createMap(DataRange range[]) {
        Map<String, DataRange> map = new CHashMap<String, DataRange>();
        // Null or empty input gives an empty map, never null.
        if(Util.isEmpty(range)) return map;
        for (int i = 0; i < range.length; i++) {
            DataRange dm = range[i];
            // Entries are keyed by getDimension, so a null dimension is stored under "". A later
            // range with the same dimension replaces an earlier one.
            map.put(dm.getDimension(), dm);
        }
        return (map);
    }
    /**
     * A cloneable object
     */
    public Object clone()
    {
        // Copying is handed entirely to CloneObject with the flag set to true.
        DataRange dtn = CloneObject.cloneObject(this, true);
        return dtn;
    }
}
