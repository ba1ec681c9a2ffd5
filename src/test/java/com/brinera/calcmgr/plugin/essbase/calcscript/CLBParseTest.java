package com.brinera.calcmgr.plugin.essbase.calcscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

/**
 * The calc script parser: scripts as the generator writes them parse, the tree has the node ids and token kinds
 * that the callers (parser/Import, parser/cellcheck/CellCheck, parser/CalcScript*, ...) compare with, and a node
 * gives back its source text.
 */
public class CLBParseTest {

	static String read(String name) {
		InputStream in = CLBParseTest.class.getResourceAsStream(name);
		// \A as the delimiter reads the whole resource in one piece.
		try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
			return scanner.useDelimiter("\\A").next();
		}
	}

	private static SimpleNode parse(String script) throws ParseException {
		return new CLBParse(new StringReader(script)).Input();
	}

	private static SimpleNode child(SimpleNode node, int... path) {
		for (int i : path)
			node = (SimpleNode) node.jjtGetChild(i);
		return node;
	}

	/**
	 * Searches depth-first, parents before children, and returns the first node with the id, or
	 * null if there is none.
	 */
	private static SimpleNode find(SimpleNode node, int id) {
		if (node.getId() == id)
			return node;
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode found = find(child(node, i), id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** the ids of the nodes on the way down while each has one child */
	private static String chain(SimpleNode node) {
		// Stops at the first node with no children or with several.
		StringBuilder ids = new StringBuilder().append(node.getId());
		while (node.jjtGetNumChildren() == 1) {
			node = child(node, 0);
			ids.append(' ').append(node.getId());
		}
		return ids.toString();
	}

	@Test
	public void scriptsParseAndKeepTheirText() throws Exception {
		for (String name : new String[] { "Allocation.csc", "Components.csc" }) {
			String script = read(name);
			SimpleNode root = parse(script);
			assertEquals(0, root.getId());
			assertEquals(1, child(root, 0).getId());
			// whitespace and comments are kept, so the whole script comes back
			assertEquals(script, root.toStringWithComments());
		}
	}

	@Test
	public void allocationTreeHasTheIdsTheCallersRead() throws Exception {
		// Child 0 of the root is the rule node, id 1.
		SimpleNode rule = child(parse(read("Allocation.csc")), 0);

		// SET CREATENONMISSINGBLK ON: 10 > 36, the option and its value by token kind
		SimpleNode set = child(rule, 0, 0);
		assertEquals(36, set.getId());
		// The option and its value are told apart only by the kinds of the tokens after SET.
		assertEquals(119, set.first_token.next.kind);
		assertEquals(20, set.first_token.next.next.kind);
		// VAR rate = 1.5: 68 > 18 > 20 [21 name, value]
		SimpleNode var = child(rule, 2, 0, 0);
		assertEquals(20, var.getId());
		assertEquals("rate", child(var, 0).toString());
		assertEquals("1.5", child(var, 1).toString());

		// FIX: [0] member list (47) of items (48), [1] statements; the comment before FIX is its comment
		SimpleNode fix = child(rule, 4);
		assertEquals(45, fix.getId());
		// getComments(true) gives the comment written in front of FIX.
		assertEquals("/* GLOBALRANGE */", fix.getComments(true));
		SimpleNode list = child(fix, 0);
		assertEquals(47, list.getId());
		assertEquals(48, child(list, 1).getId());
		assertEquals("@LEVMBRS(\"Entity\", 0)", child(list, 1).toString());
		// {Year} is a member name (71) whose child is a variable (72 > 119)
		assertEquals("48 88 90 91 92 93 96 95 94 97 74 75 54 55 71 72 119", chain(child(list, 2)));

		// member block: 64 [member, 78 statements]; IF: 81 > 80 [79 test, 76 then, 82 else part]
		SimpleNode block = child(fix, 1, 0);
		assertEquals(64, block.getId());
		assertEquals("\"Sales\"", child(block, 0).toString());
		SimpleNode condition = child(block, 1, 0, 0);
		assertEquals(80, condition.getId());
		assertEquals(79, child(condition, 0).getId());
		assertEquals(76, child(condition, 1).getId());
		assertEquals(82, child(condition, 2).getId());
		// the test: 88 > 90 > 91 [92 with operator ">", 92 with 96 NOT]
		SimpleNode and = child(condition, 0, 0, 0, 0);
		assertEquals(91, and.getId());
		assertEquals(">", child(and, 0, 1).first_token.image);
		assertEquals(102, child(and, 1, 0, 0, 0).first_token.kind);
		// ELSEIF is a condition of its own inside the else part
		assertEquals(80, child(condition, 2, 0).getId());
		// assignment in a member block: 77 > 89 [56 > 74 target, 88 expression]
		SimpleNode assignment = child(condition, 1, 0, 0);
		assertEquals(89, assignment.getId());
		assertEquals(74, child(assignment, 0, 0).getId());
		assertEquals(88, child(assignment, 1).getId());
	}

	@Test
	public void functionArgumentsMayBeEmpty() throws Exception {
		// A search is used because the path down to the function depends on how the expression
		// nests.
		SimpleNode function = find(parse("\"a\" = @SUM(\"b\", , 2);"), 102);
		assertEquals("@SUM", child(function, 0).first_token.image);
		SimpleNode args = child(function, 1);
		assertEquals(104, args.getId());
		// two arguments (107) and the commas of the empty one between them
		assertEquals(2, args.jjtGetNumChildren());
		assertEquals(107, child(args, 1).getId());
		// Spaces are removed so that only the commas are compared.
		assertEquals(",,", args.toStringMyTokens().replace(" ", ""));
	}

	@Test
	public void componentsAndRulesAreMarkedNodes() throws Exception {
		SimpleNode rule = child(parse(read("Components.csc")), 0);
		// a script component that holds only the start of a FIX is kept as text (6); its caption is in front
		assertEquals(3, child(rule, 0).getId());
		assertEquals(6, child(rule, 0, 0).getId());
		assertEquals("/*ID:12*//*NAME:Open*//*CAPTION:Open the fix*/", child(rule, 0, 0).getComments());
		assertEquals(8, child(rule, 1).getId());
		assertEquals(64, child(rule, 1, 0).getId());
		assertEquals(9, child(rule, 3).getId());

		// A grammar rule can be called on its own to parse a fragment rather than a whole script.
		SimpleNode component = new CLBParse(new StringReader("/*STARTCOMPONENT:SCRIPT*/\n\"a\" = 1;\n/*ENDCOMPONENT*/\n"))
				.scriptComponent();
		assertEquals(5, child(component, 0).getId());
	}

	@Test
	public void macroArgumentsAreNamed() throws Exception {
		// Macro arguments are named with :=, and a [[ ]] placeholder is kept as its text.
		SimpleNode macro = new CLBParse(new StringReader(
				"%Template(name:=\"Copy\", dtps:=(\"From\":=\"Actual\", \"To\":=[[ [dtp] ]]))")).macro();
		assertEquals(111, macro.getId());
		assertEquals("%Template", macro.first_token.image);
		SimpleNode dtps = child(macro, 0, 1);
		assertEquals("dtps:=", child(dtps, 0).toString());
		assertEquals(105, child(dtps, 1).getId());
		SimpleNode to = child(dtps, 1, 0, 1);
		assertEquals(106, child(to, 0).getId());
		assertEquals("[[ [dtp] ]]", child(to, 1).toString());
	}

	@Test
	public void nodeTextLeavesOutComments() throws Exception {
		SimpleNode statement = child(parse("\"a\" = /* half */ \"b\"\n   / 2; // end\n"), 0, 0);
		// The comment is dropped but the spaces on both sides of it stay, hence two spaces after
		// =.
		assertEquals("\"a\" =  \"b\"\n   / 2;", statement.toString());
		assertEquals("/* half */", find(statement, 88).getComments());
	}

	@Test
	public void malformedScriptGivesTheLineOfTheError() {
		try {
			parse("FIX (\"a\"\n\"x\" = 1;\nENDFIX");
			fail("a FIX list without its closing parenthesis parsed");
		} catch (ParseException e) {
			assertEquals(2, e.currentToken.next.beginLine);
			assertEquals(1, e.currentToken.next.beginColumn);
			assertEquals("\"x\"", e.currentToken.next.image);
		}
	}
}
