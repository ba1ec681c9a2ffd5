/*
 * Drives the repository commands through ShellFixture.run, which sends one command line to the
 * single shell of the test JVM and returns only what that command printed. All tests share one
 * repository copy, so a test that saves, imports or deletes works on objects under names of its
 * own (ImportedCopy, FilterMe, DeleteMe, ReplaceMe, ImportMe, ScratchRule). Most checks look for a
 * fragment of the printed text rather than compare it whole, because listings and shown objects
 * carry ids and other lines. Two tests go past the shell to the rule designer and the shell's
 * session and call the script generator directly.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.interfaces.RuleDesigner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The repository jobs through the program, on a copy of the sample repository. */
public class RepositoryCommandsTest {

	/**
	 * Export read by the import command; its rule ImportedRule comes with the variable Factor, and
	 * both names are looked for in the import report.
	 */
	private static final String IMPORT_FILE = "src/test/resources/com/brinera/calcmgr/core/ImportedRule.xml";

	@Test
	public void importedRuleSavedUnderANewNameIsFoundAfterARestart() throws Exception {
		// The first import has to find no object named ImportedRule, since the later import of the
		// same file checks that the name now exists.
		String imported = ShellFixture.run("import " + IMPORT_FILE);
		assertTrue(imported, imported.contains("rule ImportedRule: Success") && imported.contains("variable Factor"));
		assertTrue(ShellFixture.run("list rule PlanApp Plan1").contains("ImportedRule"));
		assertTrue(ShellFixture.run("saveas rule ImportedRule ImportedCopy").contains("as ImportedCopy"));

		// Starts the server up again, so the copy saved by saveas has to be found by the restarted
		// program and not only by the earlier run.
		CalcMgrServer.initStartup();
		String shown = ShellFixture.run("show rule ImportedCopy PlanApp Plan1");
		// the shared component of the export (id 40) is the repository's AggregateEntities (id 4)
		assertTrue(shown, shown.contains("<statement id=\"4\" kind=\"script\" name=\"AGGREGATEENTITIES\""));
		String variables = ShellFixture.run("list variable PlanApp Plan1");
		// split cuts the listing at each Factor, so the piece count minus one counts the
		// occurrences: "a Factor b Factor c" gives three pieces, and 3 - 1 = 2, the two
		// occurrences this check expects.
		assertEquals(variables, 2, variables.split("Factor").length - 1);

		// The last word chooses what happens to a name that exists: with error the clash is
		// reported and the import fails, while skip and overwrite in
		// importSkipsOrOverwritesObjectsThatExist let it complete.
		String again = ShellFixture.run("import " + IMPORT_FILE + " error");
		assertTrue(again, again.contains("An object named ImportedRule already exists.")
				&& again.contains("The import did not complete successfully."));
	}

	@Test
	public void unknownOrUsedObjectsGiveTheCodesMessages() throws Exception {
		// run returns the printed text with its line break, so trim lets the whole message be
		// compared exactly.
		assertEquals("Error: Rule NoSuchRule does not exist.", ShellFixture.run("show rule NoSuchRule").trim());
		assertEquals("Error: AggregateEntities (Script) is used by CalcRevenue.",
				ShellFixture.run("delete script AggregateEntities").trim());
	}

	@Test
	public void scriptsSeeTheVariablesOfTheirScope() throws Exception {
		RuleDesigner designer = CalcMgrServerService.getRuleDesigner();
		CalcMgrSession session = ShellFixture.shell().getSession();
		// The rule is looked up by its name, the number 3, the application and the plan type; the
		// cast to RuleBean holds for the two rules asked for in this test.
		RuleBean revenue = (RuleBean) designer.getBeanForBrowsing(session, "CalcRevenue", 3, "PlanApp", "Plan1");
		// global, application and plan-type variables
		assertTrue(designer.generateScript(session, null, session, revenue).toString()
				.startsWith("FIX (\"FY15\", \"Budget\", \"Working\")"));
		// the rule's own run-time prompt, replaced by its value for validation
		RuleBean increase = (RuleBean) designer.getBeanForBrowsing(session, "IncreaseBudget", 3, "PlanApp", "Plan1");
		// The longer overload takes three flags; the script command prints the same rule with
		// {Increase} left in place, so 1.05 in this script comes from this call's flags.
		assertTrue(designer.generateScript(session, null, session, increase, true, false, false).toString()
				.contains("\"Sales\" = \"Sales\" * 1.05;"));
	}

	/* A temporary copy of sample/xml/forecast.xml (the rule ClearForecast of PlanApp.Plan1) with words replaced. */
	private static String copyOfForecast(String... replacements) throws Exception {
		// Reads the sample export whole as UTF-8 and applies the replacements as old/new pairs in
		// order, each replacing every occurrence, so a later pair works on the text left by the
		// earlier ones; an odd count makes the last pair index past the array.
		String xml = new String(Files.readAllBytes(new File("sample/xml/forecast.xml").toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		// Each call writes a new temporary file, deleted when the JVM exits, so a test can import
		// several variants without one overwriting another.
		File file = File.createTempFile("forecast", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void listSelectsByProductStatusOwnerAndText() throws Exception {
		// product= filters on the product of the object: PlanningRollup is listed and CalcRevenue
		// is not.
		String planning = ShellFixture.run("list product=Planning");
		assertTrue(planning, planning.contains("PlanningRollup") && !planning.contains("CalcRevenue"));
		// owner= and text= apply together; ClearForecast holds CLEARDATA and passes, CalcRevenue
		// does not.
		String text = ShellFixture.run("list rule PlanApp Plan1 owner=admin text=CLEARDATA");
		assertTrue(text, text.contains("ClearForecast") && !text.contains("CalcRevenue"));
		// A fresh copy under its own name has the status the next two checks expect, whatever
		// other tests have done to ClearForecast.
		ShellFixture.run("saveas rule ClearForecast FilterMe");
		// Several statuses are separated by commas after status=; name= narrows the listing to the
		// one copy.
		assertTrue(ShellFixture.run("list rule status=notvalidated,notdeployed name=FilterMe").contains("FilterMe"));
		// An empty result prints the count "0 objects", which is what this check looks for.
		assertTrue(ShellFixture.run("list rule status=valid name=FilterMe").contains("0 objects"));
		assertTrue(ShellFixture.run("browse Essbase PlanApp").contains("Plan1: "));
	}

	@Test
	public void listSelectsByCreatedAndModifiedDates() throws Exception {
		// A date filter is a from,to pair; modified= with an empty first part leaves that end
		// open, so it asks for changes up to the second date only.
		assertTrue(ShellFixture.run("list rule created=2026.12.01,2026.12.31 name=CalcRevenue").contains("CalcRevenue"));
		assertTrue(ShellFixture.run("list rule modified=,2026.12.01 name=CalcRevenue").contains("0 objects"));
	}

	@Test
	public void aValidatedRuleKeepsItsStatus() throws Exception {
		// Validation stores the status in the repository, where the status=valid filter of list
		// then finds the rule.
		ShellFixture.run("validate CalcRevenue");
		assertTrue(ShellFixture.run("list rule status=valid name=CalcRevenue").contains("CalcRevenue"));
	}

	@Test
	public void foldersAndRuleSetsOpenTheObjectsTheyHold() throws Exception {
		String folder = ShellFixture.run("show folder MonthEndRules");
		// show folder numbers the objects the folder holds, each with its type, name and
		// repository id.
		assertTrue(folder, folder.contains("1. ruleset MonthEnd (id 9") && folder.contains("2. rule ClearForecast (id 8"));
		assertTrue(ShellFixture.run("show formula Margin").contains("<user_inp>\"Revenue\" - \"COGS\"</user_inp>"));
	}

	@Test
	public void deletedObjectsAndApplicationsAreGone() throws Exception {
		// Deletes a copy so that ClearForecast stays for the other tests.
		ShellFixture.run("saveas rule ClearForecast DeleteMe");
		assertTrue(ShellFixture.run("delete rule DeleteMe").contains("Deleted rule DeleteMe"));
		assertEquals("Error: Rule DeleteMe does not exist.", ShellFixture.run("show rule DeleteMe").trim());
		// The copy lives in an application of its own, so deleting that whole application below
		// removes only what this test made.
		ShellFixture.run("import " + copyOfForecast("PlanApp", "ScratchApp", "ClearForecast", "ScratchRule"));
		assertTrue(ShellFixture.run("show rule ScratchRule").contains("ScratchApp.Plan1"));
		assertTrue(ShellFixture.run("deleteapp Essbase ScratchApp").contains("Deleted the objects"));
		assertEquals("Error: Rule ScratchRule does not exist.", ShellFixture.run("show rule ScratchRule").trim());
	}

	@Test
	public void importSkipsOrOverwritesObjectsThatExist() throws Exception {
		// A renamed copy, so the first import creates ImportMe instead of meeting ClearForecast.
		String first = ShellFixture.run("import " + copyOfForecast("ClearForecast", "ImportMe"));
		assertTrue(first, first.contains("rule ImportMe: Success"));
		String shown = ShellFixture.run("show rule ImportMe");
		// Keeps the text up to the first closing parenthesis, the leading part of show's output;
		// the final startsWith checks that overwriting kept this same object rather than making a
		// new one.
		String id = shown.substring(0, shown.indexOf(')') + 1);
		// The second export differs only in its description, so the later show tells which version
		// the repository holds.
		String again = copyOfForecast("ClearForecast", "ImportMe", "Clears the forecast", "Imported again");
		// With skip the existing ImportMe is reported but the import still completes, and the old
		// text stays.
		String skipped = ShellFixture.run("import " + again + " skip");
		assertTrue(skipped, skipped.contains("An object named ImportMe already exists.")
				&& skipped.contains("The import completed successfully."));
		assertFalse(ShellFixture.run("show rule ImportMe").contains("Imported again"));
		ShellFixture.run("import " + again + " overwrite");
		shown = ShellFixture.run("show rule ImportMe");
		assertTrue(shown, shown.contains("Imported again") && shown.startsWith(id));
	}

	@Test
	public void usagesAreTheRulesThatUseTheVariable() throws Exception {
		// Only rules that use the variable are listed: CalcRevenue is, IncreaseBudget is not.
		String usages = ShellFixture.run("usages PlanScenario");
		assertTrue(usages, usages.contains("rule CalcRevenue") && !usages.contains("IncreaseBudget"));
	}

	@Test
	public void ruleSetsThatComeBackToThemselvesAreFound() throws Exception {
		ShellFixture.run("import sample/xml/cycle.xml");
		// The error names the reference that closes the loop of rule sets brought in by cycle.xml.
		assertTrue(ShellFixture.run("cycles ruleset YearEnd").contains(
				"Error: Cyclic reference: RuleSet:PlanApp.QuarterEnd refers to RuleSet:PlanApp.YearEnd."));
		assertTrue(ShellFixture.run("cycles ruleset MonthEnd").contains("No circular reference"));
	}

	@Test
	public void replacedTextIsSaved() throws Exception {
		ShellFixture.run("saveas rule ClearForecast ReplaceMe");
		// The lower-case search text still finds the copy whose script holds CLEARDATA.
		assertTrue(ShellFixture.run("find cleardata rule name=ReplaceMe").contains("1 objects hold"));
		// The report counts replacements per object; the show that follows proves the change was
		// saved.
		assertTrue(ShellFixture.run("replace CLEARDATA CLEARBLOCK rule name=ReplaceMe").contains("ReplaceMe: 1 replaced"));
		assertTrue(ShellFixture.run("show rule ReplaceMe").contains("CLEARBLOCK \"Sales\";"));
	}

	@Test
	public void variablesAreCopiedToOtherScopes() throws Exception {
		// copyvar copies the variable into the scope after "to", here plan type Plan2, under the
		// name after "as".
		String copied = ShellFixture.run("copyvar PlanVersion PlanApp Plan1 to plantype PlanApp Plan2 as CopiedVersion");
		assertTrue(copied, copied.contains("as CopiedVersion") && copied.contains("PlanApp.Plan2)"));
		assertEquals("Error: The plan type PlanApp.NoSuchDb was not found.",
				ShellFixture.run("copyvar PlanVersion PlanApp Plan1 to plantype PlanApp NoSuchDb").trim());
	}

	@Test
	public void theRuleMapLaysOutTheFlow() throws Exception {
		String map = ShellFixture.run("rulemap CalcRevenue");
		// Each tile is printed with its key, a nested tile further indented than a top-level one,
		// and the shared component is marked (shared).
		assertTrue(map, map.contains("x2y4        IF \"Sales\" > 1000") && map.contains("x2y6        ELSE")
				&& map.contains("x0y11   SCRIPT AggregateEntities (shared)"));
		// The same map also comes out as an object notation with its height and width.
		assertTrue(map, map.contains("{map:{objectType:1,height:13,width:4,children:{"));
	}

	@Test
	public void theSystemTemplateWizardGivesTheScript() throws Exception {
		// The wizard fills the template's prompts from the name=value arguments, prints each step
		// and the script, and with rule= saves a rule that refers to the template.
		String wizard = ShellFixture.run("wizard CopyData PlanApp Plan1 To=Forecast rule=WizardRule");
		assertTrue(wizard, wizard.contains("Step 1 Source") && wizard.contains("From (Member, Copy from): \"Actual\"")
				&& wizard.contains("Step 2 Target (last)") && wizard.contains("DATACOPY \"Actual\" TO Forecast;"));
		assertTrue(ShellFixture.run("show rule WizardRule").contains("<template_ref id=\"20\" name=\"CopyData\""));
		// With transform the saved rule holds the template's script as text rather than a
		// reference to it.
		ShellFixture.run("wizard CopyData PlanApp Plan1 To=Forecast rule=TransformedRule transform");
		assertTrue(ShellFixture.run("show rule TransformedRule").contains("<![CDATA[DATACOPY \"Actual\" TO Forecast;]]>"));
	}

	@Test
	public void theWizardFindsThePlanTypeBeforeTheTemplate() throws Exception {
		// The plan type is checked first: PlanApp.Plan9 is missing, so its error is printed and
		// the template is never looked up.
		assertEquals("Error: The plan type PlanApp.Plan9 was not found.",
				ShellFixture.run("wizard CopyToForecast PlanApp Plan9").trim());
	}

	@Test
	public void preferencesSettingsAndViewsAreKeptForTheUser() throws Exception {
		assertTrue(ShellFixture.run("pref theme dark").contains("theme = dark"));
		// The value "-" clears a preference, which then shows as not set.
		assertTrue(ShellFixture.run("pref theme -").contains("theme = (not set)"));
		assertTrue(ShellFixture.run("settings HfmApp logging=true").contains("timer false, logging true"));
		// save= stores the filters of the listing under a name; list view= lists again by them.
		ShellFixture.run("list template save=templates");
		String view = ShellFixture.run("list view=templates");
		assertTrue(view, view.contains("CopyData") && !view.contains("CalcRevenue"));
		ShellFixture.run("list rule text=Increase save=increase");
		view = ShellFixture.run("list view=increase");
		assertTrue(view, view.contains("IncreaseBudget") && !view.contains("CalcRevenue"));
	}
}
