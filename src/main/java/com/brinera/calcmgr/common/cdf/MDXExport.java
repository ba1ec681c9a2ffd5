package com.brinera.calcmgr.common.cdf;

import com.brinera.calcmgr.common.Decrypt;
import com.brinera.calcmgr.provider.essbase.MDXDataExport;
import com.brinera.essbase.calculator.Context;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * MDX data export class that is cdf {@link #main(Context, String[])} compatible
 * 
 */
public class MDXExport {

	public static void main(Context context, String[] args) {
		// Fewer than nine arguments returns silently without exporting.
		if (args.length < 9) return;
		int i = 0;
		String privatekey = args[i++];
		String user = args[i++];
		String pw = args[i++];
		String exportFileName = args[i++];
		String application = args[i++];
		String database = args[i++];
		String server = args[i++];

		String mdxcolQuery = args[i++];
		String mdxRowQuery = args[i++];
		// The optional arguments default in this order: separator ",", missing value "#MI", unique
		// names false, alias names false, suppress zeros true, headers true. To set a later one,
		// every earlier one must be given.
		String sep = (i < args.length) ? args[i++] : ",";
		String missingValue = (i < args.length) ? args[i++] : "#MI";
		String useUniqueName =  (i < args.length) ? args[i++] : "false";   
		String useAliasName = (i < args.length) ? args[i++] : "false";
		String supressZeros =  (i < args.length) ? args[i++] : "true";
		String autoGenerateHeaders = (i < args.length) ? args[i++] : "true";
		exportData(privatekey, user, pw, exportFileName, application, database, server, mdxcolQuery, mdxRowQuery, 
				sep, missingValue, useUniqueName, useAliasName, supressZeros, autoGenerateHeaders);
	}
	
	/**
	 * Exports MDX query data to a file on the server.
	 * 
	 * @param privateKey
	 *            private key.
	 * @param user  
	 *            Essbase user.
	 * @param pw
	 *            Essbase password.
	 * @param exportFileName
	 *            the file name of the exported data.
	 * @param application
	 *            The Essbase application name to export from.
	 * @param database
	 *            The Essbase databadse name to export from.
	 * @param server session name of the server.
	 * @param mdxcolQuery
	 *            MDX column query. It is placed between "SELECT" and " on columns"
	 * @param mdxRowQuery
	 *            MDX row query. The dimension members are between "on columns," and " on rows".
	 * @param sep 
	 * 			  separator string for the defined columns.
	 * @param missingValue 
	 * 			  Missing value string
	 * @param useUniqueName
	 *            true if using unique names, false if using formal names.
	 * @param useAliasName
	 *            true if using alias name, false if using member name.
	 * @param supressZeros
	 * 			  true if suppress zeros, false otherwise.
	 * @param autoGenerateHeaders
	 *            true if include headers, false otherwise.
	 */

	public static void exportData(String privateKey, String user, String pw, String exportFileName,
			String application, String database, String server, String mdxcolQuery, String mdxRowQuery,
			String sep, String missingValue, String useUniqueName,  
			String useAliasName, String supressZeros,
			String autoGenerateHeaders) {
		try {
			user = Decrypt.decrypt(privateKey, user);
			pw = Decrypt.decrypt(privateKey, pw);
			MDXDataExport util = new MDXDataExport();
			// An empty separator or missing-value string leaves the exporter's setting untouched
			// instead of overriding it.
			if (sep != null && !sep.isEmpty()) {
				util.setSeperator(sep);
			}
			if (missingValue != null && !missingValue.isEmpty()) {
				util.setMissingValue(missingValue);
			}
			// getBool treats anything other than "true" or "yes" as false, so "1" turns an option
			// off.
			util.setUseUniqueName(getBool(useUniqueName));
			util.setUseAliasName(getBool(useAliasName));
			util.setSupressZeros(getBool(supressZeros));
			util.setAutoGenerateHeaders(getBool(autoGenerateHeaders));
			// Unlike MDXDataCopy, this query has no FROM clause; application, database and server
			// are passed alongside it.
			String query = "SELECT " + mdxcolQuery + " on columns," + mdxRowQuery + " on rows";
			util.exportToFile(
					user, pw, false, exportFileName, application,
					database, server, query, null);
		}
		catch (Exception e) {
            // On failure the stack trace is written into the export file itself, replacing its
            // contents, so the error shows up where the data was expected. Errors while writing it
            // are ignored.
            try{
                PrintStream out = new PrintStream(new File(exportFileName), "UTF-8");
                e.printStackTrace(out);
                out.close();
            }catch(Throwable t){
            }
		}
	}
		
	/**
	 * Returns null unless both arrays are non-empty and the same length. Keys keep their case,
	 * unlike the lowercased table in MDXDataCopy, and a repeated source keeps its last target.
	 */
	static HashMap<String, String> getMappings(String[] srcMappings,
			String[] targetMappings) {
		HashMap<String, String> mappings = null;
		if (srcMappings != null && srcMappings.length > 0
				&& targetMappings != null && targetMappings.length > 0) {
			if (srcMappings.length == targetMappings.length) {
				mappings = new HashMap<String, String>();
				for (int i = 0; i < srcMappings.length; i++) {
					mappings.put(srcMappings[i], targetMappings[i]);
				}
			}
		}
		return mappings;
	}

	/**
	 * Returns -1 for null, empty or unparsable input.
	 */
	static int getInt(String value) {
		int num = -1;
		try {
			if (value != null && !value.isEmpty()) {
				num = Integer.parseInt(value);
			}
		}
		catch (Throwable t) {
		}
		return num;
	}

	/**
	 * Case-insensitive "true" or "yes" only; null and every other value give false.
	 */
	static boolean getBool(String value){
		if (value != null){
			return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
		}
		return false;
	}

}
