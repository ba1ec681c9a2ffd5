package com.brinera.calcmgr.common.cdf;

import com.brinera.calcmgr.common.SimpleLogger;
import com.brinera.essbase.calculator.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a maxl script in a temp file 
 */
public class MaxLScriptFunction extends MaxLFunctions {

    /**
     * One Mega Byte = 2 raised to the power of 20
     */
    public static final int ONEMB = 1 << 20; 

    /**
     * Executes a maxl command script as a cdf command.
     * This function is invoked by the cdf.
     * @param ctx the source Calculator context
     * @param arguments an array of strings that are put together by the cdf using the formula ${Command} ${arg1} ${arg2} ... 
     * An element of the array can be in the format of logfile={MaxL log file name}
     */
    public static void main(Context ctx,String[] arguments) {
        // Null or empty arguments do nothing. The script runs in the caller's thread.
        if (arguments == null || arguments.length == 0) return;
        MaxLScriptShell shell = new MaxLScriptShell(null, arguments);
        shell.run();
    }
	
    /**
     * Executes commands from an in-line maxl script to the essbase server
     * @param args an array of strings that represent the maxl script.
     */
    public static void main(String[] args) {
        // Errors are only printed, and the exit status is always 0.
        try{
            main(null, args);
        } catch(Throwable t){t.printStackTrace();}
        // Exiting also ends any stream-draining threads still running.
        System.exit(0);
    }
	
    /**
     * Executes an in-line maxl script as a cdf command.
     * @param privateKey private key
     * @param arguments an array of strings that are put together by the cdf using the formula ${Command} ${arg1} ${arg2} ... 
     */
    public static void runMaxLScript(String privateKey, String[] arguments) throws Exception{
        MaxLScriptShell shell = new MaxLScriptShell(privateKey, arguments);
        shell.run();
    }

    /**
     * The maxL shell execution code
     */
    static class MaxLScriptShell extends MaxLShell {

        private File tempFile;
        private String script;
        private SimpleLogger logger;
        String[] arguments;

        /**
         * ctor 
         * @param privateKey
         * @param arguments
         */
        public MaxLScriptShell(String privateKey,String[] arguments){
            // All parsing happens here, so the script, key and logger are fixed when the shell is
            // built.
            scanArgs(privateKey, arguments);
        }

        /**
         * Gets the script file name
         * @return String the file the script is contained in
         * @throws IOException
         */
        private String getScriptFile() throws IOException {
            // A temp file named calc*.mxl is created only when a script was built, and run()
            // deletes it when it finishes, even on failure.
            if (script != null) {
                // Get the temp script file
                tempFile = File.createTempFile("calc", ".mxl");
                writeFile(script, tempFile.getAbsolutePath(), null);
                return tempFile.getAbsolutePath();
            }
            return null;
        }

        /**
         * A null encoding writes with the platform default through FileWriter. An empty string
         * produces an empty file.
         */
        private static void writeFile(String s, String filename, String encoding) throws IOException {
            Writer w = null;
            if (encoding != null) {
                w = new OutputStreamWriter(new FileOutputStream(filename), encoding);
            } else {
                w = new FileWriter(filename);
            }
            try {
                // Copies in chunks of up to 1,048,576 chars; a 2,500,000-char script takes three
                // writes.
                char[] buf = new char[ONEMB];
                for (int pos = 0, len = s.length(); len > 0;) {
                    int c = Math.min(len, buf.length);
                    s.getChars(pos, pos + c, buf, 0);
                    w.write(buf, 0, c);
                    len -= c;
                    pos += c;
                }
            } finally {
                close(w);
            }
        }

        /**
         * scans all the arguments. If the argument is a maxl script then script is built.
         * 
         * @param privateKey
         *            a key that is passed onto the essmsh command as a -D
         *            argument.
         * @param arguments
         *            the arguments to scan.
         */
        private void scanArgs(String privateKey, String[] arguments) {
            // Arguments up to and including "exit" become script statements, each ending in ";"
            // and joined by newlines. Later arguments fill $1, $2 and so on. For example,
            // {"display user $1", "exit", "admin"} gives "display user admin;\nexit;".
            int j = 0;
            String e;
            ArrayList<String> ar = new ArrayList<String>();
            boolean bDone = false, mdx = false;
            if (privateKey != null && privateKey.trim().length() > 0){
                this.privateKey = privateKey;
            }

            for (int i = 0; i < arguments.length; ++i) {
                e = arguments[i];
                int k;
                // logfile= arguments are counted in j, so "-D" is still recognised when it follows
                // them.
                if (e.toLowerCase().startsWith("logfile") && (k = e.indexOf('=')) > 0) {
                    logger = new SimpleLogger(e.substring(k + 1));
                    j++;
                } else {
                    // "-D" is only treated as an option when it is the first argument after the
                    // logfile entries. Its value is used only if no key was passed to the
                    // constructor.
                    if (i == j && "-D".equals(e)) {
                        if(this.privateKey == null){
                            this.privateKey = arguments[++i];
                            continue;
                        }
                        i++;
                    }
                    // "mdx=true" turns on bracket quoting of values inside crossjoin calls and
                    // adds nothing to the script.
                    if (e.toLowerCase().startsWith("mdx")) {
                        k = e.indexOf('=');
                        if (k > 0) {
                            mdx = "true".equalsIgnoreCase(e.substring(k + 1).trim());
                            continue;
                        }
                    }
                    if (bDone) {
                        ar.add(e);
                    } else {
                        e = checkDQuotes(e);
                        if (script == null) {
                            script = e;
                        } else {
                            script = script + "\n";
                            script = script + checkDQuotes(e);
                        }
                        script = script + ";";
                        // The match is exact apart from case; " exit" with a space does not end
                        // the script.
                        if (e.toLowerCase().equals("exit")) {
                            bDone = true;
                        }
                    }
                }
            }

            if (ar.size() > 0) {
                // Replaces from the highest index down so $1 never matches inside $10. Going
                // upward would turn "$10" into the first value followed by "0".
                for (int i = ar.size() - 1; i >= 0; --i) {
                    e = ar.get(i);
                    if (mdx) {
                        // Inside crossjoin calls the placeholder gets the bracketed list first;
                        // the plain pass below then fills the remaining occurrences.
                        script = MDXReplace(script, "\\$" + String.valueOf(i + 1), e);
                    }
                    // quoteReplacement keeps any '$' or '\' in a value literal.
                    script = script.replaceAll("\\$" + String.valueOf(i + 1), Matcher.quoteReplacement(e));
                }
            }
        }

        /**
         * Wraps each comma-separated item in brackets and strips double quotes unless it already
         * starts with '['. For example, Jan,"Feb",[Mar] gives [Jan],[Feb],[Mar].
         */
        private String getMDXReplaceText(String repText) {
            String[] repArgs = repText.split(",");
            repText = "";
            for (int i = 0; i < repArgs.length; i++) {
                if (!repArgs[i].startsWith("[")) {
                    repArgs[i] = "[" + repArgs[i].replaceAll("\"", "") + "]";
                }
                if (repText.length() == 0) {
                    repText = repArgs[i];
                } else {
                    repText += "," + repArgs[i];                    		
                }
            }
            return repText;
        }

        /**
         * For each crossjoin match, scans to its balanced closing parenthesis, ignoring
         * parentheses inside quotes, and replaces repPoint only inside that span. If there is no
         * closing parenthesis, the span runs to the end. Text between calls is copied unchanged,
         * and repPoint is a regex.
         */
        private String MDXReplace(String script, String repPoint, String repText) {
            StringBuilder sb;
            sb = new StringBuilder();
            String crossJoin = "crossjoin";
            Pattern p = Pattern.compile(crossJoin, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(script);
            if (!m.find()) {
                return script;
            }
            repText = getMDXReplaceText(repText);
            do {
                int idx = m.start(), len;
                sb.append(script.substring(0, idx));
                boolean SQuote = false, DQuote = false;
                int openCount = 0;
                script = script.substring(idx);
                for (len = 0; len < script.length(); len++) {
                    char c = script.charAt(len);
                    if (DQuote) {
                        if (c == '\"') {
                            DQuote = false;
                        }
                    } else if (SQuote) {
                        if (c == '\'') {
                            SQuote = false;
                        }
                    } else if (c == '\"') {
                        DQuote = true;
                    } else if (c == '\'') {
                        SQuote = true;
                    } else if (c == '(') {
                        openCount++;
                    } else if (c == ')') {
                        openCount--;
                        // Stops after the first parenthesis that closes the outermost group, so
                        // nested calls stay inside one span.
                        if (openCount == 0) {
                            len++;
                            break;
                        }
                    }
                }
                String crossjoinText = script.substring(0, len);
                sb.append(crossjoinText.replaceAll(repPoint, Matcher.quoteReplacement(repText)));
                script = script.substring(len);
                m = p.matcher(script);
            } while (m.find());
            if (script.length() > 0) {
                sb.append(script);
            }
            return sb.toString();
        }

        /**
         * "&quot&" becomes a double quote and "&scolon&" a semicolon, so an argument can carry
         * either character in escaped form.
         */
        private static String checkDQuotes(String s) {
            return s.replaceAll("&quot&", "\"").replaceAll("&scolon&", ";");
        }
	
        @Override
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
                // The script file goes between "-D" and the key, matching essmsh's expected order.
                ar.add(getScriptFile());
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
                        logger.print(str.equals(privateKey) ? "****" : str);
                        logger.print(" ");
                    }
                    logger.println("");
                }
                child = Runtime.getRuntime().exec(cmdArray, null, null);
                writeStream(child.getOutputStream(), null);

                //Consume the child process stdout and stderr to avoid potential memory leak.
                new StreamGobbler(child.getInputStream(), logger).start();
                new StreamGobbler(child.getErrorStream(), logger).start();

                // Get the exit value of child
                try {
                    int exitValue = child.waitFor();
                    if (exitValue != 0 && logger != null) {
                        logger.println(SHELL_NAME + " exited with a status code: " + exitValue);
                    }
                } catch (Throwable t) {
                    if (logger != null) {
                        logger.logStackTrace(t);
                    }
                } finally {
                    Thread.interrupted(); child.destroy();
                }
            } catch (Throwable t) {
                if (logger != null) {
                    logger.logStackTrace(t);
                }
            } finally {
                if (tempFile != null) {
                    // The temp script is removed whether essmsh succeeded or not.
                    tempFile.delete();
                }
                if (logger != null) {
                    try {
                        logger.close();
                    } catch (Throwable t) {}
                }
            }
        }
    }
}
