package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pool of SAX handlers: getSet takes the pooled handler of a registered class and leaves others alone. */
public class RWHashMapTest {

	@Test
	public void getSetSwapsOnlyRegisteredKeys() {
		RWHashMap<String, String> pool = new RWHashMap<String, String>();
		pool.put("registered", null);
		pool.put("registered", "handler");

		assertEquals("handler", pool.getSet("registered", null));
		assertNull(pool.getSet("registered", null));
		assertTrue(pool.containsKey("registered"));

		assertNull(pool.getSet("other", null));
		assertFalse(pool.containsKey("other"));
	}
}
