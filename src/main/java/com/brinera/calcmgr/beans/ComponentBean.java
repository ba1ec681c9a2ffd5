package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;

import java.awt.Dimension;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * class for components Bean 
 */
public abstract class ComponentBean extends CoreBean
{
    static final long serialVersionUID = 5275545153541309682L;
    public static final ComponentBean[] EMPTY_ARRAY = new ComponentBean[0];
    
    /** Constant representing the component type SCRIPT */
    public static final int SCRIPT_COMPOMENT =  8;

    /** Constant representing the component type LOOP */
    public static final int LOOP_COMPOMENT =  10;

    /** Constant representing the component type IF */
    public static final int IF_COMPOMENT =  9;

    /** Constant representing the component type FORMULA */
    public static final int FORMULA_COMPOMENT =  11;

    /** Constant representing the component type ASOALLOC */
    public static final int ASOALLOC_COMPOMENT =  24;

    /** Constant representing the component type MBRBLOCK */
    public static final int MBRBLOCK_COMPOMENT =  26;

    /** Script Tag constant to mark start of component */
    public static final String START_COMPONENT = "STARTCOMPONENT:";

    /** Script Tag constant to show the componnet caption */
    public static final String CAPTION = "CAPTION:";

    /** Script Tag constant to mark end of component */
    public static final String END_COMPONENT = "ENDCOMPONENT";

    /** Script Tag constant to mark a disabled component */
    public static final String START_DISABLED = "DISABLED:true";

    /** Member condition to store the DTP conditional info */
    protected Object condition = null; // can be string or expression in case of dtp components 

    /** member variable to store if debugging is enabled for the component */
    protected boolean isDebug = true;
    
    /**
     * Default Constructor
     */
    protected ComponentBean()
    {
    }

    /**
     * Create and write the StartComponent tag for the formula element
     * @param buf - CalcScriptStringBuffer to write to
     * @param type - type of the object
     */
    protected void startComponent(CalcScriptStringBuffer buf, String type)
    {
        // Every tag below is written only when the buffer generates comments; endComponent uses
        // the same guard, so the disabled counter stays balanced.
        if (buf.isGenerateComments())
        {
            // ID and NAME lines appear only for a positive id.
            if (this.getId() > 0)
            {
                buf.addSystemCommentLine("ID:"+getId());
                buf.addSystemCommentLine("NAME:"+getName());
            }
            // Order of the lines is ID, NAME, CAPTION, DISABLED, then the STARTCOMPONENT tag.
            addCaption(buf);
            addDisabled(buf);
            buf.addSystemCommentLine(START_COMPONENT + type);
            // Must be paired with the decrement in endComponent; the buffer keeps a nesting count
            // of disabled components.
            if (isDisabled())
            {
                buf.incrementDisabled();
            }
        }
    }

    /**
     * Create and write the componet caption into CalcScriptStringbuffer 
     * @param buf - CalcScriptStringBuffer to write to
     */
    protected void addCaption(CalcScriptStringBuffer buf)
    {
        if (buf.isGenerateComments())
        {
            String caption = getCaption();         
            // Null or empty captions write no CAPTION line.
            if ( caption != null && caption.length() > 0 ) 
            {
                buf.addSystemCommentLine(CAPTION + caption);
            }
        }
    }

    /**
     * Write the disabled tag into CalcScriptStringbuffer if the component is disabled
     * @param buf - CalcScriptStringBuffer to write to
     */
    protected void addDisabled(CalcScriptStringBuffer buf)
    {
        if (buf.isGenerateComments() && isDisabled())
        {
            buf.addSystemCommentLine(START_DISABLED);         
        }
    }

    /**
     * Create and write the end component tag into CalcScriptStringBuffer
     * @param buf - CalcScriptStringBuffer to write to
     */
    protected void endComponent(CalcScriptStringBuffer buf)
    {
        if (buf.isGenerateComments())
        {
            buf.addSystemCommentLine(END_COMPONENT);
            // Undoes the increment made in startComponent for the same disabled component.
            if (isDisabled())
            {
                buf.decrementDisabled();
            }
        }
    }

    /**
     * Internal method to evaluate the conditiona expression for component. It may not 
     * apply to all components.
     * @param prompts prompts used for substitution for evaluation
     * @param outlineSrc outline source used for evaluation
     * @return conditional evaluation status
     * @throws Exception thrown if evaluation fails
     */
    protected boolean evaluateDTP(Map<String,TemplatePrompt> prompts, IOutlineSource outlineSrc) throws Exception
    {
        Expression cond = getConditionExpression();
        // A String condition, or none, evaluates to false; only an Expression condition is
        // evaluated.
        if (cond != null)
        {
            return TemplateWizardHelper.evalStepCondition((Expression)condition, prompts, outlineSrc);
        }
        return false;
    }

    /**
     * Method to retrieve the condition for the component 
     * @return Object representing the condition expression
     */
    public Object getCondition()
    {
        return this.condition;
    }

    /**
     * Return the condition as Expression; Used by template wizard
    * @return Expression
    */
    public Expression getConditionExpression()
    {
        // A String condition gives null here even though getCondition returns it.
        if (condition instanceof Expression)
        {
            return (Expression)condition;
        }
        else
        {
            return null;
        }
    }

    /**
     * Set teh condition for the component
     * @param cond condition expression (can be string or Expression)
     */
    public void setCondition(Object cond)
    {
        this.condition = cond;
    }
    /**
     * Generate the condition XML under the given parent node
     * 
     * @param doc {@link Document}
     * @param parent {@link Element}
     * @throws Exception
     */
    protected void generateConditionXML(Document doc, Element parent) throws Exception {

        // With no condition no "test" node is created at all.
        if (condition != null) {
            Element tNode = XmlUtil.createNode(doc, parent, "test");
            XmlUtil.generateXML(tNode, condition, doc);
        }
    }

    /**
     * Internal method to calculate the component size
     * @param currentSize - current size of the object
     * @return Dimension representing the size
     */
    protected Dimension calculateObjectSize(Dimension currentSize )
    {
        // Any parse failure, such as a non-numeric width, is swallowed and the current size is
        // kept.
        try
        {
            String width = getProperty("display_width");
            String height = getProperty("display_height");
            // Both properties must be non-empty; with "120" and "40" the result is 120x40.
            if (!Util.isEmpty(width ) && !Util.isEmpty(height))
            {
                return new Dimension(Integer.parseInt(width), Integer.parseInt(height));
                
            }               
        }
        catch(Throwable th)
        {
            // ignore
        }
        return currentSize;
    }
    
    @Override
    public void setObjectType(int objectType) 
    {
        // Only the six component type constants are accepted; any other value throws
        // CalcRuntimeException 2151 and the type is left unchanged.
        switch (objectType) 
        {
        case SCRIPT_COMPOMENT:
        case IF_COMPOMENT:
        case LOOP_COMPOMENT:
        case FORMULA_COMPOMENT:
        case MBRBLOCK_COMPOMENT:
        case ASOALLOC_COMPOMENT:
            {
            super.setObjectType(objectType);
            return; 
            }
        default:
        {
            if ( (objectType != FORMULA_COMPOMENT) && (objectType != SCRIPT_COMPOMENT) )
            {
                throw new CalcRuntimeException(2151, 
                        new Object[] {getName(), RepoObjTypes.getObjectType(objectType)});
            }
        }
        
        }
    }
    
    @Override
    public Object clone() 
    {
        ComponentBean clone = (ComponentBean) super.clone();
        // Replaces the condition reference taken by super.clone() with the result of
        // Util.cloneObject.
        clone.condition     = Util.cloneObject(condition);
        
        return clone;
    }
    
    protected void addDebugCall(CalcScriptStringBuffer buf, int action, String tileKey)
    {
        // For action 2 and tile key "t1" this writes @JDebug(2,<prefix>"t1"); where the prefix
        // comes from the buffer.
        buf.append("@JDebug", false);        
        buf.append("(", false);
        buf.append(String.valueOf(action), false);
        buf.append(",", false);
        buf.append(buf.getDebugFuncPrefix(), false);
        buf.append("\"", false);
        buf.append(tileKey,false);
        buf.append( "\");", false);
    }
    /**
     * @return the isDebug
     */
    protected boolean isDebug() 
    {
        return isDebug;
    }

    /**
     * @param debug the isDebug to set
     */
    protected void setDebug(boolean debug) 
    {
        this.isDebug = debug;
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.beans.CoreBean#findText(com.brinera.calcmgr.common.SearchContext)
     */
    @Override
    public Object findText(SearchContext searchContext) 
    {
        GenericLogger.entering();
        try 
        {
            // A match on the basic properties returns this component before the condition is
            // searched.
            if (searchContext.isSearchBasicProperties() && super.findText(searchContext) != null) 
            {
                return this;
            }
            // A String condition matches when the filter's compareTo result is -1 or more.
            if (condition instanceof String) 
            {
                if (searchContext.getFilter().compareTo(condition) > -1) 
                    return this;
                return null;
            } 
            else if (condition instanceof ITextHandler) 
            {
                // For an Expression or other ITextHandler condition, whatever it finds is
                // returned, not this component.
                Object bn = ((ITextHandler) condition).findText(searchContext);
                if (bn == null) {
                    return null;
                }
                return bn;
            } 
            else 
            {
                return null;
            }
        } 
        finally 
        {
            GenericLogger.exiting();
        }
    }
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.beans.CoreBean#replaceText(com.brinera.calcmgr.common.ReplacementContext)
     */
    @Override
    public void replaceText(ReplacementContext context) 
    {
        GenericLogger.entering();
        try 
        {
            super.replaceText(context);
            // The condition is reassigned, so a replacement may hand back a different object.
            this.condition = BeanUtils.replaceText(condition, context);
        }
        finally 
        {
            GenericLogger.exiting();
        }
    }

    /**
     * Set or clear the "use_dtp" property of the component
     * @param useDtp true to mark the component as using DTP
     */
    public void setDtpUsed(boolean useDtp) 
    {
        // False passes null rather than "false".
        if (useDtp)
            setProperty("use_dtp", "true");
        else 
            setProperty("use_dtp", null);
    }    
}
