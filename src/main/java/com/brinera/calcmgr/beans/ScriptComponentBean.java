/*
 * Represents a script component. It keeps raw script text, reloads it from its stored XML body
 * through ScriptTagHandler, writes it back as a component element with a CDATA script node, and
 * emits it into a CalcScriptStringBuffer during calc script generation. Most methods read the text
 * through getScript, which runs initializeChildren first and maps null to an empty string.
 * applyDTP rewrites the script in place by substituting template prompts and macros. getVariables
 * and getVariablesUsed collect variables from both the script text and the objects its macros
 * reference, and temporary ids come from one static counter shared by every instance.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.DTPNotFoundException;
import com.brinera.calcmgr.excp.NoDTPAssociatedException;
import com.brinera.calcmgr.excp.NoDTPValueAssociatedException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.MacroHelper;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse;
import com.brinera.calcmgr.plugin.essbase.calcscript.ParseException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.ScriptTagHandler;

import java.io.StringReader;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScriptComponentBean extends ComponentBean
{
	static final long serialVersionUID = 5264068238871809884L;
	public static final String VBSCRIPT = "vbscript";
	public static final String CALCSCRIPT = "calcscript";
	
	/**
	 * Component tag passed to startComponent and placed in the STARTCOMPONENT marker built for the
	 * debug parse check.
	 */
	private static final String SCRIPT_TAG="SCRIPT";	
	/**
	 * Name of the boolean property read by isEmbedded, with false as the default passed to
	 * PropertyUtil.
	 */
	private static final String EMBEDDED = "embedded";

	/**
	 * Comes from the product this bean belongs to; generateXML writes this value as the script
	 * node's type attribute.
	 */
	public String getScriptType() {
		return Product.getProduct(this).getDefaultScriptType();
	}
	public void setScriptType(String scriptType) {
		this.scriptType = scriptType;
	}

	public void setScript(String script) {
		this.script = script;
	}
	/**
	 * Calls initializeChildren before reading the field, and returns a null script as an empty
	 * string, so callers such as generateCaption and generateShellScript can trim without a null
	 * check.
	 */
	public String getScript() {
		super.initializeChildren();
		return (script == null)?"":script;
	}
	
	private String scriptType = VBSCRIPT;
	/**
	 * Shared by all instances and only ever decremented by getNextTempId, so temporary ids run -1,
	 * -2, -3 across the whole class.
	 */
	protected static int tempScriptId = 0;
	protected String script = null;

	protected ScriptComponentBean()
	{
		super();
		setObjectType(8);
	}
	
	/**
	 * Reloads this bean from its body; any Throwable is logged and swallowed, so loading never
	 * throws to the caller.
	 */
	protected void readChildren()
	{
		try
		{
			importXML(getBody());
		}
		catch (Throwable e)
		{
			GenericLogger.getLogger().logStackTrace(e);
		}
	}
	
    /**
     * Script type and text are copied only when the target is also a script component; other
     * targets receive just the superclass data. The raw field is copied, so a null script stays
     * null rather than becoming the empty string getScript would give.
     */
    public void copyCoreData(CoreBean toBean)
    {
		super.copyCoreData(toBean);
		if (toBean instanceof ScriptComponentBean)
		{
			ScriptComponentBean toComponent = (ScriptComponentBean)toBean;
			toComponent.scriptType = this.scriptType;
			toComponent.script = this.script;
		}
    }
    
    /**
     * Null or empty input is a no-op. Otherwise the display label is reset, and ScriptTagHandler
     * fills this bean's fields while XmlUtil parses the input; entering and exiting log calls stay
     * paired through the finally block.
     */
    public void importXML(Object xml_CharSeq) throws Exception 
    {
        if (!Util.isObjectEmpty(xml_CharSeq))
        {
        	GenericLogger.entering();
            try
            {
                super.resetDisplayLabel();
                ScriptTagHandler handler = new ScriptTagHandler(this);
                XmlUtil.parse(handler, xml_CharSeq);
                handler.dispose();
            }
            finally
            {
            	GenericLogger.exiting();
            }
        }
    }
    
    /**
     * A blank script writes nothing and returns str untouched. Otherwise output is built in a
     * pooled buffer swapped into str: object comment, start tag, the script after macro and
     * Essbase substitution (optionally debug-wrapped), then the end tag. The finally block
     * restores the caller's buffer through resetBuffer, passing true only when this component is
     * disabled and str's disabled count is zero, and releases the pooled buffer.
     */
    public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer str) 
    {
    	String script = null;
    	StringBuilder buffer = null;
    	try
    	{
    		script = getScript().trim();
            if (script != null && script.length() > 0)
            {
            	str.addOffset(this);
        		// swapBuffer hands back the caller's buffer; holding it here lets the finally
        		// block put it back, and a non-null value marks that the swap happened.
        		buffer = str.swapBuffer(StringBufferCache.getBuffer());
                
            	boolean addDebug = false;
            	// Debug wrapping needs both a debug function prefix on str and debug set on this
            	// component. The script is first test-parsed inside STARTCOMPONENT and
            	// ENDCOMPONENT marker comments, and only a successful parse enables the wrapper.
            	if (str.getDebugFuncPrefix() != null && isDebug())
            	{
					StringBuilder testComp = StringBufferCache.getBuffer("/*");
					try
					{
						testComp.append("STARTCOMPONENT:");
	                    testComp.append(SCRIPT_TAG);
	                    testComp.append("*/\n");
	                    testComp.append(script);
	                    testComp.append("\n/*");
	                    testComp.append("ENDCOMPONENT");
	                    testComp.append("*/\n");
						
						CLBParse parser = new CLBParse(new StringReader(testComp.toString()));
	                    SimpleNode snode;
	                    try
	                    {
	                        snode = parser.scriptComponent();
	                        snode = (SimpleNode)snode.jjtGetChild(0);
	                        // A first child with node id 6 stops generation with
	                        // CalcRuntimeException 2311 instead of wrapping.
	                        if (snode.getId() == 6)
	                        	throw new CalcRuntimeException(2311);
	                        addDebug = true;
	                    }
	                    catch(ParseException exception)
	                    {
	                        parser = null;
							testComp.setLength(0);
	                        testComp = null;
	                    }
					}
					finally
					{
						StringBufferCache.releaseBuffer(testComp);
					}
				}
            	str.addObjectComment(super.getComment());
	            startComponent(str, SCRIPT_TAG);
	            str.addNewLine();
	            
				// Macro expansion runs first, so getEssbaseScripts works on the expanded text.
				script = str.applyMacros(script);

				// Essbase plan types always pass through getEssbaseScripts. Planning plan types do
				// so only when isReplaceRTP or isReplaceVar is true, and a failure there is logged
				// and the macro-expanded script kept.
				if (str.getPlanType() != null && str.getPlanType().isEssbase()){
					script = str.getEssbaseScripts(script);
				} else if (str.getPlanType() != null && str.getPlanType().isPlanning() && (str.isReplaceRTP() || str.isReplaceVar()) ){
					try {
					    script = str.getEssbaseScripts(script);	
					}
					catch(Throwable e)
					{
						GenericLogger.logStackTrace(e);
					}
				}
	            if (addDebug)
	            {
					// The trimmed Tile_Key property is handed to the debug wrapper along with the
					// parent hierarchy.
					String tileKey = Util.toString(getProperty("Tile_Key")).trim();
					BeanUtils.wrapWithDebug(str, null, script, parent, tileKey);
	            }
	            else 
	            {
	            	str.addScript(script);
	            }
	            str.addNewLine();
	            endComponent(str);
                // Scans the final emitted script for script variables and registers them on str;
                // the pooled map is released whether or not the scan succeeds.
                try
                {
                    CalcScriptParseHelper parseHelper = new CalcScriptParseHelper();
                    Map<String, String> list = CHashMapCache.getMap();
                    try
                    {
                        parseHelper.findScriptVariables(script, list);
                        str.addScriptVariables(list);
                    }
                    finally
                    {
                    	CHashMapCache.releaseMap(list);
                    }
                }
                // Do not add variables in constants if it cannot be figured out.
                catch (Throwable e)
                {
                }
            }
            return str;
    	}
    	finally
    	{
    		// Runs only if the buffer swap happened, so the blank-script path never calls
    		// resetBuffer.
    		if (buffer != null)
    			StringBufferCache.releaseBuffer(str.resetBuffer(buffer, str.getDisabledCount() == 0 && isDisabled()));
    	}
    }
    
    public Object findText(SearchContext searchContext)
    {
    	GenericLogger.entering();
    	try
    	{
            // A superclass match returns this. Otherwise the filter is compared with the script
            // text: a negative compareTo result returns null, and zero or positive returns this.
            if (super.findText(searchContext) == null)
                if (searchContext.getFilter().compareTo(script) <= -1)
                    return null;
    		    else
                    return this;
    		else
                return this;
    	}
    	finally
    	{
    		GenericLogger.exiting();
    	}
    }
    
    public void replaceText(ReplacementContext replacementContext)
    {
    	GenericLogger.entering();
    	try
    	{
			// The counter is read before and after both the superclass and script replacements, so
			// the bean is marked dirty only when a replacement occurred, e.g. a count going from 3
			// to 5. The display label is reset in every case.
			int startCount = replacementContext.getReplacementCount();
			super.replaceText(replacementContext);
			script = Util.replaceText(script, replacementContext);
		
			int endCount = replacementContext.getReplacementCount();
				
			if(endCount > startCount)
			{
				setDirty(true);
			}
			super.resetDisplayLabel();
    	}
    	finally
    	{
    		GenericLogger.exiting();
    	}
    }
    
    /**
     * Produces a component element of type script holding its property nodes, the condition XML,
     * and a script child whose type attribute is getScriptType and whose CDATA body is the script,
     * empty when none is set.
     */
    public Element generateXML(Document xmlDoc) throws Exception 
    {
    	super.initializeChildren();
		Element ele = XmlUtil.createNode(xmlDoc, null, "component");
		ele.setAttribute("type", "script");
		
		XmlUtil.createPropertiesNodes(this, ele);
		
		//TD Expert Conditions
		generateConditionXML(xmlDoc, ele);

		//Script
    	Element scriptNode = XmlUtil.createNode(xmlDoc, ele, "script");
		scriptNode.setAttribute("type", getScriptType());
		scriptNode.appendChild(xmlDoc.createCDATASection(getScript()));

    	return ele;
    }
    
    /**
     * A disabled component yields Util.EMPTY_OBJECTS. When isDTPUsed is true, a failed condition
     * also yields EMPTY_OBJECTS, except in debug mode, where the component stays and only its
     * flow-enabled flag takes the result; any exception while evaluating leaves it enabled. The
     * script is then filled with prompt values and, if macros remain, expanded through a
     * MacroResolver, and finally stored with setScript.
     */
    @Override
	public Object applyDTP(DTPContext dtpContext)
	{
		boolean isEnabled = true;
		if (isDisabled())
			return Util.EMPTY_OBJECTS;
    	Map<String, TemplatePrompt> prompts = dtpContext.getPrompts();
    	IOutlineSource outline = dtpContext.getOutline();
		if (isDTPUsed())
		{
			try
			{
				boolean match = evaluateDTP(prompts, outline);
				if (TemplatePrompt.isDebug(prompts))
					isEnabled = match;
				else if (!match)
					return Util.EMPTY_OBJECTS;
			}
			catch(NoDTPAssociatedException e){}
			catch(NoDTPValueAssociatedException e){}
			catch(DTPNotFoundException e){}
			catch(Exception e){}
		}
		this.setFlowEnabled(isEnabled);
		
		String script = getScript();
		if (script != null && script.length() > 0)
		{
			script = TemplateHelper.applyDTP(dtpContext, script);
			if (MacroHelper.hasMacros(script))
			{
				try
				{
					MacroResolver macroResolver = new MacroResolver(dtpContext.getUserContext(), dtpContext.getAppService(), dtpContext.getParentBean(), null, false, false);
					macroResolver.setProductID(getProductID());
					String newScript = MacroHelper.replaceMacros(script, macroResolver);
					if (newScript != script)
					{
						script = newScript;
					}
				}
				catch (ObjectNotExistsException e) {MessageManager.addMessage(e.getMessage());}
				catch(Throwable e) {GenericLogger.logStackTrace(e);}
				
				// A second prompt pass covers prompt references that appear only in the expanded
				// macro text.
				script = TemplateHelper.applyDTP(dtpContext, script);
			}
			
			setScript(script);
		}
		return this;
	}
	
	@Override
	protected int getNextTempId() 
	{
		// Pre-decrement, so the first id handed out is -1.
		return --tempScriptId;
	}
	
	/**
	 * Objects referenced by macros are scanned first, then the script text itself, even when the
	 * script is empty.
	 */
	public void getVariables(VariableScanContext context, VariableDesigner designer) 
	{
		addMAcroVariablesToList(context);
		VariableHelper.parseObjectForVariables(context, getScript());
	}

	/**
	 * Example: a trimmed script of 45 characters gives its first 30; a blank script gives
	 * localized string 10.
	 */
	public String generateCaption() 
	{
		String script = getScript().trim();
		if (script.length() == 0)
			return CalcManagerStrings.getString(10);
		return script.substring(0, Math.min(script.length(), 30)); // Maximum length of 30 since 
																   // the string is used in the caption
	}
	
	/**
	 * Identity short-circuits, any object that is not a script component is unequal, and the rest
	 * of the comparison is the superclass's.
	 */
	public boolean equals (Object obj) 
	{ 
		if (this == obj)
			return true;
		if (!(obj instanceof ScriptComponentBean))
			return false;
		return super.equals(obj);
	}
	
	protected String generateShellScript()
	{
		return getScript().trim();
	}

	/**
	 * Calls super.getDisplayLabel first, then returns the stored label if there is one. Otherwise
	 * it stores and returns the name or, when the name is empty, the trimmed caption built from
	 * the script.
	 */
	@Override
	public String getDisplayLabel() 
	{
		super.getDisplayLabel();
		if (super.getDisplayLabelValue() != null)
			return super.getDisplayLabelValue();
		else
			if (getName().length() != 0)
				return super.setDisplayLabel(getName());
			else
				return super.setDisplayLabel(trimCaption(generateCaption()));
	}
	
	/**
	 * Unlike getVariables, nothing is scanned here, macros included, when the script is empty.
	 */
	@Override
	public void getVariablesUsed(VariableScanContext context) throws Exception
	{
		String script = getScript();
		if (script != null && script.length() > 0)
		{
			addMAcroVariablesToList(context);
			VariableHelper.parseObjectForVariables(context, script);
		}
	}

	/**
	 * Products without macro support always report false, whatever the script contains.
	 */
	public boolean hasMacros() {
		
		if ( !Product.getProduct(this).supportMacros() )
			return false;
		
		String script = getScript();
		return MacroHelper.hasMacros(script);
}

	/**
	 * Returns null when there are no macros or the lookup fails. A missing object is reported
	 * through MessageManager, other failures are logged, and the resolver is disposed in all
	 * cases.
	 */
	public IReference[] getMacros(IUserContext userContext, IApplicationService appService, CoreBean topBean) {

		if ( !hasMacros() )
			return null;
		
		String script = getScript();
		MacroResolver mr = new MacroResolver(userContext, appService, topBean);
		
		try{
			return MacroHelper.findMacros(getProductID(), 
											getLocation(), 
											getPlanType(), 
											script, 
											mr);
		}catch (ObjectNotExistsException e) {
			MessageManager.addMessage(e.getMessage());
			return null;
		}catch(Throwable e) {
			GenericLogger.logStackTrace(e);
			return null;
		} finally {
		mr.dispose();
		}
	}
	
	
	
	
	/**
	 * Each macro reference not yet in the context is marked processed before its bean is loaded
	 * and given this bean's location and plan type. A referenced rule adds its variables straight
	 * to the context's list, filtered by the product's usage filter for this plan type. Other
	 * beans are kept in objs and parsed together at the end. Slots for rules, repeated references,
	 * non-reference entries and load failures stay null, and a load failure only adds a message.
	 */
	private void addMAcroVariablesToList(VariableScanContext context) 
	{
		Object[] objects = getMacros(context.getUserContext(), context.getAppService(), context.getBean());
		if (!Util.isEmpty(objects))
		{
			Object[] objs = new Object[objects.length];
			for (int i = 0; i < objects.length; i ++)
			{
				if (objects[i] instanceof IReference)
				{
					IReference ref = (IReference)objects[i];
					if (!context.exists(ref))
					{
						context.setProcessed(ref);
						try
						{
                            CoreBean bean = ref.getCoreBean(context.getUserContext());
                            bean.setLocation(getLocation());
                            bean.setPlanType(getPlanType());
                            if (bean instanceof RuleBean)
                            {
                                Product product = Product.getProduct(this);
                                VariableBean[] vars = ((RuleBean)bean).getVariables(
                                		context.getUserContext(), 
                                		context.getAppService(), 
                                		CalcMgrServerService.getObjectResolver(),
                                		product.getVariableUsageFilter(context.getAppService().getPlanType(getProductID(), getLocation(), getPlanType())),
                                		false, context.getIgnoreDisabled());
                                Util.addToList(context.getVariableList(), vars);
                                objs[i] = null;
                            }
                            else
                                objs[i] = bean;
						}
						catch(Throwable e)
						{
							MessageManager.addMessage(e.getMessage());
						}
					}
				}
			}
			
    		VariableHelper.parseObjectsForVariables(context, objs);
		}
	}
	public boolean isEmbedded()
	{
		return PropertyUtil.getBooleanProperty(getProperty(EMBEDDED), false);
	}
	/**
	 * The superclass clone gets this bean's script type and text copied onto it.
	 */
	public Object clone()
	{
		ScriptComponentBean component = (ScriptComponentBean)super.clone();
		component.scriptType = scriptType;
		component.script = script;
		return component;
	}
}
