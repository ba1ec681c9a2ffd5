/*
 * Runs calculator-side machinery from the shell: each registered Command forwards to a static
 * helper that writes to the shell's PrintStream. runJava and callFunction both reach user code
 * through call, which invokes a static method by reflection and rethrows the target's own
 * exception so the shell shows the real failure. cdf and jobs reach Essbase through the shell's
 * session. jobs either dumps the job status manager, registers and starts an Essbase command
 * thread there, or polls one job until it ends and then removes it. printMBeans reads the platform
 * MBean server. The class keeps no state.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.Decrypt;
import com.brinera.calcmgr.common.Encrypt;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.interfaces.IJobThread;
import com.brinera.calcmgr.job.GenericJobMonitor;
import com.brinera.calcmgr.job.JobStatusManager;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.provider.essbase.CMMaxlResultSet;
import com.brinera.calcmgr.provider.essbase.CalcMgrCDF;
import com.brinera.calcmgr.provider.essbase.EssbaseCommandExecutionThread;
import com.brinera.calcmgr.provider.essbase.EssbaseProvider;
import com.brinera.essbase.calculator.Context;

import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * The commands of the program for the custom-defined functions and utility jobs (50-58).
 */
public class UtilityCommands {


	/**
	 * Only static members; no instances are made.
	 */
	private UtilityCommands() {
	}

	/**
	 * The helpers read args[0] as the first word after the command name, so each Command gets only
	 * those words.
	 */
	public static void register(CalcMgrShell shell) {
		shell.addCommand("runjava", "runjava <class> <args...>: calls the class's main(Context, String[]) as RUNJAVA of a calc script does, and prints the files the call wrote (jobs 50-54)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				runJava(shell.getOut(), args);
			}
		});
		shell.addCommand("cdf", "cdf list | maxl | register | call <@function> <args...>: the custom-defined functions of cdf.xml, their MaxL, their registration on the Essbase servers, a call as the calculator makes it (lists are comma-separated) (jobs 53, 55)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				cdf(shell, args);
			}
		});
		shell.addCommand("genkey", "genkey: makes a key for encrypt and decrypt (job 56)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				shell.getOut().println(Encrypt.generateKey());
			}
		});
		shell.addCommand("encrypt", "encrypt <key> <text>: encrypts a user or password for the arguments of MDXExport and MDXDataCopy (job 56)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				shell.getOut().println(Encrypt.encrypt(argument(args, 0, "a key"), argument(args, 1, "a text")));
			}
		});
		shell.addCommand("decrypt", "decrypt <key> <text>: decrypts what encrypt made (job 56)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				shell.getOut().println(Decrypt.decrypt(argument(args, 0, "a key"), argument(args, 1, "a text")));
			}
		});
		shell.addCommand("debug", "debug: listens on loopback for the debugger back-channel of DebugFunctions; prints the return address and the data posted to it since the last call (job 54)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				DebugListener listener = DebugListener.getListener();
				shell.getOut().println("Return address: " + listener.getReturnAddress());
				for (String xml : listener.takeReceived()) {
					shell.getOut().println(xml);
				}
			}
		});
		shell.addCommand("state", "state: prints the attributes of the registered MBeans, as a JMX console shows them (job 57)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				printMBeans(shell.getOut());
			}
		});
		shell.addCommand("jobs", "jobs [<key> | start <application> <database> <action> [params...]]: the jobs of the job status manager; follows one to its end; starts an Essbase command as a job (job 58)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				jobs(shell, args);
			}
		});
	}

	/**
	 * Returns args[index], or throws an IllegalArgumentException naming what is missing:
	 * argument(new String[] { "k" }, 1, "a text") throws "Give a text".
	 */
	private static String argument(String[] args, int index, String what) {
		if (args.length <= index) {
			throw new IllegalArgumentException("Give " + what);
		}
		return args[index];
	}

	/**
	 * The calculator's part of RUNJAVA: the class's main(Context, String[]) with the arguments that follow its name.
	 */
	private static void runJava(PrintStream out, String[] args) throws Exception {
		// getMethod finds only a public main(Context, String[]), and call invokes it with a null
		// target, so main must be static.
		Method main = Class.forName(argument(args, 0, "a class")).getMethod("main", Context.class, String[].class);
		String[] arguments = Arrays.copyOfRange(args, 1, args.length);
		// Start is truncated to whole seconds, e.g. 12345678 ms becomes 12345000. A file whose
		// modification time is held to the second still counts as written by this call.
		long start = System.currentTimeMillis() / 1000 * 1000;
		call(main, new Object[] { new Context(), arguments });
		out.println("RUNJAVA " + args[0] + " done");
		for (String argument : arguments) {
			// Each argument is read as a path with everything up to its first '=' dropped.
			// "out=/tmp/a.txt" gives /tmp/a.txt, and "/tmp/a.txt" has no '=' (-1 + 1 = 0), so it
			// stays whole. Only existing regular files modified since start are printed, as UTF-8.
			File file = new File(argument.substring(argument.indexOf('=') + 1));
			if (file.isFile() && file.lastModified() >= start) {
				out.println("--- " + file.getPath());
				out.println(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * A failure inside the method is rethrown as its own Exception. If the cause is an Error
	 * instead, the InvocationTargetException itself is thrown.
	 */
	private static Object call(Method method, Object[] arguments) throws Exception {
		try {
			return method.invoke(null, arguments);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private static void cdf(CalcMgrShell shell, String[] args) throws Exception {
		PrintStream out = shell.getOut();
		// "call" takes its function name from args[1] and passes the words from args[2] on as the
		// function's arguments.
		String action = argument(args, 0, "list, maxl, register or call");
		if (action.equals("list")) {
			for (CalcMgrCDF cdf : CalcMgrCDF.getCDFs()) {
				out.println(cdf.getCdfSpec() + " = " + cdf.getJavaSpec() + ": " + cdf.getComment());
			}
		} else if (action.equals("maxl")) {
			for (CalcMgrCDF cdf : CalcMgrCDF.getCDFs()) {
				out.println(cdf.toMAXL());
			}
		} else if (action.equals("register")) {
			// Every Essbase provider of the session is cast to EssbaseProvider. After registering,
			// the server's own function list from the MaxL "display function" is printed.
			for (IProvider provider : shell.getSession().getEssProviders()) {
				EssbaseProvider essbase = (EssbaseProvider) provider;
				out.println("Registered on " + essbase.getURL() + ": " + essbase.registerDebugCDF());
				CMMaxlResultSet functions = essbase.executeMaxl("display function", null);
				Object[][] rows = functions.getData();
				// The loop also skips the listing when getData returns null.
				for (int i = 0; rows != null && i < rows.length; i++) {
					// The result set's column index is treated as one-based, so 1 is subtracted to
					// index the row array.
					out.println("  " + rows[i][functions.getColumnIndex("function") - 1] + " = "
							+ rows[i][functions.getColumnIndex("java") - 1]);
				}
			}
		} else if (action.equals("call")) {
			out.println(callFunction(argument(args, 1, "a function"), Arrays.copyOfRange(args, 2, args.length)));
		} else {
			throw new IllegalArgumentException("Unknown cdf action " + action + ": give list, maxl, register or call");
		}
	}

	/**
	 * The calculator's part of a call of a registered function: its Java method, from the javaspec, with the
	 * arguments converted to the parameter types.
	 */
	private static String callFunction(String name, String[] args) throws Exception {
		// Names match ignoring case and the loop does not stop early, so if several entries share
		// a name the last one wins.
		CalcMgrCDF cdf = null;
		for (CalcMgrCDF each : CalcMgrCDF.getCDFs()) {
			if (each.getName().equalsIgnoreCase(name)) {
				cdf = each;
			}
		}
		if (cdf == null) {
			throw new IllegalArgumentException("No custom-defined function " + name + " in cdf.xml");
		}
		// The javaspec is split at its first '(' and last ')'. "pkg.Cls.sum(int,String[])" gives
		// qualified "pkg.Cls.sum" and types {"int", "String[]"}. The shell words must match that
		// count one for one.
		String spec = cdf.getJavaSpec();
		int open = spec.indexOf('(');
		String qualified = spec.substring(0, open);
		String[] types = spec.substring(open + 1, spec.lastIndexOf(')')).split(",");
		if (types.length != args.length) {
			throw new IllegalArgumentException(cdf.getCdfSpec() + " takes " + types.length + " arguments");
		}
		Class<?>[] classes = new Class<?>[types.length];
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			String type = types[i].trim();
			// Every argument is also split on commas, but only the two array types use the pieces.
			// "1.5,2" as double[] becomes {1.5, 2.0}, and a bad number throws
			// NumberFormatException.
			String[] list = args[i].split(",");
			if (type.equals("int")) {
				classes[i] = int.class;
				values[i] = Integer.valueOf(args[i]);
			} else if (type.equals("double")) {
				classes[i] = double.class;
				values[i] = Double.valueOf(args[i]);
			} else if (type.equals("boolean")) {
				classes[i] = boolean.class;
				values[i] = Boolean.valueOf(args[i]);
			} else if (type.equals("String[]")) {
				classes[i] = String[].class;
				values[i] = list;
			} else if (type.equals("double[]")) {
				double[] numbers = new double[list.length];
				for (int j = 0; j < list.length; j++) {
					numbers[j] = Double.parseDouble(list[j]);
				}
				classes[i] = double[].class;
				values[i] = numbers;
			} else {
				// Any type not named above is passed as the argument's text unchanged.
				classes[i] = String.class;
				values[i] = args[i];
			}
		}
		// The class is everything before the last dot and the method everything after it:
		// "pkg.Cls.sum" gives class pkg.Cls and method sum, which must be public.
		int dot = qualified.lastIndexOf('.');
		Method method = Class.forName(qualified.substring(0, dot)).getMethod(qualified.substring(dot + 1), classes);
		Object result = call(method, values);
		// Object arrays and double arrays print as "[1.5, 2.0]". Anything else goes through
		// String.valueOf, so a null result prints "null".
		if (result instanceof Object[]) {
			return Arrays.toString((Object[]) result);
		} else if (result instanceof double[]) {
			return Arrays.toString((double[]) result);
		}
		return String.valueOf(result);
	}

	private static void printMBeans(PrintStream out) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The pattern is BASE_TYPE_NAME followed by a wildcard. Copying into a TreeSet sorts the
		// names, since ObjectName is Comparable, so the output order does not vary between runs.
		for (ObjectName name : new TreeSet<ObjectName>(server.queryNames(new ObjectName(MBeansManager.BASE_TYPE_NAME + "*"), null))) {
			out.println(name);
			for (MBeanAttributeInfo attribute : server.getMBeanInfo(name).getAttributes()) {
				Object value;
				try {
					value = server.getAttribute(name, attribute.getName());
				} catch (Exception e) {
					// An attribute that cannot be read shows its exception's cause, or the
					// exception itself, and the listing goes on.
					value = e.getCause() != null ? e.getCause() : e;
				}
				out.println("  " + attribute.getName() + ": " + text(value));
			}
		}
	}

	/** an attribute's value: arrays one item a line, composite data as name=value pairs */
	private static String text(Object value) {
		// Each array item goes on its own line under a fixed four-space indent. Nested arrays
		// recurse but are not indented further.
		if (value instanceof Object[]) {
			StringBuilder items = new StringBuilder();
			for (Object item : (Object[]) value) {
				items.append("\n    ").append(text(item));
			}
			return items.toString();
		} else if (value instanceof CompositeData) {
			CompositeData data = (CompositeData) value;
			StringBuilder pairs = new StringBuilder();
			// Pairs follow the order of the composite type's key set.
			for (String key : data.getCompositeType().keySet()) {
				pairs.append(pairs.length() > 0 ? ", " : "").append(key).append('=').append(data.get(key));
			}
			return pairs.toString();
		}
		// stripTrailing removes trailing whitespace, so multi-line values do not leave blank
		// lines.
		return String.valueOf(value).stripTrailing();
	}

	private static void jobs(CalcMgrShell shell, String[] args) throws Exception {
		PrintStream out = shell.getOut();
		if (args.length == 0) {
			JobStatusManager.getCurrentState(out);
		} else if (args[0].equals("start")) {
			// Checking args[3] first guarantees args[1] and args[2] exist. The action is
			// upper-cased before valueOf, so its case does not matter, and an unknown name throws
			// IllegalArgumentException.
			EssbaseCommandExecutionThread.Action action = EssbaseCommandExecutionThread.Action.valueOf(argument(args, 3, "an action").toUpperCase());
			EssbaseProvider provider = EssbaseCommands.essbaseProvider(shell.getSession());
			EssbaseCommandExecutionThread thread = new EssbaseCommandExecutionThread(ResourceUtils.getLocale(), provider, args[1], args[2], action, Arrays.copyOfRange(args, 4, args.length));
			// The thread is registered before it starts, so the printed key already names it in
			// the status manager.
			String key = JobStatusManager.addStatusObject(thread);
			thread.start();
			out.println("Job " + key + " started: " + action + " on " + args[1] + "." + args[2]);
		} else {
			IJobThread thread = JobStatusManager.getThread(args[0]);
			if (thread == null) {
				throw new IllegalArgumentException("No job with the key " + args[0]);
			}
			GenericJobMonitor monitor = new GenericJobMonitor(out);
			// percent starts at -1, so the first reading always reaches the monitor. After that,
			// only changes are passed on.
			int percent = -1;
			String message = null;
			while (true) {
				// Completion is read before progress, so the pass that breaks still reports the
				// last percent and message. A Thread that died without being marked completed also
				// ends the wait.
				boolean completed = thread.isCompleted() || (thread instanceof Thread && !((Thread) thread).isAlive());
				if (thread.getPercentCompleted() != percent) {
					percent = thread.getPercentCompleted();
					monitor.setPercentCompleted(percent);
				}
				if (thread.getStatusMessage() != null && !thread.getStatusMessage().equals(message)) {
					message = thread.getStatusMessage();
					monitor.setStatusMessage(message);
				}
				if (completed) {
					break;
				}
				Thread.sleep(50);
			}
			out.println("Job " + args[0] + (thread.isSuccess() ? " succeeded" : " failed") + ", result: " + thread.getExecutionResult());
			// The job is removed once reported, so following the same key again throws "No job".
			JobStatusManager.removeStatusObject(args[0]);
		}
	}
}
