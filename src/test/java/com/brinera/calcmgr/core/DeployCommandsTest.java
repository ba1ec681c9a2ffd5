/*
 * Runs shell commands through ShellFixture.run and checks the printed output, then confirms their
 * effect by reading repository beans, Planning rules, files and cell values from mdx grid queries.
 * The tests share the repository and application data behind ShellFixture, so a test that launches
 * a rule or reads cells deploys that rule first and compares cells before and after instead of
 * relying on fixed values. It covers deploy and deployment views, launches with run-time prompts
 * on Essbase, Planning and HFM, ASO validation and runs, system templates, rule steps, debug
 * scripts and simulation.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinera.calcmgr.beans.ASONonFusionAllocationBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FormulaBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.RestrictedPrompt;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.planning.xml.SimulationReportHandler;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The deploy and launch commands of the program, on the sample repository and the stand-ins' data (Essbase PlanApp and
 * AsoApp, Planning PlanApp, HFM HfmApp). The state is shared: each test deploys what it launches, and reads the
 * cells it checks before and after.
 */
public class DeployCommandsTest {

	/**
	 * Sales for Jan FY15 Working E100 P100 with Actual and Forecast on the rows; seedCells reads
	 * the second column of the output lines at index 2 and 3.
	 */
	private static final String SEED_CELLS = "mdx grid PlanApp Plan1 \"SELECT {[Jan]} ON COLUMNS, {[Actual],[Forecast]} ON ROWS "
			+ "FROM [PlanApp].[Plan1] WHERE ([Sales],[FY15],[Working],[E100],[P100])\"";

	@Test
	public void deploysARuleToEssbaseAsACalcScriptWithItsSubstitutionVariables() throws Exception {
		// Deploying prints the generated calc script and the values of the substitution variables
		// it uses, and marks the rule bean deployed.
		String out = ShellFixture.run("deploy SeedForecast PlanApp Plan1");
		assertTrue(out, out.contains("Deployed Rule SeedForecast (Essbase PlanApp.Plan1)\nCalc script SeedForecast of PlanApp.Plan1:\n"
				+ "FIX (\"Jan\",\"FY15\",\"Working\")\n  \"Forecast\" = \"Actual\" * &ForecastGrowth * 1;\nENDFIX"));
		assertTrue(out, out.contains("Substitution variable ForecastGrowth = 1.1"));
		assertTrue(rule("SeedForecast", Product.PRODUCT_TYPE_Essbase).isDeployed());
	}

	@Test
	public void deploysARuleSetNamedWithAPlanType() throws Exception {
		String out = ShellFixture.run("deploy MonthEnd PlanApp Plan1");
		// A rule set is reported with its application and an empty plan type, then each of its
		// rules is listed as a calc script of PlanApp.Plan1.
		assertTrue(out, out.startsWith("Deployed Ruleset MonthEnd (Essbase PlanApp.)\nCalc script CalcRevenue of PlanApp.Plan1:\n")
				&& out.contains("Calc script IncreaseBudget of PlanApp.Plan1:\n"));
	}

	@Test
	public void anUnknownRuleIsNotDeployed() throws Exception {
		// Errors are printed as Error: followed by the exception message, here the text of a
		// missing rule.
		assertEquals("Error: Rule NoSuchRule does not exist.", ShellFixture.run("deploy NoSuchRule PlanApp Plan1").trim());
	}

	@Test
	public void deploysToPlanningAndHFM() throws Exception {
		assertTrue(ShellFixture.run("deploy PlanningRollup PlanApp Plan1").contains("Deployed Rule PlanningRollup (Planning PlanApp.Plan1)"));
		// On Planning the rule arrives as an entry among the application's predefined rules, found
		// by name in the XML the reader returns.
		IPlanningApplication planning = ShellFixture.shell().getSession().locateApplication(Product.PRODUCT_TYPE_Planning,
				"PlanApp").getInterface(IPlanningApplication.class);
		Reader rules = planning.getPredefinedRules("Plan1");
		// The reader is closed in finally, even when the assertion fails.
		try {
			assertTrue(FileUtils.readFile(rules).contains("name=\"PlanningRollup\""));
		} finally {
			rules.close();
		}
		// An HFM rule is deployed to a calc type instead of a plan type, and launching an HFM task
		// reports the result of each rule as XML.
		assertTrue(ShellFixture.run("deploy HfmRollup HfmApp Calculate").contains("Deployed Rule HfmRollup (Consolidation HfmApp.Calculate)"));
		assertTrue(ShellFixture.run("launch HFM HfmApp RollupTask").contains("<rule name=\"HfmRollup\" type=\"success\"/>"));
	}

	@Test
	public void deploysTheDeploymentViewOfAnApplication() throws Exception {
		// deploy-view add puts rules into the view of PlanApp.Plan1, and deploy-view deploy
		// deploys all of them across products.
		ShellFixture.run("deploy-view add ClearForecast PlanningRollup PlanApp Plan1");
		String out = ShellFixture.run("deploy-view deploy PlanApp Plan1");
		assertTrue(out, out.contains("Deployed Rule ClearForecast (Essbase PlanApp.Plan1)") && out.contains("Deployed Rule PlanningRollup (Planning PlanApp.Plan1)"));
		out = ShellFixture.run("deploy-view PlanApp Plan1");
		assertTrue(out, out.contains("Rule ClearForecast (Essbase PlanApp.Plan1): deployed 2"));
		ShellFixture.run("deploy-view remove ClearForecast PlanApp Plan1");
		// After remove, the rule no longer appears in the listing.
		assertTrue(ShellFixture.run("deploy-view PlanApp Plan1").indexOf("ClearForecast") < 0);
	}

	@Test
	public void aDeploymentViewHoldsNoHFMRuleAndMarksARuleChangedSinceItsDeployment() throws Exception {
		// An HFM rule cannot join a deployment view; the command prints this line instead of an
		// error.
		assertEquals("Not in a deployment view: Rule HfmRollup (Consolidation HfmApp.Calculate)",
				ShellFixture.run("deploy-view add HfmRollup HfmApp Calculate").trim());
		ShellFixture.run("saveas rule CalcRevenue RevenueCopy");
		ShellFixture.run("deploy-view add RevenueCopy PlanApp Plan1");
		ShellFixture.run("deploy RevenueCopy PlanApp Plan1");
		CalcMgrSession session = ShellFixture.shell().getSession();
		// Saving the bean again after deploying it makes the view listing mark the rule as changed
		// since deployed.
		CalcMgrServerService.getRuleDesigner().saveBean(session, session, rule("RevenueCopy", Product.PRODUCT_TYPE_Essbase));
		assertTrue(ShellFixture.run("deploy-view PlanApp").contains("RevenueCopy (Essbase PlanApp.Plan1): changed since deployed"));
	}

	@Test
	public void aDeploymentErrorOfHFMShowsItsMessages() throws Exception {
		// Writes an HBRRepo export holding one HFM rule whose script refers to an account that
		// HfmApp lacks, imports it, and expects the deploy to fail with HFM's message for that
		// line.
		File file = File.createTempFile("hfm-rule", ".xml");
		Files.write(file.toPath(), ("<HBRRepo product=\"Consolidation\" type=\"export\"><variables/><rulesets/><rules>"
				+ "<rule id=\"1\" name=\"BadHfmRule\" product=\"Consolidation\"><property name=\"application\">HfmApp</property>"
				+ "<property name=\"calctype\">Calculate</property><script><![CDATA[HS.Exp \"A#NoSuchAccount = A#Sales\"]]></script>"
				+ "</rule></rules><components/></HBRRepo>").getBytes(StandardCharsets.UTF_8));
		ShellFixture.run("import " + file.getPath());
		String out = ShellFixture.run("deploy BadHfmRule HfmApp Calculate");
		assertTrue(out, out.startsWith("Error: ") && out.contains("Line 1: A#NoSuchAccount is no member of Account"));
		file.delete();
	}

	@Test
	public void launchesARuleOnEssbaseWithItsRunTimePrompts() throws Exception {
		ShellFixture.run("deploy SeedForecast PlanApp Plan1");
		// Adjustment=2 fills the run-time prompt, so Forecast becomes Actual times ForecastGrowth
		// 1.1 times 2. The next launch without a value uses the prompt's default of 1 shown in the
		// deployed script, so an Actual of 100 gives 220 and then 110.
		String out = ShellFixture.run("launch SeedForecast PlanApp Plan1 Adjustment=2");
		assertTrue(out, out.contains("Calculation on PlanApp.Plan1 complete") && out.contains("Launched Rule SeedForecast"));
		double[] cells = seedCells();
		assertEquals(cells[0] * 1.1 * 2, cells[1], 0.001);
		ShellFixture.run("launch SeedForecast PlanApp Plan1");
		cells = seedCells();
		assertEquals(cells[0] * 1.1, cells[1], 0.001);
	}

	@Test
	public void aValueForNoRunTimePromptOfTheRuleIsAnError() throws Exception {
		// A value for a name that is not among the rule's prompts is refused with this message.
		assertEquals("Error: Increase is no run-time prompt of the rule SeedForecast",
				ShellFixture.run("launch SeedForecast PlanApp Plan1 Increase=2").trim());
	}

	@Test
	public void launchesARuleSetGivingEachRuleTheValuesOfItsOwnPrompts() throws Exception {
		String budget = "mdx grid PlanApp Plan1 \"SELECT {[Jan]} ON COLUMNS, {[E100]} ON ROWS FROM PlanApp.Plan1 "
				+ "WHERE ([Sales],[FY15],[Budget],[Working],[P100])\"";
		// Reads Jan Budget of E100 before the launch: the second column of the output line at
		// index 2, with the quotes removed.
		double before = Double.parseDouble(ShellFixture.run(budget).split("\n")[2].split(",")[1].replace("\"", ""));
		// For a rule set, every name must be a prompt of at least one of its rules, so Nope is
		// refused.
		assertEquals("Error: Nope is no run-time prompt of the rule MonthEnd",
				ShellFixture.run("launch MonthEnd PlanApp Plan1 Increase=2 Nope=1").trim());
		String out = ShellFixture.run("launch MonthEnd PlanApp Plan1 Increase=2");
		assertTrue(out, out.endsWith("Launched Ruleset MonthEnd (Essbase PlanApp.)\n"));
		// IncreaseBudget's fixed loop runs twice
		assertEquals(before * 4, Double.parseDouble(ShellFixture.run(budget).split("\n")[2].split(",")[1].replace("\"", "")), 0.001);
	}

	@Test
	public void launchesOnPlanningAndHFM() throws Exception {
		ShellFixture.run("deploy PlanningRollup PlanApp Plan1");
		String out = ShellFixture.run("launch PlanningRollup PlanApp Plan1");
		assertTrue(out, out.contains("<rule name=\"PlanningRollup\" type=\"success\" application=\"PlanApp\" plantype=\"Plan1\"/>"));
		// The prompts of an HFM task are passed as dimension=member pairs.
		out = ShellFixture.run("launch HFM HfmApp ConsolidateTask Scenario=Actual Entity=US");
		assertTrue(out, out.contains("<task name=\"ConsolidateTask\"") && out.contains("type=\"success\""));
	}

	@Test
	public void aPlanningLaunchOfARuleNotDeployedAndAnHFMTaskOnAnUnknownMemberGiveTheirErrors() throws Exception {
		// saveas copies the rule without deploying it, so Planning refuses to launch the copy.
		ShellFixture.run("saveas rule PlanningRollup NotDeployedRollup");
		String out = ShellFixture.run("launch NotDeployedRollup PlanApp Plan1");
		assertTrue(out, out.startsWith("Error: ") && out.contains("NotDeployedRollup is not deployed to PlanApp"));
		// An unknown member in an HFM task comes back as the service's HTTP 400 message.
		assertTrue(ShellFixture.run("launch HFM HfmApp ConsolidateTask Scenario=Nope").contains("Error: HTTP 400: Scenario#Nope is no member of HfmApp"));
	}

	@Test
	public void validatesAndRunsTheCustomCalculationsAndAllocationsOfAnASORule() throws Exception {
		// aso-run prints the validated custom calculation script and the amount and target tuples
		// of the allocation, then the result of each run.
		String out = ShellFixture.run("aso-run AllocateSales AsoApp AsoDb");
		assertTrue(out, out.contains("  script = [Allocated Sales] := [Sales] * 0.1;\n")
				&& out.contains("  amount = ([Sales], [East])\n") && out.contains("  target = ([Allocated Sales], [Budget])\n"));
		assertTrue(out, out.contains("The rule AllocateSales is valid\nCustom calculation on AsoApp.AsoDb complete: 4 cells written\n"
				+ "Allocation on AsoApp.AsoDb complete: 2 cells written"));
		// a tenth of the sales as allocated sales; the East's 800 shared by the units of New York (5) and Boston (3)
		String grid = ShellFixture.run("mdx grid AsoApp AsoDb \"SELECT {[Actual],[Budget]} ON COLUMNS, {[New York],[Boston]} ON ROWS "
				+ "FROM [AsoApp].[AsoDb] WHERE ([Allocated Sales],[Jan],[P100])\"");
		// The allocated sales are a tenth of the sales, and 800 split as 5/8 and 3/8 gives 500 for
		// New York and 300 for Boston.
		assertTrue(grid, grid.contains("\"New York\",\"50.0\",\"500.0\",\n\"Boston\",\"30.0\",\"300.0\","));
	}

	@Test
	public void anASORuleWithAnUnknownMemberIsNotRun() throws Exception {
		// The imported rule loops over a slice that includes Oregon and writes to NoSuchMeasure;
		// validation reports the target with the bundle text of key 2160 filled with that name,
		// and the rule is not run.
		File file = File.createTempFile("aso-rule", ".xml");
		Files.write(file.toPath(), ("<HBRRepo product=\"Essbase\" type=\"export\"><variables/><rulesets/><rules>"
				+ "<rule id=\"1\" name=\"InvalidAsoRule\" product=\"Essbase\"><property name=\"application\">AsoApp</property>"
				+ "<property name=\"plantype\">AsoDb</property><statement seq=\"1\" type=\"loop\"><loop product=\"Essbase\">"
				+ "<test><expression><source><slice><dimension name=\"Period\" seq=\"1\"><expression><user_inp>\"Feb\"</user_inp>"
				+ "</expression></dimension><dimension name=\"Scenario\" seq=\"2\"><expression><user_inp>\"Actual\"</user_inp>"
				+ "</expression></dimension><dimension name=\"Market\" seq=\"3\"><expression><user_inp>\"Oregon\"</user_inp>"
				+ "</expression></dimension><dimension name=\"Product\" seq=\"4\"><expression><user_inp>\"P200\"</user_inp>"
				+ "</expression></dimension></slice></source></expression></test><statement kind=\"formula\" seq=\"1\" type=\"component\">"
				+ "<component id=\"0\" product=\"Essbase\" type=\"formula\"><formulae><conditionblock><formula><destination>"
				+ "<user_inp>\"NoSuchMeasure\"</user_inp></destination><expression><user_inp>\"Sales\" * 2</user_inp></expression>"
				+ "</formula></conditionblock></formulae></component></statement></loop></statement></rule></rules><components/></HBRRepo>")
				.getBytes(StandardCharsets.UTF_8));
		ShellFixture.run("import " + file.getPath());
		file.delete();
		String out = ShellFixture.run("aso-run InvalidAsoRule AsoApp AsoDb");
		assertTrue(out, out.contains("Target:\n" + CalcManagerStrings.getString(2160, "NoSuchMeasure"))
				&& out.endsWith("The rule InvalidAsoRule is not valid\n"));
	}

	@Test
	public void theAllocationSystemTemplateKeepsItsIdAndWizard() throws Exception {
		// The system template of the non-Fusion ASO allocation is looked up by its constant id;
		// its name, first wizard step, step count and the Spread value of the restricted
		// AllocationMethod prompt are checked.
		TemplateBean template = (TemplateBean) CalcMgrServerService.getTemplateDesigner().getSysTemplate(
				ASONonFusionAllocationBean.ASOALLOCATIONNONFUSION_TEMPLATE_ID, true);
		assertEquals("Allocation", template.getName());
		assertEquals("Source", template.getWizardStep(1).getName());
		assertEquals(17, template.getWizardStepCount());
		assertEquals("Spread", ((RestrictedPrompt) template.getPrompt("AllocationMethod")).getPromptValue("Spread"));
		// A user template's id is not a system template id, so getSysTemplate must throw
		// ObjectNotExistsException.
		int copyToForecast = CalcMgrServerService.getTemplateDesigner().getIdFromName(ShellFixture.shell().getSession(),
				Product.PRODUCT_TYPE_Essbase, "PlanApp", "Plan1", "CopyToForecast", null);
		try {
			CalcMgrServerService.getTemplateDesigner().getSysTemplate(copyToForecast, true);
			throw new AssertionError("CopyToForecast is no system template");
		} catch (ObjectNotExistsException e) {
		}
	}

	@Test
	public void aSystemTemplateIsSavedAndReadUnderItsNegativeId() throws Exception {
		CalcMgrSession session = ShellFixture.shell().getSession();
		// System templates keep a negative id: saving returns -240, and a new Repository over the
		// same folder reads it back as the system template Allocation.
		TemplateBean template = (TemplateBean) CalcMgrServerService.getTemplateDesigner().getSysTemplate(-240, false);
		assertEquals(-240, CalcMgrServerService.getTemplateDesigner().saveBean(session, session, template).getId());
		CoreBean read = new Repository(CalcMgrServer.getRepository().getFolder(), new CalcMgrServer()).get(-240);
		assertTrue(read instanceof TemplateBean && ((TemplateBean) read).isSystem() && read.getName().equals("Allocation"));
	}

	@Test
	public void theCloneOfARuleHasClonesOfItsFormulas() throws Exception {
		RuleBean rule = (RuleBean) rule("SeedForecast", Product.PRODUCT_TYPE_Essbase);
		FormulaBean formula = ((FormulaComponentBean) rule.getChildren()[0]).getFormulas()[0];
		// The clone's formula is changed, and the original must remain a different object with its
		// Forecast destination intact.
		FormulaBean cloned = ((FormulaComponentBean) ((RuleBean) rule.clone()).getChildren()[0]).getFormulas()[0];
		cloned.setDestination("\"Budget\"");
		assertTrue(formula != cloned && formula.getDestination().toString().contains("Forecast"));
	}

	@Test
	public void performsMaxLAndDataCopyStepsOfARule() throws Exception {
		// A maxl step runs its statement with the rule's prompt values in place, so {Adjustment}
		// becomes its default 1, which subvars then shows.
		ShellFixture.run("step SeedForecast PlanApp Plan1 maxl \"alter database 'PlanApp'.'Plan1' add variable 'StepAdjust' '{Adjustment}'\"");
		assertTrue(ShellFixture.run("subvars PlanApp Plan1").contains("StepAdjust=1"));
		String headcount = "mdx grid PlanApp Plan2 \"SELECT {[BegBalance]} ON COLUMNS, {[Headcount]} ON ROWS FROM [PlanApp].[Plan2] "
				+ "WHERE ([FY15],[Actual],[Working],[E200])\"";
		// The Plan2 cell starts as #MISSING, so the 5.0 after the datacopy step can only come from
		// the copy.
		assertTrue(ShellFixture.run(headcount).contains("\"Headcount\",\"#MISSING\""));
		String out = ShellFixture.run("step SeedForecast PlanApp Plan1 datacopy PlanApp Plan2 Headcount,BegBalance,FY15,Actual,Working,E200,P100");
		assertEquals("Performed the datacopy step of Rule SeedForecast (Essbase PlanApp.Plan1)", out.trim());
		assertTrue(ShellFixture.run(headcount).contains("\"Headcount\",\"5.0\""));
	}

	@Test
	public void aDataCopyStepWithAnUnknownFunctionIsNotPerformed() throws Exception {
		// An unknown function in the member list of a data copy is reported as an error.
		assertEquals("Error: Function @NOSUCH does not exist.",
				ShellFixture.run("step SeedForecast PlanApp Plan1 datacopy PlanApp Plan2 @NOSUCH(Jan)").trim());
	}

	@Test
	public void debugsARuleAndReadsWhatItsTilesSendBack() throws Exception {
		ShellFixture.run("deploy SeedForecast PlanApp Plan1");
		// debug-rule wraps the deployed script in RunJava DebugFunctions calls around the FIX and
		// the formula, each posting to the listener's return address with the tile key x0y1;
		// max=10 ends up as the last argument of the first call.
		String out = ShellFixture.run("debug-rule SeedForecast PlanApp Plan1 max=10");
		String address = "\"" + DebugListener.getListener().getReturnAddress() + "\"";
		assertTrue(out, out.startsWith("Debug functions registered: true\n"));
		assertTrue(out, out.contains("RunJava com.brinera.calcmgr.common.cdf.DebugFunctions 516 " + address + " \"Tile_Key\"  \"_CDF_holder_\"  \"10\";\n"
				+ "FIX (\"Jan\",\"FY15\",\"Working\")\nRunJava com.brinera.calcmgr.common.cdf.DebugFunctions 5 " + address + " x0y1;\n"
				+ "  \"Forecast\" = \"Actual\" * &ForecastGrowth * 1;\nRunJava com.brinera.calcmgr.common.cdf.DebugFunctions 2 " + address + " x0y1;\n"
				+ "ENDFIX\nRunJava com.brinera.calcmgr.common.cdf.DebugFunctions 32 " + address + " \"Tile_Key\";"));
		// The output then lists each tile's key, count and time, and a shortened formula.
		assertTrue(out, out.contains("key = \"x0y1\" count = 1 time = ") && out.contains("ms \"Forecast\" = \"Actual\" * {F..."));
	}

	@Test
	public void aTrackingSliceWrapsATileInTheDebugFunctionForItsCellsKeepingTheValuesItChanged() throws Exception {
		CalcMgrSession session = ShellFixture.shell().getSession();
		Slice slice = new Slice();
		slice.addMember("Entity", "\"E100\"");
		slice.addMember("Product", "\"P100\"");
		// The slice names Entity E100 and Product P100, the members that the tracking call is
		// built around.
		String script = CalcMgrServerService.getRuleDesigner().generateDebugScript(session, null, session,
				(RuleBean) rule("SeedForecast", Product.PRODUCT_TYPE_Essbase), true, true, slice, true, 0);
		String call = "@JDebug(%d,\"" + DebugListener.getListener().getReturnAddress() + "\",@LIST(@NAME(@CURRMBR(\"Account\")),"
				+ "@NAME(@CURRMBR(\"Period\")),@NAME(@CURRMBR(\"Year\")),@NAME(@CURRMBR(\"Scenario\")),@NAME(@CURRMBR(\"Version\")),"
				+ "@NAME(@CURRMBR(\"Entity\")),@NAME(@CURRMBR(\"Product\"))),@CURRMBR(\"Account\"),\"x0y1\");";
		// the slice's first member is the member block, the others a FIX; the count is left out (value 8, cond 256)
		assertTrue(script, script.contains("  FIX (\"P100\")\n\"E100\"(\n" + String.format(call, 1 | 8 | 256) + "\n)\nENDFIX\n"));
		// The call after the formula differs only in its flag argument.
		assertTrue(script, script.contains(String.format(call, 2 | 8 | 64 | 256)));
	}

	@Test
	public void runsASimulationOnPlanningAndWritesItsReport() throws Exception {
		File report = File.createTempFile("simulation", ".xml");
		// data_cache_size=3072:1024 is a start value and an increment, so iteration 1 uses 3072
		// and iteration 2 uses 4096; report= names the XML file to write.
		String out = ShellFixture.run("simulate PlanApp Plan1 AggregatePlan SeedBudget iterations=2 data_cache_size=3072:1024 report="
				+ report.getPath());
		assertTrue(out, out.startsWith("Simulation on Planning PlanApp.Plan1, 2 iterations of AggregatePlan, SeedBudget\nIteration 1:\n"
				+ "  data_cache_size = 3072\n  Dense dimensions: 2\n"));
		assertTrue(out, out.contains("Iteration 2:\n  data_cache_size = 4096\n") && out.contains("    SeedBudget ran on PlanApp.Plan1\n"));
		SimulationReportHandler handler = new SimulationReportHandler();
		// Parsing the report back gives two iterations, the increment 1024 kept as text, and seven
		// dimensions.
		XmlUtil.parse(handler, report);
		assertEquals(2, handler.getResult().getIterations().size());
		assertEquals("1024", handler.getResult().getContext().getSimulationParams().get(0).getPropIncrValue());
		assertEquals(7, handler.getResult().getDimensions().getDimensions().size());
		report.delete();
	}

	@Test
	public void aSimulationReportsARuleNotDeployedAndRefusesAParameterThatIsNotTuneable() throws Exception {
		String out = ShellFixture.run("simulate PlanApp Plan1 UnknownRule");
		// An unknown rule does not stop the simulation: its error is counted among the iteration's
		// messages, and the parameter values are still listed.
		assertTrue(out, out.contains("  rule UnknownRule: ") && out.contains(" ms, 1 messages (1 errors)\n    UnknownRule is not deployed to PlanApp"));
		assertTrue(out, out.contains("  retrieve_sort_buffer_size = 20\n"));
		// A parameter that is not tuneable fails the whole command, and the message lists the
		// tuneable parameters.
		assertEquals("Error: commit_blocks is no tuneable parameter of PlanApp.Plan1 (data_cache_size, index_cache_size, retrieve_buffer_size, "
				+ "retrieve_sort_buffer_size)", ShellFixture.run("simulate PlanApp Plan1 AggregatePlan commit_blocks=1").trim());
	}

	/**
	 * Reads the rule's bean for browsing by name and product, with no application or plan type
	 * given.
	 */
	private static CoreBean rule(String name, int product) throws Exception {
		return CalcMgrServerService.getRuleDesigner().getBeanForBrowsing(ShellFixture.shell().getSession(), name, product,
				null, null);
	}

	/** Sales of Jan FY15 Working E100 P100: Actual and Forecast. */
	private static double[] seedCells() throws Exception {
		// Each value is quoted in the grid output, so the quotes are removed before parsing.
		String[] lines = ShellFixture.run(SEED_CELLS).split("\n");
		return new double[] { Double.parseDouble(lines[2].split(",")[1].replace("\"", "")),
				Double.parseDouble(lines[3].split(",")[1].replace("\"", "")) };
	}
}
