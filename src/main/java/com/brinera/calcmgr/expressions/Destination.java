/*
 * Holds a rule destination as either free-typed user input or a structured value (a Slice,
 * Function or VariableBean), and emits it as CalcScript, XML, search matches and template or
 * variable substitutions. User input takes precedence: when it is set, toString,
 * generateCalcScript and the first step of findText use it ahead of the value. The template,
 * variable-replacement and variable-scan passes visit both fields, while replaceText changes only
 * the user input. isEmpty and trim reach into a non-string value by calling its own isEmpty or
 * trim method reflectively.
 */
package com.brinera.calcmgr.expressions;

import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.DTPContext;
import com.brinera.calcmgr.beans.FormulaBean;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.VariableBean;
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

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Destination representation for rules
 */

public class Destination extends Properties implements IGenerator, IVariableHandler, ITextHandler {

    static final long serialVersionUID = -1863227348069073438L;
    
    /**
     * @field */
    public Object value = null;
    
    /**
     * @field */
    public String user_input = null;

    /**
     * Fetches the value
     */
    public Object getValue() {
        return this.value;
    }

    /**
     * Sets slice as value
     */
    public void setValue(Slice slice) {
        value = slice;
    }

    /**
     * Sets function as value
     */
    public void setValue(Function function) {
        value = function;
    }

    /**
     * Sets variable as value
     */
    public void setValue(VariableBean variable) {
        value = variable;
    }

    
    /**
     * Sets content and takes it as is.
     */
    public void setUserInput(String ip) {
        this.user_input = ip;
    }

    /**
     * Returns the user input content
     */
    public String getUserInput() {
        return this.user_input;
    }


    
    /**
     * Returns the user input, or else the value, as a string
     */
    public String toString() {
        // A non-null user input wins even if it is an empty string, in which case the value is
        // never shown.
        if (this.user_input != null)
            return this.user_input.toString();
        else if (this.value != null)
            return this.value.toString();
        return "";
    }

    /**
     * clone()
     */
    public Object clone() {
        // The value is cloned separately so the copy does not share the Slice or Function tree
        // with the original; the user input string is immutable and can be shared.
        Destination dtn = CloneObject.cloneObject(this);
        dtn.value = Util.cloneObject(this.value);
        dtn.user_input = this.user_input;
        return dtn;
    }

    /**
     * Generates CalcScript
     */
    public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf) {
        boolean addTabs = false;
        // Because this is an if/else-if, a user input that trims to nothing emits no text and also
        // suppresses generation of the value.
        if (this.user_input != null) {
            String dest = this.user_input.toString();

            dest = dest.trim();
            if (dest.length() > 0) {
                // Lines are indented only when the hierarchy reports an enclosing FormulaBean for
                // this node.
                Object fObj = parent.getNearParent(FormulaBean.class);
                if (fObj != null) {
                    addTabs = true;
                } else {
                    addTabs = false;
                }
                int index;
                // Each line is appended with its newline so the buffer can indent every line, not
                // just the first; for example "A\nB" is appended as "A\n" and then "B".
                while ((index = dest.indexOf('\n')) >= 0) {
                    buf.append(dest.substring(0, index + 1), addTabs);
                    dest = dest.substring(index + 1);
                }
                if (dest.length() > 0) {
                    buf.append(dest, addTabs);
                }
            }
        } else if (this.value instanceof IGenerator) {
            ((IGenerator) this.value).generateCalcScript(parent, buf);
        }
        return buf;
    }


    /**
     *  Searches the bean for text
     */
    public Object findText(SearchContext searchContext) {
        GenericLogger.entering();
        try
        {
            // A compareTo result above -1 counts as a match on the user input; the value is
            // searched only when the user input does not match.
            if (searchContext.getFilter().compareTo(user_input) > -1) {
                return this;
            } 
            if (!(this.value instanceof ITextHandler)) {
                return null;
            }
            Object bn = ((ITextHandler) this.value).findText(searchContext);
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
     *  Find and Replace
     */
    public void replaceText(ReplacementContext context) {
        GenericLogger.entering();
        try
        {
            // Only the user input is rewritten; the value is left as it is, and the result is cast
            // back to String.
            user_input = (String) (BeanUtils.replaceText(user_input, context));
        } finally
        {
            GenericLogger.exiting();
        }
    }

    

    /**
     *  Converts a destination to XML; the child nodes are the user input
     *  and/or the serialized value
     */
    public Element generateXML(Document doc) throws Exception {
        org.w3c.dom.Element node = XmlUtil.createNode(doc, null, "destination");
        // The user input is written as a "user_inp" child, and the value, when present, follows as
        // its own serialized child, so both can appear.
        if (this.user_input != null)
            XmlUtil.createTextNode(doc, node, "user_inp", this.user_input);
        if (this.value != null)
            XmlUtil.generateXML(node, this.value, doc);
        return node;
    }

    /**
     * Applies the template parameters to the user input and value
     */
    public Object applyDTP(DTPContext dtpContext) {
        if (this.user_input != null) {
            this.user_input = TemplateHelper.applyDTP(dtpContext, this.user_input);
        }
        // String values go through the text substitution directly; any other value is handed to
        // callApplyDTP, which receives it even when it is null.
        if (this.value instanceof String) {
            this.value = TemplateHelper.applyDTP(dtpContext, (String)this.value);
        } else {
            this.value = TemplateHelper.callApplyDTP(dtpContext, this.value);
        }
        return this;
    }

    /**
     * Replaces the variables within the user input and value
     */
    public Object replaceVariables(IApplicationService appService, Map<Object, Object> variables) throws Exception {
        // Both fields are passed through, with the user input result cast back to String.
        this.user_input = (String) VariableHelper.callReplaceVariables(appService, this.user_input, variables);
        this.value = VariableHelper.callReplaceVariables(appService, this.value, variables);
        return this;
    }

    /**
     * Collects the variables used within the user input and value
     */
    public void getVariablesUsed(VariableScanContext context) throws Exception {
        if (this.user_input != null) {
            VariableHelper.parseObjectForVariables(context, this.user_input);
        }
        if (this.value != null) {
            VariableHelper.parseObjectForVariables(context, this.value);
        }
    }

    
    /**
     * Checks if this is an empty destination
     */
    public boolean isEmpty() {
        // Whitespace-only user input counts as empty; for example, user input "  " with a null
        // value yields true.
        if (this.user_input != null && this.user_input.trim().length() != 0) return false;
        if (this.value != null) {
            if (this.value instanceof String) {
                if ((((String) this.value).trim().length()) != 0)
                    return false;
            } else {
                // The default of TRUE means a value whose isEmpty call fails or is missing is
                // treated as empty.
                Boolean b = Boolean.TRUE;
                try {
                    b = (Boolean) Util.invokeMethod(this.value, "isEmpty");
                } catch (Throwable t) {
                }
                if (!b)
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Trims spaces from the content
     */
    public Destination trim() {
        if (this.user_input != null) {
            this.user_input = this.user_input.trim();
        }
        if (this.value != null) {
            try {
                // Trimming of the value is delegated to its own trim method; a value without one,
                // or whose call throws, is left unchanged.
                Util.invokeMethod(this.value, "trim");
            } catch (Throwable t) {
            }
        }
        return this;
    }
}
