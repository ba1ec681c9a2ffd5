/*
 * Turns a rule bean's component tree into a flat list of executable ASO calculation beans,
 * checking dimensions, functions and runtime-prompt variables as it goes. Callers inject context
 * through the setters, then call convert(). convert() builds the rule's global point of view
 * (POV), substitutes variables, pushes it on the pov stack and walks the children recursively:
 * loop components push a merged POV, formula components become CustomCalcBean objects and template
 * references become ASOAllocationBean objects through the subclass hook. The collected beans are
 * then serialized by generateXML, run by execute and queried by getValidationExceptions, and
 * dispose returns the pooled containers. The static helpers wrap member text in a throwaway FIX or
 * assignment script so the calc-script parser can pull members and functions out of it.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.MDXHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.InvalidAttributeMemberException;
import com.brinera.calcmgr.excp.InvalidDimensionException;
import com.brinera.calcmgr.excp.InvalidMemberException;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.functions.FunctionHandlerContext;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IASORule;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IMessageHandler;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlObject;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Subclasses must supply getAllocationBean(TemplateReferenceBean, TemplateBean) and may override
 * addStaticPOVMembers and getCustomCalcBean to change how formula components are converted.
 */
public abstract class ASORule implements IASORule{

	/**
	 * FIX and ENDFIX wrap member text as "FIX(val)\nENDFIX", so a bare member list can go through
	 * the script parser.
	 */
	protected static final String FIX = "FIX";

	protected static final String ENDFIX = "ENDFIX";

	/**
	 * Joins a destination and an expression in the dummy assignment scripts built by
	 * getDummyAssignScript and getDummyScriptFromCrossDimVal.
	 */
	protected static final String EQUALS = " = ";

	/**
	 * Separates names in the accumulated error lists, for example "A" then "B" gives "A, B".
	 */
	public static final String DELIMITER = ", ";

	protected IUserContext userContext;
	
	protected IApplicationService appService;

	protected IFixResolver fixResolver;

	/**
	 * Dimensions removed from the POV before a formula component is converted.
	 */
	protected IDimension[] visibleDims;

	protected ObjectIDResolver resolver;

	protected FunctionStore functionStore;

	protected RuleBean rule;

	/**
	 * Filled by getVariablesUsed during convert; getVariableBean and both validateRTPVariable
	 * overloads iterate it, so it must be set before they run.
	 */
	protected VariableBean[] ruleVariables = null;

	/**
	 * Pooled map of prepared variable values used for substitution; released back to CHashMapCache
	 * in dispose.
	 */
	protected Map<Object, Object> ruleVars = null;

	/**
	 * Stack of POVs: convert pushes the global POV, and each enabled loop pushes its merged POV,
	 * so the top is always the POV in force for the children being walked.
	 */
	protected ListStack<Dimension[]> pov = ListStack.getList();

	/**
	 * Converted beans in the order the walk produced them; execute and generateXML follow this
	 * order.
	 */
	protected ArrayList<Object> children = ArrayListCache.getArrayList();

	/**
	 * When false, validateVariablesUsed returns at once and converted beans with errors do not
	 * stop the walk.
	 */
	protected boolean forValidation = false;

	/**
	 * When true, handleException collects errors into validationExceptions instead of throwing,
	 * and the walk continues past children that have errors.
	 */
	protected boolean showAllErrors = false;

	protected IDatabase database;

	/**
	 * Rule-level errors collected only in showAllErrors mode; getValidationExceptions reports them
	 * under the rule's name.
	 */
	protected ArrayList<ValidationException> validationExceptions = ArrayListCache.getArrayList();

    protected ASORule() {
    }

    /**
     * Must run before any variable substitution, because it creates and fills ruleVars, which
     * getVarsReplaced and validateDims read.
     */
    private void getVariablesUsed() throws Exception{
		ruleVariables = rule.getVariables(userContext, appService, resolver.getVariableDesigner(), false);
		ruleVars = CHashMapCache.getMap();
		VariableHelper.prepareVariables(appService, rule, ruleVariables, ruleVars, forValidation);
	}
	
	/**
	 * Returns true to stop the whole walk, which happens only in validation mode without
	 * showAllErrors, once a converted bean reports errors; a nested true is passed up through
	 * every enclosing loop.
	 */
	private boolean populateASOBeans(Object[] children) throws Exception{
		Dimension[] povDims = null;
		for (int i = 0; i < children.length; i++){
			Object child = children[i];
			// References are resolved to their core bean first, so the type checks below see the
			// real component.
			if (child instanceof IReference){
				child = ((IReference)child).getCoreBean(userContext);
			}
			if (child instanceof LoopComponentBean){
				try {
					LoopComponentBean lb = (LoopComponentBean)child;
	                // A disabled loop is skipped together with its entire subtree.
	                if (lb.isDisabled()){
	                    continue;
	                }
	                if (lb.isUsingVariable()){
	                	validateRTPVariable(VariableHelper.getNameFromVariable(lb.getVariable()), lb);
	                }
	                lb = (LoopComponentBean)lb.clone();
	                // Dimensions with no members are dropped before merging with the enclosing
	                // POV.
	                Dimension[] dims1 = Dimension.removeEmptyDims(BeanUtils.getDimensionFromComponent(userContext, appService, resolver.getVariableDesigner(), rule, lb, true));
	                validateVariablesUsed(dims1, lb);
	                Dimension[] dims2 = getPOVDimensions();
                    // The loop's own dimensions are merged with the POV on top of the stack, so
                    // nested loops build on their parent's selections.
                    povDims = Dimension.merge(dims1, dims2, false);
                    povDims = getVarsReplaced(povDims, appService, ruleVars);
                    // Pushed before validation and recursion so the children read it through
                    // getPOVDimensions; the finally below pops it even when recursion throws,
                    // keeping the stack depth in step with the nesting.
                    pov.push(povDims);
                    validateDims(database, povDims, lb, validationExceptions, showAllErrors);
	                try {
		                if (populateASOBeans(lb.getChildren())){
		                	return true;
		                }
	                } finally {
	                    pov.pop();
	                }
				}
				catch (ValidationException t){
					// Only the first source set is kept, so an error raised deep in a nested loop
					// still points to the innermost component, not to this loop.
					if (t.getSource() == null){
						t.setSource(child);
					}
					throw t;
				}
			}
			else if (child instanceof FormulaComponentBean){
				FormulaComponentBean fb = (FormulaComponentBean)child;
				if (!fb.isDisabled()){
                    // The POV for a formula is the current stack top minus the visible dimensions,
                    // after which the subclass hook may add static members.
                    povDims = Dimension.removeDims(getPOVDimensions(), visibleDims);               
                    povDims = addStaticPOVMembers(povDims, fb);
                    CustomCalcBean custBean = getCustomCalcBean(povDims, fb);
		            custBean.convert();
                    this.children.add(custBean);
		        	// Stops early during validation unless every error is wanted; in execution
		        	// mode beans with errors are still added and the walk goes on.
		        	if (forValidation && !showAllErrors && custBean.hasValidationExceptions()){
		        		return true;
		        	}
                }
			}
			else if (child instanceof TemplateReferenceBean){
				if (!((TemplateReferenceBean)child).isDisabled()){
		            try {
			            // The clone is handed to the allocation bean, and the template is read
			            // from the original reference.
			            TemplateReferenceBean refBean = (TemplateReferenceBean)((TemplateReferenceBean)child).clone();
			            TemplateBean tb = ((TemplateReferenceBean)child).getTemplate();
			            ASOAllocationBean asoBean = getAllocationBean(refBean, tb);
			            asoBean.convert(database);
			            this.children.add(asoBean);
			        	if (forValidation && !showAllErrors && asoBean.hasValidationExceptions()){
			        		return true;
			        	}
		            }   
		            catch(InvalidMemberException e){
		                ValidationException v = new ValidationException(e.getMessage());
		                v.setSource(child);
		                throw v;
		            }
		            catch(InvalidParametersException e){
		                ValidationException v = new ValidationException(e.getMessage());
		                v.setSource(child);
		                throw v;
		            }                
		            catch(InvalidDimensionException e){
		                ValidationException v = new ValidationException(e.getMessage());
		                v.setSource(child);
		                throw v;
		            }
		            catch (InvalidAttributeMemberException e){
		                ValidationException v = new ValidationException(e.getMessage());
		                v.setSource(child);
		                throw v;
		            }
		        }
			}
		}
		return false;
	}

	/**
	 * Reports every RTP variable whose value type the database's application does not support for
	 * this database, naming the variable, its value-type display string and "app.db";
	 * handleException decides whether to throw or collect.
	 */
	public static void validateRTPVariablesUsed(VariableBean[] variables, IDatabase database, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions){
    	for (VariableBean varBean:variables){
        	if (varBean.isRTPVariable() && (database.getApplication().supportRTP(database.getName(), varBean.getValueType()) == false)){
				ValidationException ve = new ValidationException(CalcManagerStrings.getString(2407, new Object[]{varBean.getName(), VariableBean.getValueTypeDisplayString(varBean.getValueType()), database.getApplication().getName() + "." + database.getName()}));
				ve.setSource(bean);
				handleException(ve, showAllErrors, validationExceptions);
        	}
        }
	}
	
	/**
	 * Order matters: the global POV is read from the rule, variables are loaded, empty dimensions
	 * are dropped, variable use is checked, variables are substituted, then the POV is pushed and
	 * validated before the children are walked and the POV is popped.
	 */
	public void convert() throws Exception{
        Dimension[] globalPOV = (Dimension[])Util.cloneArray(BeanUtils.getDimensionFromComponent(userContext, appService, resolver.getVariableDesigner(), rule, rule));
        getVariablesUsed();
        globalPOV = Dimension.removeEmptyDims(globalPOV);
        // Runs on the unsubstituted POV so that variable tokens are still present for the check.
        validateVariablesUsed(globalPOV, rule);
        if (rule.isUsingVariable()){
        	validateRTPVariable(rule.getVariable(), rule);
        }
        globalPOV = getVarsReplaced(globalPOV, appService, ruleVars);
        pov.push(globalPOV);
        validateDims(database, globalPOV, rule, validationExceptions, showAllErrors);
        populateASOBeans(rule.getChildren());
        pov.pop();
	}

    /**
     * In validation mode, builds a FIX script for each dimension without replacing variables,
     * parses out the variable tokens, strips their double quotes and checks each one twice: an
     * unsupported RTP type throws at once, and an RTP variable with no value anywhere is
     * collected. If any were collected, it throws with message 3193 when the source is the rule
     * itself and 3165 otherwise.
     */
    private void validateVariablesUsed(Dimension[] dims, CoreBean cb) throws Exception{
		if (forValidation == false){
			return;
		}
	    // The pooled builder is released in finally even when a ValidationException is thrown.
	    StringBuilder invVars = StringBufferCache.getBuffer();  
        try{
			for (int i=0; i < dims.length; i++){
				String dimVal = dims[i].getMemberString();
                String script = getDummyFixScriptForMembers(dimVal, false, appService, ruleVars);
	            ParserToken[] vars = VariableHelper.parseVariableTokens(rule.getProductID(), script, true);
	            if (Util.isEmpty(vars) == false){
	            	for (int j = 0; j < vars.length; j++){
	                    String var = vars[j].toString();
	                    var = Util.removeDQuoteString(var, true);
	                    validateRTPVariable(var, cb);
	                    validateRTPVariable(var, invVars);
	            	}
	            }
	        }
            if (invVars.length() > 0){
            	String msg = null;
            	if (cb instanceof RuleBean){
            		msg = CalcManagerStrings.getString(3193, invVars.toString());
            	}
            	else{
            		msg = CalcManagerStrings.getString(3165, invVars.toString());
            	}
                ValidationException ve = new ValidationException(msg);
                ve.setSource(cb);
                throw ve;
            }
        }
	    finally{
	        StringBufferCache.releaseBuffer(invVars);
	    }
	}

    /**
     * Appends varName when the matching rule variable is RTP, has either no usage or a usage whose
     * value and validation value are both empty, and its own value's string form is empty. For
     * example, after "Entity" qualifies, a qualifying "Year" makes the list "Entity, Year".
     */
    private void validateRTPVariable(String varName, StringBuilder invVars){
    	for(VariableBean varBean:ruleVariables){
	    	VariableUsage[] varUsages = rule.getVariableUsages();
	    	VariableUsage vUsage = null;
	    	for (VariableUsage varUsage:varUsages){
	    		if (varUsage.getName().equalsIgnoreCase(varName)){
	    			vUsage = varUsage;
	    			break;
	    		}
	    	}
	    	if(varBean.getName().equalsIgnoreCase(varName)){
	            if(varBean.isRTPVariable() && (vUsage == null || (Util.isEmpty(vUsage.getValue()) && Util.isEmpty(vUsage.getValidationValue()))) && Util.isEmpty(varBean.getValue().toString())){
	                if (invVars.length() > 0){
	                	invVars.append(DELIMITER);
	                }
	                invVars.append(varName);
	            }
	        }
	    }
    }
    
    /**
     * Case-insensitive lookup in ruleVariables; returns the first match, or null when the name is
     * not a rule variable.
     */
    private VariableBean getVariableBean(String variableName){
    	for(VariableBean varBean:ruleVariables){
	    	if(varBean.getName().equalsIgnoreCase(variableName)){
	            return varBean;
	        }
	    }
    	return null;
    }
    
    /**
     * Unlike the static validateRTPVariablesUsed, this throws on the first unsupported RTP
     * variable instead of consulting showAllErrors.
     */
    private void validateRTPVariable(String varName, CoreBean coreBean){
    	VariableBean bean = getVariableBean(varName);
    	if (bean != null && bean.isRTPVariable() && (database.getApplication().supportRTP(database.getName(), bean.getValueType()) == false)){
			ValidationException ve = new ValidationException(2407, new Object[]{bean.getName(), VariableBean.getValueTypeDisplayString(bean.getValueType()), database.getApplication().getName() + "." + database.getName()});
			ve.setSource(coreBean);
			throw ve;
    	}    	
    }
    
    /**
     * Property-node sorting is switched on only while this document is built, and the finally
     * turns it off again, so a failed build does not leave the flag set.
     */
    public String generateXML() throws Exception{
		Document doc = XmlObject.createXmlDocument();
		try{
			XmlUtil.setSortPropertyNodes(true);			
			Element root = doc.createElement("CalcMgrRepo");
			doc.appendChild(root);
			generateXML(doc);
		}
		finally{
			XmlUtil.setSortPropertyNodes(false);			
		}
		return XmlObject.getXML(doc);
	}

	/**
	 * Builds a "rule" element holding the rule's properties, then one element per converted child
	 * that can generate XML. Its "seq" attribute is the child's 1-based position in the list, so
	 * the first two children get "1" and "2". It ends with variable_references listing usages of
	 * the rule's RTP-filtered variables.
	 */
	public Element generateXML(Document document) throws Exception{
		Element node = XmlUtil.createNode(document, null, "rule");
		XmlUtil.createPropertiesNodes(rule, node);
		Object child = null;
		Element funcNode = null;
		// Children that are not IXMLGenerator are skipped but still use up a position, so seq
		// numbers can have gaps.
		for (int i = 0; i < children.size(); i++){
			child = children.get(i);
			if (child instanceof IXMLGenerator){
				funcNode = ((IXMLGenerator)child).generateXML(document);
				funcNode.setAttribute("seq", "" + (i+1));
				node.appendChild(funcNode);
			}
		} 
		VariableUsage[] curUsages = VariableUsage.createUsage(rule.getVariables(userContext, appService, resolver.getVariableDesigner(), VariableFilter.getRTPFilter(), false), "", rule, appService, Product.getProduct(3).getVariableUsageFilter(database));
		if(curUsages != null){                   
			Element vnode = XmlUtil.createNode(document, node, "variable_references");
			XmlUtil.createListNodes(document, vnode, curUsages); 
		} 
		return node;
	}
	
	/**
	 * Runs the converted beans in list order, so convert must have filled children first; other
	 * object types in the list are ignored.
	 */
	public void execute(IMessageHandler msgHandler) throws Exception{
		for (int i = 0; i < children.size(); i++){
			Object child = children.get(i);
			if (child instanceof CustomCalcBean){
				((CustomCalcBean)child).execute(msgHandler);
			}
			else if (child instanceof ASOAllocationBean){
				((ASOAllocationBean)child).execute(msgHandler);
			}
		}
	}
	
	/**
	 * Returns pooled containers to their caches and clears every reference; the object cannot be
	 * used after this.
	 */
	public void dispose(){
		if (pov != null){
			ListStack.releaseList(pov);
		}
		if (children != null){
			Util.dispose(children, false);
			ArrayListCache.releaseList(children);
		}
		if (pov != null){
			pov.clear();
		}
		if (validationExceptions != null){
			ArrayListCache.releaseList(validationExceptions);
		}
		if (ruleVars != null){
			CHashMapCache.releaseMap(ruleVars);
		}
		ruleVars = null;
		validationExceptions = null;
		userContext = null; 
		appService = null;
		fixResolver = null;
		resolver = null;
		rule = null;
		pov = null;
		children = null;
		database = null;
	}
	
	/**
	 * Falls back from caption to description to name, taking the first one that is not empty.
	 */
	public static String getBeanDisplayName(CoreBean bn){
    	String dispName = bn.getCaption();
    	if (Util.isEmpty(dispName)){
    		dispName = bn.getDescription();
    	}
    	if (Util.isEmpty(dispName)){
    		dispName = bn.getName();
    	}
    	return dispName;
    }

	/**
	 * Maps a display key to its error array: rule-level errors go under the rule's name, then each
	 * child with errors goes under its name, or a default label plus its 1-based position when
	 * unnamed; for example an unnamed third ASO child gets defASOCalcName + "3". Only ASO keys are
	 * checked for clashes and get the position appended. The first exception in each array is
	 * titled with its key.
	 */
	public CHashList<String, ValidationException[]> getValidationExceptions(){
		Object child = null;
		CHashList<String, ValidationException[]> validExcep = new CHashList<String, ValidationException[]>();
		ASOAllocationBean asoBean = null;
		CustomCalcBean custBean = null;
		String defCustCalcName = CalcManagerStrings.getString(22);
		String defASOCalcName = CalcManagerStrings.getString(23);
		String key = null;
		if (hasValidationExceptions()){
			validExcep.add(rule.getName(), getValidationErrors());
		}
		for (int i = 0; i < children.size(); i++){
			child = children.get(i);
			if (child instanceof ASOAllocationBean){
				asoBean = (ASOAllocationBean)child;
				if (asoBean.hasValidationExceptions()){ 
					key = asoBean.getName();
					key = Util.isEmpty(key) ? (defASOCalcName + (i + 1)) : key;
					if (validExcep.containsKey(key)){
						key = key + (i+1);
					}
					ValidationException[] excp = asoBean.getValidationExceptions();
					excp[0].setTitle(key);
					validExcep.add(key, excp);
				}
			}
			else if (child instanceof CustomCalcBean){
				custBean = (CustomCalcBean)child;
				if (custBean.hasValidationExceptions()){ 
					key = custBean.getName();
					key = Util.isEmpty(key) ? (defCustCalcName + (i + 1)) : key;
					ValidationException[] excp = custBean.getValidationExceptions();
					excp[0].setTitle(key);
					validExcep.add(key, excp);
				}
			}
		}
		return validExcep;
	}
	
	/**
	 * Same as the overload below with ignoreFuncs false.
	 */
	public static Object[] getMembersParsedFromVal(String dimVal, IApplicationService appService, Map<Object, Object> ruleVars, CalcScriptParseHelper parser, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions) throws Exception{
		return getMembersParsedFromVal(dimVal, appService, ruleVars, parser, bean, false, showAllErrors, validationExceptions);
	}
	
	/**
	 * Wraps the value in FIX with variables replaced, then returns the parser's member tokens.
	 */
	public static Object[] getMembersParsedFromVal(String dimVal, IApplicationService appService, Map<Object, Object> ruleVars, CalcScriptParseHelper parser, CoreBean bean, boolean ignoreFuncs, boolean showAllErrors, ArrayList<ValidationException> validationExceptions) throws Exception{
		String script = getDummyFixScriptForMembers(dimVal, true, appService, ruleVars);
		return getMembersParsedFromScript(script, parser, bean, ignoreFuncs, showAllErrors, validationExceptions);
	}
	
    /**
     * Parses "dummyDest = dimVal;" and returns the function tokens; no variable substitution is
     * done on this path.
     */
    public static Object[] getFunctionsParsedFromExpression(String dimVal, String dummyDest, IApplicationService appService, Map<Object, Object> ruleVars, CalcScriptParseHelper parser, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions) throws Exception{
		String script = getDummyAssignScript(dimVal, dummyDest);
		return getFunctionsParsedFromScript(script, parser, bean, showAllErrors, validationExceptions);		
	}
	
	public static Object[] getFunctionsParsedFromVal(String dimVal, IApplicationService appService, Map<Object, Object> ruleVars, CalcScriptParseHelper parser, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions) throws Exception{
		String script = getDummyFixScriptForMembers(dimVal, true, appService, ruleVars);
		return getFunctionsParsedFromScript(script, parser, bean, showAllErrors, validationExceptions);
	}
	
	/**
	 * Parses "dummyMember = crossDimVal;" for member tokens; variables are not replaced on this
	 * path either.
	 */
	public static Object[] getMembersParsedFromCrossDimVal(String crossDimVal, IApplicationService appService, Map<Object, Object> ruleVars, CalcScriptParseHelper parser, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions, String dummyMember) throws Exception{
		String script = getDummyScriptFromCrossDimVal(crossDimVal, dummyMember);
		return getMembersParsedFromScript(script, parser, bean, showAllErrors, validationExceptions);
	}
	
	public static Object[] getFunctionsParsedFromCrossDimVal(String crossDimVal, IApplicationService appService, Map<Object, Object> ruleVars, CalcScriptParseHelper parser, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions, String dummyMember) throws Exception{
		String script = getDummyScriptFromCrossDimVal(crossDimVal, dummyMember);
		return getFunctionsParsedFromScript(script, parser, bean, showAllErrors, validationExceptions);
	}

	/**
	 * For dummyMember "X" and crossDimVal "A->B" this returns "X = A->B;".
	 */
	public static String getDummyScriptFromCrossDimVal(String crossDimVal, String dummyMember){
		String script = dummyMember + EQUALS + crossDimVal + ";";
		return script;
	}
	
	public static Object[] getMembersParsedFromScript(String script, CalcScriptParseHelper parser, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions) throws Exception{
		return getMembersParsedFromScript(script, parser, bean, false, showAllErrors, validationExceptions);
	}
	
	/**
	 * A ParsingException is logged and becomes message 2152 carrying the script; if
	 * handleException collects rather than throws, the caller gets an empty array.
	 */
	public static Object[] getMembersParsedFromScript(String script, CalcScriptParseHelper parser, CoreBean bean, boolean ignoreFunctions, boolean showAllErrors, ArrayList<ValidationException> validationExceptions) throws Exception{
		try{
	        parser.parse(script);
	        return parser.getMemberTokens(ignoreFunctions);	    
	    }
		catch(ParsingException e){
			ValidationException ve = new ValidationException(2152, script);
			GenericLogger.logStackTrace(e);
			ve.setSource(bean);
			handleException(ve, showAllErrors, validationExceptions);
			return Util.EMPTY_OBJECTS;
		}				        	
	}

	/**
	 * Same error handling as getMembersParsedFromScript, but returns the parser's function tokens.
	 */
	public static Object[] getFunctionsParsedFromScript(String script, CalcScriptParseHelper parser, CoreBean bean, boolean showAllErrors, ArrayList<ValidationException> validationExceptions) throws Exception{
		try{
	        parser.parse(script);
	        return parser.getFunctionTokens();	    
	    }
		catch(ParsingException e){
			ValidationException ve = new ValidationException(2152, script);
			GenericLogger.logStackTrace(e);
			ve.setSource(bean);
			handleException(ve, showAllErrors, validationExceptions);
			return Util.EMPTY_OBJECTS;
		}				        	
	}

	/**
	 * For val "A, B" the script is "FIX(A, B)\nENDFIX"; when replaceVars is true, variables are
	 * substituted in the whole script.
	 */
	public static String getDummyFixScriptForMembers(String val, boolean replaceVars, IApplicationService appService, Map<Object, Object> ruleVars) throws Exception{
		StringBuilder b = StringBufferCache.getBuffer();
		val = b.append(FIX).append("(").append(val).append(")").append("\n").append(ENDFIX).toString();
		if (replaceVars){
			val = VariableHelper.replaceVariables(appService, val, ruleVars);
		}
		StringBufferCache.releaseBuffer(b);
		return val;
	}
	
	/**
	 * With no destination, a double-quoted current-millis string stands in for it, so "x+1" yields
	 * a script such as "\"<millis>\" = x+1;".
	 */
	public static String getDummyAssignScript(String val, String dummyTime){
		if (Util.isEmpty(dummyTime)){
			dummyTime = Util.dQuoteString(String.valueOf(System.currentTimeMillis()));
		}
		StringBuilder b = StringBufferCache.getBuffer();
		val = b.append(dummyTime).append(EQUALS).append(val).append(";").toString();		
		StringBufferCache.releaseBuffer(b);		
		return val;
	}

	/**
	 * Collects the error only when showAllErrors is true and a list was given; otherwise it
	 * throws, so a null list always means throwing.
	 */
	public static void handleException(ValidationException ve, boolean showAllErrors, ArrayList<ValidationException> validationExceptions){
		if (showAllErrors && validationExceptions != null){ 
			validationExceptions.add(ve);
		}
		else{
			throw ve;
		}
	}

	/**
	 * Treats the value as an expression when the parser finds an operator in a dummy assignment; a
	 * parse failure counts as not an expression.
	 */
	public static boolean isExpression(String expVal, CalcScriptParseHelper parser){
		try{
			String dummyExpr = getDummyAssignScript(expVal, "");
			return parser.hasOperator(dummyExpr);
		}
		catch (ParsingException e){
		}
		return false;
	}
	
	/**
	 * A member counts as non-leaf when it has at least one child.
	 */
	public static boolean isNonLeafMember(IMember mem) throws Exception{
		return (mem.getChildrenCount() != 0);
	}
	
	/**
	 * A null IMember means the name did not resolve, so it is listed as invalid; otherwise it is
	 * listed as non-leaf only when level-zero members are required.
	 */
	public static void validateMember(IMember iMember, 
										  String member, 
										  boolean checkLevelZero, 
										  StringBuilder invMbrs, 
										  StringBuilder nonLeafMbrs, 
										  StringBuilder dupMbrs) throws Exception{
		
		if (iMember == null){
			Util.append(invMbrs, member, DELIMITER);
		}
		else {
			if (checkLevelZero && isNonLeafMember(iMember)){ 
				Util.append(nonLeafMbrs, member, DELIMITER);
			}
		}
	}
	/**
	 * Only the map's first key is used, as the status, and its value as the member; an empty or
	 * null map adds nothing.
	 */
	public static void validateMember(Map<String, IMember> memMap,
										  String member, 
										  boolean checkLevelZero, 
										  StringBuilder invMbrs, 
										  StringBuilder nonLeafMbrs, 
										  StringBuilder dupMbrs) throws Exception{

		if (memMap != null && memMap.size() > 0){ 
			Iterator<String> iter = memMap.keySet().iterator();
			String stat = iter.next();
			Object[][] memValidated = new Object[1][3];
			memValidated[0] = new Object[] {member, stat, memMap.get(stat)}; 
			validateMembers(memValidated, checkLevelZero, invMbrs, nonLeafMbrs, dupMbrs);
		}
	}

	/**
	 * Each row is {name, status, IMember}; "Duplicate", "Valid" and "Invalid" go to their lists,
	 * and any other status is ignored. Only "Valid" rows read the IMember, for the non-leaf check.
	 */
	public static void validateMembers(Object[][] validatedMembers,  
			  							   boolean checkLevelZero, 
			  							   StringBuilder invMbrs, 
			  							   StringBuilder nonLeafMbrs, 
			  							   StringBuilder dupMbrs) throws Exception{
		
		IMember iMember = null;
		String stat = null;
		String member = null;
		for (Object[] obj:validatedMembers){
			member = (String)obj[0];
			stat = (String)obj[1];          
			if ("Duplicate".equals(stat)){ 
				if (dupMbrs.length() > 0){
					dupMbrs.append(DELIMITER).append(member);
				}
				else{
					dupMbrs.append(member);
				}
			}
			else if ("Valid".equals(stat)){                                               
				iMember = (IMember)obj[2]; 
				if (checkLevelZero && isNonLeafMember(iMember)){ 
					if (nonLeafMbrs.length() > 0){
						nonLeafMbrs.append(DELIMITER).append(member);
					}
					else{
						nonLeafMbrs.append(member);
					}
				}
			}
			else if ("Invalid".equals(stat)){ 
				if (invMbrs.length() > 0){
					invMbrs.append(DELIMITER).append(member);
				}
				else{
					invMbrs.append(member);
				}
			}
		}
	}
	
	/**
	 * Returns the IMember only when the first status key is "Valid"; each output list is skipped
	 * when null. Non-leaf names are grouped per dimension, joined by DELIMITER plus a space, so
	 * "Jan" then "Feb" in the same dimension gives "Jan,  Feb".
	 */
	public static IMember validateMember(Map<String, IMember> memMap,
			  								 String member, 
			  								 boolean checkLevelZero, 
			  								 StringBuilder invMbrs, 
			  								 Map<String, String> nonLeafMbrs,
			  								 boolean checkFormulaMems,
			  								 StringBuilder formulaMems,
			  								 StringBuilder dupMbrs) throws Exception{
		
		if(Util.isEmpty(memMap)){
			return null;
		}
		Iterator<String> iter = memMap.keySet().iterator();
		String stat = iter.next();
		IMember iMember = null;

		if ("Duplicate".equals(stat)){
			if (dupMbrs != null){
				Util.append(dupMbrs, member, DELIMITER);
			}
		}
		else if ("Valid".equals(stat)){                                               
			iMember = memMap.get(stat); 
			if (checkLevelZero && isNonLeafMember(iMember)){ 
				if(nonLeafMbrs != null){
					String dimName = iMember.getDimensionName();
					String existMembers = nonLeafMbrs.get(dimName);
					if (!Util.isEmpty(existMembers)){
						// Uses the resolved member's own name, not the member argument, for the
						// per-dimension list.
						existMembers = existMembers + DELIMITER + " " + iMember.getName();
					}
					else{
						existMembers = iMember.getName();
					}
					nonLeafMbrs.put(dimName, existMembers);
				}
			}
			
			if (checkFormulaMems){
				if (iMember.isFormula() && formulaMems != null){
					Util.append(formulaMems, member, DELIMITER);
				}
			}
			return iMember;
		}
		else if ("Invalid".equals(stat)){ 
			if (invMbrs != null){
				Util.append(invMbrs, member, DELIMITER);
			}
		}
		return null;
	}

	/**
	 * Returns a new array of the same length with names kept and member strings substituted; a
	 * dimension whose substitution fails gets a null member string.
	 */
	public static Dimension[] getVarsReplaced(Dimension[] dims, IApplicationService appService, Map<Object, Object> ruleVars) throws Exception{
		Dimension[] newDims = new Dimension[dims.length];
		String newValue = null;  
		for (int i = 0; i < dims.length; i++){
			newValue = getMembersWithVarsReplaced(dims[i].getMemberString(), appService, ruleVars);
			newDims[i] = new Dimension(dims[i].getName(), newValue); 
		}
		return newDims;
	}

	/**
	 * Wraps the text in FIX, substitutes variables, then strips the 4-character "FIX(" and the
	 * 8-character ")\nENDFIX", so "val" goes to "FIX(val)\nENDFIX" and back to "val" with
	 * variables replaced. Any exception is logged and gives null.
	 */
	public static String getMembersWithVarsReplaced(String newVal, IApplicationService appService, Map<Object, Object> ruleVars) throws Exception{
		try{
			newVal = getDummyFixScriptForMembers(newVal, appService, ruleVars, true);
		}
		catch(Exception e){
			GenericLogger.logStackTrace(e);
			return null;
		}
		return newVal.substring(4, newVal.length() - 8);
	}
	
	/**
	 * Builds the same script as the public getDummyFixScriptForMembers; the overloads differ only
	 * in argument order.
	 */
	private static String getDummyFixScriptForMembers(String val, IApplicationService appService, Map<Object, Object> ruleVars, boolean replaceVars) throws Exception{
		StringBuilder b = StringBufferCache.getBuffer();
		val = b.append(FIX).append("(").append(val).append(")").append("\n").append(ENDFIX).toString();  
		if (replaceVars){
			val = VariableHelper.replaceVariables(appService, val, ruleVars);
		}
		StringBufferCache.releaseBuffer(b);
		return val;
	}
	

	/**
	 * Looks up each distinct variable token in the rule's scope. It returns null when all are
	 * fine, otherwise {undefined names, constants with an empty value}, each comma-joined. RTP
	 * constants with empty values are not reported, and each name is reported at most once.
	 */
	public static String[] validateVariables(String script, RuleBean rule, ObjectIDResolver resolver, IApplication application, IUserContext userContext) throws Exception{
		Map<String, ParserToken> map = CHashMapCache.getMap();
		ParserToken[] vars = VariableHelper.parseVariableTokens(rule.getProductID(), script, true);
		VariableDesigner varDesigner = resolver.getVariableDesigner();
		StringBuilder invVariables = StringBufferCache.getBuffer();
		StringBuilder varsNotDef = StringBufferCache.getBuffer();
		Map<String, String> invalidVariables = CHashMapCache.getMap();
		try{
			for (int i = 0; i < vars.length; i++){
				String name = vars[i].toString();
				// The token map skips repeated tokens, so each name is resolved through the
				// variable designer only once.
				if (map.get(name) == null){
					map.put(name, vars[i]);
					VariableBean varBean = varDesigner.getVariableInScope(userContext, rule.getProductID(), rule.getLocation(), rule.getPlanType(), rule.getId(), rule.getObjectType(), name, true);
					if (varBean == null){
						if (invalidVariables.get(name) == null){
							invalidVariables.put(name, name);
							Util.append(invVariables, name, DELIMITER);
						}
					}
					else if (varBean.isConstant()){
						String value = varBean.toString(varBean.getProductID(), application);
						if (varBean.isRTPVariable() == false && Util.isEmpty(value)){
					    	if (invalidVariables.get(name) == null){
					    		invalidVariables.put(name, name);
					    		Util.append(varsNotDef, name, DELIMITER);
					    	}
						}
					}
				}
			}
			if (invVariables.length() > 0 || varsNotDef.length() > 0){
				return new String[]{invVariables.toString(), varsNotDef.toString()};
			}
			return null;
		}
		finally{ 
			CHashMapCache.releaseMap(invalidVariables);
			CHashMapCache.releaseMap(map);
			StringBufferCache.releaseBuffer(varsNotDef);
			StringBufferCache.releaseBuffer(invVariables);
		}
	}
	
	/**
	 * With nothing pushed, callers get an empty array instead of an exception.
	 */
	protected Dimension[] getPOVDimensions(){
		return pov.isEmpty() ? Dimension.EMPTY_ARRAY : pov.peek();
	}

    /**
     * Loads the system template registered under the application's allocation bean id for this
     * database.
     */
    protected TemplateBean getAllocationBean(IDatabase database, boolean forReadOnly) throws Exception{
                return (TemplateBean)CalcMgrServerService.getTemplateDesigner().getSysTemplate(database.getApplication().getAllocationBeanID(database), forReadOnly);
    }  

	protected abstract ASOAllocationBean getAllocationBean(TemplateReferenceBean refBean, TemplateBean template) throws Exception;
	
	/**
	 * Hook that returns the POV unchanged; subclasses can add fixed members for a formula
	 * component.
	 */
	protected Dimension[] addStaticPOVMembers(Dimension[] dims, Object child) throws Exception{
		return dims;
	}
	
	private ValidationException[] getValidationErrors(){
		return validationExceptions.toArray(new ValidationException[validationExceptions.size()]);
	}
	
	private boolean hasValidationExceptions(){
		return (validationExceptions.size() > 0);
	}
    
	/**
	 * Checks the functions and members in every dimension's text and raises a single error for the
	 * bean: argument errors come first, then function errors, separated by a newline. Parse and
	 * other failures become message 2152 with the dimension value being processed at the time.
	 */
	public void validateDims(IDatabase database, Dimension[] dims, CoreBean bean, ArrayList<ValidationException> validationExceptions,  boolean showAllErrors){
		
		if (Util.isEmpty(dims)){
			return;
		}
		
		StringBuilder invFuncs = new StringBuilder();
		StringBuilder invFuncArgs = new StringBuilder();
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		String dimVal = null;
		String dimName = null;
		try{
			for (Dimension dim:dims){
				dimVal = dim.getMemberText();
				dimName = dim.getName();
				evaluateFunctions(dimName, dimVal, database, appService, ruleVars, parser, invFuncArgs, invFuncs);
			}
			if (invFuncs.length() > 0 || invFuncArgs.length() > 0){
				ValidationException ve;
				if ((invFuncs.length() > 0) && (invFuncArgs.length() > 0)){
					ve = new ValidationException(invFuncArgs.append("\n").append(invFuncs).toString());
				}
				else if (invFuncArgs.length() > 0){
					ve = new ValidationException(invFuncArgs.toString());	
				}
				else{
					ve = new ValidationException(invFuncs.toString());
				}
				ve.setSource(bean);
				handleException(ve, showAllErrors, validationExceptions);
			}	
		}
		catch (ParsingException e){
			ValidationException ve = new ValidationException(2152, dimVal);
			GenericLogger.logStackTrace(e);
			ve.setSource(bean);
			handleException(ve, showAllErrors, validationExceptions);
		}	
		catch (ValidationException ve){
			throw ve;
		}	
		catch (Exception e){
			ValidationException ve = new ValidationException(2152, dimVal);
			GenericLogger.logStackTrace(e);
			ve.setSource(bean);
			handleException(ve, showAllErrors, validationExceptions);
		}	
	}
	
	/**
	 * Substitutes variables, then validates each function against the fusion store for ASO
	 * databases or the calc store otherwise and checks its member count. Failures are appended as
	 * lines to invFuncArgs. Member tokens are then read from the same parser instance, so they
	 * depend on the parse done by getAllFunctions, and non-hidden members the database rejects are
	 * reported with message 2155.
	 */
	public static void evaluateFunctions(String dimName, String dimVal, IDatabase database, IApplicationService appService, Map<Object, Object> ruleVars, CalcScriptParseHelper parser, StringBuilder invFuncArgs, StringBuilder invFuncs) throws Exception{
		String scriptText = getDummyFixScriptForMembers(dimVal, true, appService, ruleVars); 
		Function[] funcs = parser.getAllFunctions(scriptText);
		FunctionHandlerContext context = new FunctionHandlerContext();
		context.setOutlineSource(database);
		FunctionStore calcStore = null;
		if (database.isASO()){
			calcStore = FunctionStore.getFusionStore();
		}
		else{
			calcStore = FunctionStore.getCalcStore();
		}
		for(Function func:funcs){
			try{
				calcStore.getFunctions().validate(func, context);					
				evaluateFunctionMemberCount(func.toString(), dimName, invFuncs, parser, database);
			}
			catch(ObjectNotExistsException e){
				Util.append(invFuncArgs, CalcManagerStrings.getString(2161, e.getName()), "\n");
			}
			catch(Exception e){
				Util.append(invFuncArgs, e.getMessage(), "\n");
			}
		}
		ParserToken[] members  = parser.getMemberTokens(true);
		for (ParserToken member:members){ 
			String mem = Util.removeDQuoteString(member.toString());
			if (!database.isHiddenMember(dimName, mem) &&
					!database.validateMember(null, mem)){
				Util.append(invFuncArgs, CalcManagerStrings.getString(2155, member), "\n");
			}
		}
	}
	
	/**
	 * Outside Essbase this returns 1 without checking. Otherwise each MDX range is counted, any
	 * count of 0 or less adds message 3179 for the expression, and the last count is returned. A
	 * failure is logged and returns the last value set, which is 0 when no range was counted.
	 */
	public static int evaluateFunctionMemberCount(String expr, String dimName, StringBuilder invFuncs, CalcScriptParseHelper parser, IDatabase dataBase){
		int val = 0;
		try {
			if (!dataBase.isEssbase()) {
				return 1;
			}
			String[] mdxExpr = parser.CS2MDXRanges(expr, null);
			for (String mbr : mdxExpr) {
				IEssbaseApplication app = dataBase.getApplication().getInterface(IEssbaseApplication.class);
				IDimension dim = dataBase.findDimension(dimName);
				String dimClass = dim.getDimensionClass();
				// When the dimension is Time-class, the first non-excluded dimension whose class
				// is not Time is used instead.
				if ("Time".equalsIgnoreCase(dimClass)){
					IDimension[] dims = dataBase.getDimensions();
					for (IDimension d : dims){
						dimClass = d.getDimensionClass();
						if (!d.isExcluded() && !"Time".equalsIgnoreCase(dimClass)){
							dimName = d.getName();
							break;
						}
					}
				}
				//the member count is evaluated against a dimension other than Time
				val = app.evaluateFunctionMemberCount(dataBase.getName(), MDXHelper.convertMemeberToMDX(dimName), mbr);
				if (val <= 0){
					Util.append(invFuncs, CalcManagerStrings.getString(3179, expr), "\n");
				}	
			}
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
		}
		return val;
	}
	
	/**
	 * Returns a snapshot array, so later changes to the list do not affect it.
	 */
	public Object[] getChildren(){
		return children.toArray();
	}
	
	public void clearChildren(){
		children.clear();
	}
	
	/**
	 * The setters below supply the context convert needs; the user context, services, resolver,
	 * rule and database must all be set first.
	 */
	public void setUserContext(IUserContext userContext){
		this.userContext = userContext;
	}
	
	public void setAppService(IApplicationService appService){
		this.appService = appService;
	}
	
	public void setFixResolver(IFixResolver fixResolver){
		this.fixResolver = fixResolver;
	}
	
	public void setResolver(ObjectIDResolver resolver){
		this.resolver = resolver;
	}
	
	public void setFunctionStore(FunctionStore functionStore){
		this.functionStore = functionStore;
	}
	
	public void setRule(RuleBean rule){
		this.rule = rule;
	}
	
	public void setRuleVariables(VariableBean[] ruleVariables){
		this.ruleVariables = ruleVariables;
	}
	
	public void setRuleVars(Map<Object, Object> ruleVars){
		this.ruleVars = ruleVars;
	}
	
	public void setForValidation(boolean forValidation){
		this.forValidation = forValidation;
	}
	
	public void setShowAllErrors(boolean showAllErrors){
		this.showAllErrors = showAllErrors;
	}
	
	public void setDatabase(IDatabase database){
		this.database = database;
	}
	
	public void setVisibleDims(IDimension[] visibleDims){
		this.visibleDims = visibleDims;
	}
	/**
	 * Hook that builds each formula bean with the shared context and the given POV; subclasses may
	 * return a specialised bean.
	 */
	protected CustomCalcBean getCustomCalcBean(Dimension[] povDims, FormulaComponentBean fb) throws Exception{
		return new CustomCalcBean(userContext, appService, resolver, fixResolver, rule, ruleVariables, ruleVars, povDims, fb, forValidation, showAllErrors);
	}
}
