package com.brinera.calcmgr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IScriptParser;

/** What the validators (job 21), the syntax check (job 23) and the ASO beans ask the calc script parser. */
public class CalcScriptParseHelperTest {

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
		ParserToken sales = parser.getMemberTokens(true)[2];
		assertEquals(3, sales.getBegLine());
		assertEquals(1, sales.getBegColumn());

		List<String> functions = new ArrayList<String>();
		for (ParserToken token : parser.getFunctionTokens(true))
			functions.add(((Function) token.getObject()).getName());
		assertEquals("[@CHILDREN, @CALCMODE, @ISMBR, @PRIOR]", functions.toString());
		assertEquals("@PRIOR(\"Price\"->&CurMonth,1)", parser.getFunctions()[3].toString());

		assertArrayEquals(new String[] { "Entity" }, parser.getVariablesUsed());
		assertArrayEquals(new String[] { "CurMonth" },
				parser.getVariablesUsed(IScriptParser.VariableTypes.ESSBASE_VARS));
		Map<String, String> declared = new HashMap<String, String>();
		parser.findScriptVariables(declared);
		assertEquals("{rate=rate}", declared.toString());
		ArrayList<String> clauses = new ArrayList<String>();
		parser.getClauses(parser.getRoot(), clauses);
		assertEquals("[and, @ISMBR(\"Jan\"), and, \"Units\" > 2]", clauses.toString());
	}

	@Test
	public void replacesTheVariablesOfRunJava() {
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		parser.parse(SCRIPT);
		Map<Object, Object> values = new HashMap<Object, Object>();
		values.put("Entity", "\"East\"");

		parser.replaceVariablesInRunJava(parser.getRootNode(), values);

		String script = parser.getRootNode().toStringWithComments();
		// only in RunJava, and not in quotes
		assertTrue(script.endsWith("RunJava com.brinera.Debug \"East\" \"{Entity}\";\n"));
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
		assertFalse(parser.hasOperator("\"1\"=\"a\"->\"b\";"));
		assertFalse(parser.hasOperator("\"1\"=@SUM(\"a\" + 1);"));
		assertTrue(parser.hasOperator("\"1\"=\"a\" + 1;"));
		assertTrue(parser.hasOperator("\"1\"=-\"a\";"));
	}

	@Test
	public void convertsToMDX() {
		CalcScriptParseHelper parser = new CalcScriptParseHelper();
		assertEquals("{[Jan], [Qtr1].Children, [Product].Levels(0).Members, [Jan]:[Mar]}",
				parser.CS2MDXRange("\"Jan\", @CHILDREN(\"Qtr1\"), @LEVMBRS(\"Product\", 0), \"Jan\":\"Mar\""));

		CHashList<String, String> lhs = new CHashList<String, String>(), rhs = new CHashList<String, String>();
		CHashList<String, String> lhsRefs = new CHashList<String, String>(), rhsRefs = new CHashList<String, String>();
		assertEquals("([Sales], [Jan]) := [Units] * ([Price], [Feb]) + Abs([Cost]) - 1;\n[Cost] := Missing;",
				parser.CS2MDXCustomCalc("\"Sales\"->\"Jan\" = \"Units\" * \"Price\"->\"Feb\" + @ABS(\"Cost\") - 1;\n"
						+ "\"Cost\" = #Missing;", null, lhs, rhs, lhsRefs, rhsRefs));
		assertEquals("[\"Sales\", \"Jan\", \"Cost\"]", new ArrayList<String>(lhs).toString());
		assertEquals("[\"Units\", \"Price\", \"Feb\", \"Cost\"]", new ArrayList<String>(rhs).toString());
		assertEquals("[\"Sales\"->\"Jan\", \"Cost\"]", new ArrayList<String>(lhsRefs).toString());
		try {
			parser.CS2MDXCustomCalc("FIX (\"a\") \"b\" = 1; ENDFIX", null, null, null);
			fail("a FIX was converted");
		} catch (ParsingException e) {
		}
	}
}
