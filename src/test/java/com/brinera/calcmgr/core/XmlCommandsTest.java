/*
 * Runs the shell's XML commands end to end through ShellFixture.run, which returns what a command
 * printed as a string, and checks that output or the files the commands write. Written files go to
 * fresh temp paths from temp() and are read back either with the shell's own read command or as
 * raw UTF-8 text with read(). Several tests chain commands on the same file: export then read,
 * templatize then localize, export then format.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The XML jobs (11, 13-19) through the program, on the exports of sample/xml. */
public class XmlCommandsTest {

	/**
	 * Input export shared by most tests; the read listing checked below shows it with rule set 9
	 * MonthEnd, rule 6 IncreaseBudget and script 4, four objects in all.
	 */
	private static final String MONTHEND = "sample/xml/monthend.xml";

	/**
	 * Returns the path of a new empty temp file that the JVM deletes on exit, so each call gives a
	 * separate output target.
	 */
	private static String temp() throws Exception {
		File file = File.createTempFile("export", ".xml");
		file.deleteOnExit();
		return file.getPath();
	}

	/**
	 * Reads a whole file as UTF-8 text, so the XML a command wrote can be checked without the
	 * shell's own reader.
	 */
	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void anExportIsReadIntoBeans() throws Exception {
		// The read listing pads its columns, so the expected strings carry the exact spacing
		// between kind, id, product, application and name.
		String read = ShellFixture.run("read " + MONTHEND);
		assertTrue(read, read.contains("ruleset      9  Essbase   PlanApp          MonthEnd")
				&& read.contains("rule 6 IncreaseBudget") && read.contains("script       4") && read.contains("4 objects"));
	}

	@Test
	public void objectsAreMovedToAnotherPlanTypeOrRefused() throws Exception {
		String out = temp();
		// Given an application, a plan type, fix and out=, checkxml rewrites the objects for
		// PlanApp.Plan2 and writes them to out; the listing then shows the rule under the new plan
		// type.
		assertTrue(ShellFixture.run("checkxml sample/xml/forecast.xml PlanApp Plan2 fix out=" + out)
				.contains("rule         8  Essbase   PlanApp.Plan2"));
		assertTrue(ShellFixture.run("read " + out).contains("PlanApp.Plan2"));
		// Without a target checkxml only checks: the rule set in monthend.xml is refused for
		// PlanApp, and the whole output is that one error line.
		assertEquals("Error: The object MonthEnd of type Ruleset is not valid for the application PlanApp.",
				ShellFixture.run("checkxml " + MONTHEND).trim());
	}

	@Test
	public void anExportIsWrittenWithTheRulesAsked() throws Exception {
		String out = temp();
		// the objects list selects, with the shared script the rule uses
		ShellFixture.run("export " + out + " rule PlanApp Plan1 name=CalcRevenue");
		// The repository export by name holds CalcRevenue and AggregateEntities but leaves out
		// IncreaseBudget.
		String read = ShellFixture.run("read " + out);
		assertTrue(read, read.contains("CalcRevenue") && read.contains("AggregateEntities") && !read.contains("IncreaseBudget"));
		// The second export overwrites the same file, taking its objects from an existing export
		// filtered by rules= instead of from the repository.
		ShellFixture.run("export " + out + " from=" + MONTHEND + " rules=CalcRevenue");
		read = ShellFixture.run("read " + out);
		assertTrue(read, read.contains("CalcRevenue") && !read.contains("IncreaseBudget"));
	}

	@Test
	public void theFirstDifferenceIsShownWithItsPlace() throws Exception {
		// Comparing a file with itself gives the same-exports message rather than empty output.
		assertTrue(ShellFixture.run("diff " + MONTHEND + " " + MONTHEND).contains("The exports are the same"));
		// The report gives the kind of difference, the pair of nodes, a character offset and a
		// path keyed by the rule name.
		assertTrue(ShellFixture.run("diff " + MONTHEND + " sample/xml/monthend-changed.xml").contains(
				"Different Node Texts:[property,property] at offset:30 at /HBRRepo/rules/rule[CalcRevenue]/"));
	}

	@Test
	public void exportsAreMergedIntoTheFirst() throws Exception {
		String out = temp();
		// The first path is the output and the others are inputs; the merged export holds objects
		// from both, five in all.
		ShellFixture.run("merge " + out + " " + MONTHEND + " sample/xml/forecast.xml");
		String read = ShellFixture.run("read " + out);
		assertTrue(read, read.contains("MonthEnd") && read.contains("ClearForecast") && read.contains("5 objects"));
	}

	@Test
	public void exportsOfTheProgramAreMergedWhole() throws Exception {
		String rules = temp();
		String ruleSet = temp();
		String out = temp();
		// Both inputs are exports written by the program, one of a single rule and one of a rule
		// set; the merge must keep rule set 9 and script 4 alongside the rule.
		ShellFixture.run("export " + rules + " rule PlanApp Plan1 name=ClearForecast");
		ShellFixture.run("export " + ruleSet + " ruleset name=MonthEnd");
		ShellFixture.run("merge " + out + " " + rules + " " + ruleSet);
		String read = ShellFixture.run("read " + out);
		assertTrue(read, read.contains("ClearForecast") && read.contains("ruleset      9")
				&& read.contains("script       4"));
	}

	@Test
	public void stepsThatAreRepositoryRulesAreResolved() throws Exception {
		// the rule set of monthend.xml without its rules: its steps are the repository's rules 5 and 6
		String steps = temp();
		// The DOTALL regex is greedy, so it removes everything from the first <rules> to the last
		// </rules>; the rule set is left with steps that refer to rules the file no longer holds.
		Files.write(new File(steps).toPath(), read(MONTHEND).replaceAll("(?s)<rules>.*</rules>", "<rules></rules>")
				.getBytes(StandardCharsets.UTF_8));
		// export from= resolves the missing steps against the repository, so the output names rule
		// 5 CalcRevenue.
		assertTrue(ShellFixture.run("export " + temp() + " from=" + steps).contains("rule 5 CalcRevenue"));
		// renumber must also handle an export whose steps are not in the file and report the file
		// it wrote.
		assertTrue(ShellFixture.run("renumber " + steps + " " + temp()).contains("Wrote"));
	}

	@Test
	public void namesAreTemplatizedAndLocalized() throws Exception {
		String keys = temp();
		String french = temp();
		// templatize swaps member names for the keys in keys.properties; the quoted keys appear
		// inside user_inp.
		ShellFixture.run("templatize sample/xml/keys.properties " + MONTHEND + " " + keys);
		assertTrue(read(keys).contains("<user_inp>\"MBR_SALES\" + \"MBR_OTHER_REVENUE\"</user_inp>"));
		// Localizing the keyed file with the French properties fills in the French names and
		// retargets the objects to Plan2, leaving no Plan1 anywhere.
		ShellFixture.run("localize sample/xml/keys_fr.properties " + keys + " " + french + " PlanApp Plan2");
		String localized = read(french);
		assertTrue(localized.contains("<user_inp>\"Ventes\" + \"AutresRecettes\"</user_inp>")
				&& localized.contains("<property name=\"plantype\">Plan2</property>")
				&& !localized.contains("Plan1"));
		String direct = temp();
		// The one-step form, with the original key file, the original export and with= naming the
		// French file, must give exactly the same text as templatize followed by localize.
		ShellFixture.run("localize sample/xml/keys.properties " + MONTHEND + " " + direct
				+ " PlanApp Plan2 with=sample/xml/keys_fr.properties");
		assertEquals(localized, read(direct));
	}

	@Test
	public void xmlIsPrettyPrinted() throws Exception {
		String flat = temp();
		String sax = temp();
		// export writes the XML without indentation, so rulesets is not on a line of its own
		// indented by two spaces.
		ShellFixture.run("export " + flat + " ruleset name=MonthEnd");
		assertFalse(read(flat).contains("\n  <rulesets>"));
		// format with only an input prints the indented XML, two spaces per level.
		assertTrue(ShellFixture.run("format " + flat).contains("\n  <rulesets>\n    <ruleset id=\"9\""));
		// With an output path and the sax option the same indentation goes to the file instead.
		ShellFixture.run("format " + flat + " " + sax + " sax");
		assertTrue(read(sax).contains("\n  <rulesets>\n    <ruleset id=\"9\""));
		// cycle.xml also formats, with the rule set's attributes in the order id, name, product.
		assertTrue(ShellFixture.run("format sample/xml/cycle.xml").contains(
				"\n  <rulesets>\n    <ruleset id=\"1\" name=\"YearEnd\" product=\"Essbase\">\n      <property"));
	}

	@Test
	public void idsAreRenumberedWithTheirReferences() throws Exception {
		String out = temp();
		// start=100 sets the first new id: the rule set becomes 100 and IncreaseBudget 101, in
		// both the summary line and the listing.
		String renumbered = ShellFixture.run("renumber " + MONTHEND + " " + out + " start=100");
		assertTrue(renumbered, renumbered.contains("ruleset    100") && renumbered.contains("rule 101 IncreaseBudget")
				&& renumbered.contains("rule       101  Essbase   PlanApp.Plan1    IncreaseBudget"));
		// A script statement in the written file now carries id 100.
		assertTrue(read(out).contains("<statement id=\"100\" kind=\"script\" name=\"AGGREGATEENTITIES\""));
	}
}
