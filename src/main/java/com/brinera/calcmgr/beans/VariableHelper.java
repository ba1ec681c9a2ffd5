/*
 * Static helpers for variable beans; parsing and replacement calls are passed straight to
 * VariableParserHelper and VariableReplaceHelper. The rest is done here: filtering variable
 * arrays, building VAR and ARRAY declaration text, adding or stripping reference braces, filling
 * the substitution map keyed by getUpperName(), validating names and resolving the dimensions a
 * variable implies. Pooled lists and buffers are returned in finally blocks, so results are copied
 * out before release.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MDXHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.parser.tokenizer.vbscript.VBScriptTokenMarker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Calc Manager Variable Helper class. This class is <b> NOT </b> intended for use with the Calculator. It's implemented
 * for use with Calculation Manager and is not guaranteed to be consistant on updates.
 */

public class VariableHelper
{
	/**
	 * Matches a braced reference whose inside has no braces, caret, CR or LF; in "{a{b}" only
	 * "{b}" matches, and a reference split across lines never matches.
	 */
	static String varString = "\\{[^{^}\\r\\n]+\\}";
	static Pattern varPattern = Pattern.compile(varString, (Pattern.CASE_INSENSITIVE));
	static final String VAR = "VAR", ARRAY = "ARRAY";

	public static boolean isQuoted(String text, int startIndex, int endIndex)
	{
		try
		{
			// endIndex is the position just after the closing brace; with the quote-wrapped text
			// "{x}" (quote at 0 and 4), startIndex 1 and endIndex 4 give true, while index 0 or an
			// endIndex past the end has no neighbour.
			if (startIndex == 0)
			{
				return false;
			}
			else if (endIndex >= text.length())
			{
				return false;
			}

			// if preceeding and succeeding character is a quote...
			// factor in that the startIndex will be the position of the first {
			return text.charAt(startIndex - 1) == '"' && text.charAt(endIndex) == '"';
		}
		catch (Exception e)
		{
			// Any failure, such as a null text or a negative index, is reported as not quoted.
			return false;
		}
	}

	public static void parseObjectsForVariables(VariableScanContext context, Object[] objects)
	{
		VariableParserHelper.parseObjectsForVariables(context, objects);
	}

	public static void parseObjectsForVariables(VariableScanContext context, List<? extends Object> objects)
	{
		VariableParserHelper.parseObjectsForVariables(context, objects);
	}

	public static void parseObjectForVariables(VariableScanContext context, Object departureObj)
	{
		VariableParserHelper.parseObjectForVariables(context, departureObj);
	}

	public static String[] parseVariables(int productID, String text, boolean quoteComments)
	{
		return VariableParserHelper.parseVariables(productID, text, quoteComments);
	}

	public static ParserToken[] parseVariableTokens(int productID, String text, boolean quoteComments)
	{
		return VariableParserHelper.parseVariableTokens(productID, text, quoteComments);
	}

	public static VariableBean[] getExecVariables(VariableBean[] variables)
	{
		if (variables == null)
		{
			return VariableBean.EMPTY_ARRAY;
		}

		if (variables.length == 0)
		{
			return variables;
		}

		ArrayList<VariableBean> list = ArrayListCache.getArrayList();

		try
		{
			for (int j = 0; j < variables.length; j++)
			{
				if (variables[j].isExecution())
				{
					list.add(variables[j]);
				}
			}

			// toArray copies the matches before the finally block hands the pooled list back.
			return (list.toArray(new VariableBean[list.size()]));
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}

	/**
	 * Get execution variable declarations for the given variables.
	 * 
	 * @return String *
	 */
	public static String getVariableDeclaration(VariableBean[] variables)
	{
		if (variables == null || variables.length == 0)
		{
			return "";
		}

		StringBuilder buf = StringBufferCache.getBuffer();

		try
		{
			for (int j = 0; j < variables.length; j++)
			{
				VariableBean variable = variables[j];

				String value = null;

				// Only execution variables are declared, so an array without any yields an empty
				// string.
				if (variable.isExecution())
				{
					if (!variable.isArray())
					{
						// A scalar becomes e.g. "VAR Count = 5;" plus a newline, with the = part
						// left out when the value is null or empty.
						buf.append(VAR).append(" ").append(variable.getName());

						value = (variable.getValue() == null) ? "" : variable.getValue().toString();

						if (!Util.isEmpty(value))
						{
							buf.append(" ").append("=").append(" ").append(value);
						}
					}
					else
					{
						// An array becomes "ARRAY name [bounds]", plus " = " and the default
						// re-wrapped in braces when a default exists.
						buf.append(ARRAY).append(" ").append(variable.getName()).append(" ").append("[").append(
								variable.getArrayBounds()).append("]");

						String defValue = Util.toString(variable.getValue());

						if (!Util.isEmpty(defValue))
						{
							// remove first and last brace from value
							defValue = Util.removeEnclosedString(defValue, "{", "}", true);

							buf.append(" ").append("=").append(" ").append("{").append(defValue).append("}");
						}
					}

					buf.append(";").append("\n");
				}
			}

			return (buf.toString());
		}
		finally
		{
			StringBufferCache.releaseBuffer(buf);
		}
	}

	/**
	 * Convert Variable String to casual String - Removes braces.
	 * 
	 * @see VariableHelper#getReferenceFromVariable(String)
	 * @return String *
	 */
	public static String getNameFromVariable(String variableText)
	{
		if (variableText == null || variableText.length() == 0)
		{
			return ("");
		}

		// Each brace is stripped on its own, so "{Year}" and "{Year" both give "Year"; null or
		// empty gives an empty string.
		if (variableText.startsWith("{"))
		{
			variableText = variableText.substring(1);
		}

		if (variableText.endsWith("}"))
		{
			variableText = variableText.substring(0, variableText.length() - 1);
		}

		return (variableText);
	}

	/**
	 * Convert Casual String to Variable String - adds braces.
	 * 
	 * @see VariableHelper#getNameFromVariable(String)
	 * @return String *
	 */
	public static String getReferenceFromVariable(String variableText)
	{
		if (variableText == null || variableText.length() == 0)
		{
			return ("");
		}

		// Each missing brace is added on its own, so "Year" and "{Year" both give "{Year}".
		if (!variableText.startsWith("{"))
		{
			variableText = "{" + variableText;
		}

		if (!variableText.endsWith("}"))
		{
			variableText = variableText + "}";
		}

		return (variableText);
	}

	public static void prepareMDXVariables(IApplicationService service, RuleBean rule, VariableBean[] variables,
			Map<Object, Object> map, boolean setRTPAsValue) throws Exception
	{
		// Differs from prepareVariables only in converting member defaults of prompt variables to
		// MDX form.
		prepareVariables(service, rule, variables, map, setRTPAsValue, true);
	}

	public static void prepareVariables(IApplicationService service, RuleBean rule, VariableBean[] variables,
			Map<Object, Object> map, boolean setRTPAsValue) throws Exception
	{
		prepareVariables(service, rule, variables, map, setRTPAsValue, false);
	}

	private static void prepareVariables(IApplicationService service, RuleBean rule, VariableBean[] variables,
			Map<Object, Object> map, boolean setRTPAsValue, boolean isMDX) throws Exception
	{
		// At most one entry per getUpperName() key: the containsKey check below lets an earlier
		// variable, or an entry already in the map, win, while smart-list values bypass that
		// check.
		if (Util.isEmpty(variables))
		{
			return;
		}

		for (int j = 0; j < variables.length; j++)
		{
			VariableBean var = variables[j];

			String key = null;

			Object valueObject = null;

			// Non-prompt variables are stored as the bean itself unless their value resolves to a
			// smart-list entry.
			if (!var.isRTPVariable())
			{
				// check for smart list
				if (checkForSmartList(service, rule, var, map, var.getValue()))
				{

					continue;
				}

				key = var.getUpperName();

				valueObject = var;
			}
			else if (setRTPAsValue)
			{
				// Reached only for prompt variables when setRTPAsValue is true; otherwise the key
				// stays null and the variable is left out of the map.
				String rtpValue = rule.getVariableDefaultValue(var.getId());

				if (!Util.isEmpty(rtpValue))
				{
					// check for smart list
					if (checkForSmartList(service, rule, var, map, rtpValue))
					{
						continue;
					}

					if (var.isDateAsNumber())
					{
						rtpValue = VariableBean.getDateAsStringValue(rtpValue);
					}
					else if (var.isPercent())
					{
						if (!"#MISSING".equalsIgnoreCase(rtpValue))
						{
							// e.g. "25" becomes "25/100"; #MISSING, in any case, is left as is.
							rtpValue = rtpValue + "/100";
						}
					}
					else if (isMDX && var.isMember())
					{
						// Format MDX Members
						rtpValue = MDXHelper.convertMemeberToMDX(rtpValue);
					}

					key = var.getUpperName();

					valueObject = rtpValue;
				}
				else
				{
					
					// check for smart list
					if (checkForSmartList(service, rule, var, map, var.getValue()))
					{
						continue;
					}
					
					// With no default on the rule, the bean itself is stored, as for non-prompt
					// variables.
					key = var.getUpperName();

					valueObject = variables[j];
				}
			}

			if (key != null && !map.containsKey(key))
			{
				map.put(key, valueObject);
			}
		}
	}

	private static boolean checkForSmartList(IApplicationService service, RuleBean rule, VariableBean var,
			Map<Object, Object> map, Object value) throws Exception
	{
		// Only numeric variables with a non-null value and a named SmartListLimit qualify; the
		// limit name is looked up as a dimension of the rule's application and the value's text as
		// its member.
		if (var.isNumeric() && value != null && var.getLimit() instanceof SmartListLimit)
		{
			SmartListLimit limit = (SmartListLimit) var.getLimit();

			if (!Util.isEmpty(limit.getName()))
			{
				IApplication app = service.getApplication(rule.getProductID(), rule.getLocation());

				if (app != null)
				{
					IDimension dim = app.findDimension(limit.getName());

					if (dim != null)
					{
						IMember member = dim.findMember(value.toString());

						if (member != null)
						{
							// Stores the member's smart-list number as a string, replacing any
							// entry; true makes the caller skip its own write, and any failed
							// lookup returns false.
							map.put(var.getUpperName(), String.valueOf(member.getSmartListValue()));

							return true;
						}
					}
				}
			}
		}

		return false;
	}

	public static void replaceVariablesInVariables(IUserContext context, IApplicationService service, RuleBean rule,
			VariableDesigner designer, VariableBean[] variables) throws Exception
	{
		VariableReplaceHelper.replaceVariablesInVariables(context, service, rule, designer, variables);
	}

	public static String replaceVariables(IApplicationService service, String text, Map<Object, Object> map)
			throws Exception
	{
		return VariableReplaceHelper.replaceVariables(service, text, map);
	}

	public static String replaceMDXVariables(IApplicationService service, String text, Map<Object, Object> map)
			throws Exception
	{
		return VariableReplaceHelper.replaceVariables(service, text, map);
	}

	/**
	 * Replace the variables in the given object.
	 * 
	 * @param text the object to process
	 * @param map of values to inject in
	 * @return Object
	 * @throws Exception
	 */
	public static Object callReplaceVariables(IApplicationService service, Object text, Map<Object, Object> map)
			throws Exception
	{
		return VariableReplaceHelper.callReplaceVariables(service, text, map);
	}

	public static void checkName(String name)
	{
		// Uses resource 2144, so an invalid name throws ValidationException and the boolean result
		// is not needed.
		checkName(name, 2144);
	}

	public static boolean checkName(String name, int resourceID)
	{
		int len = 0;

		// A resourceID of -1 turns every failure into false; any other value throws with that id.
		// name must not be null.
		if ((len = name.length()) == 0)
		{
			if (resourceID != -1)
			{
				throw new ValidationException(resourceID, name);
			}
			return false;
		}

		for (int i = 0; i < len; ++i)
		{
			char ch = name.charAt(i);

			// First character: letter or underscore; the rest: letters, digits, $, # or _.
			// Character.isLetter accepts non-ASCII letters, so "_a$1" and "é1" pass while "1a"
			// fails.
			if (i == 0)
			{
				if (!Character.isLetter(ch) && ch != '_')
				{
					if (resourceID != -1)
					{
						throw new ValidationException(resourceID, name);
					}
					return false;
				}
			}
			else
			{
				if (!(Character.isLetterOrDigit(ch)) && ch != '$' && ch != '#' && ch != '_')
				{
					if (resourceID != -1)
					{
						throw new ValidationException(resourceID, name);
					}
					return false;
				}
			}
		}

		return true;
	}

	private static boolean isAlpha(char ch)
	{
		return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
	}

	private static boolean isDigit(char ch)
	{
		return (ch >= '0' && ch <= '9');
	}

	public static void checkVBName(int invalidMsg, int keywordMsg, String name)
	{
		if (Util.isEmpty(name))
		{
			throw new ValidationException(invalidMsg, name);
		}

		// Stricter than checkName: ASCII letters first, then only ASCII letters, digits or
		// underscore, so "a$" fails here.
		char ch = name.charAt(0);

		if (!isAlpha(ch))
		{
			throw new ValidationException(invalidMsg, name);
		}

		int count = name.length();

		for (int i = 1; i < count; i++)
		{
			ch = name.charAt(i);

			if (!isAlpha(ch) && !isDigit(ch) && ch != '_')
			{
				throw new ValidationException(invalidMsg, name);
			}
		}

		// Checked last, so a well-formed name the VBScript token marker recognises fails with
		// keywordMsg, not invalidMsg.
		if (VBScriptTokenMarker.getMarker().isToken(name))
		{
			throw new ValidationException(keywordMsg, name);
		}
	}

	public static boolean isVariable(String text)
	{
		if (text != null)
		{
			// True for "{}" and "{x}"; a lone "{" fails because it does not also end with "}".
			return text.startsWith("{") && text.endsWith("}");
		}
		
		return false;
	}

	/**
	 * Get the Essbase variables for the passed collection or variables.
	 * 
	 * @param variables
	 * @return VariableBean[]
	 */
	public static VariableBean[] getEssbaseVars(VariableBean[] variables)
	{
		if (variables == null || variables.length == 0)
		{
			return VariableBean.EMPTY_ARRAY;
		}
		
		ArrayList<VariableBean> list = ArrayListCache.getArrayList();
		
		try
		{
			for (int j = 0; j < variables.length; j++)
			{
				// Same filtering as getExecVariables but on isEssbase(), and empty input returns
				// the shared empty array rather than the input.
				if (variables[j].isEssbase())
				{
					list.add(variables[j]);
				}
			}
			
			if ( list == null ) return VariableBean.EMPTY_ARRAY;
			
			return (list.toArray(new VariableBean[list.size()]));
		}
		finally
		{
			ArrayListCache.releaseList(list);
		}
	}
	
	/**
	 * get implicit dimension from variable
	 * @param variable
	 * @param os
	 * @return Dimension[]
	 * @throws Exception
	 */
	public static Dimension[] getDimensions(VariableBean variable, IOutlineSource os) throws Exception
	{
		if ( variable == null ) return Dimension.EMPTY_ARRAY;
		
		// Dimensions come from the cell reference prompts; prompts without one are skipped, and an
		// empty prompt list falls through to the empty array.
		if ( variable.isCrossDim() || variable.isMemberRange() )
		{
			VariablePrompt[] prompts = variable.getCellReference().getPrompts();
			
			if ( !Util.isEmpty(prompts) )
			{
				ArrayList<Dimension> list = ArrayListCache.getArrayList(prompts.length);
				
				try
				{
					for ( int i = 0; i < prompts.length; ++i )
					{
						VariablePrompt prompt = prompts[i];
						
						Dimension dim = prompt.getDimension();
						
						if ( dim != null )
						{
							IDimension d = null;
							
							// Cloned so that renaming below leaves the prompt's own dimension
							// unchanged.
							dim = (Dimension)dim.clone();
							
							// Resolved by type through the outline source, renamed and its type
							// cleared; with os null or no match it is dropped.
							if ( dim.isType() )
							{
								if ( os != null ) d = os.findDimensionByType(dim.getType());
								if ( d != null )
								{
									dim.setName(d.getName());
									dim.setType("");
									list.add(dim);
								}
							}
							else
							{
								list.add(dim);
							}
						}
					}
					
					return list.toArray(new Dimension[list.size()]);
				}
				finally
				{
					ArrayListCache.releaseList(list);
				}
			}
		}
		else if ( variable.isMember() || variable.isMembers() )
		{
			String dimensionName = variable.getDimension();
			
			IDimension dim = null;
			
			// An empty dimension name falls back to a dimension type lookup; a hit gives one
			// Dimension named from the outline, a miss or null os gives none.
			if ( Util.isEmpty(dimensionName) )
			{
				dimensionName = variable.getDimensionType();
				
				if ( !Util.isEmpty(dimensionName) )
				{
					if ( os != null ) dim = os.findDimensionByType(dimensionName);
				}
			}
			else
			{
				if ( os != null ) dim = os.findDimension(dimensionName);
			}
				
			if ( dim != null ) return new Dimension[]{new Dimension(dim.getName())};
		}
		else if ( variable.isDimension() )
		{
			if ( variable.getValue() != null )
			{
				String dimName = variable.getValue().toString();
				
				if ( !Util.isEmpty(dimName) )
				{
					IDimension dim = null;
					
					// The value holds the dimension text, read as a type for global variables and
					// as a name otherwise.
					if ( variable.isGlobalVariable() )
					{
						if ( os != null ) dim = os.findDimensionByType(dimName);
					}
					else
					{
						if ( os != null ) dim = os.findDimension(dimName);
					}
					
					if ( dim != null ) return new Dimension[]{new Dimension(dim.getName())};
				}
			}
		}
		
		return Dimension.EMPTY_ARRAY;
	}
}
