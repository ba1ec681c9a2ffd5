package com.brinera.calcmgr.core;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Importing a data range of HFM VB rules: its point of view names dimensions by their symbols (A#, C1#), which the
 * import's ImportFixResolver turns into the dimensions of the application.
 */
public class ImportFixResolverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * find() passes if the pattern occurs anywhere in the printed text. The whole text is the
	 * failure message, so a miss shows the full import output.
	 */
	private static void assertFound(String regex, String text) {
		assertTrue(text, Pattern.compile(regex).matcher(text).find());
	}

	@Test
	public void theSymbolsOfADataRangeBecomeTheDimensions() throws Exception {
		File rule = folder.newFile("Range.rle");
		// The point of view A#Sales.C1{Products.[Base]} carries two symbols. The asserts expect A#
		// to become Account with Sales, and C1 to become Products with a Custom1 list of [Base].
		Files.write(rule.toPath(), ("Sub VbRange()\n\tSet dataUnit = HS.OpenDataUnit(\"A#Sales.C1{Products.[Base]}\")\n"
				+ "\tnItems = dataUnit.GetNumItems\n\tFor i = 0 To nItems - 1 'datarange\n"
				+ "\t\tHS.Exp \"A#Costs = A#Sales\"\n\tNext\nEnd Sub\n").getBytes(StandardCharsets.UTF_8));
		String printed = ShellFixture.run("import-vb " + rule + " HfmApp VbRange");
		assertFound("<dimension name=\"Account\" >\\s*<expression>\\s*<user_inp>Sales</user_inp>", printed);
		assertFound("<dimension name=\"Products\" >\\s*<expression>\\s*"
				+ "<user_inp>\"@Custom1\\.list\\(Products, \\[Base\\]\\)\"</user_inp>", printed);
		// endsWith requires the summary to be the very last output; any line printed after it
		// fails the test.
		assertTrue(printed, printed.endsWith("  rule VbRange: Success\nThe import completed successfully.\n"));
	}
}
