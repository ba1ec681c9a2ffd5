/*
 * Compares CalcParserXMLTree.printXMLTree on a one-line script with the CalcDim.xml resource, and
 * checks that a script missing its closing parenthesis gives an empty string rather than an
 * exception.
 */
package com.brinera.calcmgr.parser.tree;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/** The parse tree of a script as XML. */
public class CalcParserXMLTreeTest {

	@Test
	public void dumpsTheTreeWithIdsNamesAndText() {
		InputStream in = CalcParserXMLTreeTest.class.getResourceAsStream("CalcDim.xml");
		String expected;
		try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// The \A delimiter makes next() return the whole stream as one token.
			expected = scanner.useDelimiter("\\A").next();
		}

		assertEquals(expected, CalcParserXMLTree.printXMLTree("CALC DIM (\"Year\", Market);"));
	}

	@Test
	public void dumpsNothingForAScriptThatDoesNotParse() {
		assertEquals("", CalcParserXMLTree.printXMLTree("CALC DIM (\"Year\";"));
	}
}
