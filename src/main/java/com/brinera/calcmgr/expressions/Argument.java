package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.beans.VariableScanContext;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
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
 * This is a wrapper around the arguments for the function
 * @bean 
 */
public class Argument implements IGenerator, Cloneable, Serializable, IVariableHandler, ITextHandler {

    static final long serialVersionUID = 532144346008123365L;

    /**
     * Shared zero-length array, usable wherever an empty argument list is needed without
     * allocating a new one.
     */
    public static final Argument EMPTY_ARRAY[] = new Argument[0];

    /**
     * Position of this argument in the function call (-1 if unset)
     * @field
     */
    public int index;
    
    /**
     * The actual value of the argument
     * @field
     */
    public Object arg;
    
    /**
     * Default constructor
     */
    public Argument() {
        // An index of -1 marks an argument whose position in the call has not been set.
        index = -1;
        arg = null;
    }
    
    /**
     * Constructs an argument with the given index
     * @param index
     */
    public Argument(int index) {
        this.index = -1;
        arg = null;
        // The -1 written above is overwritten at once. Any int is accepted here, including
        // negatives.
        this.index = index;
    }
    /**
     * Constructs an argument with the given value
     * @param arg
     */
    public Argument(Object arg) {
        this.index = -1;
        this.arg = null;
        this.arg = arg;
    }

    /**
     * Constructs an argument with the given index and value
     * @param index
     * @param arg
     */
    public Argument(int index, Object arg) {
        this.index = -1;
        this.arg = null;
        this.index = index;
        this.arg = arg;
    }

    /**
     * @param index
     */
    public void setIndex(int index)
    {
        this.index = index;
    }
    
    /**
     * @return the argument index
     */
    public int getIndex()
    {
        return this.index;
    }
    
    /**
     * @return the argument value
     */
    public Object getArgumentObject()
    {
       return this.arg;
    }

    /**
     * @param obj
     */
    public void setArgumentObject(Object obj)
    {
       this.arg = obj;
    }

    /**
     * Returns the argument in string format
     */
    public String toString() {
        // A null value prints as an empty string rather than "null". Non-null values are trimmed,
        // so surrounding spaces never reach the output.
        if (arg == null)
            return "";
        return arg.toString().trim();
    }

    /**
     * Callback function invoked by the utility when generating a CalcScript in a hierarchical tree structure
     * @param parent the parent node (neighbour node on the left)
     * @param buf    the string buffer to hold the CalcScript
     * @return       the string buffer
     */
    public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
        // Arguments emit nothing of their own here. The buffer is returned unchanged.
        return buf;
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
            
            // A plain string is matched directly against the filter. On a match this argument is
            // returned, not the string.
            if (arg instanceof String) {
                // Any comparison result of 0 or more counts as a match.
                if (searchContext.getFilter().compareTo(arg) > -1) {
                    return this;
                } 
                return null;
            }
            // A null value, or a value that is neither a string nor a text handler, never matches.
            if (!(arg instanceof ITextHandler))
                return null;
            // A nested handler's own match is passed up, so the caller gets the innermost matching
            // object.
            Object bn = ((ITextHandler) arg).findText(searchContext);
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
            arg = BeanUtils.replaceText(arg, context);
        } finally
        {
            GenericLogger.exiting();
        }
    }


    

    /**
     * XML Generation
     * @param doc  the XML Document to add the node to
     * @return     the new node created inside the document
     */
    public Element generateXML(Document doc) throws Exception {
        org.w3c.dom.Element node = XmlUtil.createNode(doc, null, "argument");

        // The index is always written as the seq attribute, so an unset index appears as "-1".
        node.setAttribute("seq", "" + index);
        // A null value gives an argument element with no children.
        if (arg != null) {
            XmlUtil.generateXML(node, arg, doc);
        }
        return node;
    }
    

    /**
     * Applies the template parameters to the argument value
     */
    public Object applyDTP(DTPContext dtpContext) {
        // Strings are rewritten directly, and other values go through the helper. Either way, the
        // result replaces the stored value.
        if (arg instanceof String) {
            arg = TemplateHelper.applyDTP(dtpContext, (String) arg);
        } else
            arg = TemplateHelper.callApplyDTP(dtpContext, arg);
        return this;
    }

    public Object replaceVariables(IApplicationService appService, Map<Object, Object> variables) throws Exception {
        arg = VariableHelper.callReplaceVariables(appService, arg, variables);
        return this;
    }

    public void getVariablesUsed(VariableScanContext context) throws Exception {
        if (arg != null)
            VariableHelper.parseObjectForVariables(context, arg);
    }

    /**
     * A cloneable object
     */
    public Object clone()
    {
        // index and arg are set explicitly after the generic copy. The result holds this index and
        // whatever Util.cloneObject returns for arg.
        Argument cln = CloneObject.cloneObject(this);
        cln.index = index;
        cln.arg = Util.cloneObject(arg);
        return cln;
    }
}
