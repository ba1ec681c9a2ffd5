package com.brinera.calcmgr.importer;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * The legacy text import (job 31): the sections and lines that importer/Import reads.
 */
public class ImportTest {

	private static String importText(String text) {
		StringWriter xml = new StringWriter();
		new Import().importFile(new BufferedReader(new StringReader(text)), new PrintWriter(xml));
		return xml.toString();
	}

	private static String rules(String xml) {
		return xml.substring(xml.indexOf("\t<rules>"), xml.indexOf("\t<components>"));
	}

	@Test
	public void anInlineComponentIsEmbeddedInItsStatementUntilItIsClosed() {
		String xml = importText("!members=rule\nlabel=R; app=A\n!structure=rule; label=R; app=A\n"
				+ "objtype=loop; type=fixed; test=1 To 3\nobjtype=component; inline=yes\n"
				+ "dest=A#X; source=A#Y + 1\nclose=InLine\nclose=loop\n");
		String rules = rules(xml);
		assertEquals(rules, 1, rules.split("<formula>").length - 1);
		assertEquals(rules, 1, rules.split("<loop type=\"fixed\" >").length - 1);
		assertEquals(rules.indexOf("<component type=\"formula\""), rules.lastIndexOf("<component "));
		assertEquals(true, rules.indexOf("</component>") < rules.indexOf("</loop>"));
		assertEquals(xml, -1, xml.indexOf("<component ", xml.indexOf("\t<components>")));
	}

	@Test
	public void linesOfAnUnknownStructureAreLeftOut() {
		String xml = importText("!members=rule\nlabel=R; app=A\n!structure=form; label=F; app=A\n"
				+ "objtype=rule; label=R; app=A\n");
		assertEquals(-1, rules(xml).indexOf("<statement"));
	}
}
