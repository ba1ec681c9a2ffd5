/*
 * Static string, regex, number-format, list-sorting and file-logging helpers that work on plain
 * strings, numbers and arrays. main logs one line through logText; log and logText each open a
 * SimpleLogger on the named file, write, then close it within the same call. The quote helpers all
 * route through the private quoteString and removeQuoteString. Several helpers swallow failures
 * and return "" or 0.0 instead of throwing. sortList and sortValues reorder the caller's array in
 * place and return that same array.
 */
package com.brinera.calcmgr.common.cdf;

import com.brinera.calcmgr.common.SimpleLogger;
import com.brinera.essbase.calculator.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringFunctions {

	final private static String DQUOTE = "\"";
	final private static String SQUOTE = "'";
	
	/**
	 * Needs more than two args: args[1] is the log file and args[2] the text, while args[0] is not
	 * read. A fourth arg equal to "true" in any case adds a timestamp, so {"x","calc.log","done"}
	 * writes "done" with no time.
	 */
	public static void main(Context ctx, String[] args) {
		if (args.length > 2) {
			boolean bShowTime = args.length > 3 && args[3].equalsIgnoreCase("true");
			logText(args[1], args[2], bShowTime);
		}
	}

	/**
	 * Repeats the whole padText until the length is reached, then trims overshoot from the padded
	 * side, but only for a pad longer than one character. For example, "7", 4, "ab", prepend gives
	 * "abab7" and then "bab7". With a multi-character pad, text already longer than length is cut
	 * too: "hello", 3, "ab", append gives "hel". An empty pad returns the text unchanged.
	 */
	public static String padText(String text, int length, String padText, boolean appendOrPrepend) {
		while (text.length() < length && !padText.isEmpty()) {
			if (appendOrPrepend) {
				text = text + padText;
			} else {
				text = padText + text;
			}
		}
		if (padText.length() > 1) {
			while (text.length() > length) {
				if (appendOrPrepend) {
					text = text.substring(0, text.length() - 1);
				} else {
					text = text.substring(1);
				}
			}
		}
		return text;
	}

	public static String removeDQuotes(String text) {
		return removeQuoteString(text, DQUOTE);
	}

	public static String removeSQuotes(String text) {
		return removeQuoteString(text, SQUOTE);
	}

	/**
	 * The reference check works because removeQuoteString returns the very same instance only when
	 * it removed nothing; every removal yields a different string.
	 */
	public static String removeQuotes(String text) {
		// First try for single quotes if fails then try double quote
		String ret = removeQuoteString(text, SQUOTE);
		if (ret == text) {
			ret = removeQuoteString(text, DQUOTE);
		}
		return ret;
	}

	public static String dQuote(String text) {
		return quoteString(text, DQUOTE);
	}

	public static String sQuote(String text) {
		return quoteString(text, SQUOTE);
	}


	public static String trim(String text) {
		return text.trim();
	}

	public static String toLower(String text) {
		return text.toLowerCase();
	}

	public static String toUpper(String text) {
		return text.toUpperCase();
	}
	
	/**
	 * find() succeeds on a match anywhere in the text, not only a whole-string match. The flag
	 * here means case-insensitive, which is the opposite sense of the flag in findFirst and
	 * findLast.
	 */
	public static boolean matches(String text, String expression, boolean caseInsensitive) {
		Pattern pattern = null;
		if (caseInsensitive == false) {
			pattern = Pattern.compile(expression);
		} else {
			pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		}
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}

	/**
	 * When nothing matches, the whole input is returned, so a caller cannot tell a miss from a
	 * match that spans the full text.
	 */
	public static String findFirst(String text, String expression, boolean caseSensitive) {
		Pattern pattern = null;
		if (caseSensitive) {
			pattern = Pattern.compile(expression);
		} else {
			pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		}
		Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			return text.substring(matcher.start(), matcher.end());
		}
		return text;
	}

	/**
	 * Walks every non-overlapping match and keeps the last one. For example, "a1b22" with \d+
	 * yields "22". With no match, the input is returned unchanged.
	 */
	public static String findLast(String text, String expression, boolean caseSensitive) {
		Pattern pattern = null;
		if (caseSensitive) {
			pattern = Pattern.compile(expression);
		} else {
			pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		}
		Matcher matcher = pattern.matcher(text);
		String result = null;
		if (matcher.find()) {
			do {
				result = text.substring(matcher.start(), matcher.end());
			} while (matcher.find());
			return result;
		}
		return text;
	}

	public static String replaceAll(String text, String expression, String replacement) {
		return text.replaceAll(expression, replacement);
	}

	public static String replaceFirst(String text, String expression, String replacement) {
		return text.replaceFirst(expression, replacement);
	}

	public static int length(String text) {
		return text.length();
	}

	public static String concat(String string, String string1) {
		return string.concat(string1);
	}

	/**
	 * A negative end means "to the end of the text". Any exception, such as a bad index or null
	 * text, yields "".
	 */
	public static String substring(String text, int begin, int end) {
		try {
			if (end >= 0) {
				return text.substring(begin, end);
			} else {
				return text.substring(begin);
			}
		} catch (Throwable th) {
			return "";
		}
	}

	public static boolean endsWith(String text, String suffix) {
		return text.endsWith(suffix);
	}

	public static boolean startsWith(String text, String suffix) {
		return text.startsWith(suffix);
	}
	
	/**
	 * Null or unparseable text yields 0.0, so a real zero cannot be told apart from a failure.
	 */
	public static double getDoubleFromString(String text) {
		try {
			return Double.parseDouble(text);
		} catch (Throwable th) {			
		}
		return 0.0;
	}

	/**
	 * Uses java.util.Formatter syntax, for example "%.2f" with 3.14159 gives "3.14".
	 */
	public static String formatDouble(String format, double value) {
		return String.format(format, value);
	}

	public static String decimalFormat(String format, double value) {
		DecimalFormat df = new DecimalFormat(format);
		return df.format(value);
	}
	
	public static String[] split(String text, String pattern) {
		return text.split(pattern);
	}

	/**
	 * A negative begin searches from the start instead of from that index.
	 */
	public static int indexOf(String text, String subText, int begin) {
		if (begin < 0) {
			return text.indexOf(subText);
		} else {
			return text.indexOf(subText, begin);
		}
	}

	/**
	 * Here begin is where the backward search starts; a negative begin searches from the end.
	 */
	public static int lastIndexOf(String text, String subText, int begin) {
		if (begin < 0) {
			return text.lastIndexOf(subText);
		} else {
			return text.lastIndexOf(subText, begin);
		}
	}

	/**
	 * Writes the pieces on one line, each followed by a space: the optional timestamp, the text,
	 * each string argument, then each number. For example, text "Total", {"A"}, {2.0} writes
	 * "Total A 2.0 ". Null or empty pieces are skipped, and the logger is closed even if a write
	 * throws.
	 */
	public static void log(String logFileName, String text, String[] srtArgs, double[] numArgs, boolean bShowTime) {
		SimpleLogger logger = new SimpleLogger(logFileName);
		try {
			DateFormat df = null;
			if (bShowTime) {
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			if (df != null) {
				logger.print(df.format(new Date()));
				logger.print(" ");
			}
			if ((text != null) && (text.isEmpty() == false)) {
				logger.print(text);
				logger.print(" ");
			}
			if ((srtArgs != null) && (srtArgs.length > 0)) {
				for (int i = 0; i < srtArgs.length; i++) {
					logger.print(srtArgs[i]);
					logger.print(" ");
				}
			}
			if ((numArgs != null) && (numArgs.length > 0)) {
				for (int i = 0; i < numArgs.length; i++) {
					logger.print(String.valueOf(numArgs[i]));
					logger.print(" ");
				}
			}
			logger.println("");
		} finally {
			logger.close();
		}
	}

	/**
	 * Writes an optional timestamp and the text as a single line, then closes the logger.
	 */
	public static void logText(String logFileName, String text, boolean bShowTime) {
		SimpleLogger logger = new SimpleLogger(logFileName);
		DateFormat df = null;
		if (bShowTime) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		if (df != null) {
			logger.print(df.format(new Date()));
			logger.print(" ");
		}
		logger.println(text);
		logger.close();
	}
	
	/**
	 * Null and the empty string count as equal to each other, so compare(null, "", false) is true.
	 * Two nulls are also equal.
	 */
	public static boolean compare(String text1, String text2, boolean caseInsensitive) {
		if (text1 == null && text2 == null) {
			return true;
		} else if (text1 == null) {
			return (text2.length() == 0);
		} else  if (text2 == null) {
			return (text1.length() == 0);
		}
		if (caseInsensitive) {
			return text1.equalsIgnoreCase(text2);
		} else {
			return text1.equals(text2);
		}
	}	

	public static int getListCount(String[] list) {
		return list != null ? list.length : 0;
	}

	/**
	 * A null list or an out-of-range index yields "" instead of an exception.
	 */
	public static String getListItem(String[] list, int index) {
		try {
			return list[index];
		} catch (Throwable e) {
			return "";
		}		
	}
	
	public static String[] sortList(String[] list, boolean caseSensitive, boolean ascending) {
		if (caseSensitive) {
			if (ascending) {
				Arrays.sort(list);
			} else {
				Arrays.sort(list, Collections.reverseOrder());
			}
		} else {
			Arrays.sort(list, new Comparator<String>() {
				public int compare(String s1, String s2) {
					if (ascending) {
						return s1.compareToIgnoreCase(s2);
					} else {
						return s2.compareToIgnoreCase(s1);
					}
				}
			});
		}
		return list;
	}

	/**
	 * Sorts ascending, then reverses by swapping pairs from both ends length/2 times, so the
	 * middle element of an odd-length array stays put. For example, {3,1,2} becomes {1,2,3} and
	 * then {3,2,1}.
	 */
	public static double[] sortValues(double[] values, boolean ascending) {
		Arrays.sort(values);
		if (!ascending) {
			int i = 0;
			int j = values.length - 1;
			int count = values.length / 2;
			int k = 0;
			while (k < count) {
				double temp = values[i];
				values[i] = values[j];
				values[j] = temp;
				i++;
				j--;
				k++;
			}
		}
		return values;
	}

	/**
	 * Sorts the two parallel arrays together in place with a pairwise exchange sort, swapping list
	 * entries alongside values so each name stays with its number. For example, list {a,b,c},
	 * values {5,9,1}, descending, returnCount 2 yields {b,a}. Mismatched lengths return the list
	 * untouched. A returnCount below 1 or at least the list length returns the whole sorted list;
	 * otherwise the first returnCount entries are copied into a new array.
	 */
	public static String[] sortAndReturn(String[] list, double[] values, int returnCount, boolean ascending) {
		if (values.length != list.length) {
			return list;
		}
		for (int i = 0; i < values.length; i++) {
			double valI = values[i];
			for (int j = i + 1; j < values.length; j++) {
				double valJ = values[j];
				if ((ascending && (valI > valJ)) || (!ascending && (valI < valJ))) {
					values[j] = valI;
					values[i] = valJ;
					valI = valJ;
					String temp = list[i];
					list[i] = list[j];
					list[j] = temp;
				}
			}
		}
		if (returnCount >= list.length || returnCount < 1)  {
			return list;
		}
		String[] result = new String[returnCount];
		System.arraycopy(list, 0, result, 0, returnCount);
		return result;
	}
	
	/**
	 * The arguments fill {0}, {1} and so on in the pattern.
	 */
	public static String messageFormat(String pattern, String[] arguments) {
		return MessageFormat.format(pattern, (Object[]) arguments);
	}

	/**
	 * Adds only the missing quote or quotes: "'abc" becomes "'abc'", "abc" becomes "'abc'". A lone
	 * quote character both starts and ends with the quote, so it is returned as is.
	 */
	private static String quoteString(String text, String quote) {
		if (text == null) {
			return text;
		}
		if (text.startsWith(quote)) {
			if (text.endsWith(quote)) {
				return text;
			} else {
				return text + quote;
			}
		} else if (text.endsWith(quote)) {
			return quote + text;
		} 
		return quote + text + quote;
	}

	/**
	 * Removes at most one quote from each end where one is present: "'abc'" becomes "abc", "abc'"
	 * becomes "abc". Null is returned as is.
	 */
	private static String removeQuoteString(String text, String quote) {
		if (text == null) {
			return text;
		}
		boolean first = text.startsWith(quote);
		boolean last = text.endsWith(quote);
		int len = text.length();
		// The len > 1 test keeps a lone quote, which both starts and ends with the quote, out of
		// substring(1, 0). It falls through to the branch below, which returns "".
		if (first && last && len > 1) {
			return text.substring(1, len - 1);
		} else if (first) {
			if (len == 1) {
				return "";
			} else {
				return text.substring(1);
			}
		} else if (last) {
			return text.substring(0, text.length() - 1);
		} else {
			return text;
		}
	}
}
