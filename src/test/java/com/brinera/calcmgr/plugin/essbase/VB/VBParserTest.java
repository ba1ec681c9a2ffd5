/*
 * Parses VB rule text with VBParser and checks the resulting SimpleNode tree by node ids, token
 * kinds and the text that nodes give back. child walks a path of child indexes, and ids lists a
 * node's child ids separated by spaces, so a whole level is compared as one string. Most tests
 * start from child(root, 0, 0, 2), the statement block of the first Sub. The error tests parse the
 * same broken script with recovery off and on.
 */
package com.brinera.calcmgr.plugin.essbase.VB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * HFM VB rules to rule XML, parser part: the trees, node ids and token kinds that parser/VBImport and
 * core/VBParseHelper read.
 */
public class VBParserTest {

	/**
	 * The recovery flag is set before CompilationUnit(false) runs; the sample-file test uses the
	 * no-argument CompilationUnit instead.
	 */
	private static SimpleNode parse(String script, boolean recovery) throws ParseException {
		VBParser parser = new VBParser(new StringReader(script));
		parser.setAttemptErrorRecovery(recovery);
		return parser.CompilationUnit(false);
	}

	/**
	 * Descends one child per index in order, so child(n, 1, 0) is the first child of n's second
	 * child.
	 */
	private static SimpleNode child(SimpleNode node, int... path) {
		for (int i : path) {
			node = (SimpleNode) node.jjtGetChild(i);
		}
		return node;
	}

	// the ids of the children of a node
	private static String ids(SimpleNode node) {
		// No separator goes before the first id, so children with ids 27, 97 and 57 give "27 97
		// 57", and a leaf gives an empty string.
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			buf.append(i == 0 ? "" : " ").append(child(node, i).getId());
		}
		return buf.toString();
	}

	@Test
	public void parsesAnHfmRuleFileIntoTheTreeVBImportReads() throws Exception {
		// Reads SampleRule.rle from this class's package on the classpath as UTF-8.
		SimpleNode root = new VBParser(new InputStreamReader(getClass().getResourceAsStream("SampleRule.rle"),
				StandardCharsets.UTF_8)).CompilationUnit();
		assertEquals(0, root.getId());
		// The root has five children with alternating ids; the Sub checked next is the first child
		// of the second one.
		assertEquals("5 14 5 14 5", ids(root));

		SimpleNode sub = child(root, 1, 0);
		assertEquals("15: 68 97 23", sub.getId() + ": " + ids(sub));
		assertEquals("Calculate", child(sub, 0).toString());
		// toStringWithComments returns the comment lines attached to the node, here the ID and
		// CAPTION lines with their line breaks.
		assertEquals("\n'ID:101\n'CAPTION:Calculate the sales\n", child(sub, 1).toStringWithComments());

		SimpleNode block = child(sub, 2);
		// Children alternate between statements and nodes with id 97, so index 6, used below, is
		// the fourth statement.
		assertEquals("31 97 41 97 27 97 45 97 53 97 53 97 56 97 52 97", ids(block));
		assertEquals("30 32 32 32", ids(child(block, 0)));
		assertEquals("68 36", ids(child(block, 0, 2)));

		SimpleNode ifStatement = child(block, 6);
		assertEquals("71 97 46", ids(ifStatement));
		assertEquals("23 47 97 23", ids(child(ifStatement, 2)));
		assertEquals("71 97 23", ids(child(ifStatement, 2, 1, 0)));
		// The paths below all go through the if statement's third child; the node at 2, 0, 0 is a
		// call whose first child prints as HS.Exp.
		SimpleNode exp = child(ifStatement, 2, 0, 0);
		assertEquals("26: 82 61 HS.Exp", exp.getId() + ": " + ids(exp) + " " + child(exp, 0));
		assertEquals("'sales from units\n", child(ifStatement, 2, 0, 1).toString());
		SimpleNode call = child(ifStatement, 2, 3, 0);
		// One string holds the call's id, its child ids, the callee's text and the ids under its
		// second child.
		assertEquals("26: 68 61 Translate 63 62", call.getId() + ": " + ids(call) + " " + child(call, 0) + " "
				+ ids(child(call, 1)));

		assertEquals("55: 68 71 71 71 97", child(block, 8, 0).getId() + ": " + ids(child(block, 8, 0)));
		assertEquals("54: 68 71 97", child(block, 10, 0).getId() + ": " + ids(child(block, 10, 0)));
		assertEquals("45: 71 28", child(block, 10, 1, 0).getId() + ": " + ids(child(block, 10, 1, 0)));
		assertEquals("52: 71 97 23", child(block, 14).getId() + ": " + ids(child(block, 14)));
		assertEquals("16: 68 21 97 23", child(root, 3, 0).getId() + ": " + ids(child(root, 3, 0)));
	}

	@Test
	public void tokenKindsAndTextsAreThoseVBImportComparesWith() throws Exception {
		// Statements sit at even indexes of the block: the HS.Con call is at 6, its same-line and
		// next-line comments belong to the node at 7, and the assignment is at 8.
		SimpleNode block = child(parse("Sub A()\n Private Const C = \"x\"\n Dim d\n Erase d\n HS.Con \"\", 1 "
				+ "' same line\n ' next line\n x = a.b\n Exit Sub\n Foo\nEnd Sub\n", false), 0, 0, 2);
		SimpleNode constant = child(block, 0);
		assertEquals("41: 13 44", constant.getId() + ": " + ids(constant));
		// Token kinds are compared as raw integers, so renumbering tokens in the grammar breaks
		// these assertions.
		assertEquals(86, child(constant, 0).first_token.kind);
		assertEquals(32, child(constant, 1, 1).first_token.kind);
		assertEquals(46, child(block, 2, 0).first_token.kind);
		assertEquals(47, child(block, 4, 0).first_token.kind);
		assertEquals(138, child(block, 6, 1, 1).first_token.kind);

		SimpleNode endOfStatement = child(block, 7);
		// getComments on the first child gives only the same-line comment, while toString of the
		// whole node also includes the following comment line.
		assertEquals("' same line", child(endOfStatement, 0).getComments());
		assertEquals("' same line\n ' next line\n", endOfStatement.toString());
		// The comment is a special token hanging off the first real token, not a token of its own.
		assertEquals(156, child(endOfStatement, 0).first_token.specialToken.kind);

		SimpleNode assignment = child(block, 8);
		assertEquals("27 x a.b", assignment.getId() + " " + child(assignment, 0) + " " + child(assignment, 1));
		assertEquals(125, child(assignment, 1).first_token.kind);
		// first_token.next reaches the token after the first, so a.b is checked token by token.
		assertEquals(140, child(assignment, 1).first_token.next.kind);
		assertEquals("66 108", child(block, 10).getId() + " " + child(block, 10).first_token.next.kind);
		// A bare name on its own line gives a node with id 26, the same id as the HS.Exp call in
		// the sample file.
		assertEquals("26: 88 Foo", child(block, 12).getId() + ": " + ids(child(block, 12)) + " "
				+ child(block, 12, 0));
	}

	@Test
	public void componentMarkersGiveTheComponentNodes() throws Exception {
		// Three component regions and one template region; the second script component holds x = =
		// 1, which does not parse.
		SimpleNode block = child(parse("Sub A()\n'STARTCOMPONENT:FORMULA\n'ID:7\nHS.Exp \"A#X = 1\"\n'ENDCOMPONENT\n"
				+ "'STARTCOMPONENT:SCRIPT\nx = 1\n'ENDCOMPONENT\n'STARTCOMPONENT:SCRIPT\nx = = 1\n'ENDCOMPONENT\n"
				+ "'STARTTEMPLATE\n'TEMPLATE:%Template(name:=\"T\")\n'ENDTEMPLATE\nEnd Sub\n", false), 0, 0, 2);
		// Each marked region becomes one node followed by a separator node, and both script
		// components have id 106.
		assertEquals("103 97 106 97 106 97 110 97", ids(block));
		assertEquals("97 23", ids(child(block, 0)));
		assertEquals("\n'ID:7\n", child(block, 0, 0).toString());
		assertEquals("107: 97 23", child(block, 2, 0).getId() + ": " + ids(child(block, 2, 0)));
		// The script component that does not parse keeps its raw text, markers included, in a node
		// with a single child.
		assertEquals("108: 97", child(block, 4, 0).getId() + ": " + ids(child(block, 4, 0)));
		assertEquals("'STARTCOMPONENT:SCRIPT\nx = = 1\n'ENDCOMPONENT", child(block, 4, 0).toString());
		assertEquals("\n'TEMPLATE:%Template(name:=\"T\")\n", child(block, 6, 0).toStringWithComments());
	}

	@Test
	public void aMalformedRuleGivesTheParseExceptionWithItsLine() {
		try {
			parse("Sub A()\n\tx = 1\n\ty = (2 +\n\tz = 3\nEnd Sub\n", false);
			fail("no ParseException");
		} catch (ParseException e) {
			// Without recovery, the token after the last one consumed begins on the third script
			// line, the one with the unclosed parenthesis.
			assertEquals(3, e.currentToken.next.beginLine);
		}
	}

	@Test
	public void errorRecoveryKeepsALineThatDoesNotParseAsText() throws Exception {
		// With recovery the broken line becomes its own node at index 2, and its text is the line
		// without the leading tab.
		SimpleNode block = child(parse("Sub A()\n\tx = 1\n\ty = (2 +\n\tz = 3\nEnd Sub\n", true), 0, 0, 2);
		assertEquals("27 97 57 97 27 97", ids(block));
		assertEquals("y = (2 +", child(block, 2).toString());

		try {
			// Recovery keeps a broken line but not a missing End If; the error is reported on the
			// fourth line, at End Sub.
			parse("Sub A()\n\tIf x Then\n\t\ty = 1\nEnd Sub\n", true);
			fail("a missing End If was recovered");
		} catch (ParseException e) {
			assertEquals(4, e.currentToken.next.beginLine);
		}
	}
}
