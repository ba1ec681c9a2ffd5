package com.brinera.calcmgr.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Properties;

import webtier.WebTierServer;

/**
 * One program per test JVM, started as the README starts it (the stand-ins, user admin), whose commands the job
 * tests run and whose printed output they read. The Planning/HFM web-tier stand-in runs on a free loopback port;
 * the repository is a fresh temporary copy of sample/repository.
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
			// The port is published before the shell starts so that it finds this JVM's web tier;
			// port 0 lets the server pick a free one.
			System.setProperty("WEBTIER_PORT", String.valueOf(webTier.getPort()));
			Properties settings = new Properties();
			settings.setProperty(CalcMgrServer.REPOSITORY_DIR, copySample().getPath());
			CalcMgrShell started = new CalcMgrShell(new PrintStream(output, true, "UTF-8"));
			started.start(settings, "admin", "password");
			// The field is set only after start returns, so a start that throws leaves shell null
			// and the next call starts again.
			shell = started;
		}
		return shell;
	}

	private static File copySample() throws IOException {
		final File folder = Files.createTempDirectory("calcmgr-repository").toFile();
		for (File file : new File("sample/repository").listFiles()) {
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
		}
		// Files are deleted before the folder because File.delete does not remove a folder that
		// still has entries.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				for (File file : folder.listFiles()) {
					file.delete();
				}
				folder.delete();
			}
		});
		return folder;
	}

	/**
	 * Runs one command line and returns what it printed.
	 */
	public static synchronized String run(String line) throws Exception {
		shell();
		// Cleared before each command so that the result holds only this command's output; both
		// methods lock the class, so commands never interleave.
		output.reset();
		shell.execute(line);
		return text();
	}

	private static String text() throws UnsupportedEncodingException {
		return output.toString("UTF-8");
	}
}
