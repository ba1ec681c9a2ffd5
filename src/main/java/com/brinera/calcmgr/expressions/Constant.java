package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a constant in Calcscript
 * @bean
 */
public class Constant implements IGenerator, Cloneable, Serializable, IVariableHandler, ITextHandler {

    static final long serialVersionUID = -2515863106218903762L;

    /**
     * @field
     */
    public static final int STRING = 0;
    /**
     * @field
     */
    public static final int NUMBER = 1;
    /**
     * @field
     */
    public static final int MEMBER = 2;

    /**
     * Specifies the type of the constant
     * @field
     */
    public int type = STRING;
    /**
     * The actual object
     * @field
     */
    public Object value;

    /**
     * Default constuctor
     */
    public Constant() {
    }

    /**
     * Constructs a constant of the given type
     * @param type
     */
    public Constant(int type) {
        this.type = STRING;
        // Any int is stored. Only 0, 1 and 2 produce a type attribute in the XML.
        this.type = type;
    }

    /**
     * Constructs a constant of the given type and value
     * @param type
     * @param val
     */
    public Constant(int type, Object val) {
        this.type = STRING;
        this.type = type;
        this.value = val;
    }

    /**
     * @return the constant type
     */
    public int getType()
    {
        return this.type;
    }
    
    /**
     * @param type
     */
    public void setType(int type)
    {
        this.type = type;
    }
    
    
    /**
     * @return the constant value
     */
    public Object getValue()
    {
        return this.value;
    }
    
    /**
     * @param val
     */
    public void setValue(Object val)
    {
        this.value = val;
    }

    
    /**
     * Returns the constant as a string
     */
    public String toString() {

        // Unlike Argument, the value is not trimmed, and a null value gives an empty string.
        if (value!=null) return value.toString();
        return "";
    }

    /**
     * Callback function invoked by the utility when generating a CalcScript in a hierarchical tree structure
     * @param parent the parent node (neighbour node on the left)
     * @param buf    the string buffer to hold the CalcScript
     * @return       the string buffer
     */
    public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
        // Constants emit nothing of their own here. The buffer is returned unchanged.
        return buf;
    }

    /**
     * XML Generation
     * @param doc  the XML Document to add the node to
     * @return     the new node created inside the document
     */
    public Element generateXML(Document doc) throws Exception {
        org.w3c.dom.Element node = XmlUtil.createNode(doc, null, "constant");
        // A type other than STRING, NUMBER or MEMBER matches no case, and the element gets no type
        // attribute.
        switch (type) {
            case STRING:
                node.setAttribute("type", "str");
                break;

            case NUMBER:
                node.setAttribute("type", "num");
                break;

            case MEMBER:
                node.setAttribute("type", "member");
                break;
        }
        // A string becomes the element's text, and other values are serialized as child nodes. A
        // null value leaves the element empty.
        if (value != null) {
            if (value instanceof String)
                XmlUtil.createTextNode(doc, node, value.toString());
            else
                XmlUtil.generateXML(node, value, doc);
        }
        return node;
    }

    /**
     * Callback function invoked to locate text within the object hierarchy
     * @param searchContext the search context (parameters)
     * @return              the matching object or null
     */
    public Object findText(SearchContext searchContext) {
        GenericLogger.entering();
        try
        {
            

            // A string value is compared against the filter, and a result of 0 or more returns
            // this constant rather than the string.
            if (value instanceof String) {
                if (searchContext.getFilter().compareTo(value) > -1) {
                    return this;
                } 

                return null;
            }
            // A null value, or one that is neither a string nor a text handler, never matches.
            if (!(value instanceof ITextHandler))
                return null;
            // A nested handler's match is passed up unchanged, so the innermost matching object
            // reaches the caller.
            Object bn = ((ITextHandler) value).findText(searchContext);
            if (bn == null) {
                return null;
            } else {
                return bn;
            }
        } finally
        {
            GenericLogger.exiting();
        }
    }

    /**
     * Callback function invoked by the utility when replacing text within the object hierarchy according to the specified conditions
     * @param context   the replacement context (replacement string, its definition, search string/pattern...)
     */
    public void replaceText(ReplacementContext context) {
        GenericLogger.entering();
        try
        {
            // The value is reassigned because the replacement may return a different object.
            value = BeanUtils.replaceText(value, context);
            
        } finally
        {
            GenericLogger.exiting();
        }
        
    }

    

    /**
     * Applies the template parameters to the value
     */
    public Object applyDTP(DTPContext dtpContext) {
        // Strings are rewritten directly, and other values go through the helper. The result
        // always replaces the stored value.
        if (value instanceof String) {
            value = TemplateHelper.applyDTP(dtpContext, (String) value);
        } else
            value = TemplateHelper.callApplyDTP(dtpContext, value);
        return this;
    }

    /**
     * Replaces the variables within the value
     */
    public Object replaceVariables(IApplicationService appService, Map<Object, Object> variables) throws Exception {
        value = VariableHelper.callReplaceVariables(appService, value, variables);
        return this;
    }

    /**
     * Collects the variables used within the value
     */
    public void getVariablesUsed(VariableScanContext context) throws Exception {
        if (value != null)
            VariableHelper.parseObjectForVariables(context, value);
    }

    /**
     * A cloneable object
     */
    public Object clone() {
        try
        {
            // Object.clone makes a shallow copy, so the clone shares the same value object as this
            // constant.
            Object cln = super.clone();
            return cln;
        } catch (Exception ex)
        {
            
        }
        // If cloning throws, this same instance is returned, so callers may get the original
        // rather than a copy.
        return this;
    }
}
