/*
 * Supplies the general-ledger flavour of an ASO rule: it pins the balance-amount and scenario
 * dimension names and their required members, adds the template's base amount type to the point of
 * view, and builds GL custom calc and allocation beans from the rule's context fields. Its static
 * half rewrites member text across a rule tree in two directions: towards unique-name aliases when
 * no alias table is given, and back to unique names through the database's unique-name alias
 * table. Each piece of member text is wrapped in a dummy calc script so a CalcScriptMemberTokens
 * parser can pick out the members. Matched members are then swapped through a name map, and the
 * wrapper is stripped again. Text that yields no members, or in which no member is mapped, comes
 * back as the same string object.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Destination;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.expressions.Source;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.parser.CalcScriptMemberTokens;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an ASO rule in GL
 * 
 */
public class ASOGLRule extends ASORule
{
	/**
	 * Dimension and member names the GL rule relies on; the getters further down expose three of
	 * them.
	 */
	private static final String AMOUNTTYPEDIM = "Balance Amount";
	private static final String SCENARIODIM = "Scenario";
	private static final String CREDITMEMBER = "Beginning Balance Cr";
	private static final String DEBITMEMBER = "Beginning Balance Dr";
	private static final String TOTALSCENARIO = "Total";
	private static final String ACTUALSCENARIO = "Actual";
	private static final String ALLOCSCENARIO = "Allocated";
		
	/**
	 * Both names here are also the keys of mandatoryDimMems.
	 */
	static final String[] mandatoryDimNames = new String [] { AMOUNTTYPEDIM, 
    													 	  SCENARIODIM
																};
	static final String[] mandatoryScenarioMems = new String [] { TOTALSCENARIO,
																  ACTUALSCENARIO,
																  ALLOCSCENARIO
																	};

	static final String[] mandatoryBalAmountMems = new String [] { CREDITMEMBER,
																   DEBITMEMBER 
																		};

    /**
     * Maps each mandatory dimension to the members it must contain: Balance Amount to the two
     * beginning-balance members, and Scenario to Total, Actual and Allocated. The static block
     * below fills it once.
     */
    static final HashMap<String,String[]> mandatoryDimMems = new HashMap<String,String[]>(2);
    static
    {
      mandatoryDimMems.put(AMOUNTTYPEDIM, mandatoryBalAmountMems);
      mandatoryDimMems.put(SCENARIODIM, mandatoryScenarioMems);
    }
     

	
	/**
	 * The location argument is not read; the member comes from the template bean fetched for the
	 * rule's database.
	 */
	@Override
	protected Dimension[] addStaticPOVMembers(Dimension [] povDims,Object location) throws Exception 
	{		
		// Always adds the base amount type member of the time balance level dimension.
		
		TemplateBean tBean = getAllocationBean(database,true); 
		// BaseAmountType gives the member and Timeleveldim the dimension it belongs to, so the new
		// dimension holds just that one member before merging.
		String baseMem = tBean.getDTPValue("BaseAmountType");
		Dimension timeLevelDim = new Dimension(tBean.getDTPValue("Timeleveldim"));
		timeLevelDim.addMember(baseMem);
		// The merged array is returned, and callers must use it rather than the array they passed
		// in, since reassigning povDims does not reach them.
		povDims = Dimension.merge(povDims,new Dimension[] {timeLevelDim},false);
	
		return povDims;
	}
	
	@Override
	protected CustomCalcBean getCustomCalcBean(Dimension[] povDims,FormulaComponentBean fb) throws Exception
	{
    return new GLCustomCalcBean(this.userContext,
                           		  this.appService,
                           		  this.resolver,
                           		  this.fixResolver,
    		  														this.rule,
                           		  this.ruleVariables,
                           		  this.ruleVars,
                           		  povDims,
                           		  fb,
                           		  this.forValidation,
                           		  this.showAllErrors);
	}
	
	/**
	 * Prompts of the template reference are keyed with TemplatePrompt.createMap before the
	 * allocation bean is built, and the bean also receives this rule's current POV dimensions.
	 */
	@Override
	protected ASOAllocationBean getAllocationBean(TemplateReferenceBean refBean, TemplateBean templateBean) throws Exception
	{
		Map<String,TemplatePrompt> map = TemplatePrompt.createMap(refBean.getPrompts());
		ASOAllocationBean retVal = new ASOAllocationBean(this.userContext,
                                                this.appService,
                                                this.resolver,
                                                this.functionStore,
                                                this.fixResolver,
                                                this.rule,
                                                this.ruleVariables,
                                                this.ruleVars,
                                                this.getPOVDimensions(),
                                                refBean,
                                                templateBean,
                                                map,
                                                this.forValidation,
                                                this.showAllErrors);
		return retVal;
	}
	

	/**
	 * Returns the Allocated scenario member; the two getters after it return the Balance Amount
	 * and Scenario dimension names.
	 */
	public static String getTargetScenario()
	{
		return ALLOCSCENARIO;
	}

	
	public static String getAmountTypeDimension()
	{
		return AMOUNTTYPEDIM;
	}
	
	public static String getScenarioTypeDimension()
	{
		return SCENARIODIM;
	}

	/**
	 * Rewrites a variable's members into unique-name aliases. Member and multi-member variables
	 * have their value text converted through the FIX wrapper with no dimension given.
	 * Cross-dimension and member-range variables instead convert the dimension of each prompt of
	 * their cell reference in place. Other kinds are left untouched, and unlike the rule overload
	 * there is no early return when the database has no unique-name alias table.
	 */
	public static void convertToMemberIDs(IDatabase database,VariableBean variable)
	{
		if(variable.isMember() || variable.isMembers())
		{
			String value = getMemberTextByFix(database,null,Util.toString(variable.getValue()),null);
			variable.setValue(value);
		}
		else if(variable.isCrossDim() || variable.isMemberRange())
		{
			VariablePrompt [] prompts = variable.getCellReference().getPrompts();
			for(VariablePrompt prompt : prompts)
			{
				convertToMemberids(database,prompt.getDimension());
			}
		}
	}
	
	/**
	 * Inverse of the method above: the same branches, but lookups go through the database's
	 * unique-name alias table and members are mapped back to unique names.
	 */
	public static void convertFromMemberIDs(IDatabase database,VariableBean variable)
	{
		if(variable.isMember() || variable.isMembers())
		{
			String value = getMemberTextByFix(database,null,Util.toString(variable.getValue()),database.getUniqueNameAliasTable());
			variable.setValue(value);
		}
		else if(variable.isCrossDim() || variable.isMemberRange())
		{
			VariablePrompt [] prompts = variable.getCellReference().getPrompts();
			for(VariablePrompt prompt : prompts)
			{
				convertFromMemberids(database,prompt.getDimension(),database.getUniqueNameAliasTable());
			}
		}
	}
	
	/**
	 * Walks a whole rule: the global range slice first, then its child components recursively.
	 * Nothing happens when the database has no unique-name alias table. Any Throwable stops the
	 * walk without being reported, so parts converted before it stay converted.
	 */
	public static void convertToMemberIDs(IDatabase database, RuleBean rule)
	{
		if (Util.isEmpty(database.getUniqueNameAliasTable()))
			return;
		
		try
		{
			Slice slice = rule.getGlobalRange();
			if (slice!=null && !slice.isEmpty())
			{
				// The dimensions are converted in place and the same array is returned; clearing
				// the slice, re-adding them and setting the range again stores the converted
				// members on the rule.
				Dimension []dims = convertToMemberids(database, slice.getDimensions());				
				slice.clear();
				slice.addDimensions(dims);
				rule.setGlobalRange(slice);
			}
			convertToMemberids(database,rule.getChildren());	
		}
		catch(Throwable t)
		{			
		}
	}
	
	/**
	 * Same early return and unreported failure handling as the rule overload of
	 * convertToMemberIDs, converting back through the alias table.
	 */
	public static void convertFromMemberIDs(IDatabase database, RuleBean rule)
	{
		//
		// If Alias table is null no need to convert. So return
		if (Util.isEmpty(database.getUniqueNameAliasTable()))
			return;
		
		try
		{	
			Slice slice = rule.getGlobalRange();
			if (slice!=null && !slice.isEmpty())
			{
				Dimension []dims = convertFromMemberids(database, slice.getDimensions(),database.getUniqueNameAliasTable());
				slice.clear();
				slice.addDimensions(dims);
				rule.setGlobalRange(slice);
			}
			convertFromMemberids(database,rule.getChildren());	
		}
		catch(Throwable t)
		{			
		}
	}

	/**
	 * Recurses through component children. Loop components convert their dimensions, get a
	 * condition rebuilt from them and recurse into their own children; template references convert
	 * their prompts; formula components convert their formulas. Other child types are skipped, and
	 * a null or empty array ends the recursion.
	 */
	private static void convertToMemberids(IDatabase database,Object [] children)
	{
		if(Util.isEmpty(children))return;
		
		for(Object child : children)
		{
			if(child instanceof LoopComponentBean)
			{
				LoopComponentBean lb = (LoopComponentBean)child;
				Dimension [] dims = convertToMemberids(database,lb.getDimensions());
				// The converted dimensions become the loop's condition as a new Expression over a
				// Slice of them.
				lb.setCondition(new Expression(new Source(new Slice(dims))));
				convertToMemberids(database,lb.getChildren());
			}
			else if(child instanceof TemplateReferenceBean)
			{
				TemplateReferenceBean trb = (TemplateReferenceBean)child;
				convertToMemberids(database,trb.getPrompts());
			}
			else if(child instanceof FormulaComponentBean)
			{
				FormulaComponentBean fcb = (FormulaComponentBean) child;
				convertToMemberids(database,fcb);
			}
		}
	}
	
	/**
	 * Same walk as the converting-to method above, reading the alias table name once for the loop
	 * dimensions.
	 */
	private static void convertFromMemberids(IDatabase database,Object [] children)
	{
		if(Util.isEmpty(children))return;
	
		String aliasTblName = database.getUniqueNameAliasTable();
		
		for(Object child : children)
		{
			if(child instanceof LoopComponentBean)
			{
				LoopComponentBean lb = (LoopComponentBean)child;
				Dimension [] dims = convertFromMemberids(database,lb.getDimensions(),aliasTblName);
				lb.setCondition(new Expression(new Source(new Slice(dims))));
				convertFromMemberids(database,lb.getChildren());
				
			}
			else if(child instanceof TemplateReferenceBean)
			{
				TemplateReferenceBean trb = (TemplateReferenceBean)child;
				convertFromMemberids(database,trb.getPrompts());
			}
			else if(child instanceof FormulaComponentBean)
			{
				FormulaComponentBean fcb = (FormulaComponentBean) child;
				convertFromMemberids(database,fcb);
			}
		}
	}
	
	/**
	 * Member and multi-member prompts hold free text, so they go through the assignment wrapper of
	 * getMemberTextByCrossDim and updateValue. Range and cross-dimension prompts hold dimension
	 * objects that are converted and set back. Prompts of other kinds are left as they are.
	 */
	private static void convertToMemberids(IDatabase database,TemplatePrompt[]prompts)
	{
		if(Util.isEmpty(prompts))return;
	
				
		for(TemplatePrompt prompt:prompts)
		{
			String text;
			if(prompt.isMember() || prompt.isMembers())
			{
				text = getMemberTextByCrossDim(database,null,prompt.getValueString(),null);
				prompt.updateValue(text);
			}
			else if(prompt.isMemberRange() || prompt.isCrossDim())
			{
				Dimension [] dims = convertToMemberids(database,prompt.getDimensions());
				prompt.setDimensions(dims);
		    }
		}
	}
	
	private static void convertFromMemberids(IDatabase database,TemplatePrompt[]prompts)
	{
		if(Util.isEmpty(prompts))return;
	
		String aliasTblName = database.getUniqueNameAliasTable();		
		for(TemplatePrompt prompt:prompts)
		{
			String text;
			if(prompt.isMember() || prompt.isMembers())
			{
				text = getMemberTextByCrossDim(database,null,prompt.getValueString(),aliasTblName);
				prompt.updateValue(text);
			}
			else if(prompt.isMemberRange() || prompt.isCrossDim())
			{
				Dimension [] dims = convertFromMemberids(database, prompt.getDimensions(), aliasTblName);
				prompt.setDimensions(dims);
		    }
		}
	}
	

	/**
	 * Converts each dimension in place and returns the same array, so callers may use the result
	 * or ignore it.
	 */
	private static Dimension [] convertToMemberids(IDatabase database, Dimension [] dimensions)
	{
		if(Util.isEmpty(dimensions)) return dimensions;
		
		for(Dimension dimension:dimensions)
			convertToMemberids(database, dimension);
		
		return dimensions;
	}
	
	/**
	 * Converts member names to memberids. If no member ids found,
	 * defaults to member names in the RHS.
	 */
	
	private static void convertToMemberids(IDatabase database, Dimension dimension)
	{
		// The dimension's name narrows the member lookup; any Throwable leaves the dimension
		// unchanged.
		try
		{
			String memberText = dimension.getMemberText();	
			String memText = getMemberTextByFix(database,dimension.getName(),memberText,null);
			// A reference comparison suffices because getMemberTextByFix returns the very string
			// it was given whenever nothing was mapped, so a different reference means new text.
			if(memberText != memText)
				dimension.setMember(memText);
			
		}
		catch(Throwable t){};
	}
	
	private static Dimension [] convertFromMemberids(IDatabase database,Dimension []dimensions,String aliasTblName)
	{
		if(Util.isEmpty(dimensions)) return dimensions;
		
		for(Dimension dimension:dimensions)
			convertFromMemberids(database,dimension,aliasTblName);
		
		return dimensions;
	}
	
	private static void convertFromMemberids(IDatabase database,Dimension dimension,String aliasTblName)
	{
		try
		{
			String memberText = dimension.getMemberText();
			String memText = getMemberTextByFix(database,dimension.getName(),memberText,aliasTblName);
			if(memberText != memText)
				dimension.setMember(memText);
		}
		catch(Throwable t)
		{			
		}
	}

	/**
	 * Wraps the text in a FIX block, so for memberText Jan,Feb the parser sees FIX(Jan,Feb), a
	 * newline and ENDFIX;. With no alias table, each member found in the database with a non-empty
	 * unique-name alias is mapped to that alias. With an alias table, each member resolved through
	 * it whose unique name differs, ignoring case, is mapped to that unique name.
	 */
	private static String getMemberTextByFix(IDatabase database,String dimension,String memberText,String aliasTblName)
	{
		if(Util.isEmpty(memberText))return memberText;
		
		String fixStart = "FIX(",fixEnd = ")\nENDFIX;";
		String script = fixStart + memberText +fixEnd;
		CalcScriptMemberTokens memTokens = null;
		String [] members = null;
		CHashMap<String,String> map = null;
		try
		{
			// Parse failures are swallowed; members then stays null and the check below returns
			// the original text.
			memTokens = new CalcScriptMemberTokens(script);
			members = memTokens.getMembers(false);
						  
		}
		catch(Throwable t){};
		
		if(Util.isEmpty(members)) return memberText;

		// Looked up once before the loop, but only used when an alias table name is given.
		IEssbaseApplication essbaseApp = database.getApplication().getInterface(IEssbaseApplication.class);

		for(String member: members)
		{
			// Quotes are stripped so the lookup sees the bare member name.
			member = Util.removeDQuoteString(member);

			try
			{       
				// A failure for one member, lookup errors included, skips only that member, so the
				// rest of the list is still converted.
				if(aliasTblName==null)
				{
					IMember mem = database.getMember(dimension, member);
					
					if(mem!=null)
					{
						String memberAlias = mem.getUniqueNameAlias();

						if(!Util.isEmpty(memberAlias))
						{
							if(map==null)
								map = new CHashMap<String, String>();
							map.put(member, memberAlias);
						}
					}
				}
				else
				{
					IMember mem = essbaseApp.getMember(database,aliasTblName,dimension,member);
					if(mem!=null && !mem.getUniqueName().equalsIgnoreCase(member))
					{
						if(map == null)
							map = new CHashMap<String, String>();
						
						map.put(member, mem.getUniqueName());
					}
				}
			}
			catch(Throwable t){};
		}
		
		// The script is rewritten only when at least one member was mapped; the wrapper pieces are
		// then cut out by plain text replacement.
		if(map!=null)
		{
			script = memTokens.replaceMembers(map);
			script = script.replace(fixStart, "").replace(fixEnd,"");
			
			return script;
		}
		
		return memberText;
	}
	
	/**
	 * Same conversion as getMemberTextByFix, but the text sits on the right of a dummy assignment;
	 * for text Sales the parser sees A_A_A=Sales;. It serves member prompts and formula offsets,
	 * destinations and sources.
	 */
	private static String getMemberTextByCrossDim(IDatabase database,String dimension,String memberText,String aliasTblName)
	{
		if(Util.isEmpty(memberText)) return memberText;
		String start = "A_A_A", script = start +"=" +memberText + ";";
		CalcScriptMemberTokens memTokens = null;
		String [] members = null;
		CHashMap<String,String> map = null;
		try
		{
			memTokens = new CalcScriptMemberTokens(script);
			members = memTokens.getMembers(false);
						  
		}
		catch(Throwable t){};
		
		if(Util.isEmpty(members)) return memberText;

		IEssbaseApplication essbaseApp = database.getApplication().getInterface(IEssbaseApplication.class);

		for(String member: members)
		{
			member = Util.removeDQuoteString(member);
			
			// The dummy target A_A_A is reported as a member too and must not be looked up or
			// replaced.
			if(member.equalsIgnoreCase(start))
				continue;
			
			try
			{       
				if(aliasTblName==null)
				{
					IMember mem = database.getMember(dimension, member);
					
					if(mem!=null)
					{
						String memberAlias = mem.getUniqueNameAlias();

						if(!Util.isEmpty(memberAlias))
						{
							if(map==null)
								map = new CHashMap<String, String>();
							map.put(member, memberAlias);
						}
					}
				}
				else
				{
					IMember mem = essbaseApp.getMember(database,aliasTblName,dimension,member);
					if(mem!=null && !mem.getUniqueName().equalsIgnoreCase(member))
					{
						if(map == null)
							map = new CHashMap<String, String>();
						
						map.put(member, mem.getUniqueName());
					}
				}
			}
			catch(Throwable t){};
		}
		
		if(map!=null)
		{
			script = memTokens.replaceMembers(map);
			// After replacement the dummy target and equals sign are removed and a trailing
			// semicolon is cut, leaving only the converted right-hand side.
			script = script.replace(start + "=", "");
			
			if(script.endsWith(";"))
				script = script.substring(0, script.length()-1);
			
			return script;
		}
		
		return memberText;
	}

	
	/**
	 * Every child of a formula component is cast to ConditionFormulae. Its offset member, if any,
	 * and each formula's destination and source go through the assignment wrapper. The results are
	 * stored as new Destination and Expression objects built from the converted user input.
	 */
	private static void convertToMemberids(IDatabase database,FormulaComponentBean fcb)
	{
		for(Object child:fcb.getChildren())
		{
			ConditionFormulae cFormulae = (ConditionFormulae)child;
			String offset = cFormulae.getOffsetMember();
			if(!Util.isEmpty(offset))
			{
				offset = getMemberTextByCrossDim(database,null,offset,null);
				cFormulae.setOffsetMember(offset);
			}
		
			for(FormulaBean formula:cFormulae.getFormulas())
			{
				Destination destination = new Destination();
				String dest = getMemberTextByCrossDim(database,null,Util.toString(formula.getDestination()),null);
				destination.setUserInput(dest);
				formula.setDestination(destination);
				
				Expression exp = new Expression();
				String source = Util.toString(formula.getSource());
				source = getMemberTextByCrossDim(database,null,source,null);
				exp.setUserInput(source);
				formula.setSource(exp);		
			}
		}		
	}
	
	/**
	 * Mirror of the method above using the database's unique-name alias table, so the same text is
	 * mapped back to unique names.
	 */
	private static void convertFromMemberids(IDatabase database,FormulaComponentBean fcb)
	{
		String aliasTblName = database.getUniqueNameAliasTable();
		for(Object child:fcb.getChildren())
		{
			ConditionFormulae cFormulae = (ConditionFormulae)child;
			String offset = cFormulae.getOffsetMember();
			if(!Util.isEmpty(offset))
			{
				offset = getMemberTextByCrossDim(database,null,offset,aliasTblName);
				cFormulae.setOffsetMember(offset);
			}
		
			for(FormulaBean formula:cFormulae.getFormulas())
			{
				Destination destination = new Destination();
				String dest = getMemberTextByCrossDim(database,null,Util.toString(formula.getDestination()),aliasTblName);
				destination.setUserInput(dest);
				formula.setDestination(destination);
				
				Expression exp = new Expression();
				String source = Util.toString(formula.getSource());
				source = getMemberTextByCrossDim(database,null,source,aliasTblName);
				exp.setUserInput(source);
				formula.setSource(exp);		
			}
		}		
	}

}
