package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.DTPNotFoundException;
import com.brinera.calcmgr.excp.NoDTPAssociatedException;
import com.brinera.calcmgr.excp.NoDTPValueAssociatedException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.FormualeTagHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	Manages IF/ELSEIF/... formulas.
 *   Used as a node in the model tree.
 *   Note- this is a model bean
 *
 */
public class FormulaComponentBean extends ComponentBean 
{
	static final long serialVersionUID = 5685407554375888962L;

    
    /**
     * Cleared at the start of each generateCalcScript. If it is non-empty once all children have
     * generated, the member block is closed before the component ends.
     */
    protected transient String memberBlock = null;    
    /**
     * Non-zero means an IF chain is still open after the children and needs an ENDIF.
     */
    protected transient int lastConditionType;	
    
    
    // dimensionality of the formula
    protected transient IDimension[] dims;
	/**
	 * Shared by all instances. getNextTempId decrements it before returning, so the ids handed out
	 * are -1, -2, -3 and so on, always below zero.
	 */
	protected static int tempFormulaId = 0;
	
	private static final String FORMULA_TAG = "FORMULA";
    /**
	 * Constructor
	 */
	protected FormulaComponentBean()	
	{
		setObjectType(11);
        
	}

	@Override
	protected boolean isValidChild(Object child)
	{
		// Only ConditionFormulae may be children. Anything else throws instead of returning false,
		// so getFormulaes can cast every child.
		if (!(child instanceof ConditionFormulae))
		{
			throw new IllegalArgumentException(); // not valid child
		}
		
		return super.isValidChild(child);
	}

	@Override
	/**
	 * we read our infomation directly from body.
	 */
	protected void readChildren()
	{
        try
        {
            // Any failure while parsing the body is logged and not rethrown, so callers of
            // readChildren never see a parse error.
            importXML(getBody());
        }
        catch (Throwable t)
        {
			GenericLogger.getLogger().logStackTrace(t);
        }
	}
	
	public ConditionFormulae[] getFormulaes()
	{
		ConditionFormulae[] formulaes = new ConditionFormulae[getChildCount()];
		for (int i = 0; i < formulaes.length; ++i)
		{
			formulaes[i] = (ConditionFormulae)getChild(i);
		}
		return formulaes;
	}

	/**
	 * The pooled list is copied into a new array before it is released in finally, so the result
	 * never shares storage with the cache.
	 */
	public FormulaBean[] getFormulas()
	{
        List<FormulaBean> list = ArrayListCache.getArrayList();
        
        try
        {
            ConditionFormulae[] formulaes = getFormulaes();
		
            for (int i = 0; i < formulaes.length; ++i)
            {
                Util.addToList(list, formulaes[i].getFormulas());
            }
		
                return list.toArray(new FormulaBean[list.size()]);
        }
        finally
        {
            ArrayListCache.releaseList(list);
        }
        
    }

	/**
	 * initialize the object from xml node
	 * 
	 * @param xml
	 *            the xml DOM node
	 */
	public void importXML(Object xml) throws Exception
	{
		// Empty input changes nothing, not even the display label.
		if (Util.isObjectEmpty(xml))
        {
			return;
		}

		GenericLogger.entering();		

		try
		{
            // properties
            super.resetDisplayLabel();
        
            FormualeTagHandler handler = new FormualeTagHandler(this);
            XmlUtil.parse(handler, xml);
            handler.dispose();
		}
		finally
		{
			GenericLogger.exiting();
		}
	}
	

    //
    // IXMLGenerator implementation
    //
    
	/**
	 * generate xml node
	 */
    @Override
	public Element generateXML(Document doc) throws Exception
	{		
		// Children are loaded from the body first, so the formulae node is written from parsed
		// content.
		super.initializeChildren();
		Element node = XmlUtil.createNode(doc, null, "component");
		node.setAttribute("type", "formula");
		
		// properties

		XmlUtil.createPropertiesNodes(this, node);

        generateConditionXML(doc, node);
		
		// ConditionFormulae
		Element e = XmlUtil.createNode(doc, node, "formulae");
		XmlUtil.createChildNodes(doc, e, getChildren());

		return node;
	}
	    
	/**
	 * Apply DTP Value 
	 * 
	 * @param dtpContext
	 */	
	@Override
	public Object applyDTP(DTPContext dtpContext)
	{
        // An empty bean is returned unchanged even if disabled. A disabled bean is dropped by
        // returning EMPTY_OBJECTS. A DTP assignment copies prompt values and yields nothing.
        Object[] children = getChildren();
		if (Util.isEmpty(children))
		{
			return this;
		}
		
        
        if (isDisabled())
        {
			return Util.EMPTY_OBJECTS;
        }
        
		Map<String, TemplatePrompt> prompts = dtpContext.getPrompts();
		IOutlineSource outline = dtpContext.getOutline();        
        
        if (!isDTPAssignment())
        {
		// Stays true if evaluateDTP throws, so every failure below leaves the formula enabled.
		boolean flowEnabled = true; // default to being enabled
		        
        if (isDTPUsed())
        {
            // if this formula has an attached DTP, check its value.
            // if the value is False, we want to disable this bean 
            // and all of it's children.  
            
            
            // place inside a try/catch as an exception can be thrown for
            // any number of reasons like type of outline etc
            // we want any exceptions to eat and assume its enabled
            try
            {
                flowEnabled = evaluateDTP(prompts, dtpContext.getOutline());
         
                        if (TemplatePrompt.isDebug(prompts))
                {
					// keep the node and use the evaluated value as its flow state.
					// We need to take this path in design studio so node will be selected and so we can debug
                        }
                        else
                        {
                    if (!flowEnabled)
                    {
						return Util.EMPTY_OBJECTS;
                    }
                }
            }
            catch (NoDTPAssociatedException x)
            {
                // constant value.  
            }
            catch (NoDTPValueAssociatedException x)
            {
                // no value for prompt.  Assume its either undefined or empty string
                // we will assume empty string so we can process
                // success.  Assume flow = true
            }
            catch (DTPNotFoundException x)
            {
                // something has gone wrong!  Assume its true
            }
            catch (Exception x)
            {
                // something has gone wrong!  Assume its true
            }
        }

		// set the current node to be enabled/disabled, depending on its
		// formula
		setFlowEnabled(flowEnabled);
		
		// recurse and apply DTP to children.
		for (int i = 0; i < children.length; ++i)
		{
            // Children that are not ConditionFormulae are skipped.
            if (ConditionFormulae.class.isInstance(children[i]))
            {
				((ConditionFormulae)children[i]).applyDTP(dtpContext);
			}
		}

		return this;
	}
	else
	{
		// Assignments always flow, even when nothing is copied.
		setFlowEnabled(true);
		
		// In debug the node is kept and no prompt values are copied.
		if (TemplatePrompt.isDebug(prompts))
		{
			return this;
		}
		
		// Its a DTP Assignment, so what we want to do here is set the
		// value of the destination to the value of the source.  We will always
		// flow branches in DTP Assignment so design users can see whats going on.
		// children[0] is expected to be a ConditionFormulae.
		ConditionFormulae cf = (ConditionFormulae)children[0];
		// Only the first child is read. Any further children are ignored.
		FormulaBean[] beans = cf.getFormulas();
		
		if (Util.isEmpty(beans))
		{
			return Util.EMPTY_OBJECTS;
		}
		
		for (FormulaBean fb : beans)
		{
			
			String destin = Util.toString(fb.getDestination());
			String src = Util.toString(fb.getSource());
			
			
			// Formulas with no destination are skipped.
			if (!Util.isEmpty(destin))
			{
				destin = TemplateHelper.getNameFromDTP(destin);
				TemplatePrompt dtnPrompt;
				
				// An unknown destination prompt name is skipped silently.
				if ((dtnPrompt = prompts.get(destin)) != null)
				{
					// if we have a DTP behind the src.  get the value instead
					String source = TemplateHelper.getNameFromDTP(src);
					TemplatePrompt srcPrompt;
					
					// A source that names a prompt copies that prompt's value directly.
					if ((srcPrompt = prompts.get(source)) != null)
					{
						// we have a prompt behind the value of src
						// update the value
						try
						{
							dtnPrompt.copyPromptValue(srcPrompt, prompts, outline);
						}
						catch (Throwable t)
						{
							GenericLogger.logStackTrace(t);
						}
					}
				
					else
					{
						
						source = src;
						
						// RestrictedPrompt gets the raw source text, with no function evaluation
						// or DTP substitution.
						if (!(dtnPrompt instanceof RestrictedPrompt))
						{
							// handle string prompt type here.  Put the value in and evaluate any functions
							if (source.startsWith("@"))
							{								
								if (evaluateTemplateFunctions(outline, prompts, dtnPrompt, source))
								{
									// if true, the update is done and we can continue to next line.
									// if false, its not a function we can handle.  Just use source verbatim									
									continue;
								}
							}
							
							// A function that could not be applied falls through to here, and its
							// text is used as a literal.
							source = TemplateHelper.applyDTP(dtpContext, source);
						}
						
						
                        
                        try
                        {   
                             
                            // A failed copy is logged and the loop moves to the next formula.
                            dtnPrompt.copyPromptValue(source, prompts, outline);
                        }
                        catch (Throwable t)
                        {
    						GenericLogger.logStackTrace(t);	
                        }
                        
                                
					}
				}
			}
		}
		
		return Util.EMPTY_OBJECTS;   
	}
}
	
	/**
	 * Returns true when the result has been applied to dtnPrompt. False tells the caller to use
	 * source as literal text. Unknown functions, unsupported result types and failed dimension
	 * copies all return false.
	 */
	private boolean evaluateTemplateFunctions(IOutlineSource outline, Map<String, TemplatePrompt> prompts,     
                                                                
                                                TemplatePrompt dtnPrompt, String source)
	{
		Object result = TemplateHelper.evaluateFunction(source, outline, prompts, dtnPrompt);

                                                                							
		if (result == null)
		{
			return false; // not a function we can handle.
		}
	

		if (result instanceof Dimension[])
		{
			Dimension[] dims = (Dimension[])result;
			
			if (dtnPrompt.isDimension())
			{
				// if target prompt is a dimension, use only the first
				// dimension in the array
				
				if (dims.length > 0)
				{
					// An empty array still returns true and leaves the prompt unchanged.
					dtnPrompt.updateValue(dims[0].getName());			
				}

                                                                				
				return true;
			}
			
			else if (dtnPrompt.isDimensions())
			{
				// if its a list of dimensions, we want to write out all of them
				String value = "";
				// Joined with bare commas, e.g. dimensions A and B give "A,B".
				for (Dimension dim : dims)
				{
					if (!value.isEmpty())
					{
						value += ',';
					}
					
					value += dim.getName();
				}

                                                           				
				dtnPrompt.updateValue(value);			
				return true;
			}

			else if (dtnPrompt.isMember() || dtnPrompt.isMembers())
			{
				// if its a member list, we generate a list of member text.
				String value = "";
				for (Dimension dim : dims)
				{
                    String mbr = dim.getMemberText();
                    // Dimensions with no member text are left out, so no empty items or doubled
                    // commas appear.
                    if (!Util.isEmpty(mbr))
                    {
    					if (!value.isEmpty())
    					{
    						value += ',';
    					}
    					
    					value += mbr;
                    }
				}	                                        
                                                                				
				dtnPrompt.updateValue(value);
				return true;
			}
			
			else if (dtnPrompt.canSupportDimensions())
			{
				// if the prompt can hold dimensions, just fill the prompt with the dims.
				try
				{
					// HFM takes the array as is. Otherwise the dimensions are copied using the
					// prompts and outline.
					if (isHFM())
					{
						dtnPrompt.setDimensions(dims);
					}
					else
					{
						dtnPrompt.copyDimensions(dims, prompts, outline);	
					}
					
					return true;
				}
				catch (Throwable t)
				{
					// Falls through to the final return false, so the caller uses the source text
					// verbatim.
					GenericLogger.logStackTrace(t);
				}
			}
		}
		
		
		else if (result instanceof Dimension)
		{
			if (dtnPrompt.isDimension())
			{
				Dimension dim = (Dimension)result;
				dtnPrompt.updateValue(dim.getName());
				return true;
			}
		}
		
		else if (result instanceof String)
		{
			if (dtnPrompt.isDimension() && (result instanceof String))
			{
				// update the dimension value
				dtnPrompt.updateValue(result);
			}
			
			else
			{
				// just update the prompt value.  Dont allow string->cross-dim or member range,
				// there is no conversion for them.
				if (!dtnPrompt.isCrossDim() && !dtnPrompt.isMemberRange())
				{
					dtnPrompt.setValue(result);   
				}
				else
				{
					return false;   // not supported as a string
				}
			}
		
			return true;
		}

		else if (result instanceof Number)
		{
			// just update the prompt value.  Dont allow number->cross-dim or member range,
			// there is no conversion for them.
			if (!dtnPrompt.isCrossDim() && !dtnPrompt.isMemberRange())
			{
				dtnPrompt.setValue(result.toString());
			}
			else
			{
				return false;   // not supported as a number
			}

			return true;
		}
		
		else if (result instanceof Boolean)
		{
			// handle boolean prompt type here.
			if (dtnPrompt.isBoolean())
			{
				// Written as "True" or "False".
				dtnPrompt.setValue(((Boolean)result).booleanValue() ? "True" : "False");
				return true;
			}
			else
			{
				return false;  // not supported as boolean
			}
		}
				
		return false;
	}

	protected int getNextTempId()
	{
		// Pre-decrement, so 0 is never returned.
		return --tempFormulaId;
	}

	/**
	 * Generate calcscript
	 * 
	 * @param parent
	 *            parent node to this object. Used for quicker traversing up the
	 *            tree.
	 * @param buf
	 *            String buffer used to collect calcscript statements
	 */
	@Override
	public CalcScriptStringBuffer generateCalcScript(
            IHierarchy parent, CalcScriptStringBuffer buf)
	{
		// dont generate calcscript if there are no children.
		if(getChildCount() == 0)
		{
			// Nothing is written, not even the component comment.
			return buf;
		}
		
        StringBuilder buffer = null;
        // Children see this bean as their parent in the hierarchy.
        parent = new Hierarchy(parent, this);
        
        try
        {
            buf.addOffset(this);
            // collect this component's script in a separate buffer, restored in finally
            buffer = buf.swapBuffer(StringBufferCache.getBuffer());
            buf.addObjectComment(super.getComment());
            startComponent(buf, FORMULA_TAG);
            
            // Reset so a value left from an earlier generation cannot close a block. Only a value
            // set while the children generate counts.
            memberBlock = null;
            for (int i = 0; i < children.size(); i++)
            {
                ConditionFormulae cFormulae = (ConditionFormulae) children.get(i);
                cFormulae.generateCalcScript(parent, buf);
            }
            
            // close any open condition
            if (getLastConditionType() != 0)
            {
                buf.append("ENDIF");
                // Reset so the next generation starts with no open condition.
                setLastConditionType(0);
            }
            
            buf.addNewLine();
            
            // Closed after ENDIF and the newline, and before endComponent.
            if (!Util.isEmpty(memberBlock))
            {
                buf.endMemberBlock();
                memberBlock = null;
            }
            
            endComponent(buf);
            return buf;
        }
        finally
        {
            // Restores the caller's buffer and returns the temporary one to the cache. The flag is
            // true only when this bean is disabled and the buffer's disabled count is zero.
            StringBufferCache.releaseBuffer(buf.resetBuffer(buffer, buf.getDisabledCount() == 0 && isDisabled()));
        }
	}
    
    @Override
	public Object findText(SearchContext searchContext)
	{
        // component check
        if (super.findText(searchContext) != null)
        {
            // A match on the component or on any child returns this bean, not the child.
            return this;
        }

		// dont search children if there are none.
		if(getChildCount() == 0)
		{
			return null;
		}
		
 		// search each condition formulae
		for (int i = 0; i < children.size(); i++)
		{
			ConditionFormulae cFormulae = (ConditionFormulae) children.get(i);
			if (cFormulae.findText(searchContext) != null)
			{
				return this;
			}
		}
		
        return null;
	}

    @Override
    public void replaceText(ReplacementContext context)
    {        
        int startCount = context.getReplacementCount();
        
        super.replaceText(context);
        
        BeanUtils.replaceChildrenText(context, children);
        
        int endCount = context.getReplacementCount();
        
        // Dirty only when this call made at least one replacement.
        if (endCount > startCount)
        {
            setDirty(true);
        }
        
        // Cleared every time so the label is rebuilt from the possibly changed text.
        super.resetDisplayLabel();
    }

	/**
	 * Generate the string to be used for the caption on this component when
     * displayed in the treeview.
	 * 
	 * @return caption
	 */
    @Override
	public String generateCaption()
	{
		StringBuilder buf = StringBufferCache.getBuffer();
		
        try
        {
            if (getChildCount() != 0)
            {
                for (int i = 0; i < children.size(); i++)
                {
                    ConditionFormulae cFormulae = (ConditionFormulae) children.get(i);
                    buf.append(cFormulae.toString());
                    // Stops after the piece that passes 30 characters, which is appended whole.
                    // Pieces of 25 and 20 give 45 characters.
                    if(buf.length() > 30)
                    {
                        break;
                    }
                }
            }
            
            if (buf.length() == 0)
            {
                // Used when there are no children or they all print as empty.
                int formulaType = isDTPAssignment() ? 9 : 11;
                
                return CalcManagerStrings.getString(formulaType);
            }
            
            return buf.toString();
        }
        
        finally
        {
            StringBufferCache.releaseBuffer(buf);
        }
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
        {
			return true;
		}
		
        if (!(obj instanceof FormulaComponentBean))
        {
			return false;
		}
        
		return super.equals(obj);
	}

    @Override
    public String getDisplayLabel()
    {
        super.getDisplayLabel();
        
        // Order of precedence is the stored label, then the name, then the trimmed caption.
        if (super.getDisplayLabelValue() != null)
        {
            return super.getDisplayLabelValue();
        }
        else if (getName().length() != 0)
        {
            return super.setDisplayLabel(getName());
        }
        else
        {
            return super.setDisplayLabel(trimCaption(generateCaption()));
        }
    }       
    
    public String getMemberBlock()
    {
        return memberBlock;
    }

    public void setMemberBlock(String memberBlock)
    {
        this.memberBlock = memberBlock;
    }

    public int getLastConditionType()
    {
        return lastConditionType;
    }

    public void setLastConditionType(int lastConditionType)
    {
        this.lastConditionType = lastConditionType;
    }

	public IDimension[] getDimensionality()
	{
		return dims;
	}
	
	public void setDimensionality(IDimension[] iDims)
	{
		this.dims = iDims;
	}
	
	/**
	 * Is formula the result of a DTP Assignment?
	 * 
	 * @return
	 */
	public boolean isDTPAssignment()
	{
		return PropertyUtil.getBooleanProperty(getProperties(), "dtp_assignment", false);
	}
	
	public void setDTPAssignment(boolean value)
	{
		if (!value)
		{
			// False removes the property instead of storing false. isDTPAssignment defaults to
			// false, so both read the same.
			super.setProperty("dtp_assignment", null);
		}
		else
		{
			PropertyUtil.setBooleanProperty(this.getProperties(), "dtp_assignment", value);
		}
			
	
	}


    @Override
	public void getVariablesUsed(VariableScanContext context) throws Exception
    {
        // Children must be loaded from XML before they can be scanned.
        initializeChildren(); // now read objects from xml
        // Search direct children
        if (!Util.isEmpty(children))
        {
            VariableHelper.parseObjectsForVariables(context, children);
        }
    }
    
    public String getOffsetMember() 
    {
        ConditionFormulae[] formulaes = getFormulaes();
        if (!Util.isEmpty(formulaes))
        {
            // Only the first ConditionFormulae is consulted. Returns "" when there are none.
            return formulaes[0].getOffsetMember();
        }
        return "";
    }
	
	public Function[] getHFMFunctionsUsed()
	{
		ConditionFormulae[] formulaes = getFormulaes();
		// Copied into an array before the pooled list is released.
		ArrayList<Function> functions = ArrayListCache.getArrayList();
		try
		{
			for (ConditionFormulae formulae : formulaes)
			{
				formulae.getHFMFunctionsUsed(functions);

			}
			return functions.toArray(new Function[functions.size()]);
		}
		finally
		{
			ArrayListCache.releaseList(functions);
		}
	}

	/**
	 * ASO rejects a member block on the bean or on any formulae, and any non-zero condition type
	 * with a condition. Otherwise only an offset member on the first formulae is rejected.
	 */
	public boolean validateForASOBSO(boolean isASO)
	{
		if (isASO)
		{
			// we can't have MemberBlock set
			if (!Util.isEmpty(getMemberBlock()))
			{
				return false;
			}

			ConditionFormulae[] formulaes = getFormulaes();
			for (ConditionFormulae formulae : formulaes)
			{
				if (formulae.getConditionType() != 0
						&& !Util.isEmpty(formulae.getCondition()))
				{
					return false;
				}

				if (!Util.isEmpty(formulae.getMemberBlock()))
				{
					return false;
				}

			}
		}
		else
		{
			if (!Util.isEmpty(getOffsetMember()))
			{
				return false;
			}
		}

		return true;
	}
}
