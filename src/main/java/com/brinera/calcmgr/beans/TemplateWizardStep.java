package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.interfaces.ITextHandler;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.TemplateWizardStepTagHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wizard step holds a set of prompts of the template.
 * An optional expression can be set. If an expression is specified
 *  and if it evaluates to false, then the step is skipped, else performed.
 */
public class TemplateWizardStep extends Properties implements IXMLGenerator, ITextHandler 
{
	static final long serialVersionUID = 6290175237819765495L;
	/**
	 * Properties keys
	 */
	private final static String COMPLETEDSTEPS = "completedSteps";
	/**
	 * the default name of a wizard step (Default)
	 */
	public final static String DEFAULT_NAME = "Default";
	/**
	 * An empty array of TemplateWizardStep
	 */
	public static final TemplateWizardStep[] EMPTY_ARRAY = new TemplateWizardStep[0];
	/**
	 * indicates that this step is the last step in the list
	 */
	private final static int ISLASTSTEP = 1;
	/**
	 * indicates that the step needs to be evaluated (to check if this step should be processed)
	 */
	private final static int NEEDSEVAL  = 2;
	/**
	 * indicates that the app of the template associated with the Template of this step is an ASO app
	 */
	private final static int IS_ASO_APP = 4;
	/**
	 * indicates that the plan type of the template associated with the Template of this step is an ASO plan
	 */
	private final static int IS_ASO_PLAN = 8;
	
	/**
	 * Name of this wizard step
	 */
	protected String                 name;
	/**
	 * the sequence number (0 based)
	 */
	protected int                    seq;
	/**
	 * the list of prompts defined in this wizard step
	 */
	private ArrayList<TemplatePrompt> prompts = new ArrayList<TemplatePrompt>();
	/**
	 * the optional expression or condition for this wizard step
	 */
	protected Expression             condition;
	
	/**
	 * State flags of this wizard step (not serialized)
	 * @see #ISLASTSTEP
	 * @see #IS_ASO_APP
	 */
	protected transient int          state = 0;
	
	/**
	 * Add a prompt to this step.
	 */
	public void addPrompt(TemplatePrompt prompt)
	{
		prompts.add(prompt);
	}
	
	/**
	 * add a set of prompts (in order) to this step
	 * @param prts the array of prompts in order
	 */
	public void addPrompts(TemplatePrompt[] prts)
	{
		for (int i=0; i<prts.length; i++)
			prompts.add(prts[i]);
	}
	
	/**
	 * remove a prompt at the index
	 * @param index index of the prompt to remove
	 */
	public void removePrompt(int index)
	{
		prompts.remove(index);
	}
	
	/**
	 * get a prompt at the index
	 * @param index index of the prompt 
	 */
	public TemplatePrompt getPrompt(int index)
	{
		return prompts.get(index);
	}
	
	/**
	 * @return number of prompts associated with this wizard step
	 */
	public int getPromptCount()
	{
		return prompts.size();
	}
	
	/**
	 * clear all prompts in this step
	 */
	public void clearPrompts()
	{
		prompts.clear();
	}
	
	/**
	 * get an array of prompts
	 */
	public TemplatePrompt[] getPrompts()
	{
		// A new array each call; the prompt objects in it are the same ones the step holds.
		return prompts.toArray(new TemplatePrompt[prompts.size()]);
	}

	/**
	 * Returns the live list, so changes through it change this step.
	 */
	public ArrayList<TemplatePrompt> getPromptsList() {
	    return (prompts);
	}
	
	public void setPromptsList(ArrayList<TemplatePrompt> prompts) {
	    // The given list is used as is, so later changes to it by the caller show up here.
	    this.prompts = prompts;
	}
	
	/**
	 * clone of this object (prompts and condition are cloned)
	 */
	public Object clone()
	{
	    TemplateWizardStep wzdStp = CloneObject.cloneObject(this);
	    wzdStp.prompts   = Util.cloneArrayList(prompts);
	    wzdStp.condition = Util.cloneTypedObject(condition);
	    wzdStp.name = name;
	    wzdStp.seq = seq;
	    // state is transient, so it is set explicitly here rather than left to the generic clone.
	    wzdStp.state = state;
	    return wzdStp;
	}

	/**
	 * Generate XML definition of this wizard step
	 * @model.xml <wizard_step> 
	 *			<property name=[name]>[value]</property>
	 *			...
	 *			<test>
	 *			  ...
	 *			</test>
	 *
	 *			<template_prompts> (concatenation of
	 *			  <template_prompt/>
	 *			  ...
	 *			<template_prompt>
	 * 		</wizard_step>
	 */
	public Element generateXML(Document document) throws Exception
	{
		// The <test> node is always written, even when condition is null, and it comes before
		// <template_prompts>.
		Element node = createRootNode(document);
		XmlUtil.setAttribute(node, "name", getName());
		XmlUtil.setAttribute(node, "seq" , getSeq());
		XmlUtil.createPropertyNodes(document, node, this);
		Element e = XmlUtil.createNode(document, node, "test");
		XmlUtil.generateXML(e, condition, document);
		e = XmlUtil.createNode(document, node, "template_prompts");
		XmlUtil.createListNodes(document, e, prompts);
		return node;
	}
	
	/**
	 * create and return a <wizard_step> element
	 */
	protected Element createRootNode(Document document)
	{
		// generateXML fills whatever element this returns, so a subclass can change the root.
		return XmlUtil.createNode(document, null, "wizard_step");
	}

	/**
	 * Search implementation
	 */
	public Object findText(SearchContext searchContext) {
		if (searchContext.getFilter().compareTo(getName()) > -1)
			return this;
		// When the condition matches, the step itself is returned, not the matching expression.
		if (condition != null && condition.findText(searchContext) != null)
			return this;
		return null;
	}
	
	/**
	 * Replace implementation
	 */
	public void replaceText(ReplacementContext context) {
		setName(Util.replaceText(getName(), context));
		if (condition != null) condition.replaceText(context);
	}

	/**
	 * Import XML definition of this wizard step
	 */
	public void importXML(Object xml) throws Exception 
	{
		// Empty input leaves the step unchanged.
		if (Util.isObjectEmpty(xml))
			return;
		
		GenericLogger.entering();
		try {
			TemplateWizardStepTagHandler handler = new TemplateWizardStepTagHandler(this);
			XmlUtil.parse(handler, xml);
			handler.dispose();
		} finally {
			// Exiting is in finally so the trace stays paired with entering even when parsing
			// throws.
			GenericLogger.exiting();
		}
	}

	/**
	 * @return name of the wizard step
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * set the name of the wizard step
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the sequence of the wizard step in the list (0-based)
	 */
	public int getSeq() {
		return seq;
	}
	
	/**
	 * set the sequence (0-based)
	 */
	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * Get the condition to test whether the step
	 * should be displayed to the user or not.
	 * @return the condition object. Can be null. Can be an expression or an and/or
	 *         expression chain.
	 */
	public Expression getCondition() 
	{
		return condition;
	}
	
	/**
	 * set the condition object. Can be null. Can an expression or an and/or
	 * expression chain.
	 */
	public void setCondition(Expression condition) 
	{
		this.condition = condition;
	}
	
	/**
	 * get the comment of the wizard step (empty if not set)
	 */
	public String getComment() 
	{
		// The comment is stored as a property, so it is written with the other property nodes in
		// the XML.
		String text = getProperty("comment");
		if (text == null)
			return "";
		return text ;
	}
	
	/**
	 * set the comment of the wizard step (null removes it)
	 */
	public void setComment(String comment) 
	{
		// Properties rejects null values, so null is turned into removal of the key.
		if (comment == null)
			remove("comment");
		else
			setProperty("comment", comment);
	}
	
	/**
	 * Validate this wizard step by removing (forgetting) non-template prompts
	 * and assigning the correct types to prompts.
	 * @param mapPrompts map table of available prompts from the template.
	 */
	public void validate(Map<String,TemplatePrompt> mapPrompts)
	{
		TemplatePrompt stepPrompt, tp;
		
		// remove any non-template prompts
		int count=prompts.size();
		// Removing at j shifts later prompts down, so j and count are decremented to recheck the
		// same index. For [A,B,C] with B invalid, C moves to index 1 and is checked next.
		for (int j=0; j<count; j++)
		{
			stepPrompt = getPrompt(j);
			tp = mapPrompts.get(stepPrompt.getName());
			// A step prompt is dropped when the template has no entry under its name or that entry
			// is not a prompt.
			if (tp == null || !tp.isPrompt())
			{
			    removePrompt(j);
			    j--;
			    count--;
			}
			else
			{
			    // compute type
			    stepPrompt.setType(tp.getType());
			}
		}
		
		// The condition is reduced against the template map, not against this step's remaining
		// prompts; a null result leaves the step with no condition.
		condition = reduceExpression(condition, mapPrompts);
	}
	
	/**
	 * remove expressions with an invalid prompt name 
	 *  ('cond' might turn to an empty expression or
	 *   one of the expression of the and operator)
	 * 
	 * @param cond   the expression to reduce (reduce means replace and
	 *               expression by the valid one or return more reduced
	 *               one if the case or return null.
	 * @param mapPrompts map table of available prompts (contains only the valid one) 
	 *        mapped with their name.
	 * @return new Expression object or null of the expression is not valid anymore (all prompts it is composed of are not valid anymore)
	 */
	private Expression reduceExpression(Expression cond, Map<String,TemplatePrompt> mapPrompts)
	{
		RestrictedPrompt rp;
		TemplatePrompt   tp;
		Expression       op1, op2;
		String           value, dtp;
		
		if (cond == null) return cond;
		
		// reduce operands in input to the and operator (if any)
		if ("and".equalsIgnoreCase(cond.getOperator()))
		{
			// Operands that are not Expression objects count as absent, so an "and" keeps only its
			// surviving expression side.
			op1 = getExpression(cond.getOperand1());
			op2 = getExpression(cond.getOperand2());
			if (op1 != null) op1 = reduceExpression(op1, mapPrompts);
			if (op2 != null) op2 = reduceExpression(op2, mapPrompts);
			
			// op1 or op2 are null, then the other one is returned
			if (op1 == null && op2 == null)
				return null;
			else
			if (op1 == null || op2 == null)
			{
				if (op1 != null)
					return op1;
				return   op2;
			}
			// both are expressions
			cond.setOperand1(op1);
			cond.setOperand2(op2);
			return cond;
		}
		else
		if ("eq".equalsIgnoreCase(cond.getOperator()))
		{
			// For "eq", operand1 holds the prompt name and operand2 the compared value.
			dtp = Util.toString(cond.getOperand1());
			value = Util.toString(cond.getOperand2());
			
			if (!Util.isEmpty(dtp))
			{
				// A comparison on a prompt the template lacks is logged (message 304) and dropped.
				tp = mapPrompts.get(dtp);
				if (tp == null)
				{
					GenericLogger.println(CalcManagerTraceMessages.getMessage(304, new Object[] {getName(), dtp}));
					return null;
				}
				
				if (tp instanceof RestrictedPrompt)
				{
					rp = (RestrictedPrompt)tp;
					// For a restricted prompt, a value outside its allowed entries is logged
					// (message 305) and the comparison dropped.
					if (rp.getPrompt(value) == null)
					{
						GenericLogger.println(CalcManagerTraceMessages.getMessage(305, new Object[] {value, getName(), dtp}));
						return null;
					}
				}
				
				return cond;
			}
			else
				return null;
		}
		// Any other operator, including "or" and "ne", is kept unchanged without checking its
		// prompts.
		return cond;
	}
	
	/**
	 * @return the object as an expression or null if the object is not an expression
	 * @see #reduceExpression(Expression, Map)
	 */
	private Expression getExpression(Object cond)
	{
		if (cond instanceof Expression)
			return (Expression)cond;
		return null;
	}

	/**
	 * @return the completed step that this wizard step is the one after it
	 */
	public String getCompletedStep() 
	{
		return getProperty(COMPLETEDSTEPS);
	}
	
	/**
	 * set the completed step that this wizard step is the one after it
	 */
	public void setCompletedStep(String step)
	{
		setProperty(COMPLETEDSTEPS,step);
	}

	public boolean isLastStep() 
	{
		return getState(ISLASTSTEP);
	}
	
	public void setLastStep(boolean isLastStep) 
	{
		setState(ISLASTSTEP, isLastStep);
	}

	/**
	 * Return true if the wizard step has a condition defined
	 */
	public boolean hasCondition() 
	{
		// A condition that exists but is empty counts as no condition.
		return condition != null && !condition.isEmpty();
	}
	
	/**
	 * return true if this step has the prompt name (name)
	 */
	public boolean hasPrompt(String name)
	{
		// Name match is case-insensitive.
		final TemplatePrompt[] prompts = getPrompts();
		for (int i=0; i<prompts.length; i++)
		{
			if (prompts[i].getName().equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
	
	/**
	 * return true if the wizard step needs evaluation
	 */
	public boolean isNeedsEvaluation() 
	{
		return getState(NEEDSEVAL);
	}
	
	/**
	 * set the state that the wizard step needs evaluation or not
	 */
	public void setNeedsEvaluation(boolean needsEvaluation) 
	{
		setState(NEEDSEVAL, needsEvaluation);
	}
	
	/**
	 * @return an array of string containing prompt names present
	 *         in the condition expression
	 */
	public String[] getPromptsInCondition()
	{
		if (condition == null || condition.isEmpty())
			return Util.EMPTY_STRINGS;
		// The list is borrowed from ArrayListCache and released in finally. The array is built
		// before release, so the result does not alias the pooled list.
		ArrayList<String> list = ArrayListCache.getArrayList();
		try {
			// parse the expression
			getPromptNameFromExpression(condition, list);
			
			// move the elements from the list to an array
			return list.toArray(new String[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}
	}
	
	/**
	 * collect the prompt names present in the expression into the list
	 */
	private void getPromptNameFromExpression(Expression exp, ArrayList<String> list)
	{
		Expression op1 = (Expression)exp.getOperand1();
		String operator = exp.getOperator();
		
		// "and"/"or" recurse into their expression operands, "eq"/"ne" add operand1's text, and
		// other operators add nothing. A prompt tested twice is listed twice.
		if ("and".equalsIgnoreCase(operator) || "or".equalsIgnoreCase(operator))
		{
			if (exp.getOperand1() instanceof Expression)
				getPromptNameFromExpression((Expression)exp.getOperand1(), list);
			if (exp.getOperand2() instanceof Expression)
				getPromptNameFromExpression((Expression)exp.getOperand2(), list);
		}
		else
		if ("ne".equalsIgnoreCase(operator) || "eq".equalsIgnoreCase(operator))
		{
			String dtpName = Util.toString(op1);
			if (!Util.isEmpty(dtpName)) 
				list.add(dtpName);
		}
	}
	
	/**
	 * clean up of this object
	 */
	public void dispose() 
	{
		// After this, prompts is null, so the prompt methods can no longer be used on this step.
		name = null;
		if (prompts != null) 
		{
			for (TemplatePrompt p : prompts) {
				p.dispose();
			}
			prompts = null;
		}
		condition = null;
	}
	
	/**
	 * Returns the steps after the first one whose name matches case-insensitively. For [A,B,C] and
	 * "b" the result is [C]; an unknown name or the last step gives an empty array.
	 */
	public static TemplateWizardStep[] getRemainingWizardSteps(TemplateWizardStep[] steps, String stepName) {
	    if (steps == null) return EMPTY_ARRAY;
	    ArrayList<TemplateWizardStep> list = ArrayListCache.getArrayList();
	    try {
	        for (int i = 0; i < steps.length; i ++) {
                if (steps[i].getName().equalsIgnoreCase(stepName)) {
                    // Reuses i to copy everything past the match, then returns at once.
                    for (i ++; i < steps.length; i ++)
                        list.add(steps[i]);
                    return list.toArray(new TemplateWizardStep[list.size()]);
                }
            }
	        return EMPTY_ARRAY;
	    } finally {
	        ArrayListCache.releaseList(list);
	    }
	}
	
    public static TemplateWizardStep[] getRemainingWizardSteps(List<TemplateWizardStep> steps, String stepName) {
        if (steps == null) return EMPTY_ARRAY;
        ArrayList<TemplateWizardStep> list = ArrayListCache.getArrayList();
        try {
            for (int i = 0; i < steps.size(); i ++) {
                TemplateWizardStep step = steps.get(i);
                if (step.getName().equalsIgnoreCase(stepName)) {
                    for (i ++; i < steps.size(); i ++)
                        list.add((steps.get(i)));
                    return list.toArray(new TemplateWizardStep[list.size()]);
                }
            }
            return EMPTY_ARRAY;
        } finally {
            ArrayListCache.releaseList(list);
        }
    }
	
	/**
	 * get wizard step whose name is step
	 */
	public static TemplateWizardStep getWizardStep(TemplateWizardStep[] steps, String name) {
	    // First case-insensitive match wins; null when nothing matches.
	    if (steps != null) {
	        for (TemplateWizardStep step : steps) {
	            if (step.getName().equalsIgnoreCase(name)) return step;
	        }
	    }
	    return null;
	}
	
    public static TemplateWizardStep getWizardStep(List<TemplateWizardStep> steps, String name) {
        if (steps != null) {
            for (TemplateWizardStep step : steps) {
                if (step.getName().equalsIgnoreCase(name)) return step; 
            }
        }
        return null;
    }

    /**
     * For [A,B] and "B", 1+1 >= 2 gives true. A null array or an unknown name also counts as last.
     */
    public static boolean isLastStep(TemplateWizardStep[] steps, String stepName) {
	    if (steps != null) {
	        for (int i = 0; i < steps.length; i ++) {
	            if (steps[i].getName().equalsIgnoreCase(stepName))
	                return i + 1 >= steps.length;
	        }
	    }
	    return true;
	}

	public static boolean isLastStep(List<TemplateWizardStep> steps, String stepName) {
        if (steps != null) {
            for (int i = 0; i < steps.size(); i ++) {
                if (steps.get(i).getName().equalsIgnoreCase(stepName))
                    return i + 1 >= steps.size();
            }
        }
        return true;
    }
	/**
	 * Unlike validate, this throws on the first bad prompt or value and never changes the
	 * condition.
	 */
	public void validateStepCondition(Map<String,TemplatePrompt> mapPrompts)
	{
		validateStepCondition(condition, mapPrompts);
	}

	private void validateStepCondition(Expression condition, Map<String,TemplatePrompt> mapPrompts)
	{
	    // A null operand ends this branch of the recursion.
	    if (condition == null) return;
		Expression op1 = (Expression)condition.getOperand1();
		Expression op2 = (Expression)condition.getOperand2();
		String operator = condition.getOperator();
		
		if ("and".equalsIgnoreCase(operator) || "or".equalsIgnoreCase(operator))
		{
			validateStepCondition(op1, mapPrompts);
			validateStepCondition(op2, mapPrompts);
			return;
		}
		else
		{
			String dtpName = op1.getUserInput();
			// A comparison with no user input on its left side is not checked.
			if (dtpName == null) return;
			TemplatePrompt prompt = mapPrompts.get(dtpName);
			// Message 2214 means the prompt is unknown; message 2385 means the value is not
			// allowed by a restricted prompt.
			if (prompt == null) throw new CalcRuntimeException(2214, new String[] {this.name, dtpName});
			
			if (prompt instanceof RestrictedPrompt) {
				String value = op2.getUserInput();
				if (((RestrictedPrompt)prompt).getPrompt(value) == null)
				    throw new CalcRuntimeException(2385, new String[] {this.name, dtpName});
			}
			return;
		}
	}
	
	/**
	 * set or clear a state flag.
	 */
	protected void setState(int flag, boolean isSet)
	{
		// Each flag is its own bit (1, 2, 4, 8), so one can be set or cleared without touching the
		// others. For example, state 6 means NEEDSEVAL and IS_ASO_APP are set.
		if (isSet)
			state |= flag;
		else
			state &= (~flag);
	}
	
	/**
	 * get the state which holds indicators
	 */
	protected boolean getState(int flag)
	{
		// True only when every bit of flag is set; with the single-bit flags used here, that is
		// the same as testing that one bit.
		return ((state & flag) == flag);
	}

	/**
	 * answer the question: is the application the template applied on ASO?
	 */
	public boolean isASOApp() 
	{
		return getState(IS_ASO_APP);
	}

	/**
	 * set the app type indicator
	 */
	public void setASOApp(boolean asoApp) 
	{
		setState(IS_ASO_APP, asoApp);
	}	
	
	/**
	 * answer the question: is the ASO application plan type the template applied on is ASO plan?
	 */
	public boolean isASOPlan() 
	{
		return getState(IS_ASO_PLAN);
	}

	/**
	 * set the plan type indicator
	 */
	public void setASOPlan(boolean asoPlan) 
	{
		setState(IS_ASO_PLAN, asoPlan);
	}
}
