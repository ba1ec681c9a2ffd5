/*
 * Runs an inline MaxL script through MaxLScriptFunction.main and reads the log file, which echoes
 * each statement after MAXL> with its closing semicolon, followed by the rows of its result.
 */
package com.brinera.calcmgr.common.cdf;

import static org.junit.Assert.assertTrue;

import com.brinera.essbase.calculator.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An inline MaxL script ends at exit; the words after it fill $1, $2...; &quot& and &scolon& are quotes and semicolons. */
public class MaxLScriptFunctionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsTheStatementsUpToExitWithTheArgumentsFilledIn() throws Exception {
		File log = new File(folder.getRoot(), "maxl.log");
		// The logfile= argument names the log. The statements end at exit, the two words after
		// exit fill $1 and $2, and &quot& becomes a double quote.
		MaxLScriptFunction.main(new Context(), new String[] { "logfile=" + log, "login admin password on localhost",
				"display variable on database &quot&$1&quot&.&quot&$2&quot&", "exit", "PlanApp", "Plan1" });

		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("MAXL> display variable on database \"PlanApp\".\"Plan1\";"));
		assertTrue(text, text.contains("PlanApp\tPlan1\tCurScenario\tActual"));
		assertTrue(text, text.contains("MAXL> exit;"));
	}
}
