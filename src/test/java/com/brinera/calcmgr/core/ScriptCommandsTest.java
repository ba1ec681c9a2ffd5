/*
 * Runs the calc-script commands of the shell over the sample scripts and the repository:
 * generating the scripts of repository objects, validating against the outline and on the servers,
 * checking syntax, analysing, reformatting, colouring as HTML, comparing and dumping the parse
 * tree. Expected messages are built from the sources the program draws on (CalcManagerStrings by
 * number and argument, the exception's message, the parser's error text), so the tests check which
 * message appears and with what arguments rather than fixed wording. Scripts made by file() live
 * in the test's temporary folder, while imports go into the repository that ShellFixture shares
 * among all tests. One test goes past the shell and drives OutlineFixResolver on a plan type that
 * the session resolves.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.Product;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The calc script commands of the program, on the sample scripts (sample/scripts) and the sample outline of
 * PlanApp.Plan1.
 */
public class ScriptCommandsTest {

	private static final String BUDGET = "sample/scripts/SetBudget.csc";

	private static final String MISTAKES = "sample/scripts/Mistakes.csc";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into a new file of the test's temporary folder and returns its path
	 * for a command line; TemporaryFolder.newFile throws if the name is already taken, so the
	 * names inside one test differ.
	 */
	private String file(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file.getPath();
	}

	@Test
	public void generatesTheScriptsOfRulesRuleSetsTemplatesAndComponents() throws Exception {
		// The generated FIX lists the values of the scope variables and then the rule's own
		// members, and the run-time prompt stays as {Increase} in this output.
		assertEquals("FIX (\"FY15\", \"Budget\", \"Working\", @RELATIVE(\"Entity\", 0))\n  LOOP (2)\n"
				+ "    \"Sales\" = \"Sales\" * {Increase};\n  ENDLOOP\nENDFIX\n", ShellFixture.run("script rule IncreaseBudget"));
		// A rule set's script holds the scripts of its rules: the aggregation of one and the
		// increase of the other.
		String ruleSet = ShellFixture.run("script ruleset MonthEnd");
		assertTrue(ruleSet, ruleSet.contains("AGG (\"Entity\", \"Product\");") && ruleSet.contains("* {Increase};"));
		assertEquals("AGG (\"Entity\", \"Product\");", ShellFixture.run("script component AggregateEntities").trim());
		// a template as its macro resolves: between its start and end text
		String template = ShellFixture.run("script template CopyToForecast");
		assertTrue(template, template.startsWith("/* Start Template:PlanApp.Plan1.CopyToForecast")
				&& template.contains("DATACOPY \"Actual\" TO \"Forecast\";"));
		// The expected error is built from the exception that a missing rule raises, so the check
		// follows its wording.
		assertEquals("Error: " + new ObjectNotExistsException(RepoObjTypes.RULES, "NoSuch").getMessage(),
				ShellFixture.run("script rule NoSuch").trim());
	}

	@Test
	public void theRulesOfARuleSetStartOnTheirOwnLines() throws Exception {
		// ClearForecast's script ends with ENDFIX, without a line break
		ShellFixture.run("import " + file("ClearThenIncrease.xml", "<HBRRepo product=\"Essbase\" type=\"export\"><variables/><rulesets>"
				+ "<ruleset id=\"90\" name=\"ClearThenIncrease\" product=\"Essbase\"><property name=\"application\">PlanApp"
				+ "</property><step id=\"8\" name=\"ClearForecast\" seq=\"1\" type=\"rule\"/><step id=\"6\" "
				+ "name=\"IncreaseBudget\" seq=\"2\" type=\"rule\"/></ruleset></rulesets><rules/><components/></HBRRepo>"));
		// The steps refer to the rules by id and name and run in seq order, so ClearForecast's
		// ENDFIX comes first and IncreaseBudget's FIX must start the next line.
		String out = ShellFixture.run("script ruleset ClearThenIncrease");
		assertTrue(out, out.contains("ENDFIX\nFIX (\"FY15\""));
	}

	@Test
	public void validatesRulesAndScriptsAgainstTheOutline() throws Exception {
		// the variable of the run-time prompt replaced by its value
		assertEquals("The rule IncreaseBudget is valid on PlanApp.Plan1", ShellFixture.run("validate IncreaseBudget").trim());
		assertEquals("Line 3: " + CalcManagerStrings.getString(2155, "Travel") + "\nLine 3: "
				+ CalcManagerStrings.getString(2161, "@GROWTH") + "\n",
				ShellFixture.run("validate " + MISTAKES + " PlanApp Plan1"));
	}

	@Test
	public void theFunctionCataloguesAndVariablesCheckTheCalls() throws Exception {
		String out = ShellFixture.run("validate " + file("Calls.csc", "FIX (\"Budget\", {NoVar})\n"
				+ "\"Sales\" = @ROUND(\"Sales\");\n"
				+ "\"COGS\" = @ROUND(\"Sales\", 2) + @PlanRollup(\"Sales\");\n"
				+ "\"Rent\" = @UDA(\"Entity\", \"NoUda\");\nENDFIX\n") + " PlanApp Plan1");
		// the parameters of the catalogue
		assertTrue(out, out.contains("Line 2: " + CalcManagerStrings.getString(2153, "@ROUND(\"Sales\")")));
		// a function of the application (a macro of the server) is known; a UDA is checked by the catalogue's handler
		assertTrue(out, !out.contains("@PlanRollup"));
		// The call in the message has no space after its comma, unlike the source text, so the
		// expected string is written without it.
		assertTrue(out, out.contains("Line 4: " + CalcManagerStrings.getString(3196,
				new String[] { "@UDA(\"Entity\",\"NoUda\")", "NoUda", "Entity" })));
		// variables in the rule's scope
		assertTrue(out, out.contains(CalcManagerStrings.getString(2162, "NoVar")));
		// the round member of an allocation over two dimensions
		assertEquals("The rule MdAlloc is valid on PlanApp.Plan1", ShellFixture.run("validate " + file("MdAlloc.csc",
				"FIX (\"FY15\", \"Working\")\n\"Budget\" = @MDALLOCATE(\"Actual\", 2, @CHILDREN(\"Q1\"), "
				+ "@LEVMBRS(\"Product\", 0), \"Actual\", \"Jan\", SHARE);\nENDFIX\n") + " PlanApp Plan1").trim());
	}

	@Test
	public void anUnknownVariableIsReportedOnItsLine() throws Exception {
		// Three lines come before {NoSuchVar}, so the report's line number 4 counts the lines of
		// the source file.
		String out = ShellFixture.run("validate " + file("Line4.csc", "FIX (\"Budget\")\n\"Sales\" = 1;\n\"COGS\" = 2;\n"
				+ "\"Rent\" = {NoSuchVar};\nENDFIX\n") + " PlanApp Plan1");
		assertTrue(out, out.contains("Line 4: " + CalcManagerStrings.getString(2162, "NoSuchVar")));
	}

	@Test
	public void anHfmRuleIsValidatedByTheServer() throws Exception {
		// validate does not check HfmRollup itself and names the validate-server command instead.
		assertEquals("Error: The rules of Consolidation are validated by the server: validate-server",
				ShellFixture.run("validate HfmRollup").trim());
	}

	@Test
	public void validatesOnTheEssbaseServer() throws Exception {
		// The word after the script chooses the server kind; the clean sample script is reported
		// valid on the plan type.
		assertEquals("The script is valid on essbase PlanApp.Plan1",
				ShellFixture.run("validate-server " + BUDGET + " essbase PlanApp Plan1").trim());
		// The server's own message names the unknown member Travel.
		String out = ShellFixture.run("validate-server " + MISTAKES + " essbase PlanApp Plan1");
		assertTrue(out, out.startsWith("Error: ") && out.contains("unknown member [Travel]"));
	}

	@Test
	public void thePlanningAndHfmServersReportTheirErrors() throws Exception {
		String out = ShellFixture.run("validate-server " + MISTAKES + " planning PlanApp Plan1");
		// The planning server words its error differently but names the same member.
		assertTrue(out, out.startsWith("Error: ") && out.contains("Member \"Travel\" does not exist in PlanApp.Plan1"));
		assertTrue(ShellFixture.run("validate-server " + BUDGET + " planning PlanApp Plan1").contains("valid"));

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><validation></validation>",
				ShellFixture.run("validate-server sample/scripts/HfmRule.rle hfm HfmApp").trim());
		out = ShellFixture.run("validate-server " + file("Bad.rle", "Sub Calculate()\n\tHS.Exp \"A#Sales = A#Travel\"\nEnd Sub\n")
				+ " hfm HfmApp");
		assertTrue(out, out.contains("Line 2: A#Travel is no member of Account"));
	}

	@Test
	public void theRunTimePromptsOfARuleTakeTheirValuesOnTheServer() throws Exception {
		// The variable's rule_name ties it to CopyCogs and gives it the value 0.5 for the prompt
		// {CopyFactor}.
		ShellFixture.run("import " + file("CopyCogs.xml", "<HBRRepo product=\"Essbase\" type=\"export\"><variables><variable "
				+ "id=\"91\" name=\"CopyFactor\" product=\"Essbase\" type=\"num\" usage=\"const\"><property name=\"application\">"
				+ "PlanApp</property><property name=\"plantype\">Plan1</property><property name=\"prompt_text\">Factor</property>"
				+ "<property name=\"rule_name\">CopyCogs</property><value>0.5</value></variable></variables><rulesets/><rules>"
				+ "<rule id=\"92\" name=\"CopyCogs\" product=\"Essbase\"><property name=\"application\">PlanApp</property>"
				+ "<property name=\"plantype\">Plan1</property><statement kind=\"formula\" seq=\"1\" type=\"component\">"
				+ "<component id=\"0\" product=\"Essbase\" type=\"formula\"><formulae><conditionblock><formula><destination>"
				+ "<user_inp>\"COGS\"</user_inp></destination><expression><user_inp>\"Sales\" * {CopyFactor}</user_inp>"
				+ "</expression></formula></conditionblock></formulae></component></statement></rule></rules><components/>"
				+ "</HBRRepo>"));
		// validate-server is given a repository rule name instead of a file path, and the rule
		// passes with its prompt given its value.
		assertEquals("The script is valid on essbase PlanApp.Plan1",
				ShellFixture.run("validate-server CopyCogs essbase PlanApp Plan1").trim());
	}

	@Test
	public void checksTheSyntaxOfAScript() throws Exception {
		// syntax checks the grammar only, so the script with mistakes against the outline still
		// passes.
		assertEquals("The syntax of the script is correct", ShellFixture.run("syntax " + MISTAKES).trim());
		// the script of a rule of the repository
		assertEquals("The syntax of the script is correct", ShellFixture.run("syntax ClearForecast").trim());
		// The FIX lacks its closing parenthesis.
		String broken = "FIX (\"a\"\n\"x\" = 1;\nENDFIX";
		// Parses the broken text directly to get the parser's own error text, which the syntax
		// command must print after "Error: "; fail stops the test if parsing succeeds.
		try {
			new CalcScriptParseHelper().parse(broken);
			fail("parsed");
		} catch (ParsingException e) {
			assertEquals("Error: " + e.getErrorText(), ShellFixture.run("syntax " + file("Broken.csc", broken)).trim());
		}
	}

	@Test
	public void listsTheOptimisationWarningsOverTheOutline() throws Exception {
		String out = ShellFixture.run("analyze " + BUDGET + " PlanApp Plan1");
		// the FIX on line 3 touches 1 year, 3 scenarios, 1 version, 2 entities and 4 products: 24 blocks
		assertTrue(out, out.contains("Line 3: BLOC:Potential blocks: 24, scope:  year(1)  scenario(* 3)  version(1)  "
				+ "entity(2)  product(4) "));
		assertTrue(out, out.contains("Line 8: WARN:" + CalcManagerStrings.getString(4004)));
		// The analysis ends with the count of passes, here 2.
		assertTrue(out, out.endsWith("passes: 2\n"));
	}

	@Test
	public void theCellFixerReadsTheOutline() throws Exception {
		// The session resolves the plan type that the resolver then reads, the same as the
		// commands use.
		IDatabase plan1 = ShellFixture.shell().getSession().validatePlanType(Product.PRODUCT_Essbase, "PlanApp", "Plan1");
		OutlineFixResolver outline = new OutlineFixResolver(plan1);

		// no attribute dimensions; Account and Period dense
		assertEquals("[Account, Period, Year, Scenario, Version, Entity, Product]", Arrays.toString(outline.getDimensions()));
		assertEquals("[Account, Period]", Arrays.toString(outline.getDenseDimensions()));
		// A member given in quotes resolves to its dimension; the unknown Travel gives null.
		assertEquals("Entity", outline.getDimensionForMember("\"E100\""));
		assertEquals(null, outline.getDimensionForMember("Travel"));
		// the value of a substitution variable of the application
		assertEquals("Period", outline.getDimensionForVariable("&CurMonth"));
		// member lists with functions and ranges
		assertEquals("[Actual, E100, E200, Jan, Feb, Mar]",
				Arrays.toString(outline.getMbrList("\"Actual\", @CHILDREN(\"NorthAmerica\"), \"Jan\":\"Mar\"")));
		// A broken member list gives an empty array rather than an exception.
		assertEquals(0, outline.getMbrList("@NOSUCH(").length);
		// dynamic calc members are not calculated: BegBalance and the twelve months
		assertEquals(13, outline.getCalcDimMbrs("period").size());
		// Only the members of the set that are calculated are returned: Jan stays and Q1 drops
		// out.
		assertEquals(new HashSet<String>(Arrays.asList("Jan")),
				outline.getCalcMbrs("Period", new HashSet<String>(Arrays.asList("Jan", "Q1"))));
	}

	@Test
	public void reformatsAScript() throws Exception {
		String out = ShellFixture.run("reformat " + BUDGET);
		// Reformatting indents each nesting level by four spaces and puts spaces inside the
		// parentheses of FIX and functions.
		assertTrue(out, out.contains("\n    FIX ( @CHILDREN( \"Q1\")) \n        \"Budget\" = \"Actual\" * 1.05;\n    ENDFIX \n"));
	}

	@Test
	public void coloursCalcAndVbScriptsAsHtml() throws Exception {
		String out = ShellFixture.run("color " + BUDGET);
		// Each line is numbered and each kind of token (keyword, function, quoted member) gets its
		// own colour and style.
		assertTrue(out, out.contains("<font color=\"#999999\">0004  </font>  <font color=\"#0000ff\"><b>FIX</b></font> "
				+ "(<font color=\"#7f0055\"><b>@CHILDREN</b></font>(<font color=\"#a31515\">\"Q1\"</font>))\n"));

		String html = new File(folder.getRoot(), "rule.html").getPath();
		// With a second path the HTML goes to that file and only the Written message is printed.
		assertEquals("Written " + html, ShellFixture.run("color sample/scripts/HfmRule.rle " + html).trim());
		String text = new String(Files.readAllBytes(new File(html).toPath()), "UTF-8");
		// the keyword right after a comment line too
		assertTrue(text, text.contains("</i></font>\n<font color=\"#999999\">0002  </font><font color=\"#0000ff\"><b>Sub</b>"));
	}

	@Test
	public void comparesTwoScripts() throws Exception {
		// Lines in common are prefixed by two spaces, removed lines by "- " and added lines by "+
		// ".
		String out = ShellFixture.run("compare " + BUDGET + " sample/scripts/SetForecast.csc");
		assertTrue(out, out.startsWith("The scripts differ\n"));
		assertTrue(out, out.contains("\n  SET UPDATECALC OFF;\n"));
		assertTrue(out, out.contains("\n- \tFIX (@CHILDREN(\"Q1\"))\n+ \tFIX (@CHILDREN(\"Q1\"), @CHILDREN(\"Q2\"))\n"));
		// A script compared with itself prints that the scripts are the same.
		assertTrue(ShellFixture.run("compare " + BUDGET + " " + BUDGET).startsWith("The scripts are the same\n"));
	}

	@Test
	public void dumpsTheParseTree() throws Exception {
		String out = ShellFixture.run("tree " + BUDGET);
		assertTrue(out, out.startsWith("<Parser>\n<Token ID=\"0\" Name=\"Input\""));
		// The Text attribute escapes the quotes of the source as &quot;.
		assertTrue(out, out.contains("<Token ID=\"45\" Name=\"Fix\" Text=\"FIX (@CHILDREN(&quot;Q1&quot;)\">"));
	}
}
