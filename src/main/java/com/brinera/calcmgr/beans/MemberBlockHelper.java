/*
 * Picks a member to serve as the member block for calc script generation by walking a rule's bean
 * tree depth-first and taking the first usable member found in a formula destination. Two parallel
 * searches exist: the one keyed by a script buffer, resolver and plan type checks members against
 * the buffer's valid-member cache or the plan type and returns an empty string when nothing fits,
 * while the public dimension-keyed one accepts only members of the given dimension and returns
 * null. When the tree yields nothing, the first entry point falls back to the plan type's
 * configured member, double-quoted.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

import java.util.ArrayList;

public class MemberBlockHelper
{
	public static String getMemberBlock(CalcScriptStringBuffer buf, CoreBean bean, ObjectIDResolver resolver, IDatabase planType)
	{
		String mbrBlock = getMemberBlockFromFormulaBean(buf, bean, resolver, planType);
		if (Util.isEmpty(mbrBlock))
		{
			try
			{
				// Any exception here, including one from a null plan type, yields an empty string
				// instead of propagating to the caller.
				mbrBlock = planType.getMemberForMemberBlock();
				if (Util.isEmpty(mbrBlock)) return "";
				return Util.dQuoteString(mbrBlock);
			}
			catch(Exception e)
			{
				return "";
			}
		}
		
		return mbrBlock;
	}
	
	private static String getMemberBlock(CalcScriptStringBuffer buf, FormulaComponentBean fBean, ObjectIDResolver resolver, IDatabase planType)
	{
		Object[] children = fBean.getChildren();
		// Children other than ConditionFormulae are skipped, and the first non-empty result wins.
		for(int i=0; i<children.length; i++)
		{
			if (children[i] instanceof ConditionFormulae)
			{
				String mbrBlock = getMemberBlock(buf, (ConditionFormulae)children[i], resolver, planType);
				if (!Util.isEmpty(mbrBlock)) return mbrBlock;
			}
		}
		
		return "";
	}
	
	/**
	 * Returns null when no ConditionFormulae child names a member of the given dimension.
	 */
	public static String getMemberBlock(IDimension dimension, FormulaComponentBean fBean, IDatabase planType) throws Exception
	{
		Object[] children = fBean.getChildren();
		for(Object child : children)
		{
			if (child instanceof ConditionFormulae)
			{
				String mbrBlock = getMemberBlock(dimension, (ConditionFormulae)child, planType);
				if (!Util.isEmpty(mbrBlock)) return mbrBlock;
			}
		}
		
		return null;
	}
	
	private static String getMemberBlock(IDimension dimension, ConditionFormulae condFormulae, IDatabase planType) throws Exception
	{
		if (condFormulae == null) return null;
		
		// An explicit member block on the ConditionFormulae takes precedence over anything in its
		// formulas.
		String mbrBlock = condFormulae.getMemberBlock();
		if (!Util.isEmpty(mbrBlock)) return mbrBlock;
		
		FormulaBean[] formulas = condFormulae.getFormulas();
		for(FormulaBean formula : formulas)
		{
			mbrBlock = getMemberBlock(dimension, formula, planType);
			if (!Util.isEmpty(mbrBlock)) return mbrBlock;
		}
		
		return null;
	}
	
	private static String getMemberBlock(IDimension dimension, FormulaBean formula, IDatabase planType) throws Exception
	{
		if (formula == null) return null;
		
		Object destination = formula.getDestination();
		if (destination == null) return null;
		
		String mbrBlock = destination.toString().trim();
		if (Util.isEmpty(mbrBlock)) return null;
		
		// A destination starting with { yields nothing; one starting with @ is parsed for member
		// tokens.
		if (mbrBlock.startsWith("{") || mbrBlock.startsWith("@"))
		{
			if (mbrBlock.startsWith("@"))
			{
				try
				{
					// The parser is given a full statement, destination=source; or just
					// destination; when the source is null or empty.
					String script = formula.getDestination().toString();
					if ((formula.getSource()) != null)
					{
						String src = formula.getSource().toString();
						
						if ((!Util.isEmpty(src)))
						{
							script += "=";
							script += src;
						}
					}
					
					script += ";";
					
					CalcScriptParseHelper parser = new CalcScriptParseHelper();
					parser.parse(script);
					Object[] mbrs = parser.getMemberTokens();
					for(Object mbr : mbrs)
					{
						String member = Util.removeDQuoteString(mbr.toString());
						// A token counts only if the plan type finds it and its dimension matches
						// the given dimension by name or by alias.
						IMember mbr1 = planType.getMember(dimension.getName(), Util.removeDQuoteString(member));
						if ((mbr1 != null) && (Util.compare(mbr1.getDimensionName(), dimension.getName(), true) || Util.compare(mbr1.getDimensionName(), dimension.getAlias(), true)))
						{
							return member;
						}
					}
				}
				catch(ParsingException e)
				{
					// An unparseable destination yields null rather than an exception.
					return null;
				}
			}
		}
		else
		{
			String[] members = null;
			// A cross-dimensional destination such as "Actual"->"Jan" is split into "Actual" and
			// "Jan", and each part is tested in order.
			if (mbrBlock.contains("->"))
			{
				members = mbrBlock.split("->");
			}
			else
			{
				members = getMembers(Util.removeDQuoteString(mbrBlock));				
			}

			for(String member : members)
			{
				// The lookup uses the unquoted name, but the member is returned as it appeared in
				// the destination.
				IMember mbr = planType.getMember(dimension.getName(), Util.removeDQuoteString(member));
				if ((mbr != null) && (Util.compare(mbr.getDimensionName(), dimension.getName(), true) || Util.compare(mbr.getDimensionName(), dimension.getAlias(), true)))
				{
					return member;
				}
			}
		}
		
		return null;
	}
	
	private static String getMemberBlock(CalcScriptStringBuffer buf, ConditionFormulae condFormulae, ObjectIDResolver resolver, IDatabase planType)
	{
		if (condFormulae == null)
		{
			return "";
		}
		String mbrBlock = condFormulae.getMemberBlock();
		if (!Util.isEmpty(mbrBlock))
		{
			return mbrBlock;
		}
		FormulaBean[] formulas = condFormulae.getFormulas();
		for(int j=0; j<formulas.length; j++)
		{
			mbrBlock = getMemberBlock(buf, formulas[j], planType);
			if (!Util.isEmpty(mbrBlock))
			{
				return mbrBlock;
			}
		}
		return "";
	}
	
	
	private static String getMemberBlock(CalcScriptStringBuffer buf, FormulaBean formula, IDatabase planType)
	{
		if (formula == null) return "";
		
		Object destination = formula.getDestination();
		if (destination == null) return "";
		
		String mbrBlock = destination.toString().trim();
		if (Util.isEmpty(mbrBlock)) return "";
		
		if (mbrBlock.startsWith("{") || mbrBlock.startsWith("@"))
		{
			// Here a { destination returns an empty string at once; only @ destinations go on to
			// be parsed.
			if (mbrBlock.startsWith("@") == false)
			{
				return "";
			}

			try
			{
				String script = formula.getDestination().toString();
				if ((formula.getSource()) != null)
				{
					String src = formula.getSource().toString();
					
					if ((!Util.isEmpty(src)))
					{
						script += "=";
						script += src;
					}
				}
				
				script += ";";
				
				CalcScriptParseHelper parser = new CalcScriptParseHelper();
				parser.parse(script);
				Object[] mbrs = parser.getMemberTokens();
				for(Object mbr : mbrs)
				{
					String member = Util.removeDQuoteString(mbr.toString());
					// isValidMember returns the double-quoted name when the token is accepted and
					// null otherwise.
					member = isValidMember(buf, planType, member);
					if (member != null) return member;
				}
			}
			catch(ParsingException e)
			{
				return "";
			}
		}
		else
		{
			String[] members = null;
			if (mbrBlock.contains("->"))
			{
				members = mbrBlock.split("->");
			}
			else
			{
				members = getMembers(Util.removeDQuoteString(mbrBlock));				
			}

			for(String member : members)
			{
				member = isValidMember(buf, planType, member);
				if (member != null) return member;
			}

			// Without a plan type, the first split member is returned as written if none was
			// accepted above.
			if ((planType == null) && (Util.isEmpty(members) == false))
			{
				return members[0];
			}
		}
		
		return "";
	}

	
	private static String isValidMember(CalcScriptStringBuffer buf, IDatabase planType, String member)
	{
		// Quotes are removed so the cache and the lookup use the bare name; an accepted name is
		// quoted again on return.
		member = Util.removeDQuoteString(member);

		try
		{
			// The buffer caches members accepted earlier, so a repeat check skips the plan type
			// lookup.
			if ((buf != null) && buf.isValidMember(member))
			{
				return Util.dQuoteString(member);
			}

			if (planType != null)
			{
				IMember mem = planType.getMember(null, member);
				// Dynamic calc and label-only members are rejected; accepted ones are added to the
				// buffer cache.
				if ((mem != null) && (mem.isDynamicCalc()==false) && (mem.isLabelOnly()==false))
				{
					if (buf != null)
					{
						buf.addValidMember(member);
					}
					return Util.dQuoteString(member);
				}
			}
			else
			{
				// With no plan type, any name is accepted without a check.
				return Util.dQuoteString(member);
			}
		}
		catch(Exception e)
		{
		}
		
		// Lookup failures are swallowed and reported as null, the same as an unknown member.
		return null;
	}
	
	
	private static String getMemberBlockFromFormulaBean(CalcScriptStringBuffer buf, Object[] objects, ObjectIDResolver resolver, IDatabase planType)
	{
		if (objects==null || objects.length==0)
		{
			return null;
		}
		
		for(int i=0; i<objects.length; i++)
		{
			String mbrBlock = getMemberBlockFromFormulaBean(buf, objects[i], resolver, planType);
			if (!Util.isEmpty(mbrBlock))
			{
				return mbrBlock;
			}
		}
		return null;
	}
	
	
	private static String getMemberBlockFromFormulaBean(CalcScriptStringBuffer buf, Object object, ObjectIDResolver resolver, IDatabase planType)
	{
		if (object == null)
		{
			return null;
		}

		String mbrBlock = null;
		// Only formula components hold destinations; conditions, loops and rules are descended
		// into, and references are resolved to their beans.
		if (object instanceof FormulaComponentBean)
		{
			mbrBlock = getMemberBlock(buf, (FormulaComponentBean)object, resolver, planType);
		}
		else if (object instanceof ConditionComponentBean)
		{
			// The then branch is searched before the else branch.
			mbrBlock = getMemberBlockFromFormulaBean(buf, ((ConditionComponentBean)object).getThenObjects(), resolver, planType);
			if (Util.isEmpty(mbrBlock))
			{
				mbrBlock = getMemberBlockFromFormulaBean(buf, ((ConditionComponentBean)object).getElseObjects(), resolver, planType);
			}
		}
		else if (object instanceof LoopComponentBean)
		{
			mbrBlock = getMemberBlockFromFormulaBean(buf, ((LoopComponentBean)object).getChildren(), resolver, planType);
		}
		else if (object instanceof RuleBean)
		{
			mbrBlock = getMemberBlockFromFormulaBean(buf, ((RuleBean)object).getChildren(), resolver, planType);
		}
		else if (object instanceof IReference)
		{
			CoreBean bean = null;
			// A resolver, when given, looks the bean up by type and id; otherwise the reference
			// loads it with the buffer's user context, and a missing object is ignored.
			if (resolver != null)
			{
				bean = resolver.getBean(((IReference)object).getObjectType(), ((IReference)object).getID());
			}
			else
			{
				try
				{
					bean = ((IReference)object).getCoreBean(buf.getUserContext());
				}
				catch(ObjectNotExistsException e)
				{
				}
			}
			
			if (bean != null)
			{
				// The resolved bean is searched as if it stood in place of the reference.
				return getMemberBlockFromFormulaBean(buf, bean, resolver, planType);
			}
		}
		
		return mbrBlock;
	}
	
	private static String[] getMembers(String text)
	{
		String crossDim = "->";
		
		// Worked example: in A->B->C the last -> is at 4, so the loop adds A->B, keeps C, finds no
		// further arrow and then adds C, giving A->B and C.
		int index = text.lastIndexOf(crossDim);
		if (index < 0)
		{
			return new String[]{text};
		}
		
		ArrayList<String> list = ArrayListCache.getArrayList();
		try
		{
			while((index > 0))
			{
				String s = text.substring(0, index);
				if (!Util.isEmpty(s))
				{
					// Parts starting with { or @ are dropped; the rest are trimmed.
					if (!s.startsWith("{") && !s.startsWith("@"))
					{
						list.add(s.trim());
					}
				}
				
				text = text.substring(index + crossDim.length());
				index = text.lastIndexOf(crossDim);
			}
			
			if (!Util.isEmpty(text))
			{
				if (!text.startsWith("{") && !text.startsWith("@"))
				{
					list.add(text.trim());
				}
			}
			
			return list.toArray(new String[list.size()]);
		}
		finally
		{
			// The pooled list is released only after toArray has copied its entries.
			ArrayListCache.releaseList(list);
		}
	}
}
