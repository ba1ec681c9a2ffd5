package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.parser.CalcScriptClauses;
import com.brinera.calcmgr.parser.CalcScriptFixMembers;
import com.brinera.calcmgr.parser.CalcScriptFunctions;
import com.brinera.calcmgr.parser.CalcScriptMemberTokens;
import com.brinera.calcmgr.parser.CalcScriptScriptVariables;
import com.brinera.calcmgr.parser.cellcheck.CellCheck;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParseConstants;
import com.brinera.calcmgr.plugin.essbase.calcscript.ParseException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;
import com.brinera.calcmgr.plugin.essbase.calcscript.Token;
import com.brinera.calcmgr.plugin.essbase.calcscript.TokenMgrError;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Essbase calc scripts (plugin.essbase.calcscript.CLBParse) and answers questions about the last script
 * parsed: members, functions, variables, clauses. Also converts calc script members and formulas to MDX and
 * drives the optimizer analysis of parser.cellcheck.CellCheck.
 */
public class CalcScriptParseHelper implements IScriptParser
{
	// node ids of the calc script tree (see CLBParse.jjt)
	private static final int FIX_LIST = 47;
	private static final int RUNJAVA = 31;
	private static final int MEMBER_NAME = 71;
	private static final int MEMBER_REF = 74;
	private static final int ASSIGNMENT = 89;
	private static final int FUNCTION = 102;
	private static final int ARGUMENT = 107;
	private static final int PARM_REF = 116;
	private static final int SUB_VAR = 117;
	private static final int CALC_VAR = 119;

	private static final String MDX_ASSIGN = " := ";

	/**
	 * Words that are options of a function and no member when they are an argument, keyed by upper case word;
	 * the value is the function they belong to.
	 */
	public static Map<String, String> functionOptions = new HashMap<String, String>();

	private static Map<String, FuncConv> mdxFunctions = new HashMap<String, FuncConv>();

	static
	{
		String[][] options = {
				{ "@CALCMODE", "BLOCK", "CELL", "TOPDOWN", "BOTTOMUP" },
				{ "@RETURN", "ERROR", "WARNING", "INFO" },
				{ "@ALLOCATE", "SHARE", "SPREAD", "PERCENT", "ADD", "SUBTRACT", "MULTIPLY", "DIVIDE", "NOROUND",
						"ROUNDAMT", "ERRORTOHIGHEST", "ERRORTOLOWEST", "ERRORTOMBR" },
				{ "@ISACCTYPE", "FIRST", "LAST", "AVERAGE", "TWOPASS", "EXPENSE" },
				{ "@CURRMBRRANGE", "LEV", "GEN" },
				{ "@TREND", "LR", "SES", "DES", "TES" } };
		for (String[] option : options)
		{
			for (int i = 1; i < option.length; i++)
			{
				if (!functionOptions.containsKey(option[i]))
					functionOptions.put(option[i], option[0]);
			}
		}

		String[][] conversions = {
				{ "@CHILDREN", "%1.Children" },
				{ "@ICHILDREN", "{%1, %1.Children}" },
				{ "@DESCENDANTS", "Descendants(%1, 1, SELF_AND_AFTER)" },
				{ "@IDESCENDANTS", "Descendants(%1)" },
				{ MDXHelper.CALCLEVELZEROFUNC, "Descendants(%1, %1.Dimension.Levels(0))" },
				{ "@LEVMBRS", "%1.Levels(%2).Members" },
				{ "@GENMBRS", "%1.Generations(%2).Members" },
				{ "@PARENT", "%1.Parent" },
				{ "@CURRMBR", "%1.CurrentMember" },
				{ MDXHelper.CALCSIBLFUNC, MDXHelper.ESS_SIBL + "(%1)" },
				{ MDXHelper.CALCUDAFUNC, MDXHelper.ESS_UDA + "(%1, %2)" },
				{ MDXHelper.CALCATTRFUNC, MDXHelper.ESS_ATTR + "(%1)" },
				{ "@LIST", "{%*}" },
				{ "@REMOVE", "Except(%1, %2)" },
				{ "@MERGE", "Union(%1, %2)" },
				{ "@INTERSECT", "Intersect(%1, %2)" },
				{ "@ABS", "Abs(%1)" },
				{ "@ROUND", "Round(%*)" },
				{ "@POWER", "Power(%*)" },
				{ "@SUM", "Sum({%*})" },
				{ "@AVG", "Avg({%*})" },
				{ "@MAX", "Max({%*})" },
				{ "@MIN", "Min({%*})" } };
		for (String[] conversion : conversions)
			mdxFunctions.put(conversion[0].toUpperCase(), new FuncConv(conversion[1]));
	}

	private SimpleNode rootNode = null;

	/**
	 * Converts a calc script function to MDX. The format is the MDX text, where %1 to %9 stand for the arguments
	 * and %* for all of them separated by commas.
	 */
	public static class FuncConv
	{
		private static final Pattern ARG_PATTERN = Pattern.compile("%([1-9*])");

		private String format;

		public FuncConv(String format)
		{
			this.format = format;
		}

		public String ConvertFunction(Function function)
		{
			Argument[] args = function.getArguments();
			Matcher matcher = ARG_PATTERN.matcher(format);
			StringBuffer buf = new StringBuffer();
			while (matcher.find())
			{
				String value;
				if (matcher.group(1).equals("*"))
				{
					StringBuilder all = new StringBuilder();
					for (int i = 0; i < args.length; i++)
					{
						if (i > 0)
							all.append(", ");
						all.append(args[i].toString().trim());
					}
					value = all.toString();
				}
				else
				{
					int index = Integer.parseInt(matcher.group(1)) - 1;
					value = index < args.length ? args[index].toString().trim() : "";
				}
				matcher.appendReplacement(buf, Matcher.quoteReplacement(value));
			}
			matcher.appendTail(buf);
			return buf.toString();
		}
	}

	/**
	 * @param functionName a calc script function name, such as @CHILDREN
	 * @return the MDX converter of the function; functions without an MDX counterpart of their own keep their
	 *         name without '@' and their arguments. Never null.
	 */
	public static FuncConv getMDXFuncConverter(String functionName)
	{
		FuncConv conv = mdxFunctions.get(functionName.trim().toUpperCase());
		if (conv != null)
			return conv;
		String name = functionName.trim();
		if (name.startsWith("@"))
			name = name.substring(1);
		return new FuncConv(name + "(%*)");
	}

	public static String createFixStatement(String members)
	{
		return CalcScriptFixMembers.createFixStatement(members);
	}

	/**
	 * @param node a node of a parsed script
	 * @param trim true to trim the text of the node
	 * @return the text of the node with the position of its first and last token
	 */
	public static ParserToken getToken(SimpleNode node, boolean trim)
	{
		String text = trim ? node.toString().trim() : node.toString();
		return new ParserToken(text, node.first_token.beginLine, node.first_token.beginColumn,
				node.last_token.endLine, node.last_token.endColumn);
	}

	/**
	 * Replaces the text of a node by the given value, so that the text of the script (toStringWithComments of the
	 * root) shows the value in place of the node.
	 */
	public static void updateNodeWithValue(SimpleNode node, String value)
	{
		node.first_token.image = value;
		if (node.first_token != node.last_token)
		{
			node.first_token.next = node.last_token.next;
			node.last_token = node.first_token;
		}
		node.zeroChildren();
	}

	/**
	 * Parses a whole calc script.
	 */
	@Override
	public void parse(String script) throws ParsingException
	{
		parse(script, true);
	}

	/**
	 * Parses a calc script.
	 * 
	 * @param wholeScript true for a whole script, which may hold components and rules; false for a list of
	 *            statements
	 */
	public void parse(String script, boolean wholeScript) throws ParsingException
	{
		CLBParse parser = new CLBParse(new StringReader(script));
		try
		{
			rootNode = wholeScript ? parser.Input() : parser.calcstatements();
		}
		catch (ParseException e)
		{
			throw new ParsingException(e);
		}
		catch (TokenMgrError e)
		{
			throw new ParsingException(e.getMessage());
		}
	}

	@Override
	public Object getRoot()
	{
		return getRootNode();
	}

	public SimpleNode getRootNode()
	{
		return rootNode;
	}

	public void dispose()
	{
		rootNode = null;
	}

	/**
	 * @return the members of the last parsed script, those in function arguments included
	 */
	public ParserToken[] getMemberTokens()
	{
		return getMemberTokens(false);
	}

	/**
	 * @param ignoreFunctions true to leave out the members in the arguments of functions
	 * @return the members of the last parsed script, with their quotes and positions
	 */
	public ParserToken[] getMemberTokens(boolean ignoreFunctions)
	{
		return new CalcScriptMemberTokens(rootNode).getTokens(ignoreFunctions);
	}

	/**
	 * @param scriptVars the variables declared by the script (findScriptVariables), which are no members
	 * @param functionArguments true to take the members in the arguments of functions too
	 * @return the members of the last parsed script
	 */
	public ParserToken[] getAllMemberTokens(Map<String, String> scriptVars, boolean functionArguments)
	{
		ParserToken[] tokens = new CalcScriptMemberTokens(rootNode).getTokens(!functionArguments);
		if (Util.isEmpty(scriptVars))
			return tokens;
		List<ParserToken> members = new ArrayList<ParserToken>(tokens.length);
		for (ParserToken token : tokens)
		{
			if (!scriptVars.containsKey(Util.removeDQuoteString(token.toString())))
				members.add(token);
		}
		return members.toArray(new ParserToken[members.size()]);
	}

	/**
	 * @return the functions called at the top level of the last parsed script; the object of each token is the
	 *         Function
	 */
	public ParserToken[] getFunctionTokens()
	{
		return getFunctionTokens(false);
	}

	public ParserToken[] getFunctionTokens(boolean includeNested)
	{
		return new CalcScriptFunctions(rootNode).getFunctionTokens(includeNested);
	}

	@Override
	public Function[] getFunctions()
	{
		return new CalcScriptFunctions(rootNode).getFunctions(false);
	}

	/**
	 * Parses the statements and returns all their functions, the nested ones included.
	 */
	@Override
	public Function[] getAllFunctions(String script) throws ParsingException
	{
		parse(terminate(script), false);
		return new CalcScriptFunctions(rootNode).getFunctions(true);
	}

	/**
	 * @return the members of the statements, with their quotes, without the members in function arguments
	 */
	@Override
	public String[] getMembers(String script) throws Exception
	{
		return getMembers(script, true);
	}

	public String[] getMembers(String script, boolean ignoreFunctions)
	{
		return new CalcScriptMemberTokens(script).getMembers(ignoreFunctions);
	}

	@Override
	public String[] getAllMembers(String script) throws ParsingException
	{
		return getMembers(script, false);
	}

	/**
	 * @param text a member list, such as "a", @CHILDREN("b"), {var}
	 * @return the items of the list
	 */
	@Override
	public String[] getMembersByFix(String text) throws ParsingException
	{
		return new CalcScriptFixMembers(text).getMembers();
	}

	@Override
	public String[] getVariablesUsed()
	{
		return getVariablesUsed(IScriptParser.VariableTypes.SUBSTITUTION_VARS);
	}

	/**
	 * @return the names of the variables of the given types used in the last parsed script, without their
	 *         delimiters: {name} (SUBSTITUTION_VARS), [name] (DTP_VARS), &name (ESSBASE_VARS)
	 */
	@Override
	public String[] getVariablesUsed(IScriptParser.VariableTypes variableTypes)
	{
		CHashList<String, String> names = new CHashList<String, String>();
		if (rootNode != null)
			findVariables(rootNode, variableTypes.getVariableType(), names);
		return names.toArray(new String[names.size()]);
	}

	@Override
	public String[] getDTPUsed()
	{
		return getVariablesUsed(IScriptParser.VariableTypes.DTP_VARS);
	}

	/**
	 * @return the names of the parameter references ([name]) of the last parsed script
	 */
	@Override
	public String[] getParmsUsed()
	{
		return getDTPUsed();
	}

	private void findVariables(SimpleNode node, int types, CHashList<String, String> names)
	{
		int type = 0;
		switch (node.getId())
		{
		case CALC_VAR:
			type = IScriptParser.VariableTypes.SUBSTITUTION_VARS.getVariableType();
			break;
		case PARM_REF:
			type = IScriptParser.VariableTypes.DTP_VARS.getVariableType();
			break;
		case SUB_VAR:
			type = IScriptParser.VariableTypes.ESSBASE_VARS.getVariableType();
			break;
		default:
			for (int i = 0; i < node.jjtGetNumChildren(); i++)
				findVariables((SimpleNode) node.jjtGetChild(i), types, names);
			return;
		}
		if ((types & type) != 0)
			names.add(getVariableName(node));
	}

	private static String getVariableName(SimpleNode node)
	{
		String text = node.toString().trim();
		if (node.getId() == SUB_VAR)
			return text.substring(1);
		return Util.removeDQuoteString(text.substring(1, text.length() - 1).trim());
	}

	/**
	 * Puts the names of the variables declared by the last parsed script (VAR and ARRAY) into the map.
	 */
	@Override
	public void findScriptVariables(Map<String, String> variables)
	{
		for (String name : new CalcScriptScriptVariables(rootNode).getVariables())
			variables.put(name, name);
	}

	public void findScriptVariables(String script, Map<String, String> variables)
	{
		parse(script);
		findScriptVariables(variables);
	}

	/**
	 * Replaces the references to variables ({name}) in the tree by the values of the map.
	 */
	@Override
	public void replaceVariables(Object root, Map<String, ?> values) throws Exception
	{
		replaceVariables((SimpleNode) root, values, false);
	}

	/**
	 * Replaces the references to variables ({name}) in the RunJava statements of the tree by the values of the
	 * map.
	 */
	public void replaceVariablesInRunJava(SimpleNode root, Map<?, ?> ruleVars)
	{
		replaceVariables(root, ruleVars, true);
	}

	private void replaceVariables(SimpleNode node, Map<?, ?> values, boolean runJavaOnly)
	{
		if (node.getId() == CALC_VAR && !runJavaOnly)
		{
			String name = getVariableName(node);
			Object value = values.get(name);
			if (value == null)
				value = values.get(name.toUpperCase());
			if (value != null)
				node.first_token.image = value.toString();
			return;
		}
		if (node.getId() == RUNJAVA)
			runJavaOnly = false;
		for (int i = 0; i < node.jjtGetNumChildren(); i++)
			replaceVariables((SimpleNode) node.jjtGetChild(i), values, runJavaOnly);
	}

	@Override
	public void getClauses(String script, ArrayList<String> clauses) throws Exception
	{
		parse(script);
		getClauses(rootNode, clauses);
	}

	/**
	 * Adds the clauses of the conditions (IF) under the node to the list.
	 */
	@Override
	public String[] getClauses(Object node, ArrayList<String> clauses) throws Exception
	{
		String[] found = new CalcScriptClauses((SimpleNode) node).getClausesString();
		for (String clause : found)
			clauses.add(clause);
		return found;
	}

	/**
	 * @param script an assignment, such as "dummy" = "a" + "b";
	 * @return true if the right side has an operator, false if it is a plain member, reference or function
	 */
	public boolean hasOperator(String script) throws ParsingException
	{
		parse(script, false);
		SimpleNode assignment = findNode(rootNode, ASSIGNMENT);
		return assignment != null && hasOperator((SimpleNode) assignment.jjtGetChild(1));
	}

	private static boolean hasOperator(SimpleNode node)
	{
		switch (node.getId())
		{
		case 79: // ( expression )
		case 88: // expression
			return hasOperator((SimpleNode) node.jjtGetChild(0));
		case 90: // OR
		case 91: // AND
		case 92: // relation
		case 93: // =
		case 94: // * /
		case 95: // + -
		case 96: // NOT
			return node.jjtGetNumChildren() > 1 || hasOperator((SimpleNode) node.jjtGetChild(0));
		case 97: // sign
			SimpleNode operand = (SimpleNode) node.jjtGetChild(0);
			return operand.first_token != node.first_token || hasOperator(operand);
		default:
			return false;
		}
	}

	/**
	 * @param calcMembers a comma separated list of calc script members and member functions
	 * @return the MDX set of the members
	 */
	public String CS2MDXRange(String calcMembers)
	{
		StringBuilder buf = new StringBuilder("{");
		for (String item : CS2MDXRanges(calcMembers, null))
		{
			if (buf.length() > 1)
				buf.append(", ");
			buf.append(item.substring(1, item.length() - 1));
		}
		return buf.append('}').toString();
	}

	/**
	 * @param calcMembers a comma separated list of calc script members and member functions
	 * @return the MDX set of each item of the list
	 */
	public String[] CS2MDXRanges(String calcMembers, Object unused)
	{
		parse(createFixStatement(calcMembers));
		SimpleNode list = findNode(rootNode, FIX_LIST);
		String[] sets = new String[list.jjtGetNumChildren()];
		for (int i = 0; i < sets.length; i++)
			sets[i] = "{" + toMDX((SimpleNode) list.jjtGetChild(i)) + "}";
		return sets;
	}

	/**
	 * Converts the formulas of a calc script to the MDX form of a custom calculation, target := expression;
	 */
	public String CS2MDXCustomCalc(String script, Object unused, CHashList<String, String> lhsList,
			CHashList<String, String> rhsList)
	{
		return CS2MDXCustomCalc(script, unused, lhsList, rhsList, null, null);
	}

	/**
	 * Converts the formulas of a calc script to the MDX form of a custom calculation, one "target := expression;"
	 * a line, and collects the members and the references of both sides. Lists may be null.
	 * 
	 * @param lhsList gets the members of the targets
	 * @param rhsList gets the members of the expressions
	 * @param lhsCrossDims gets the references (a->b) of the targets
	 * @param rhsCrossDims gets the references of the expressions
	 * @throws ParsingException when the script does not parse or holds other statements than formulas
	 */
	public String CS2MDXCustomCalc(String script, Object unused, CHashList<String, String> lhsList,
			CHashList<String, String> rhsList, CHashList<String, String> lhsCrossDims,
			CHashList<String, String> rhsCrossDims)
	{
		parse(script);
		List<SimpleNode> assignments = new ArrayList<SimpleNode>();
		findAssignments(rootNode, assignments);
		StringBuilder buf = new StringBuilder();
		for (SimpleNode assignment : assignments)
		{
			SimpleNode lhs = (SimpleNode) assignment.jjtGetChild(0);
			SimpleNode rhs = (SimpleNode) assignment.jjtGetChild(1);
			collect(lhs, lhsList, lhsCrossDims);
			collect(rhs, rhsList, rhsCrossDims);
			if (buf.length() > 0)
				buf.append('\n');
			buf.append(toMDX(lhs)).append(MDX_ASSIGN).append(toMDX(rhs)).append(';');
		}
		return buf.toString();
	}

	private static void findAssignments(SimpleNode node, List<SimpleNode> assignments)
	{
		switch (node.getId())
		{
		case ASSIGNMENT:
			assignments.add(node);
			return;
		case 10: // command
		case 45: // FIX
		case 46: // EXCLUDE
		case 59: // LOOP
		case 81: // IF
		case 83: // FIXPARALLEL
			throw new ParsingException(node.toString().trim(), node.first_token.beginLine,
					node.first_token.beginColumn, node.last_token.endLine, node.last_token.endColumn);
		default:
			for (int i = 0; i < node.jjtGetNumChildren(); i++)
				findAssignments((SimpleNode) node.jjtGetChild(i), assignments);
		}
	}

	private static void collect(SimpleNode node, CHashList<String, String> members,
			CHashList<String, String> references)
	{
		if (node.getId() == MEMBER_REF && references != null)
			references.add(node.toString().trim());
		if (node.getId() == MEMBER_NAME && node.jjtGetNumChildren() == 0)
		{
			if (members != null)
				members.add(node.toString().trim());
			return;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++)
			collect((SimpleNode) node.jjtGetChild(i), members, references);
	}

	/** the MDX text of an expression */
	private static String toMDX(SimpleNode node)
	{
		switch (node.getId())
		{
		case MEMBER_REF:
		{
			int count = node.jjtGetNumChildren();
			if (count == 1)
				return toMDX((SimpleNode) node.jjtGetChild(0));
			StringBuilder tuple = new StringBuilder("(");
			for (int i = 0; i < count; i++)
			{
				if (i > 0)
					tuple.append(", ");
				tuple.append(toMDX((SimpleNode) node.jjtGetChild(i)));
			}
			return tuple.append(')').toString();
		}
		case MEMBER_NAME:
			if (node.jjtGetNumChildren() > 0)
				return node.toString().trim();
			return MDXHelper.convertMemeberToMDX(node.toString().trim());
		case FUNCTION:
		{
			Function function = new Function(node.first_token.image);
			if (node.jjtGetNumChildren() > 1)
			{
				SimpleNode args = (SimpleNode) node.jjtGetChild(1);
				for (int i = 0; i < args.jjtGetNumChildren(); i++)
				{
					SimpleNode arg = (SimpleNode) args.jjtGetChild(i);
					if (arg.getId() == ARGUMENT)
						function.addArgument(new Argument(toMDX(arg)));
				}
			}
			return getMDXFuncConverter(function.getName()).ConvertFunction(function);
		}
		case 110: // #MISSING
			return "Missing";
		default:
			return joinMDX(node);
		}
	}

	/** the MDX text of the children and of the own tokens of a node, in source order */
	private static String joinMDX(SimpleNode node)
	{
		StringBuilder buf = new StringBuilder();
		if (!node.hasTokens())
			return "";
		int child = 0;
		Token end = node.last_token.next;
		for (Token t = node.first_token; t != null && t != end; t = t.next)
		{
			String text;
			if (child < node.jjtGetNumChildren() && t == ((SimpleNode) node.jjtGetChild(child)).first_token)
			{
				SimpleNode kid = (SimpleNode) node.jjtGetChild(child++);
				text = toMDX(kid);
				t = kid.last_token;
			}
			else
				text = toMDX(t);
			if (buf.length() > 0 && text.length() > 0 && needsBlank(buf.charAt(buf.length() - 1), text.charAt(0)))
				buf.append(' ');
			buf.append(text);
			if (t == node.last_token)
				break;
		}
		return buf.toString();
	}

	private static String toMDX(Token token)
	{
		switch (token.kind)
		{
		case CLBParseConstants.EQ:
			return "=";
		case CLBParseConstants.NE:
			return "<>";
		default:
			return token.image;
		}
	}

	private static boolean needsBlank(char last, char next)
	{
		return last != '(' && last != ':' && next != ')' && next != ',' && next != ':';
	}

	private static SimpleNode findNode(SimpleNode node, int id)
	{
		if (node.getId() == id)
			return node;
		for (int i = 0; i < node.jjtGetNumChildren(); i++)
		{
			SimpleNode found = findNode((SimpleNode) node.jjtGetChild(i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	private static String terminate(String script)
	{
		script = script.trim();
		return script.endsWith(";") ? script : script + ";";
	}

	/**
	 * Runs the optimizer analysis (CellCheck) on a script.
	 * 
	 * @param fixer the outline information
	 * @param script the calc script
	 * @param locale of the messages
	 * @param calculatedMembers true to count, besides all the blocks a cell may touch, the blocks of the members
	 *            that the fixer gives as calculated (ICellFixer.getCalcMbrs)
	 * @return the warnings and totals
	 */
	public OptimizerWarnings getOptimizerWarnings(ICellFixer fixer, String script, Locale locale,
			boolean calculatedMembers)
	{
		CellCheck check = new CellCheck(fixer);
		try
		{
			check.FindCells(script);
		}
		catch (ParseException e)
		{
			throw new ParsingException(e);
		}
		OptimizerWarnings warnings = new OptimizerWarnings(locale);
		ArrayList<OptimizerWarnings.CellWarning> cells = new ArrayList<OptimizerWarnings.CellWarning>();
		ArrayList<CellCheck.CellDef> mismatched = check.getMismatched();
		long affectedCells = 0;
		long potentialBlocks = 0;
		long countedBlocks = 0;
		for (CellCheck.CellDef cell : check.getAllCells())
		{
			boolean fix = cell instanceof CellCheck.FixDef;
			cell.setCountedBlocks(cell.countAffectedBlocks(cell.getEffectiveScope(fix, calculatedMembers)));
			// this count also sets the affected blocks of the cell
			long potential = cell.countAffectedBlocks(cell.getEffectiveScope(fix, false));
			OptimizerWarnings.CellWarning warning = warnings.newCellWarning(cell, mismatched.contains(cell));
			if (!fix)
			{
				affectedCells += warning.getAffectedCells();
				potentialBlocks += potential;
				countedBlocks += cell.getCountedBlocks();
			}
			if (!warning.getMsgs().isEmpty())
				cells.add(warning);
		}
		// the conditions whose members are of the wrong dimensions
		for (CellCheck.CellDef cell : mismatched)
		{
			if (!check.getAllCells().contains(cell))
				cells.add(warnings.newCellWarning(cell, true));
		}
		warnings.setTotalAffectedCells(affectedCells);
		warnings.setTotalPotentialBlocks(potentialBlocks);
		warnings.setTotalCountedBlocks(countedBlocks);
		warnings.setNumAssignMisMatch(check.getAssignMisMatch());
		warnings.setNumImproperDimUsage(check.getImproperDimUsage());
		warnings.setTotalNumPasses(check.globalPassCount);
		warnings.setCells(cells);
		return warnings;
	}
}
