package com.brinera.calcmgr.core;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import webtier.WebTierServer;

/**
 * One program per test JVM, started as the README starts it (the stand-ins, user admin), whose commands the job
 * tests run and whose printed output they read. The Planning/HFM web-tier stand-in runs on a free loopback port.
 */
public final class ShellFixture {

	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private static CalcMgrShell shell = null;
	private static WebTierServer webTier = null;

	private ShellFixture() {
	}

	public static synchronized CalcMgrShell shell() throws Exception {
		if (shell == null) {
			webTier = WebTierServer.start(0);
			System.setProperty("WEBTIER_PORT", String.valueOf(webTier.getPort()));
			CalcMgrShell started = new CalcMgrShell(new PrintStream(output, true, "UTF-8"));
			started.start(new Properties(), "admin", "password");
			shell = started;
		}
		return shell;
	}

	/**
	 * Runs one command line and returns what it printed.
	 */
	public static synchronized String run(String line) throws Exception {
		shell();
		output.reset();
		shell.execute(line);
		return text();
	}

	private static String text() throws UnsupportedEncodingException {
		return output.toString("UTF-8");
	}
}
