package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/** Job 17 (localise / templatise XML): attributes copied into CProperties are written back in their order. */
public class CPropertiesTest {

	@Test
	public void keysComeBackInTheOrderTheyWereSet() {
		CProperties p = new CProperties();
		p.setProperty("name", "Rule1");
		p.setProperty("type", "rule");
		p.setProperty("application", "PlanApp");
		p.setProperty("plantype", "Plan1");
		p.remove("type");
		p.setProperty("name", "Rule2");

		assertEquals("[name, application, plantype]", p.keySet().toString());
		assertEquals("[name, application, plantype]", Collections.list(p.keys()).toString());
		Properties copy = (Properties) p.clone();
		copy.setProperty("type", "rule");
		assertEquals("[name, application, plantype, type]", new ArrayList<Object>(copy.keySet()).toString());
		assertEquals("[name, application, plantype]", p.keySet().toString());
	}
}
