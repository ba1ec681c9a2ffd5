/*
 * Parses a small calc script with CalcScriptParseHelper and checks what its query methods return:
 * member, function and variable tokens with their positions, declared variables, IF clauses,
 * RunJava variable replacement, the position of a syntax error, the operator check and conversion
 * to MDX. The last test gives the optimizer a small in-memory outline through ICellFixer and
 * checks the warnings it reports for each script row.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.interfaces.IScriptParser;

/** What the validators, the syntax check and the ASO beans ask the calc script parser. */
public class CalcScriptParseHelperTest {

	/**
	 * The script has one FIX around a member block with an IF, a VAR declaration, the Essbase
	 * variable &CurMonth and a RunJava line. {Entity} appears both bare and inside quotes, so the
	 * RunJava test can tell the two cases apart.
	 */
	private static final String SCRIPT = "VAR rate;\n"
			+ "FIX (\"Actual\", @CHILDREN(\"Year\"), {Entity})\n"
			+ "\"Sales\" (\n"
			+ "    @CALCMODE(BLOCK);\n"
			+ "    IF (@ISMBR(\"Jan\") AND \"Units\" > 2)\n"
			+ "        \"Sales\" = \"Units\" * rate + @PRIOR(\"Price\"->&CurMonth, 1);\n"
			+ "    ENDIF\n"
			+ ")\n"
			+ "ENDFIX\n"
			+ "RunJava com.brinera.Debug {Entity} \"{Entity}\";\n";

	/**
	 * ParserToken.toStringArray gives each token's text as written, quotes included.
	 */
	private static String[] names(ParserToken[] tokens) {
		return ParserToken.toStringArray(tokens);
	}

	@Test
	public void findsMembersFunctionsAndVariables() throws Exception {
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		parser.parse(SCRIPT);

		// members keep their quotes; a variable that stands for a member is one; declared variables are not
		assertArrayEquals(new String[] { "\"Actual\"", "{Entity}", "\"Sales\"", "\"Units\"" },
				names(parser.getMemberTokens(true)));
		// in function arguments too, but not the option BLOCK of @CALCMODE
		assertArrayEquals(new String[] { "\"Actual\"", "\"Year\"", "{Entity}", "\"Sales\"", "\"Jan\"", "\"Units\"",
				"\"Price\"" }, names(parser.getMemberTokens()));
		// Index 2 of the FIX-and-block list is "Sales" at the start of the third line, so lines
		// and columns count from 1.
		ParserToken sales = parser.getMemberTokens(true)[2];
		assertEquals(3, sales.getBegLine());
		assertEquals(1, sales.getBegColumn());

		// Function tokens carry the parsed Function as their object, and @CALCMODE is listed even
		// though its argument is no member.
		List<String> functions = new ArrayList<String>();
		for (ParserToken token : parser.getFunctionTokens(true))
			functions.add(((Function) token.getObject()).getName());
		assertEquals("[@CHILDREN, @CALCMODE, @ISMBR, @PRIOR]", functions.toString());
		// The rendered call drops the space after the comma, so getFunctions gives a normalised
		// text, not the script text.
		assertEquals("@PRIOR(\"Price\"->&CurMonth,1)", parser.getFunctions()[3].toString());

		// With no argument only the braced variable Entity is returned; the Essbase kind returns
		// CurMonth from &CurMonth.
		assertArrayEquals(new String[] { "Entity" }, parser.getVariablesUsed());
		assertArrayEquals(new String[] { "CurMonth" },
				parser.getVariablesUsed(IScriptParser.VariableTypes.ESSBASE_VARS));
		Map<String, String> declared = new HashMap<String, String>();
		// findScriptVariables fills the map with the names declared by VAR; here rate is mapped to
		// itself.
		parser.findScriptVariables(declared);
		assertEquals("{rate=rate}", declared.toString());
		ArrayList<String> clauses = new ArrayList<String>();
		// Starting at the root, getClauses flattens the IF condition into a list where each
		// operand follows its and connective.
		parser.getClauses(parser.getRoot(), clauses);
		assertEquals("[and, @ISMBR(\"Jan\"), and, \"Units\" > 2]", clauses.toString());
	}

	@Test
	public void replacesTheVariablesOfRunJava() {
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		parser.parse(SCRIPT);
		// The value replaces the variable text as given, so the quotes around East come from here.
		Map<Object, Object> values = new HashMap<Object, Object>();
		values.put("Entity", "\"East\"");

		parser.replaceVariablesInRunJava(parser.getRootNode(), values);

		String script = parser.getRootNode().toStringWithComments();
		// only in RunJava, and not in quotes
		assertTrue(script.endsWith("RunJava com.brinera.Debug \"East\" \"{Entity}\";\n"));
		// The FIX still holds {Entity}, which shows the replacement touched only RunJava
		// arguments.
		assertTrue(script.contains("{Entity})\n"));
	}

	@Test
	public void syntaxErrorHasItsPosition() {
		try {
			new CalcScriptParseHelper().parse("FIX (\"a\"\n\"x\" = 1;\nENDFIX");
			fail("parsed");
		} catch (ParsingException e) {
			// the position of the last token that parsed
			assertEquals(1, e.getBeginLine());
			assertEquals(6, e.getBeginColumn());
		}
	}

	@Test
	public void tellsAnExpressionFromAMember() {
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		// Only the right side of the assignment counts. A cross-dimension reference or an operator
		// inside a function call is not an operator here; a plus between terms or a unary minus
		// is.
		assertFalse(parser.hasOperator("\"1\"=\"a\"->\"b\";"));
		assertFalse(parser.hasOperator("\"1\"=@SUM(\"a\" + 1);"));
		assertTrue(parser.hasOperator("\"1\"=\"a\" + 1;"));
		assertTrue(parser.hasOperator("\"1\"=-\"a\";"));
	}

	@Test
	public void convertsToMDX() {
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		// Each calc script range form maps to an MDX set form: a member, @CHILDREN, @LEVMBRS with
		// its level, and a colon range.
		assertEquals("{[Jan], [Qtr1].Children, [Product].Levels(0).Members, [Jan]:[Mar]}",
				parser.CS2MDXRange("\"Jan\", @CHILDREN(\"Qtr1\"), @LEVMBRS(\"Product\", 0), \"Jan\":\"Mar\""));

		// The four lists receive the members on the left side, the members on the right side, the
		// full left references and the full right references.
		CHashList<String, String> lhs = new CHashList<String, String>(), rhs = new CHashList<String, String>();
		CHashList<String, String> lhsRefs = new CHashList<String, String>(), rhsRefs = new CHashList<String, String>();
		// Cross-dimension references become tuples, @ABS becomes Abs, #Missing becomes Missing,
		// and each statement ends with a semicolon on its own line.
		assertEquals("([Sales], [Jan]) := [Units] * ([Price], [Feb]) + Abs([Cost]) - 1;\n[Cost] := Missing;",
				parser.CS2MDXCustomCalc("\"Sales\"->\"Jan\" = \"Units\" * \"Price\"->\"Feb\" + @ABS(\"Cost\") - 1;\n"
						+ "\"Cost\" = #Missing;", null, lhs, rhs, lhsRefs, rhsRefs));
		assertEquals("[\"Sales\", \"Jan\", \"Cost\"]", new ArrayList<String>(lhs).toString());
		assertEquals("[\"Units\", \"Price\", \"Feb\", \"Cost\"]", new ArrayList<String>(rhs).toString());
		assertEquals("[\"Sales\"->\"Jan\", \"Cost\"]", new ArrayList<String>(lhsRefs).toString());
		try {
			// The four-argument overload; a FIX block cannot become a custom calculation, so
			// ParsingException is expected.
			parser.CS2MDXCustomCalc("FIX (\"a\") \"b\" = 1; ENDFIX", null, null, null);
			fail("a FIX was converted");
		} catch (ParsingException e) {
		}
	}

	/** an outline of a dense Accounts (Sales, Units) and sparse Market (East, West) and Scenario (Actual, Budget) */
	private static class Outline implements ICellFixer {
		/**
		 * Accounts is the only dense dimension, so a condition on Market tests a sparse dimension.
		 */
		private static final List<String> ACCOUNTS = Arrays.asList("Sales", "Units"), MARKET = Arrays.asList("East",
				"West"), SCENARIO = Arrays.asList("Actual", "Budget");

		private static List<String> members(String dimension) {
			// Any name other than Accounts or Market, ignoring case, gets the Scenario members.
			return dimension.equalsIgnoreCase("Accounts") ? ACCOUNTS
					: dimension.equalsIgnoreCase("Market") ? MARKET : SCENARIO;
		}

		public String getDimensionForMember(String member) {
			// Quotes and surrounding spaces are removed before the lookup, so "Sales" and Sales
			// both resolve to Accounts; an unknown member gives null.
			for (String dimension : getDimensions())
				if (members(dimension).contains(member.replace("\"", "").trim()))
					return dimension;
			return null;
		}

		public String[] getMbrList(String expression) {
			// Only splits a comma list and drops quotes; functions are not resolved.
			return expression.replace("\"", "").split("\\s*,\\s*");
		}

		public HashSet<String> getCalcDimMbrs(String dimension) {
			return new HashSet<String>(members(dimension));
		}

		/**
		 * Returns the given set unchanged, so every member named counts as a calculated member.
		 */
		public HashSet<String> getCalcMbrs(String dimension, HashSet<String> members) {
			return members;
		}

		public String[] getDimensions() {
			return new String[] { "Accounts", "Market", "Scenario" };
		}

		public String[] getDenseDimensions() {
			return new String[] { "Accounts" };
		}

		/**
		 * This method and the ones below return fixed answers: no variable dimensions, templates,
		 * function or range results, or level-0 members.
		 */
		public String getDimensionForVariable(String variable) {
			return null;
		}

		public String getTemplatePromptXML(int templateID) {
			return null;
		}

		public String getDimensionForShortDim(String shortDimension) {
			return shortDimension;
		}

		public String[] evaluateFunction(String function) {
			return new String[0];
		}

		public String[] evaluateRangeOrGen(String expression, String dimension, boolean range) {
			return new String[0];
		}

		public long getDimSize(String dimension) {
			return members(dimension).size();
		}

		public long countCalcMbrs(String dimension, HashSet<String> members) {
			return members.size();
		}

		public String getAnyLvl0forDim(String dimension) {
			return null;
		}

		public String getApp() {
			return "App";
		}

		public String getDB() {
			return "Db";
		}
	}

	@Test
	public void analysesTheCellsOfAScriptForTheOptimizer() {
		// Locale.US selects the language of the message texts, whose first five characters the
		// assertion below compares.
		OptimizerWarnings warnings = new CalcScriptParseHelper().getOptimizerWarnings(new Outline(),
				"SET CREATENONMISSINGBLK ON;\nFIX (\"Actual\")\n\"Sales\" (\n@CALCMODE(CELL);\n"
						+ "IF (@ISMBR(\"East\"))\n\"Sales\" = \"Units\" * 2;\nENDIF\n)\nENDFIX\n",
				Locale.US, false);

		List<String> cells = new ArrayList<String>();
		for (OptimizerWarnings.CellWarning cell : warnings.getErrorCells())
			cells.add(cell.getMsgs().get(0).substring(0, 5) + cell.getImage_start_row() + " " + cell.getAffectedCells());
		// SET, the FIX, the calc mode, the formula (Market not in the FIX) and the condition on the sparse Market
		assertEquals("[WARN:1 0, BLOC:2 4, WARN:4 0, WARN:6 2, WARN:5 1]", cells.toString());
		// The total of affected cells is reported separately and is not the sum of the per-row
		// counts listed above.
		assertEquals(2, warnings.getTotalAffectedCells());
		assertEquals(1, warnings.getNumImproperDimUsage());
		assertEquals(1, warnings.getTotalNumPasses());
	}
}
