/*
 * Parses conditions wrapped in a memberblock with HFMParser.Input, then checks node ids down to
 * the OR and AND nodes, the text of each clause and the parent link. A malformed condition must
 * throw ParseException at the token that breaks it.
 */
package com.brinera.calcmgr.plugin.essbase.hfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

/** The HFM condition tree that core/HFMConditionParser walks by node ids. */
public class HFMParserTest {

	private static SimpleNode child(SimpleNode node, int... path) {
		for (int i : path) {
			node = (SimpleNode) node.jjtGetChild(i);
		}
		return node;
	}

	@Test
	public void aConditionParsesIntoItsClauses() throws Exception {
		// as ConditionParserHelper.makeConditionString wraps a condition
		SimpleNode root = new HFMParser(new StringReader("\"memberblock\" (\nif (HS.Entity.Member = \"East\" AND "
				+ "not (HS.Value.Member = \"USD\") or HS.Account.IsBase(\"\", \"\"))\nendif\n)")).Input();
		// The condition node is two levels below the root, under the memberblock wrapper.
		SimpleNode condition = child(root, 0, 0);
		assertEquals(60, condition.getId());
		assertEquals(59, child(condition, 0).getId());
		assertEquals(64, child(condition, 0, 0).getId());
		SimpleNode or = child(condition, 0, 0, 0);
		assertEquals(66, or.getId());
		// The OR has two operands, the AND and the IsBase call; both clauses before "or" sit under
		// the AND, so AND binds tighter.
		assertEquals(2, or.jjtGetNumChildren());
		SimpleNode and = child(or, 0);
		assertEquals(67, and.getId());
		assertEquals("HS.Entity.Member = \"East\" | not (HS.Value.Member = \"USD\")",
				child(and, 0) + " | " + child(and, 1));
		assertEquals("67: HS.Account.IsBase(\"\", \"\")", child(or, 1).getId() + ": " + child(or, 1, 0));
		// jjtGetParent returns the same OR node, so walking up from a clause reaches it.
		assertEquals(or, and.jjtGetParent());
	}

	@Test
	public void aConditionThatDoesNotParseGivesAParseException() {
		try {
			new HFMParser(new StringReader("\"memberblock\" (\nif (a = and b)\nendif\n)")).Input();
			fail("no ParseException");
		} catch (ParseException e) {
			// The error is at the "and" that follows "=", where an operand should be.
			assertEquals("and", e.currentToken.next.image);
		}
	}
}
