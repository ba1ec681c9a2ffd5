package com.brinera.calcmgr.common.cdf;

import com.brinera.calcmgr.common.SimpleLogger;
import com.brinera.essbase.calculator.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Core classes used by the MaxLFunctions
 * This class is used via the CDF to execute maxL scripts as a cdf command. 
 */
public class MaxLFunctions {
	
	static final String UTF8 = "UTF-8";
	/**
	 * Launched by name with no directory, so essmsh must be found on the PATH of the server
	 * process.
	 */
	static final String SHELL_NAME = "essmsh";
	
	/**
	 * Executes a simple maxl command script as a cdf command.
	 * This function is invoked by the cdf.
	 * @param ctx the source Calculator context
	 * @param arguments an array of strings that are put together by the cdf using the formula ${Command} ${arg1} ${arg2} ... 
	 */
	public static void main(Context ctx, String[] arguments) {
		SimpleLogger logger = null;
		if (arguments != null && arguments.length > 0) {
			String matxlog = arguments[0];
			// Any first argument starting with "logfile" is dropped, even one without '=', which
			// then leaves no logger.
			if (matxlog.toLowerCase().startsWith("logfile")) {
				int i = matxlog.indexOf('=');
				if (i > 0) {
					String maxllogFileName = matxlog.substring(i + 1);
					logger = new SimpleLogger(maxllogFileName);
				}
				// remove the first argument
				String[] r = new String[arguments.length - 1];
				System.arraycopy(arguments, 1, r, 0, arguments.length - 1);
				arguments = r;
			}

		}

		if (arguments != null && arguments.length > 0) {
			boolean bAsynch = false;
			// An optional leading flag: "true" or "yes" runs on a new thread and returns at once,
			// and "false" is consumed and runs inline. "no" is not recognised and stays as a MaxL
			// argument.
			if ("true".equalsIgnoreCase(arguments[0])
					|| "yes".equalsIgnoreCase(arguments[0])
					|| "false".equalsIgnoreCase(arguments[0])) {
				//this is for being Asynchronous
				bAsynch = isAsynchronous(arguments[0]);

				// remove the first argument
				String[] r = new String[arguments.length - 1];
				System.arraycopy(arguments, 1, r, 0, arguments.length - 1);
				arguments = r;
			}

			// No script file or private key is set here; the remaining arguments go straight to
			// essmsh.
			MaxLShell shell = new MaxLShell(arguments, null, null, logger);
			if (bAsynch) {
				shell.start();
			} else {
				// run() executes in the caller's thread and blocks until essmsh exits.
				shell.run();
			}
		}
	}

	/**
	 * Converts an integer to a string
	 * 
	 * @param num
	 *            the integer.
	 * @return the num converted to a string.
	 * @throws Exception 
	 */
	public static String integerToString(int num) throws Exception{
		return String.valueOf(num);
	}

	/**
	 * Converts a double to a string
	 * 
	 * @param num
	 *            the double.
	 * @return the num converted to a string.
	 * @throws Exception 
	 */
	public static String doubleToString(double num) throws Exception{
		return String.valueOf(num);
	}
	
	/**
	 * Writes strings to StringBuilder object using the separator string between each given string
	 * 
	 * @param strings
	 *            the array of strings.
	 * @param sep 
	 * 			  separator string
	 * @return Strings converted to a string.
	 * @throws Exception 
	 */
	public static String stringsToString(String[] strings, String sep) throws Exception{
		// A null or empty array gives "". For example, {"a","b"} with "|" gives "a|b".
		StringBuilder sb = new StringBuilder();
		if (strings != null && strings.length > 0) {
			for (int i = 0; i < strings.length; i++) {
				if (i != 0) {
					sb.append(sep);
				}
				sb.append(strings[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Executes a maxL file using Essbase's essmsh
	 * 
	 * @param privateKey
	 *            the private key.
	 * @param MaxLFileName
	 *            maxL script file to execute.
	 * @param runArgs
	 *            maxL arguments.
	 * @param asynchronous
	 *            boolean flag, true if the command should not wait for
	 *            execution to finish, false if it should.
	 * @throws Exception
	 */
	public static void runMaxLEnFile(String privateKey, String MaxLFileName,
			String[] runArgs, String asynchronous) throws Exception {
		//this is for being Asynchronous
		MaxLShell shell = new MaxLShell(runArgs, MaxLFileName, privateKey,
				null);
		// Only "true" or "yes" (any case) runs asynchronously; any other value, including null,
		// blocks.
		if ("true".equalsIgnoreCase(asynchronous)
				|| "yes".equalsIgnoreCase(asynchronous)) {
			shell.start();
		} else {
			shell.run();
		}
	}

	/** Gobbles up the InputStream */
	static class StreamGobbler extends Thread {

		private InputStream theIS;
		private SimpleLogger logger;

		/**
		 * Default ctor
		 * 
		 * @param is
		 */
		public StreamGobbler(InputStream is, SimpleLogger logger) {
			theIS = is;
			this.logger = logger;
		}

		/**
		 * Start consuming...
		 */
		public void run() {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(theIS));
				for (String l;;) {
					l = br.readLine();
					if (l == null) {
						break;
					}
					if (logger != null) {
						logger.println(l);
					}
				}
			} catch (Throwable e) {
			} finally {
				close(br);
				close(theIS);
				theIS = null;
			}

		}
	}

	/**
	 * Accepts any object: null and types other than readers, writers and streams are ignored, and
	 * close errors are swallowed.
	 */
	static void close(Object streamClosable) {
		try {
			if (streamClosable instanceof Reader) {
				((Reader) streamClosable).close();
			} else if (streamClosable instanceof InputStream) {
				((InputStream) streamClosable).close();
			} else if (streamClosable instanceof OutputStream) {
				((OutputStream) streamClosable).close();
			} else if (streamClosable instanceof Writer) {
				((Writer) streamClosable).close();
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Checks to see if the given string is "true" or "yes" and returns 'true', 'false' otherwise
	 * @param bAsynch
	 * @return true if the bAsynch is set to either "true" or "yes". false otherwise.
	 */
	private static boolean isAsynchronous(String bAsynch){
		return "true".equalsIgnoreCase(bAsynch) || "yes".equalsIgnoreCase(bAsynch);
	}

	/**
	 * Generic class to run a maxl script
	 */
	static class MaxLShell extends Thread {

		String[] arguments;
		String privateKey;
		String fileName;
		SimpleLogger logger = null;

		MaxLShell() {
		}

		MaxLShell(String[] arguments, String filepath, 
				String privateKey, SimpleLogger logger) {
			this.arguments = arguments;
			this.privateKey = privateKey;
			this.fileName = filepath;
			this.logger = logger;
		}

		void setLogger(SimpleLogger logger) {
			this.logger = logger;
		}
		
		public void run() {
			Process child = null;
			try {
				// Build the command line
				ArrayList<String> ar = new ArrayList<String>();
				ar.add(SHELL_NAME);
				//-D is the option to set the private key
				if (privateKey != null && privateKey.length() != 0) {
					ar.add("-D");
				}
				if (fileName != null && fileName.length() != 0) {
					ar.add(fileName);
				}
				if (privateKey != null && privateKey.length() != 0) {
					ar.add(privateKey);
				}
				if (arguments != null) {
					for (String arg : arguments) {
						ar.add(arg);
					}
				}
				String[] cmdArray = ar.toArray(new String[ar.size()]);
				if(logger != null){
					for(String str : cmdArray){
						// Every token equal to the private key is logged as "****".
						logger.print(str.equals(privateKey) ? "****" : str);
						logger.print(" ");
					}
					logger.println("");
				}
				child = Runtime.getRuntime().exec(cmdArray, null, null);

				// With null arguments this writes nothing and just closes the child's stdin, so
				// essmsh reads end of input instead of waiting.
				writeStream(child.getOutputStream(), null);

				//Consume the child process stdout and stderr to avoid potential memory leak.
				new StreamGobbler(child.getInputStream(), logger).start();
				new StreamGobbler(child.getErrorStream(), logger).start();

				// Get the exit value of child
				try {
					// Blocks until essmsh ends; a non-zero status is only logged and never thrown.
					int exitValue = child.waitFor();
					if (exitValue != 0 && logger != null) {
						logger.println(SHELL_NAME
								+ " exited with a status code: " + exitValue);
					}
				} catch (Throwable t) {
					if (logger != null) {
						logger.logStackTrace(t);
					}
				} finally {
					// Clears any interrupt flag on this thread before destroying the finished
					// child.
					Thread.interrupted();
					child.destroy();
				}

			} catch (Throwable t) {
				if (logger != null) {
					logger.logStackTrace(t);
				}
			} finally {
				if (logger != null) {
					try {
						// The logger is closed after one run, so a shell instance logs a single
						// execution.
						logger.close();
					} catch (Throwable t) {
					}
				}
			}
		}

		/**
		 * Writes each argument as UTF-8 followed by a space, and always closes the stream
		 * afterwards.
		 */
		void writeStream(OutputStream out, String[] arguments) {
			try {
				if (arguments != null) {
					for (String argument : arguments) {
						out.write(argument.getBytes(UTF8));
						out.write(" ".getBytes());
					}
				}
			} catch (Throwable t) {
			} finally {
				close(out);
			}
		}
	}

}
