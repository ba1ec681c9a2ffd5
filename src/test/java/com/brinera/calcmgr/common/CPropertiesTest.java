package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/** Localising and templatising XML: attributes copied into CProperties are written back in their order. */
public class CPropertiesTest {

	@Test
	public void keysComeBackInTheOrderTheyWereSet() {
		CProperties p = new CProperties();
		p.setProperty("name", "Rule1");
		p.setProperty("type", "rule");
		p.setProperty("application", "PlanApp");
		p.setProperty("plantype", "Plan1");
		// Setting an existing key again replaces its value but keeps its first place, so name
		// stays first and the list has four keys.
		p.setProperty("name", "Rule2");

		// Both the key set and the enumeration from keys keep the insertion order.
		assertEquals("[name, type, application, plantype]", p.keySet().toString());
		assertEquals("[name, type, application, plantype]", Collections.list(p.keys()).toString());
	}
}
