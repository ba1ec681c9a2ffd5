/*
 * Runs the import commands through ShellFixture.run and checks what they print: the repository XML
 * they generate, a 'rule name: Success' line per saved rule and a closing line, or an Error: line
 * carrying the parser's or importer's message. Scripts come from sample/import, from the server,
 * or are written to the temporary folder by write. Saved rules are read back with show rule or
 * list rule, and an id shown there is compared with the ids that later imports print. The tests
 * that use repository variables import ImportVariables.xml first.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The import jobs (29-32) through the program's commands, on the sample inputs in sample/import.
 */
public class ImportCommandsTest {

	/**
	 * Holds the scripts and outputs each test writes; JUnit removes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void assertFound(String regex, String text) {
		// Uses find rather than matches, so the pattern may occur anywhere; the whole text is the
		// failure message.
		assertTrue(text, Pattern.compile(regex).matcher(text).find());
	}

	private File write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A calc script becomes a graphical rule of the repository, its FIX split by the outline's dimensions. */
	@Test
	public void importCscSavesTheScriptAsAGraphicalRule() throws Exception {
		// The last argument names the rule; the printed XML splits the FIX members by dimension,
		// FY15 under Year and the level-0 function under Entity.
		String printed = ShellFixture.run("import-csc sample/import/BudgetFromActuals.csc PlanApp Plan1 CscBudget");
		assertFound("<dimension name=\"Year\" >\\s*<expression>\\s*<user_inp>\"FY15\"</user_inp>", printed);
		assertFound("<dimension name=\"Entity\" >\\s*<expression>\\s*<user_inp>@LEVMBRS\\(\"Entity\", 0\\)</user_inp>",
				printed);
		assertFound("<property name=\"memberblock\">\"Budget\"</property>", printed);
		// The XML ends with the repository's closing tag, then a blank line, the status of each
		// rule and the summary.
		assertTrue(printed, printed.endsWith("</HBRRepo>\n\n  rule CscBudget: Success\n"
				+ "The import completed successfully.\n"));
		String shown = ShellFixture.run("show rule CscBudget PlanApp Plan1");
		assertTrue(shown, shown.startsWith("rule CscBudget (id "));
		// The shown XML is escaped, so the script's -> appears as -&gt;.
		assertTrue(shown, shown.contains("<user_inp>\"Actual\"-&gt;\"Sales\" * 1.05</user_inp>"));
		// a variable declared after a comment keeps its rule and the comment
		printed = ShellFixture.run("import-csc " + write("Rate.csc", "/* the rate */\nVAR rate = 2;\nFIX (\"Jan\")\n"
				+ "\t\"Sales\" = \"Sales\" * rate;\nENDFIX\n") + " PlanApp Plan1 CscRate");
		assertFound("<property name=\"rule\">\\d+</property>", printed);
		assertTrue(printed, printed.contains("<property name=\"comment\">the rate</property>"));
	}

	@Test
	public void importCscReadsTheScriptsKeptOnTheServer() throws Exception {
		// server:* imports each calc script stored for the database under its own name, while
		// server:Nope asks for a single file that does not exist.
		String printed = ShellFixture.run("import-csc server:* PlanApp Plan1");
		assertTrue(printed, printed.contains("<script><![CDATA[CALC ALL;]]></script>"));
		assertTrue(printed, printed.contains("  rule CalcAll: Success\n"));
		assertTrue(printed, printed.contains("  rule SetBudget: Success\n"));
		assertEquals("Error: File [Nope] of type 2 does not exist on PlanApp.Plan1\n",
				ShellFixture.run("import-csc server:Nope PlanApp Plan1 Nope"));
	}

	/**
	 * Variables in a FIX: a member variable's dimension, a member range that the loop uses (variables of the
	 * repository), the dimension of a substitution variable's value.
	 */
	@Test
	public void importCscFindsTheDimensionsOfTheRepositorysVariables() throws Exception {
		// Loads the repository variables this test refers to from the XML beside the test class.
		ShellFixture.run("import " + new File(getClass().getResource("ImportVariables.xml").toURI()));
		// Braces mark repository variables, and & marks a substitution variable.
		File script = write("Variables.csc", "FIX ({CscScenario}, {CscPeriods}, &CurMonth)\n\t\"Sales\" = 0;\nENDFIX\n");
		String printed = ShellFixture.run("import-csc " + script + " PlanApp Plan1 CscVariables");
		assertFound("<dimension name=\"Scenario\" >\\s*<expression>\\s*<user_inp>\\{CscScenario\\}</user_inp>", printed);
		// CscPeriods is a member range, so it is filed under {MEMBER RANGE} instead of a dimension
		// and named in var_name.
		assertFound("<dimension name=\"\\{MEMBER RANGE\\}\" >\\s*<expression>\\s*<user_inp>\\{CscPeriods\\}", printed);
		assertTrue(printed, printed.contains("<property name=\"var_name\">CscPeriods</property>"));
		// The & is escaped in the XML as &amp;.
		assertFound("<dimension name=\"Period\" >\\s*<expression>\\s*<user_inp>&amp;CurMonth</user_inp>", printed);
	}

	/** A member variable without a dimension, its value quoted (the sample's PlanVersion): the value's dimension. */
	@Test
	public void importCscFindsTheDimensionOfAVariablesQuotedValue() throws Exception {
		File script = write("Version.csc", "FIX ({PlanVersion})\n\t\"Sales\" = 0;\nENDFIX\n");
		String printed = ShellFixture.run("import-csc " + script + " PlanApp Plan1 CscVersion");
		assertFound("<dimension name=\"Version\" >\\s*<expression>\\s*<user_inp>\\{PlanVersion\\}</user_inp>", printed);
	}

	/** The script of an Essbase database, an aggregate storage one too, becomes an Essbase rule. */
	@Test
	public void importCscSavesAnEssbaseRule() throws Exception {
		File script = write("Units.csc", "FIX (\"Jan\")\n\t\"Sales\" = 0;\nENDFIX\n");
		ShellFixture.run("import-csc " + script + " AsoApp AsoDb CscUnits");
		// list rule shows the new rule as Essbase, its location AsoApp.AsoDb, the owner admin and
		// its name.
		assertFound("Essbase +AsoApp\\.AsoDb +admin +CscUnits\n", ShellFixture.run("list rule AsoApp"));
	}

	@Test
	public void aMalformedCalcScriptGivesTheParsersMessage() throws Exception {
		File script = write("Malformed.csc", "FIX (\"Jan\"\n\t\"Sales\" = 0;\nENDFIX\n");
		String printed = ShellFixture.run("import-csc " + script + " PlanApp Plan1 CscMalformed");
		assertTrue(printed, printed.startsWith("Error: Encountered \" <QUOTED> \"\\\"Sales\\\" \"\" at line 2, column 2."));
	}

	/** Each Sub of the HFM VB rules becomes a rule of the repository, HS.Exp lines formulas. */
	@Test
	public void importVbSavesTheSubsAsRules() throws Exception {
		String printed = ShellFixture.run("import-vb sample/import/Consolidation.rle HfmApp Calculate");
		// Each Sub becomes a rule, and a rule statement with seq 1 refers to id 1, which is the id
		// of Translate.
		assertTrue(printed, printed.contains("<rule name=\"Translate\"  id=\"1\"  product=\"Consolidation\" >"));
		assertFound("<destination><user_inp>A#Sales</user_inp></destination>\\s*"
				+ "<expression><user_inp>A#Sales.S#Budget \\* 1.05</user_inp></expression>", printed);
		assertTrue(printed, printed.contains("<statement type=\"rule\"  seq=\"1\"  id=\"1\" >"));
		assertTrue(printed, printed.endsWith("  rule Translate: Success\n  rule Calculate: Success\n"
				+ "The import completed successfully.\n"));
		assertTrue(ShellFixture.run("show rule Calculate HfmApp").startsWith("rule Calculate (id "));
	}

	/** A call of a rule of the repository keeps its id; a call of a variable in scope becomes the variable. */
	@Test
	public void importVbResolvesTheRepositorysRulesAndVariables() throws Exception {
		ShellFixture.run("import " + new File(getClass().getResource("ImportVariables.xml").toURI()));
		ShellFixture.run("import-vb " + write("Allocate.rle", "Sub VbAllocate()\n\tHS.Exp \"A#Costs = A#Sales\"\nEnd Sub\n")
				+ " HfmApp VbAllocate");
		String shown = ShellFixture.run("show rule VbAllocate HfmApp");
		String id = shown.substring("rule VbAllocate (id ".length(), shown.indexOf(')'));
		// VbMain calls the saved VbAllocate and uses VbRate, a repository variable, and Other,
		// which is neither, so VbRate becomes {VbRate(2)} and Other becomes @Other(2).
		String printed = ShellFixture.run("import-vb " + write("Main.rle", "Sub VbMain()\n\tCall VbAllocate()\n"
				+ "\tx = VbRate(2) + Other(2)\nEnd Sub\n") + " HfmApp VbMain");
		assertTrue(printed, printed.contains("<statement type=\"rule\"  seq=\"1\"  id=\"" + id + "\"  name=\"VbAllocate\" >"));
		assertTrue(printed, printed.contains("<expression><user_inp>{VbRate(2)} + @Other(2)</user_inp></expression>"));
		assertTrue(printed, printed.endsWith("  rule VbMain: Success\nThe import completed successfully.\n"));
	}

	@Test
	public void aMalformedVbRuleGivesTheParsersMessage() throws Exception {
		File rule = write("Malformed.rle", "Sub VbMalformed()\n\tx = (1 +\nEnd Sub\n");
		String printed = ShellFixture.run("import-vb " + rule + " HfmApp VbMalformed");
		assertTrue(printed, printed.startsWith("Error: Encountered \" <NEWLINE> \"\\n \"\" at line 2, column 10."));
	}

	/** The Planning application's business rules are imported, and it is told which were. */
	@Test
	public void migrateImportsThePlanningApplicationsRules() throws Exception {
		// Migrating Plan2 imports its two business rules with one status line each; migrating the
		// whole application prints only the summary, and an unknown application gives its error.
		String printed = ShellFixture.run("migrate PlanApp Plan2");
		assertEquals("  rule AggregatePlan: Success\n  rule SeedBudget: Success\nThe import completed successfully.\n",
				printed);
		assertTrue(ShellFixture.run("show rule SeedBudget PlanApp Plan2").startsWith("rule SeedBudget (id "));
		assertEquals("The import completed successfully.\n", ShellFixture.run("migrate PlanApp"));
		assertEquals("Error: The application Nope was not found.\n", ShellFixture.run("migrate Nope"));
	}

	/** The legacy text definitions become rule XML whose steps and statements point at their objects. */
	@Test
	public void importTextWritesTheLegacyRulesAsXml() throws Exception {
		// The output file does not exist beforehand; import-text writes it and prints its path and
		// contents.
		File out = new File(folder.getRoot(), "LegacyRules.xml");
		String printed = ShellFixture.run("import-text sample/import/LegacyRules.txt " + out);
		String xml = read(out);
		assertEquals("Written " + out + ":\n" + xml, printed);
		assertTrue(xml, xml.contains("<ruleset name=\"Nightly\"  type=\"calculate\"  id=\"1\" >"));
		assertTrue(xml, xml.contains("<step type=\"rule\"  seq=\"1\"  id=\"1\" >"));
		assertTrue(xml, xml.contains("<expression><user_inp>HS.Scenario.Member = \"Actual\"</user_inp></expression>"));
		// Statements refer to components by id, so their seq order and id order differ.
		assertTrue(xml, xml.contains("<statement type=\"component\"  seq=\"1\"  id=\"2\"  kind=\"formula\" >"));
		assertTrue(xml, xml.contains("<statement type=\"component\"  seq=\"2\"  id=\"1\"  kind=\"script\" >"));
		assertTrue(xml, xml.contains("<script><![CDATA[' the costs are cleared before they are recalculated\n"
				+ "HS.Clear \"A#Costs\"]]></script>"));
		assertTrue(xml, xml.contains("<destination><user_inp>A#Sales</user_inp></destination>"));
		assertTrue(xml, xml.contains("<value>1.05</value>"));
	}

	@Test
	public void aConditionWithoutBranchGivesTheImportersMessage() throws Exception {
		// A condition is opened and then closed with no branch in between, which the importer
		// rejects.
		File in = write("NoBranch.txt", "!members=rule\nlabel=R; app=HfmApp\n!structure=rule; label=R; app=HfmApp\n"
				+ "objtype=condition; test=HS.Entity.IsBase(\"\",\"\")\nobjtype=rule; label=R; app=HfmApp\n"
				+ "close=condition\n");
		assertEquals("Error: Invalid if statement, no branch types\n",
				ShellFixture.run("import-text " + in + " " + new File(folder.getRoot(), "NoBranch.xml")));
	}
}
