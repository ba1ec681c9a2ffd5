package com.brinera.calcmgr.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the program signs on through the stand-ins and runs typed commands. */
public class CalcMgrShellTest {

	@Test
	public void startsSignedOnAndListsItsCommands() throws Exception {
		assertTrue(ShellFixture.shell().getSession().getUserToken() != null);
		String help = ShellFixture.run("help");
		assertTrue(help, help.contains("quit"));
		assertTrue(ShellFixture.run("nosuchcommand").contains("Unknown command: nosuchcommand"));
	}
}
