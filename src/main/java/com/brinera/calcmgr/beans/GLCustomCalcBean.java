/*
 * Adapts the custom-calculation bean to GL rules: default credit, debit and target members come
 * from prompts of a template fetched through the resolver, and the amount-type dimension in the
 * POV is made to carry the Ending Balance member when it has none. Dimension names and the
 * scenario added to right-hand sides come from ASOGLRule, so the superclass logic gets GL-specific
 * values through these overrides.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;

import java.util.Iterator;
import java.util.Map;

public class GLCustomCalcBean extends CustomCalcBean 
{
	private static final long serialVersionUID = -6805828839163132113L;
	/**
	 * Constants
	 */
	
	public static final String ENDING_BAL_MEMBER = "Ending Balance";
	/**
	 * Computed once when the class loads; a target scenario of Alloc gives "([Alloc])", and an
	 * empty target scenario leaves it as an empty string.
	 */
	public static String ALLOCATED_MEMBER;
	
	static
	{
		if(!Util.isEmpty(ASOGLRule.getTargetScenario()))	
			ALLOCATED_MEMBER = new StringBuilder().append("([").append(ASOGLRule.getTargetScenario()).append("]").append(")").toString();
		else
			ALLOCATED_MEMBER = "";
	}
	
	/**
	 * Constructor
	 */
	public GLCustomCalcBean(IUserContext userContext,IApplicationService appService, ObjectIDResolver resolver,
			IFixResolver fixResolver, RuleBean rule, VariableBean[] ruleVariables, Map<Object,Object> ruleVars, 
			Dimension[] povDims, FormulaComponentBean bean, boolean forValidation, boolean showAllErrors) throws Exception
	{
		super (userContext,appService, resolver, fixResolver, rule, ruleVariables, ruleVars, povDims, bean, forValidation, showAllErrors);
	}
	
	@Override
	protected void setDefaultMembers()
	{
		// Each prompt is null-checked separately, so a missing prompt leaves its member key unset
		// rather than failing.
		TemplateBean bean = (TemplateBean)resolver.getTemplate(-24);
		TemplatePrompt prompt = bean.getPrompt("CreditMember");
		if (prompt != null)
		{
			// strip double quotes and wrap the member in brackets
			put("creditMember", "[" + Util.removeDQuoteString(prompt.getValueString()) + "]");
		}
		prompt = bean.getPrompt("DebitMember");
		if (prompt != null)
		{
			// strip double quotes and wrap the member in brackets
			put("debitMember", "[" + Util.removeDQuoteString(prompt.getValueString()) + "]");
		}
		
		// Always set, even when ALLOCATED_MEMBER is empty.
		put("target", ALLOCATED_MEMBER);
	}
	
	@Override
	protected void addBalanceAmount() throws Exception
	{
		TemplateBean bean = (TemplateBean)resolver.getTemplate(-24);
		TemplatePrompt prompt = bean.getPrompt("Amounttypedim");
		if (prompt != null)
		{
			// we have a dimension name.  
			// get the entry in the pov dims
			String dimension = prompt.getValue().toString();
			// The map is keyed by dimension name; after any change povDimensions is rebuilt from
			// it and populatePOV is called so the POV shows the new member.
			Map<String, Dimension> map = Dimension.createMap(povDimensions);
			Dimension dim = map.get(dimension);
			
			if (dim == null)
			{
				// no entry in POV.  Add entry
				dim = new Dimension(dimension);
				dim.addMember(Util.dQuoteString(ENDING_BAL_MEMBER));
				map.put(dimension, dim);
				
				povDimensions = Util.toArray(map, Dimension.class);
				populatePOV();
			}
			else
			{
				// set value in POV if it currently has no member
				String member = dim.getMemberString();
				// An existing member is kept; Ending Balance is set only when the dimension has no
				// member string.
				if (Util.isEmpty(member))
				{		
					dim.clearExpressions();
					dim.addMember(Util.dQuoteString(ENDING_BAL_MEMBER));
					
					map.put(dimension, dim);
					
					povDimensions = (Dimension[])Util.mapToArray(map, new Dimension[map.size()]);
					populatePOV();
					
				}
			}
		}
	}

	@Override
	protected String getAmountTypeDim() {
		return ASOGLRule.getAmountTypeDimension();
	}

	@Override
	protected String getScenarioTypeDim() {
		return ASOGLRule.getScenarioTypeDimension();
	}

	@Override
	protected Object[] addEndBalAllocScenario(String[] dimMems) {
		return Util.merge(dimMems,
				new String[]{Util.dQuoteString(ENDING_BAL_MEMBER), Util.dQuoteString(ASOGLRule.getTargetScenario())}, false);
	}

	@Override
	protected void addScenAllocMember(CHashList<String, String> rhsList) throws Exception {
		IEssbaseApplication essApplication = database.getApplication().getInterface(IEssbaseApplication.class);
		String scenDim = getScenarioTypeDim();
		// Returns early as soon as any right-hand member resolves to a real member of the scenario
		// dimension; only when none does is the quoted target scenario appended.
		for(int k = 0; k < rhsList.size(); k++)
		{
			String rhsMem = Util.removeDQuoteString(rhsList.get(k));
			Map<String,IMember> memMap = essApplication.validateAndGetMember(database, scenDim,  rhsMem);
			if(memMap == null)
			{	
				continue;
			}
			Iterator<String> iter = memMap.keySet().iterator();
			// Only the first key of the returned map is checked.
			String stat = iter.next();
			
			if(memMap.get(stat) == null)
			{
				continue;
			}
			
			// a scenario member is already referenced
			return;
		}
		
		rhsList.add(Util.dQuoteString(ASOGLRule.getTargetScenario()));
	}

	@Override
	protected void addFormualSourceValidationMessage(StringBuilder dimUsageMsg,
			String rhsExpr) {
		// Message 3167 takes the amount-type dimension name and the right-hand expression as its
		// two arguments.
		appendMessage(dimUsageMsg,
				3167, new String[]{getAmountTypeDim(),rhsExpr});
	}
}
