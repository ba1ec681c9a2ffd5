package com.brinera.calcmgr.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Debugging a rule with a shared script component: the debugger reports each tile by its key on the rule map, the
 * tile of the shared component (a reference) too.
 */
public class RuleMapBuilderTest {

	@Test
	public void theTileOfASharedComponentIsKeyedByItsPlaceOnTheMap() throws Exception {
		String out = ShellFixture.run("debug-rule CalcRevenue PlanApp Plan1");
		// The debug script marks the shared component with the listener's return address and its
		// map key x0y11.
		assertTrue(out, out.contains(" \"" + DebugListener.getListener().getReturnAddress() + "\" x0y11;\nAGG ("));
		// count = 1: that tile ran once.
		assertTrue(out, out.contains("key = \"x0y11\" count = 1 time = "));
	}
}
