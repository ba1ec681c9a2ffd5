package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.interfaces.IFixResolver;

import java.util.HashMap;

/**
 * Turns calc script member lists and functions into MDX text: crossjoins, tuples, level-zero
 * descendants and member names in brackets.
 */
public class MDXHelper
{
	public static final String CALCLEVELZEROFUNC = "@Level0Descendants";
	public static final String CALCUDAFUNC = "@UDA";
	public static final String CALCSIBLFUNC = "@Siblings";
	public static final String CALCATTRFUNC = "@Attribute";

	public static final String ESS_DESCENDANTS = "DESCENDANTS";
	public static final String ESS_UDA = "UDA";
	public static final String ESS_SIBL = "Siblings";
	public static final String ESS_ATTR = "Attribute";
	public static final String LEVELSZERO = ".Levels(0)";
	public static final String CROSSJOIN = "Crossjoin";

	/**
	 * The order here must match the indexes used in the static block below, because each
	 * argument-type array is stored under validFuncs[i].
	 */
	private static final String[] validFuncs = {CALCLEVELZEROFUNC, CALCUDAFUNC,CALCSIBLFUNC, CALCATTRFUNC};
	private static final HashMap<String, Boolean[]> argTypesMap = new HashMap<>(validFuncs.length);
	static
	{
		/*
		 * Boolean array types
		 * true - means argument is dimension member
		 */
		argTypesMap.put(validFuncs[0], new Boolean[]
		{
				Boolean.TRUE
		}); /* @Level0Descendants */
		argTypesMap.put(validFuncs[1], new Boolean[]
		{
				Boolean.TRUE, Boolean.FALSE
		}); /* @UDA */
		argTypesMap.put(validFuncs[2], new Boolean[]
		{
				Boolean.TRUE
		}); /* @Siblings */
		argTypesMap.put(validFuncs[3], new Boolean[]
		{
				Boolean.FALSE
		}); /* @Attribute */
	}

	/**
	 * Constructs the CROSSJOIN text from the slice.
	 * 
	 * @param slice
	 * @return the CROSSJOIN string
	 */
	public static String getCrossJoinText(Slice slice)
	{
		return getCrossJoinText(slice.getDimensions());
	}

	/**
	 * Constructs the CROSSJOIN text from the dimension array. The fixer is
	 * not used; the result is the same as getCrossJoinText(Dimension[])
	 * 
	 * @param dimensions
	 * @param fixer
	 * @return the crossjoin statement
	 */
	public static String getCrossJoinText(Dimension[] dimensions, IFixResolver fixer)
	{
		return getCrossJoinText(dimensions);
	}

	/**
	 * Constructs the CROSSJOIN text from the dimension array.
	 * 
	 * @param dimensions
	 * @return the crossjoin statement
	 */
	public static String getCrossJoinText(Dimension[] dimensions)
	{
		return getCrossJoinText(dimensions, false);
	}

	/**
	 * Constructs the CROSSJOIN text from the dimension array.
	 * 
	 * @param dimensions
	 * @param filterShared
	 *            whether shared members are filtered out
	 * @return the crossjoin statement
	 */
	public static String getCrossJoinText(Dimension[] dimensions, boolean filterShared)
	{
		// A null or empty array gives "", not null.
		if (Util.isEmpty(dimensions))
			return "";
		StringBuilder buf = StringBufferCache.getBuffer();
		String memVal = null;
		try
		{
			for (Dimension dm : dimensions)
			{
				String[] members = Util.toStringArray(dm.getExpressions());
				if (Util.isEmpty(members))
				{
					continue;
				}

				CalcScriptParseHelper parser = new CalcScriptParseHelper();
				StringBuilder memBuf = StringBufferCache.getBuffer();
				String mbr;
				try
				{
					for (int j = 0; j < members.length; j++)
					{
						memVal = members[j];
						try
						{
							if (Util.isEmpty(memVal))
							{
								continue;
							}
							// Empty members are skipped, and a comma goes only between kept
							// members, so {"A", "", "B"} gives "A,B".
							if (memBuf.length() != 0)
							{
								memBuf.append(",");
							}
							memBuf.append(memVal);
						}
						catch (Throwable e)
						{
							// A failure on one member is logged and the loop goes on with the
							// next.
							GenericLogger.println(CalcManagerTraceMessages.getMessage(299, memVal));
						}
					}
					mbr = memBuf.toString();
				}
				finally
				{
					StringBufferCache.releaseBuffer(memBuf);
				}

				// A dimension whose members are all empty adds nothing to the crossjoin.
				if (Util.isEmpty(mbr))
					continue;

				try
				{
					mbr = parser.CS2MDXRange(mbr);

				}
				catch (Throwable e)
				{
					// If conversion throws, the comma list is used as it stands.
					GenericLogger.println(CalcManagerTraceMessages.getMessage(299, mbr));
				}
				
				if (filterShared)
					mbr = "FILTER (" + mbr + ", NOT [" + dm.getName() + "].CurrentMember.SHARED_FLAG)";
				// Nesting builds to the left: dimensions A, B, C give Crossjoin(Crossjoin(A,B),C).
				if (buf.length() == 0)
				{
					buf.append(mbr);
				}
				else
				{
					StringBuilder buf1 = StringBufferCache.getBuffer();
					buf1.append(CROSSJOIN);
					buf1.append("(");
					buf1.append(buf.toString());
					buf1.append(",");
					buf1.append(mbr);
					buf1.append(")");
					// The old buffer is released here and replaced, so the finally block releases
					// only the last one.
					StringBufferCache.releaseBuffer(buf);
					buf = buf1;
				}
			}
			return buf.toString();
		}
		finally
		{
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * Builds an MDX tuple: parsed members first, then variable references, each put in brackets,
	 * as "([m1],[m2],[v1])". Returns "" when nothing is found, and returns the text unchanged if
	 * parsing fails.
	 */
	public static String getTupleFromCrossDim(String text, IFixResolver fixer)
	{
		if (Util.isEmpty(text))
			return "";
		StringBuilder buf = StringBufferCache.getBuffer();
		try
		{
			// Dummy assignment target, skipped when collecting the members
			String dummyDest = "\"" + System.currentTimeMillis() + "\"";
			// The text is parsed as the right side of an assignment. The quoted timestamp target
			// is the member skipped in the loop below.
			String script = dummyDest + "=" + text + ";";
			CalcScriptParseHelper parser = new CalcScriptParseHelper();
			Object[] members = Util.EMPTY_OBJECTS;
			String[] vars = Util.EMPTY_STRINGS;
			try
			{
				parser.parse(script);
				members = parser.getMemberTokens();
				vars = parser.getVariablesUsed();
			}
			catch (ParsingException e)
			{
				GenericLogger.println(CalcManagerTraceMessages.getMessage(299, script));
				return text;
			}
			for (int i = 0; i < members.length; i++)
			{
				String member = members[i].toString();
				if (member.equals(dummyDest))
					continue;
				if (buf.length() == 0)
					buf.append("(");
				else
					buf.append(",");
				buf.append(convertMemeberToMDX(member));
			}
			// Get the MDX representation of the variables
			if (Util.isEmpty(vars) == false)
			{
				for (String var : vars)
				{
					if (buf.length() == 0)
						buf.append("(");
					else
						buf.append(",");
					buf.append(convertMemeberToMDX(VariableHelper.getReferenceFromVariable(var)));
				}
			}
			// The closing parenthesis is added only when an opening one was written.
			if (buf.length() > 0)
				buf.append(")");
			return buf.toString();
		}
		finally
		{
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * Gets the domain level Zero members.
	 * 
	 * @param dimensions
	 * @return the md dom lev zero
	 */
	public static Dimension[] convertParentToLevelZeroMembers(Dimension[] dimensions)
	{
		// Returns new Dimension objects in the same order. A member that is already a function is
		// kept as it is. Any other member becomes DESCENDANTS([East], [Market].Levels(0)) for
		// member East in dimension Market.
		Dimension[] convDims = new Dimension[dimensions.length];
		for (int i = 0; i < dimensions.length; i++)
		{
			Dimension dm = dimensions[i];
			String member = dm.getMemberString();
			if (!isFunction(member))
			{
				member = convertFunctionMDXFormat(CALCLEVELZEROFUNC, member, dm.getName());
			}
			convDims[i] = new Dimension(dm.getName(), member);
		}
		return convDims;

	}

	/**
	 * Get the functions MDX Representation.
	 * 
	 * @param funcExpr
	 *            as function name
	 * @param memValue
	 *            as member value
	 * @param dimName
	 *            as member dimension name
	 * @return the mDX expression
	 */
	public static String convertFunctionMDXFormat(String funcExpr, String memValue, String dimName)
	{
		String mdxValue = funcExpr;
		// Text not starting with '@' is returned unchanged, as is an '@' function with none of the
		// prefixes below.
		if (!isFunction(funcExpr))
			return mdxValue;

		// Matching is by prefix and is case-sensitive.
		if (funcExpr.startsWith(CALCLEVELZEROFUNC))
		{
			mdxValue = ESS_DESCENDANTS + "(" + convertMemeberToMDX(memValue) + "," + " " + convertMemeberToMDX(dimName)
					+ LEVELSZERO + ")";
		}
		else if (funcExpr.startsWith(CALCUDAFUNC))
		{
			// The UDA value goes in without brackets: dimension Product and value Diet give
			// UDA([Product], Diet).
			mdxValue = ESS_UDA + "(" + convertMemeberToMDX(dimName) + "," + " " + memValue + ")";
		}
		else if (funcExpr.startsWith(CALCSIBLFUNC))
		{
			mdxValue = ESS_SIBL + "(" + convertMemeberToMDX(memValue) + ")";
		}
		else if (funcExpr.startsWith(CALCATTRFUNC))
		{
			mdxValue = ESS_ATTR + "(" + convertMemeberToMDX(memValue) + ")";
		}
		return mdxValue;
	}

	/**
	 * Get the functions MDX Representation.
	 * 
	 * @param funcExpr
	 *            as function name
	 * @param memValues
	 *            as member values
	 * @param dimName
	 *            as member dimension name
	 * @return the mDX expression
	 */
	public static String convertFunctionMDXFormat(String funcExpr, Object[] memValues, String dimName)
	{
		// Each value is trimmed and converted, and the results are joined with ", ". Returns null
		// when there are no values or every result is empty.
		String mdxValue = null;
		StringBuilder mdxValueBuf = null;
		try
		{
			for (int i = 0; i < memValues.length; i++)
			{
				String memValue = memValues[i].toString().trim();
				mdxValue = convertFunctionMDXFormat(funcExpr, memValue, dimName);
				if (Util.isEmpty(mdxValue))
					continue;
				if (mdxValueBuf == null)
					mdxValueBuf = StringBufferCache.getBuffer();
				if (mdxValueBuf.length() > 0)
					mdxValueBuf.append(",").append(" ").append(mdxValue);
				else
					mdxValueBuf.append(mdxValue);
			}
			return mdxValueBuf != null ? mdxValueBuf.toString() : null;
		}
		finally
		{
			StringBufferCache.releaseBuffer(mdxValueBuf);
		}
	}

	/**
	 * Checks if is function.
	 * 
	 * @param member
	 *            the member
	 * @return true, if is function
	 */
	public static boolean isFunction(String member)
	{
		// Null or empty gives false. Leading whitespace is ignored.
		if (!Util.isEmpty(member))
		{
			member = member.trim();
			return (member.charAt(0) == '@');
		}
		return false;
	}

	/**
	 * Check if this is the special function. and get the argument type.
	 * 
	 * @param func
	 * @return the args type
	 */
	public static Boolean[] getArgsType(Function func)
	{
		if (func != null)
		{
			String funcName = func.getName();
			for (String valFunc : validFuncs)
			{
				// Names are matched without regard to case. The map lookup uses the constant, so
				// "@uda" finds the @UDA entry. Returns null for an unknown or null function.
				if (valFunc.equalsIgnoreCase(funcName))
					return argTypesMap.get(valFunc);
			}
		}
		return null;
	}
	
	/**
	 * Convert a member name to use in an MDX context.
	 * Surrounding double quotes are removed first. A name without any '[' is
	 * encapsulated by a pair of brackets. A name starting with two brackets is
	 * returned undisturbed. Otherwise the name is encapsulated by an outer pair
	 * of brackets and every ']' inside it is doubled.
	 * @param member
	 * @return the member name for the MDX string
	 */
	public static String convertMemeberToMDX(String member)
	{
		if (Util.isEmpty(member))
			return member;
		
		// The name may already be encapsulated in quotes
		member = Util.removeDQuoteString(member, true);
		
		if (Util.isEmpty(member))
			return member;
		
		int index = member.indexOf('[');
		if (index < 0)
			return "[" + member + "]";
			
		if (member.startsWith("[["))
			// No scrubs needed...
			return member;
			
		// Example: a]b[c becomes [a]]b[c]. The ']' is doubled so that the outer closing bracket
		// stays the only one that ends the name.
		StringBuilder buf = StringBufferCache.getBuffer();
		try
		{
			int count = member.length();
			buf.append('[');
			char ch;
			for (int i = 0; i < count; i++)
			{
				if ((ch = member.charAt(i)) == ']')
					buf.append(']');
				buf.append(ch);
			}
			buf.append(']');
			return buf.toString();
		}
		finally
		{
			StringBufferCache.releaseBuffer(buf);
		}
	}	
	/**
	 * Convert a function to its MDX representation
	 * @param function
	 */
	public static String convertFunctionToMDX(Function function)
	{
		CalcScriptParseHelper.FuncConv funcConv = CalcScriptParseHelper.getMDXFuncConverter(function.getName());
		return funcConv.ConvertFunction(function);
	}
	
}
