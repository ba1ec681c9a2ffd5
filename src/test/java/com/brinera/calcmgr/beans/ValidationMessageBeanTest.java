package com.brinera.calcmgr.beans;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 22 (validate on Planning): the line number and text of one message of the status XML. */
public class ValidationMessageBeanTest {

	@Test
	public void lineNumberIsReadLeniently() {
		ValidationMessageBean bean = new ValidationMessageBean(-1, "Rule1", "Rule");
		bean.setLineNumber(" 12 ");
		assertEquals(12, bean.getLineNumber());
		bean.setLineNumber(null);
		assertEquals(-1, bean.getLineNumber());
		bean.setLineNumber("n/a");
		assertEquals(-1, bean.getLineNumber());
	}

	@Test
	public void textNamesTheObjectAndItsMessage() {
		ValidationMessageBean bean = new ValidationMessageBean(-1, "Rule1", "Rule");
		bean.setApplication("PlanApp");
		bean.setPlanType("Plan1");
		bean.setMessage("Unknown member Jann");
		assertEquals("Rule Rule1 (PlanApp.Plan1): Unknown member Jann", bean.toString());
		assertEquals("Syntax error", new ValidationMessageBean("Syntax error").toString());
	}
}
