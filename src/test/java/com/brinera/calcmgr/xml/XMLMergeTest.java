/*
 * Checks that merging three exports appends the rules and variables of the later ones to the
 * first, in input order.
 */
package com.brinera.calcmgr.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Merging XML exports into one. */
public class XMLMergeTest {

	private static String export(String rules, String variables) {
		return "<?xml version=\"1.0\"?><application><variables>" + variables + "</variables><rulesets></rulesets>"
				+ "<rules>" + rules + "</rules><components></components><templates></templates>"
				+ "<deployobjects></deployobjects><shortcuts></shortcuts><folders></folders><functions></functions>"
				+ "</application>";
	}

	@Test
	public void mergesTheObjectsOfEachSectionIntoTheFirstExport() {
		// The second export has no variables and the third pads its rule with spaces, so an empty
		// section adds nothing and the spaces around a rule are dropped.
		XMLMerge merge = new XMLMerge(new String[] { export("<rule name=\"A\"/>", "<variable name=\"v1\"/>"),
				export("<rule name=\"B\"/>", ""), export("  <rule name=\"C\"/>  ", "<variable name=\"v2\"/>") });
		merge.merge();
		assertEquals(export("<rule name=\"A\"/><rule name=\"B\"/><rule name=\"C\"/>",
				"<variable name=\"v1\"/><variable name=\"v2\"/>"), merge.toString());
	}
}
