/*
 * Runs the program's administration commands end to end through ShellFixture.run, which takes a
 * command line and returns what it printed, and checks that text for fragments or exact messages.
 * Most tests run a command that changes something, then read the change back with a listing, query
 * or grid command. Later steps of a test therefore depend on the state left by earlier ones.
 * Expected error texts come from the same exception types and message codes the commands use, so
 * the checks follow the code's own wording. The file helper writes input files for maxl, mdx
 * upload and epmi load into a per-test temporary folder.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.excp.DimensionNotFoundException;
import com.brinera.calcmgr.excp.InvalidMemberException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.provider.essbase.JAPISession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The administration commands of the program, on the stand-ins' sample data (Essbase PlanApp and AsoApp, Planning
 * PlanApp, HFM HfmApp, EPMA jobs); each test uses its own names and cells, as the program's state is shared.
 */
public class EssbaseCommandsTest {

	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards; the file helper creates its
	 * inputs there.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void changesDatabasePropertiesAsAJob() throws Exception {
		// The quoted comment stays one argument with its space; the output must show the completed
		// job, the new comment, the new buffer size and a line for Account as dense.
		String out = ShellFixture.run("dbprops PlanApp Plan2 retrieve_buffer_size=30 comment=\"Second plan type\"");
		assertTrue(out, out.contains("succeeded (100%)"));
		assertTrue(out, out.contains("comment: Second plan type"));
		assertTrue(out, out.contains("retrieve_buffer_size=30"));
		assertTrue(out, out.contains("Account Dense"));
	}

	@Test
	public void leavesAPropertyWithAValueOfTheWrongTypeUnchanged() throws Exception {
		// lots is not a number, so the job still succeeds but index_cache_size keeps its value of
		// 1024.
		String out = ShellFixture.run("dbprops PlanApp Plan2 index_cache_size=lots");
		assertTrue(out, out.contains("succeeded") && out.contains("index_cache_size=1024"));
	}

	@Test
	public void anUnknownDatabaseGivesTheCodesMessage() throws Exception {
		String expected;
		try {
			// The expected message is taken from the exception the code throws for an unknown
			// database, so the test does not copy its wording; if the call returned without
			// throwing, the AssertionError fails the test.
			PlanTypeNotFoundException.throwDatabaseNotFound("PlanApp", "NoSuchCube");
			throw new AssertionError();
		} catch (PlanTypeNotFoundException e) {
			expected = e.getMessage();
		}
		// The command prints Error: followed by that message; trim drops the trailing newline.
		assertEquals("Error: " + expected, ShellFixture.run("dbprops PlanApp NoSuchCube").trim());
	}

	@Test
	public void runsAggregationCommandsAsJobs() throws Exception {
		String out = ShellFixture.run("essbase execute_aggr_size AsoApp AsoDb 100");
		// Here 100 is the size limit, and message 2418 is filled with the database first and the
		// application second.
		assertTrue(out, out.contains("succeeded") && out.contains(CalcManagerStrings.getString(2418, new Object[] { "AsoDb", "AsoApp" })));
		// A successful aggregation leaves a nonzero aggregate_views count, which clear_agg sets
		// back to 0.0.
		assertFalse(aggregateViews().equals("0.0"));
		assertTrue(ShellFixture.run("essbase clear_agg AsoApp AsoDb").contains("succeeded"));
		assertEquals("0.0", aggregateViews());
	}

	/**
	 * Reads aggregate_views from the table printed by a MaxL query: the second line holds the
	 * headers and the third the values, both split on ' | '. The column is found by its header
	 * name, so the column order does not matter; a missing header gives index -1 and the lookup
	 * throws.
	 */
	private static String aggregateViews() throws Exception {
		String[] lines = ShellFixture.run("maxl query database 'AsoApp'.'AsoDb' get cube_size_info").split("\n");
		int column = java.util.Arrays.asList(lines[1].trim().split(" \\| ")).indexOf("aggregate_views");
		return lines[2].trim().split(" \\| ")[column];
	}

	@Test
	public void commandsFailOnTheRulesTheCodeChecks() throws Exception {
		// aggregation on the tracked queries when none was tracked: stopped before the server is asked to aggregate
		String out = ShellFixture.run("essbase execute_aggr_now AsoApp AsoDb true false \"\" true");
		assertTrue(out, out.contains("failed") && out.contains(CalcManagerStrings.getString(2435))
				&& !out.contains("No queries were tracked"));
		// Run without those arguments, the query-based aggregation does reach the server, which
		// prints the message the previous check requires to be absent.
		assertTrue(ShellFixture.run("essbase execute_aggr_query AsoApp AsoDb").contains("No queries were tracked"));
		// a size limit is needed
		assertTrue(ShellFixture.run("essbase execute_aggr_size AsoApp AsoDb").contains("failed"));
		// databases are started one by one for block storage only
		assertTrue(ShellFixture.run("essbase start_all_databases AsoApp").contains("failed"));
		// An unknown action is reported by its name instead of as a failed job.
		assertTrue(ShellFixture.run("essbase no_such_action AsoApp").contains("Error: Unknown action no_such_action"));
	}

	@Test
	public void addsListsAndDeletesLocationAliases() throws Exception {
		// After add, the listing shows the alias with its location PlanApp Plan1 and its target
		// AsoApp AsoDb with the user admin.
		String out = ShellFixture.run("sessions alias PlanApp Plan1 add AsoAlias - AsoApp AsoDb admin password");
		assertTrue(out, out.contains("AsoAlias | PlanApp | Plan1 |") && out.contains("| AsoApp | AsoDb | admin"));
		// The first delete removes the alias, so its listing no longer names it; the second delete
		// finds nothing and reports the missing alias.
		assertFalse(ShellFixture.run("sessions alias PlanApp Plan1 delete AsoAlias").contains("AsoAlias"));
		assertTrue(ShellFixture.run("sessions alias PlanApp Plan1 delete AsoAlias").contains("Error: Location alias [AsoAlias] does not exist"));
	}

	@Test
	public void logsOutASession() throws Exception {
		// Opens a session as planner so that one shows in the list; the finally block disconnects
		// it even when an assertion fails.
		JAPISession planner = new JAPISession("planner", "password", false, "localhost", "PlanApp", "Plan2");
		try {
			planner.getCube().setActive();
			String list = ShellFixture.run("sessions list PlanApp Plan2");
			int at = list.indexOf("planner | ");
			assertTrue(list, at >= 0);
			// The id is the text after 'planner | ' up to the next ' |'. It may print as a double,
			// such as 12.0, so it is parsed and cast to long, giving 12 for the logout command.
			String id = list.substring(at + "planner | ".length(), list.indexOf(" |", at + "planner | ".length()));
			id = String.valueOf((long) Double.parseDouble(id));
			assertTrue(ShellFixture.run("sessions logout " + id).contains("Log out sessions done"));
			assertFalse(ShellFixture.run("sessions list PlanApp Plan2").contains("planner | " + id));
		} finally {
			planner.disconnect();
		}
		// An id with no session gives an error that names the id.
		assertTrue(ShellFixture.run("sessions logout 987654").contains("Error: Session 987654 does not exist"));
	}

	@Test
	public void runsTheStatementsOfAMaxlFile() throws Exception {
		// The file holds a comment, a valid statement and an invalid one; the output must show the
		// variables and, after the echoed invalid statement, its Error: line.
		File file = file("variables.msh", "/* the variables of Plan1 */\ndisplay variable on database 'PlanApp'.'Plan1';\ndisplay nothing;\n");
		String out = ShellFixture.run("maxl " + file.getPath());
		assertTrue(out, out.contains("PlanApp | Plan1 | CurScenario | Actual"));
		assertTrue(out, out.contains("display nothing;\n  Error: "));
		// A statement split over two lines still runs as one statement, up to its semicolon.
		out = ShellFixture.run("maxl " + file("twolines.msh", "display variable\non database 'PlanApp'.'Plan1';\n").getPath());
		assertTrue(out, out.contains("PlanApp | Plan1 | CurScenario | Actual"));
	}

	@Test
	public void browsesEssbasePlanningAndHfmMembers() throws Exception {
		// Essbase members print as a tree of {text:...} entries, the children of NetIncome first;
		// find takes a wildcard pattern and locate adds the member's id.
		String out = ShellFixture.run("members PlanApp Plan1 Account NetIncome");
		assertTrue(out, out.startsWith("[{text:'Revenue'") && out.contains("{text:'Expenses'"));
		assertTrue(ShellFixture.run("members PlanApp Plan1 Account find Sal*").contains("{text:'Sales'"));
		assertTrue(ShellFixture.run("members PlanApp Plan1 Account locate Sales").contains("{text:'Sales',id:104"));
		// Planning prints one child per line, as its name followed by its alias in parentheses.
		assertEquals("Revenue (Total Revenue)\nExpenses (Total Expenses)\n",
				ShellFixture.run("members Planning PlanApp Plan1 Account NetIncome"));
		// HFM with only the application lists Products; with a dimension and descendants, it
		// prints one member per line.
		assertTrue(ShellFixture.run("members HFM HfmApp").contains("Products"));
		assertTrue(ShellFixture.run("members HFM HfmApp Account descendants").contains("Sales\nCosts\n"));
	}

	@Test
	public void locateGivesTheIdsOfTheMemberAndItsParentAsInTheTree() throws Exception {
		String out = ShellFixture.run("members PlanApp Plan1 Product locate P210").trim();
		// locate ends the entry with the dimension id, the member id and the parent id, so 7055
		// appears both as P210's tree id and as its memberID.
		assertTrue(out, out.contains("{text:'P210',id:7055,") && out.endsWith("dimensionID:7,memberID:7055,parentID:7053}"));
	}

	@Test
	public void unknownMembersAndDimensionsGiveTheCodesMessages() throws Exception {
		// The messages come from the exception classes themselves, so only the Error: prefix comes
		// from the command.
		assertEquals("Error: " + new InvalidMemberException("NoSuchMember").getMessage(),
				ShellFixture.run("members PlanApp Plan1 Account NoSuchMember").trim());
		assertEquals("Error: " + new DimensionNotFoundException("NoSuchDim").getMessage(),
				ShellFixture.run("members Planning PlanApp Plan1 NoSuchDim").trim());
		// validate reports each name on its own line and gives the dimension only for the valid
		// ones.
		assertEquals("Sales: valid, dimension Account\nNoSuchMember: not valid\n",
				ShellFixture.run("members PlanApp Plan1 validate Sales NoSuchMember"));
	}

	@Test
	public void listsSubstitutionVariablesUsersAndGroups() throws Exception {
		// The variable is added through MaxL first, so the listing has a known name=value pair to
		// find.
		ShellFixture.run("maxl alter database 'PlanApp'.'Plan2' add variable 'ListedVar' 'ListedValue'");
		assertTrue(ShellFixture.run("subvars PlanApp Plan2").contains("ListedVar=ListedValue"));
		// Essbase users are listed per database, and Planning users per application together with
		// their groups.
		assertTrue(ShellFixture.run("users PlanApp Plan1").contains("user planner\n"));
		assertTrue(ShellFixture.run("users Planning PlanApp").contains("user planner\ngroup Planners"));
	}

	@Test
	public void essbaseUsersNeedADatabase() throws Exception {
		// Essbase is the default, and it needs a database name, so giving only an application
		// prints the usage text.
		assertEquals("Error: usage: users [Essbase] <app> <db> | users Planning|HFM <app>", ShellFixture.run("users PlanApp").trim());
	}

	@Test
	public void exportsTheDataAndMembersOfAnMdxQuery() throws Exception {
		// The WHERE clause fixes Units, P100 and Actual. The export writes the column header row,
		// then each row with the slicer members before the row member and its values; an empty
		// cell is left blank, as Feb is for New York.
		String query = "\"SELECT {[Jan],[Feb]} ON COLUMNS, {[New York],[Boston]} ON ROWS FROM [AsoApp].[AsoDb] WHERE ([Units],[P100],[Actual])\"";
		String out = ShellFixture.run("mdx export AsoApp AsoDb " + query);
		assertTrue(out, out.contains("\"Jan\",\"Feb\"\n\"Units\",\"P100\",\"Actual\",\"New York\",5,\n"));
		// metadata prints the slicer members, then the column members, then each row member on its
		// own line.
		out = ShellFixture.run("mdx metadata AsoApp AsoDb " + query);
		assertTrue(out, out.contains("\"Units\",\"P100\",\"Actual\"\n\"Jan\",\"Feb\"\n\"New York\"\n\"Boston\"\n"));
		assertTrue(ShellFixture.run("mdx export AsoApp AsoDb \"SELECT {[NoSuchMember]} ON COLUMNS FROM [AsoApp].[AsoDb]\"")
				.startsWith("Error: "));
		out = ShellFixture.run("mdx export AsoApp AsoDb \"SELECT CrossJoin({[Jan],[Feb]},{[Actual],[Budget]}) ON COLUMNS, "
				+ "{[New York]} ON ROWS FROM [AsoApp].[AsoDb] WHERE ([P100],[Units])\"");
		// With a CrossJoin on the columns, the header gets one line per dimension, and each member
		// repeats for every pair it is part of.
		assertTrue(out, out.contains("\"Jan\",\"Jan\",\"Feb\",\"Feb\"\n\"Actual\",\"Budget\",\"Actual\",\"Budget\"\n"));
	}

	@Test
	public void uploadsCopiesAndClearsTheCellsOfAGrid() throws Exception {
		// %s takes the scenario, so the Actual and Budget grids address the same cells except for
		// Scenario.
		String query = "\"SELECT {[Salaries],[Benefits]} ON COLUMNS, {[Mar]} ON ROWS FROM [PlanApp].[Plan2] WHERE ([FY15],[%s],[Working],[E200])\"";
		String actual = String.format(query, "Actual");
		String budget = String.format(query, "Budget");
		String grid = ShellFixture.run("mdx grid PlanApp Plan2 " + actual);
		// The printed grid is reused as the upload file, with its first #MISSING, the Salaries
		// cell of Mar, set to 4100.
		File file = file("grid.csv", grid.replaceFirst("#MISSING", "4100"));
		ShellFixture.run("mdx upload PlanApp Plan2 " + actual + " " + file.getPath());
		assertTrue(ShellFixture.run("mdx grid PlanApp Plan2 " + actual).contains("\"Mar\",\"4100.0\",\"#MISSING\""));
		// copy maps Actual to Budget, so the uploaded 4100 appears in the Budget grid, and clear
		// then sets those cells back to #MISSING.
		ShellFixture.run("mdx copy PlanApp Plan2 PlanApp Plan2 " + actual + " Actual=Budget");
		assertTrue(ShellFixture.run("mdx grid PlanApp Plan2 " + budget).contains("\"Mar\",\"4100.0\""));
		ShellFixture.run("mdx clear PlanApp Plan2 " + budget);
		assertTrue(ShellFixture.run("mdx grid PlanApp Plan2 " + budget).contains("\"Mar\",\"#MISSING\""));
	}

	@Test
	public void extractsAndLoadsEpmiRegions() throws Exception {
		String regions = ShellFixture.run("epmi HfmApp extract Entity");
		assertTrue(regions, regions.contains("<region name=\"SalesDetail\">"));
		// The extracted regions XML becomes the load input, with one more region inserted before
		// the closing tag.
		File file = file("regions.xml", regions.trim().replace("</regions>",
				"<region name=\"CashRegion\"><member dimension=\"Account\" name=\"Cash\"/></region></regions>"));
		assertTrue(ShellFixture.run("epmi HfmApp load " + file.getPath()).contains("CashRegion"));
		// A region naming an unknown account is refused with a message that names it.
		file = file("badregions.xml", "<regions><region name=\"Bad\"><member dimension=\"Account\" name=\"NoSuchAccount\"/></region></regions>");
		assertTrue(ShellFixture.run("epmi HfmApp load " + file.getPath()).contains("NoSuchAccount is no member of HfmApp"));
		assertTrue(ShellFixture.run("epmi HfmApp extract").contains("SalesDetail"));
	}

	@Test
	public void showsTheStatusAndLogsOfEpmaJobs() throws Exception {
		// epma-job prints the status line followed by the job's log or status detail, and an
		// unknown id gives Error:.
		assertEquals("Job 1: Completed\n<status application=\"EpmaPlan\" result=\"success\"/>\n", ShellFixture.run("epma-job 1"));
		assertEquals("Job 3: Aborted\nDeployment of EpmaHfm failed: dimension Flows is not valid.\n", ShellFixture.run("epma-job 3"));
		assertTrue(ShellFixture.run("epma-job 99").startsWith("Error: "));
	}

	/**
	 * Writes the text as UTF-8 into a new file of the temporary folder; newFile fails if the name
	 * was already used in the same test.
	 */
	private File file(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
