package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Find and replace in objects and the name filter of the views: what a TextFilter matches and replaces. */
public class TextFilterTest {

	/**
	 * compareTo returns 0 for a match and -1 otherwise; the third argument makes the match ignore
	 * case.
	 */
	@Test
	public void matchesByModeAndCase() {
		String name = "Allocate Revenue";
		assertEquals(0, new TextFilter("revenue", TextFilter.CONTAINS, true).compareTo(name));
		assertEquals(-1, new TextFilter("revenue", TextFilter.CONTAINS, false).compareTo(name));
		assertEquals(0, new TextFilter("alloc", TextFilter.STARTS_WITH, true).compareTo(name));
		assertEquals(-1, new TextFilter("Revenue", TextFilter.STARTS_WITH, false).compareTo(name));
		assertEquals(0, new TextFilter("Revenue", TextFilter.ENDS_WITH, false).compareTo(name));
		// EQUALS needs the whole text; a matching prefix is not enough.
		assertEquals(-1, new TextFilter("Allocate", TextFilter.EQUALS, false).compareTo(name));
		assertEquals(0, new TextFilter("allocate revenue", TextFilter.EQUALS, true).compareTo(name));
		// a view filter without text lets every object pass; there is nothing to find in no text
		assertEquals(0, new TextFilter(null, 4, true).compareTo(name));
		assertEquals(-1, new TextFilter("a", 4, true).compareTo(null));
	}

	@Test
	public void replacesTheFirstOrEveryMatch() {
		String script = "FIX(\"Jan\") \"jan\"->\"Sales\" = \"JAN\"; ENDFIX";
		TextFilter filter = new TextFilter("jan", TextFilter.CONTAINS, true);
		// With false only the first match in the text is replaced; with true every match is, in
		// any case, while "Sales" stays.
		assertEquals("FIX(\"Feb\") \"jan\"->\"Sales\" = \"JAN\"; ENDFIX", filter.replaceText(script, "Feb", false));
		assertEquals("FIX(\"Feb\") \"Feb\"->\"Sales\" = \"Feb\"; ENDFIX", filter.replaceText(script, "Feb", true));
		// an anchored mode replaces only at its end of the text
		assertEquals("Budget Revenue", new TextFilter("Allocate", TextFilter.STARTS_WITH, false).replaceText("Allocate Revenue", "Budget", true));
		// The text does not end with Allocate, so nothing changes even with replace-all.
		assertEquals("Allocate Revenue", new TextFilter("Allocate", TextFilter.ENDS_WITH, false).replaceText("Allocate Revenue", "Budget", true));
	}
}
