package com.brinera.calcmgr.parser;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/** Reformatting a calc script; the editor actions on a script that does not parse. */
public class CalcScriptReformatterTest {

	private static String read(String name) {
		InputStream in = CalcScriptReformatterTest.class.getResourceAsStream(name);
		try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// With \A as the delimiter, next() returns the whole stream at once.
			return scanner.useDelimiter("\\A").next();
		}
	}

	@Test
	public void reformatsAScript() {
		// The input is the calc script resource that CLBParseTest also parses.
		String script = read("/com/brinera/calcmgr/plugin/essbase/calcscript/Allocation.csc");

		String reformatted = CalcScriptReformatter.reformat(script);

		assertEquals(read("Allocation.reformatted.csc"), reformatted);
		// the result parses and formats to itself
		assertEquals(reformatted, CalcScriptReformatter.reformat(reformatted));
	}

	@Test
	public void colorsTheTokensByKind() {
		// Newlines come back as \r\n, and each token kind gets its own tag, so the expected text
		// must keep both.
		assertEquals("<dfn>/*ID:1*/</dfn>\r\n<b>FIX</b> (<s>\"a\"</s>, <u>@CHILDREN</u>(<a>{v}</a>))\r\n"
				+ "<i>// note\r\n</i><b>ENDFIX</b>",
				CalcScriptReformatter.actions(false, 2, "/*ID:1*/\nFIX (\"a\", @CHILDREN({v}))\n// note\nENDFIX"));
	}

	@Test
	public void marksTheErrorOfAScriptThatDoesNotParse() {
		String marked = CalcScriptReformatter.actions(false, 1, "FIX (\"a\"\n\"x\" = 1;\nENDFIX");

		// the script comes back as it is, with the token in error marked
		assertEquals("FIX (\"a\"\n<tt>\"x\"</tt> = 1;\nENDFIX", marked);
	}
}
