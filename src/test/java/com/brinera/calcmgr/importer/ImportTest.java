/*
 * Feeds legacy import text to Import.importFile through a StringReader and collects the XML it
 * writes in a StringWriter, then checks that XML with substring and regex matches. Section lines
 * start with !, and the other lines are semicolon-separated key=value pairs.
 */
package com.brinera.calcmgr.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The legacy text import: the sections and lines that importer/Import reads.
 */
public class ImportTest {

	private static String importText(String text) {
		StringWriter xml = new StringWriter();
		// Each call uses a new Import, so no state carries over between tests.
		new Import().importFile(new BufferedReader(new StringReader(text)), new PrintWriter(xml));
		return xml.toString();
	}

	@Test
	public void anInlineComponentIsWrittenInItsStatementUntilItIsClosed() {
		String xml = importText("!members=rule\nlabel=R; app=A\n!structure=rule; label=R; app=A\n"
				+ "objtype=loop; type=fixed; test=1 To 3\nobjtype=component; inline=yes\n"
				+ "dest=A#X; source=A#Y + 1\nclose=InLine\nclose=loop\n");
		// The component id is matched as a negative number of any value, so the check does not
		// depend on how ids are generated.
		assertTrue(xml, Pattern.compile("<loop type=\"fixed\" >\\s*<test>.*</test>\\s*<statement type=\"component\"  "
				+ "seq=\"1\" >\\s*<component type=\"formula\"  id=\"-\\d+\" >").matcher(xml).find());
		// The inline component is written inside the loop's statement, so the top-level components
		// element stays empty.
		assertTrue(xml, xml.contains("<components>\n\t</components>"));
	}

	@Test
	public void linesOfAnUnknownStructureAreLeftOut() {
		String xml = importText("!members=rule\nlabel=R; app=A\n!structure=form; label=F; app=A\n"
				+ "objtype=rule; label=R; app=A\n");
		// A structure section of type form is not handled, so its objtype line produces no
		// statement element.
		assertEquals(-1, xml.indexOf("<statement"));
	}
}
