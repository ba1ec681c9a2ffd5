package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.interfaces.RuleDesigner;

import org.junit.Test;

/** The repository jobs through the program, on a copy of the sample repository. */
public class RepositoryCommandsTest {

	private static final String IMPORT_FILE = "src/test/resources/com/brinera/calcmgr/core/ImportedRule.xml";

	@Test
	public void importedRuleSavedUnderANewNameIsFoundAfterARestart() throws Exception {
		String imported = ShellFixture.run("import " + IMPORT_FILE);
		assertTrue(imported, imported.contains("rule ImportedRule: Success") && imported.contains("variable Factor"));
		assertTrue(ShellFixture.run("list rule PlanApp Plan1").contains("ImportedRule"));
		assertTrue(ShellFixture.run("saveas rule ImportedRule ImportedCopy").contains("as ImportedCopy"));

		CalcMgrServer.initStartup();
		String shown = ShellFixture.run("show rule ImportedCopy PlanApp Plan1");
		// the shared component of the export (id 40) is the repository's AggregateEntities (id 4)
		assertTrue(shown, shown.contains("<statement id=\"4\" kind=\"script\" name=\"AGGREGATEENTITIES\""));
		String variables = ShellFixture.run("list variable PlanApp Plan1");
		assertEquals(variables, 2, variables.split("Factor").length - 1);

		String again = ShellFixture.run("import " + IMPORT_FILE + " error");
		assertTrue(again, again.contains("An object named ImportedRule already exists.")
				&& again.contains("The import did not complete successfully."));
	}

	@Test
	public void unknownOrUsedObjectsGiveTheCodesMessages() throws Exception {
		assertEquals("Error: Rule NoSuchRule does not exist.", ShellFixture.run("show rule NoSuchRule").trim());
		assertEquals("Error: AggregateEntities (Script) is used by CalcRevenue.",
				ShellFixture.run("delete script AggregateEntities").trim());
	}

	@Test
	public void scriptsSeeTheVariablesOfTheirScope() throws Exception {
		RuleDesigner designer = CalcMgrServerService.getRuleDesigner();
		CalcMgrSession session = ShellFixture.shell().getSession();
		RuleBean revenue = (RuleBean) designer.getBeanForBrowsing(session, "CalcRevenue", 3, "PlanApp", "Plan1");
		// global, application and plan-type variables
		assertTrue(designer.generateScript(session, null, session, revenue).toString()
				.startsWith("FIX (\"FY15\", \"Budget\", \"Working\")"));
		// the rule's own run-time prompt, replaced by its value for validation
		RuleBean increase = (RuleBean) designer.getBeanForBrowsing(session, "IncreaseBudget", 3, "PlanApp", "Plan1");
		assertTrue(designer.generateScript(session, null, session, increase, true, false, false).toString()
				.contains("\"Sales\" = \"Sales\" * 1.05;"));
	}
}
