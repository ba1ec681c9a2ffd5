/*
 * Calls StringFunctions.main with an operation, a log file, a text and an optional fourth
 * argument, and reads back the file it wrote.
 */
package com.brinera.calcmgr.common.cdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinera.essbase.calculator.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RUNJAVA StringFunctions logs a text, with the time when the fourth argument says so. */
public class StringFunctionsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String logged(String... args) throws Exception {
		StringFunctions.main(new Context(), args);
		// The second argument is the log file path; the file is trimmed so its trailing line end
		// does not take part in the comparison.
		return new String(Files.readAllBytes(new File(args[1]).toPath()), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void logsATextWithTheTimeOnlyWhenAskedTo() throws Exception {
		String log = new File(folder.getRoot(), "log.txt").getPath();
		assertEquals("Calc done", logged("log", log, "Calc done"));
		// The whole trimmed file must match one timed line, so the test expects the second call to
		// replace what the first one wrote, not to append to it.
		String timed = logged("log", log, "Calc done", "true");
		assertTrue(timed, timed.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Calc done"));
	}
}
