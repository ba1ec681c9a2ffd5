/*
 * Exercises the custom-defined calculator functions by running their classes through the shell's
 * runjava command, and the shell's cdf, debug, genkey/encrypt/decrypt, state and jobs commands.
 * Functions that log on take encrypted credentials: credentials() gives the key followed by admin
 * and password, each encrypted with that key, and the runjava calls put this triple before their
 * own arguments. Files and logs go to the test's temporary folder. In the copy test the export
 * that reads the target cell must run after the copy that writes it.
 */
package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brinera.calcmgr.common.Encrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The custom-defined functions run as the calculator runs them, their registration, encryption, JMX, jobs. */
public class UtilityCommandsTest {

	/**
	 * Prefix of a runjava command line; the function's class name is appended right after the
	 * package.
	 */
	private static final String CDF = "runjava com.brinera.calcmgr.common.cdf.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns "key user password", the last two encrypted with the key given, so the called
	 * function can decrypt them with that same key.
	 */
	private static String credentials(String key) throws Exception {
		return key + " " + Encrypt.encrypt(key, "admin") + " " + Encrypt.encrypt(key, "password");
	}

	@Test
	public void runsAMaxLFileWithTheMaxLShell() throws Exception {
		File script = folder.newFile("variables.mxl");
		Files.write(script.toPath(), "login admin password on localhost;\ndisplay variable on application $1;\nexit;\n"
				.getBytes(StandardCharsets.UTF_8));
		String log = folder.getRoot() + "/maxl.log";

		// logfile= names the log, then come false and the script path; PlanApp is passed on and
		// replaces $1 in the script, as the echoed statement shows.
		String out = ShellFixture.run(CDF + "MaxLFunctions logfile=" + log + " false " + script + " PlanApp");

		// The output shows the command line that is run, with the script and its argument.
		assertTrue(out, out.contains("essmsh " + script + " PlanApp"));
		assertTrue(out, out.contains("MAXL> display variable on application PlanApp;"));
		assertTrue(out, out.contains("PlanApp\tPlan1\tCurScenario\tActual"));
	}

	@Test
	public void exportsTheDataOfAnMdxQueryToAFile() throws Exception {
		String file = folder.getRoot() + "/export.txt";

		// Arguments after the credentials: output file, application, database, server, the column
		// set (Jan and Feb) and the row set.
		String out = ShellFixture.run(CDF + "MDXExport " + credentials(Encrypt.generateKey()) + " " + file
				+ " PlanApp Plan1 localhost \"{[Jan],[Feb]}\" \"CrossJoin({[Sales]},CrossJoin({[FY15]},CrossJoin({[Actual]},"
				+ "CrossJoin({[Working]},CrossJoin({[E100]},{[P100]})))))\"");

		assertTrue(out, out.contains("--- " + file));
		// Each row lists its members in quotes, then the values of the columns, 1200 for Jan and
		// 1300 for Feb.
		assertTrue(out, out.contains("\"Sales\",\"FY15\",\"Actual\",\"Working\",\"E100\",\"P100\",1200,1300"));
	}

	@Test
	public void copiesTheDataOfAnMdxQueryToAnotherCube() throws Exception {
		// One key for both calls, since each gets its credentials encrypted with a key generated
		// here.
		String key = Encrypt.generateKey();
		String log = folder.getRoot() + "/copy.log";
		// Plan2's actual salaries of January FY15 go to Plan1's forecast of December FY16 for the product P100 (Plan2 has
		// no product), a cell no other test reads
		String out = ShellFixture.run(CDF + "MDXDataCopy " + credentials(key) + " PlanApp Plan2 PlanApp Plan1 \"{[Salaries]}\" "
				+ "\"CrossJoin({[Jan]},CrossJoin({[FY15]},CrossJoin({[Actual]},CrossJoin({[Working]},{[E100]}))))\" Jan,FY15,Actual Dec,FY16,Forecast P100 \"\" "
				+ log);
		// The copy reports its target as application/database.
		assertTrue(out, out.contains("Target:PlanApp/Plan1"));

		String file = folder.getRoot() + "/copied.txt";
		// Reads the copied cell back through an export, the only check that the value arrived.
		out = ShellFixture.run(CDF + "MDXExport " + credentials(key) + " " + file + " PlanApp Plan1 localhost \"{[Dec]}\" "
				+ "\"CrossJoin({[Salaries]},CrossJoin({[FY16]},CrossJoin({[Forecast]},CrossJoin({[Working]},CrossJoin({[E100]},{[P100]})))))\"");
		assertTrue(out, out.contains("\"Salaries\",\"FY16\",\"Forecast\",\"Working\",\"E100\",\"P100\",60000"));
	}

	@Test
	public void callsAStringFunctionAsTheCalculatorDoes() throws Exception {
		// cdf call passes the space-separated words as the function's arguments.
		assertEquals("[c, b]", ShellFixture.run("cdf call @CalcMgrSortAndReturn b,a,c 2,1,3 2 false").trim());
		// abc padded to 6 characters with *, the last argument true putting the padding after the
		// text.
		assertEquals("abc***", ShellFixture.run("cdf call @CalcMgrPadText abc 6 * true").trim());
	}

	@Test
	public void postsTheDebuggingDataToTheReturnAddress() throws Exception {
		// The first debug prints the return address, from which the prefix is stripped.
		String address = ShellFixture.run("debug").trim().replace("Return address: ", "");
		assertTrue(address, address.startsWith("http://127.0.0.1:"));

		// The numbers 12 and 32 choose the action of each post; the first sends a line's data, the
		// second a tile key.
		ShellFixture.run(CDF + "DebugFunctions 12 " + address + " line1 Sales Jan");
		ShellFixture.run(CDF + "DebugFunctions 32 " + address + " Tile_Key");

		String out = ShellFixture.run("debug");
		// The member names of the value are joined by -> and written escaped in the XML.
		assertTrue(out, out.contains("<LineData name=\"line1\" count=\"1\" valcount=\"1\""));
		assertTrue(out, out.contains("<value name=\"Sales-&gt;Jan\" value=\"0\" />"));
	}

	@Test
	public void registersTheFunctionsOfCdfXmlOnTheServer() throws Exception {
		// cdf maxl prints a registration statement for each function, with its Java signature and
		// spec.
		assertTrue(ShellFixture.run("cdf maxl").contains("create or replace function '@JDebug' as "
				+ "'com.brinera.calcmgr.common.cdf.DebugFunctions.debug(int,String,String[],double,String)' "
				+ "spec '@JDebug(action, returnAddress, names, value, line)' comment '' with property runtime;"));

		String out = ShellFixture.run("cdf register");
		// cdf register registers the functions on the server and reports the outcome.
		assertTrue(out, out.contains("Registered on localhost:1423: true"));
		assertTrue(out, out.contains("@CalcMgrPadText = com.brinera.calcmgr.common.cdf.StringFunctions.padText(String,int,String,boolean)"));
	}

	@Test
	public void encryptsACredentialThatDecryptGivesBack() throws Exception {
		String key = ShellFixture.run("genkey").trim();
		String encrypted = ShellFixture.run("encrypt " + key + " admin").trim();

		// The encrypted text does not contain the plain word.
		assertFalse(encrypted.contains("admin"));
		assertEquals("admin", ShellFixture.run("decrypt " + key + " " + encrypted).trim());
		// a random IV makes each encryption differ
		assertNotEquals(encrypted, ShellFixture.run("encrypt " + key + " admin").trim());
	}

	@Test
	public void printsTheStateOfTheRegisteredMBeans() throws Exception {
		String out = ShellFixture.run("state");

		assertTrue(out, out.contains("com.oracle.calcmgr:type=CalcRegistry"));
		assertTrue(out, out.contains("localhost:1423 on Cluster:EssbaseCluster-1"));
		assertTrue(out, out.contains("com.oracle.calcmgr:type=CalcSessions"));
		assertTrue(out, out.contains("globalRole=ADMINISTRATOR"));
	}

	@Test
	public void followsAJobToItsEnd() throws Exception {
		// The job key is read from the start message by the regular expression's first group.
		Matcher started = Pattern.compile("Job (\\d+) started").matcher(ShellFixture.run("jobs start PlanApp Plan1 start_application"));
		assertTrue(started.find());
		String key = started.group(1);
		assertTrue(ShellFixture.run("jobs").contains("EssbaseCommandExecutionThread"));

		// Following the job prints its progress up to 100 percent and its outcome.
		String out = ShellFixture.run("jobs " + key);
		assertTrue(out, out.contains("Percent Complete = 100"));
		assertTrue(out, out.contains("Job " + key + " succeeded"));
		// a job that has been followed to its end is removed
		assertTrue(ShellFixture.run("jobs " + key).contains("Error: No job with the key " + key));
	}
}
