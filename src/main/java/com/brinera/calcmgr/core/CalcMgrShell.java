package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.ConfigurationManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The command-line program. It starts the server in the order the code needs (settings, the EPM registry,
 * ConfigurationManager.initServer, which runs CalcMgrServer.initStartup, then a session signed on through CSS and
 * its services) and runs typed commands, one per job, from its arguments or from standard input.
 *
 * <pre>
 * java com.brinera.calcmgr.core.CalcMgrShell [-config file.properties] [-repository dir] -user name -password pw [command words...]
 * </pre>
 */
public class CalcMgrShell {

	/** A typed command; args are the words after the command's name. */
	public interface Command {
		void run(CalcMgrShell shell, String[] args) throws Exception;
	}

	/**
	 * A TreeMap, so help lists the commands in name order. A later addCommand with the same name
	 * replaces the earlier one.
	 */
	private final Map<String, Command> commands = new TreeMap<String, Command>();
	private final Map<String, String> usages = new TreeMap<String, String>();
	private final PrintStream out;
	private CalcMgrSession session = null;
	private boolean running = true;
	private boolean failed = false;

	public CalcMgrShell(PrintStream out) {
		this.out = out;
		// help and quit are registered before the command groups, so a group that adds the same
		// name replaces them.
		addCommand("help", "help: lists the commands", new Command() {
			public void run(CalcMgrShell shell, String[] args) {
				for (String usage : usages.values()) {
					shell.getOut().println("  " + usage);
				}
			}
		});
		addCommand("quit", "quit: signs off and shuts the server down", new Command() {
			public void run(CalcMgrShell shell, String[] args) {
				shell.stop();
			}
		});
		RepositoryCommands.register(this);
		ScriptCommands.register(this);
		ImportCommands.register(this);
		DeployCommands.register(this);
		EssbaseCommands.register(this);
		UtilityCommands.register(this);
	}

	public void addCommand(String name, String usage, Command command) {
		commands.put(name, command);
		usages.put(name, usage);
	}

	public PrintStream getOut() {
		return out;
	}

	public CalcMgrSession getSession() {
		return session;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Starts the server with the given settings (added to CalcMgrConfig.properties) and signs the user on.
	 */
	public void start(Properties settings, String user, String password) throws Exception {
		// If signing on fails, the server that was just started is shut down before the failure is
		// passed on.
		ConfigurationManager.initServer(settings);
		try {
			session = CalcMgrSessionManager.createSession(user, password);
		} catch (Exception e) {
			ShutdownManager.shutDown();
			throw e;
		}
	}

	/**
	 * Signs off and shuts the server down.
	 */
	public void stop() {
		// Cleared first, so the input loop in main ends after quit.
		running = false;
		if (session != null) {
			session.logOff();
			// Cleared so a second stop does not log the same session off again.
			session = null;
		}
		ShutdownManager.shutDown();
	}

	/**
	 * Runs one command line. A failure prints the code's own message and keeps the program running.
	 *
	 * @return false when the command is not known
	 */
	public boolean execute(String line) {
		String[] words = split(line);
		if (words.length == 0) {
			return true;
		}
		Command command = commands.get(words[0]);
		if (command == null) {
			out.println("Unknown command: " + words[0] + " (help lists the commands)");
			return false;
		}
		String[] args = new String[words.length - 1];
		System.arraycopy(words, 1, args, 0, args.length);
		try {
			command.run(this, args);
		} catch (Throwable t) {
			// Stays set for the rest of the run. main reads it only to choose the exit status of a
			// single command given as arguments.
			failed = true;
			out.println("Error: " + (t.getMessage() != null ? t.getMessage() : t.toString()));
		}
		return true;
	}

	/**
	 * Refuses the arguments of a command when the condition does not hold, with the command's usage (the part before
	 * its description).
	 */
	static void check(boolean condition, String usage) {
		if (!condition) {
			// The usage is cut at its first ": ", so "help: lists the commands" gives "usage:
			// help".
			int description = usage.indexOf(": ");
			throw new IllegalArgumentException("usage: " + (description > 0 ? usage.substring(0, description) : usage));
		}
	}

	/**
	 * Splits a command line into words; double quotes keep a word with blanks together.
	 */
	public static String[] split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// A quote toggles quoting and starts a word even when nothing follows, so "" yields an
			// empty word. With an unclosed quote the rest of the line is one word.
			if (c == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (Character.isWhitespace(c) && !quoted) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words.toArray(new String[words.size()]);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		String user = null, password = null;
		StringBuilder command = new StringBuilder();
		// Options may appear anywhere. Later ones override earlier ones, so -repository after
		// -config wins over the file's value. An option with no value after it becomes a command
		// word.
		for (int i = 0; i < args.length; i++) {
			if ("-config".equals(args[i]) && i + 1 < args.length) {
				InputStream in = new FileInputStream(args[++i]);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} else if ("-repository".equals(args[i]) && i + 1 < args.length) {
				settings.setProperty(CalcMgrServer.REPOSITORY_DIR, args[++i]);
			} else if ("-user".equals(args[i]) && i + 1 < args.length) {
				user = args[++i];
			} else if ("-password".equals(args[i]) && i + 1 < args.length) {
				password = args[++i];
			} else {
				// A word holding a blank is put back in quotes so split keeps it as one word.
				command.append(args[i].indexOf(' ') >= 0 ? '"' + args[i] + '"' : args[i]).append(' ');
			}
		}
		if (user == null || password == null) {
			System.err.println("usage: CalcMgrShell [-config file] [-repository dir] -user name -password pw [command]");
			System.exit(2);
		}
		CalcMgrShell shell = new CalcMgrShell(System.out);
		shell.start(settings, user, password);
		int status = 0;
		if (command.length() > 0) {
			// Exit status 1 for an unknown or failed command given as arguments. The interactive
			// loop always ends with 0.
			if (!shell.execute(command.toString()) || shell.failed) {
				status = 1;
			}
		} else {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			System.out.print("calcmgr> ");
			System.out.flush();
			while (shell.isRunning() && (line = in.readLine()) != null) {
				shell.execute(line);
				if (shell.isRunning()) {
					System.out.print("calcmgr> ");
					System.out.flush();
				}
			}
		}
		// After quit the server is already shut down.
		if (shell.isRunning()) {
			shell.stop();
		}
		System.exit(status);
	}
}
