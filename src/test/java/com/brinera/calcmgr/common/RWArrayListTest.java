package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stack of an ObjectCache: it holds at most maxSize objects and hands them out from the end. */
public class RWArrayListTest {

	@Test
	public void addStopsAtMaxSizeAndRemoveEndTakesTheLast() {
		RWArrayList<String> stack = new RWArrayList<String>(2);
		assertTrue(stack.add("a", 2));
		assertTrue(stack.add("b", 2));
		assertFalse(stack.add("c", 2));
		assertEquals(2, stack.size());

		assertEquals("b", stack.removeEnd());
		assertEquals("a", stack.removeEnd());
		assertNull(stack.removeEnd());
	}
}
