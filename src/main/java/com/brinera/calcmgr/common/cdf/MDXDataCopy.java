package com.brinera.calcmgr.common.cdf;

import com.brinera.calcmgr.common.Decrypt;
import com.brinera.calcmgr.provider.essbase.MDXCopyAdapter;
import com.brinera.essbase.calculator.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Copies data from one application/database to another using MDX as the source
 */

public class MDXDataCopy {
	
	/**
	 * Entry point that forwards to {@link #main(Context, String[])} without a context.
	 */
	public static void main(String[] args) {
		main(null, args);
	}

	/**
	 * cdf compatible calculation script
	 */
	public static void main(Context ctx, String[] args) {
		// Fewer than twelve arguments returns without copying. The first nine are read by
		// position; the rest are optional but must keep their order.
		if (args.length < 12)
			return;
		// maxRowsPerPage stays "-1" when its argument is absent or empty; the three mapping
		// strings stay null.
		String privatekey, user, pw, srcApp, srcDB, targetApp, targetDB, mdxColQuery, mdxRowQuery,
				srcMappings = null, targetMappings = null, targetPOVCols = null, loggerFileName = null, maxRowsPerPage = "-1";
		int i = 0;
		privatekey = args[i++];
		user = args[i++];
		pw = args[i++];
		srcApp = args[i++];
		srcDB = args[i++];
		targetApp = args[i++];
		targetDB = args[i++];
		mdxColQuery = args[i++];
		mdxRowQuery = args[i++];
		if (args.length > i) {
			srcMappings = args[i++];
		}
		if (args.length > i) {
			targetMappings = args[i++];
		}
		if (args.length > i) {
			targetPOVCols = args[i++];
		}
		// An empty page-size argument keeps the default but still uses its slot, so the logger
		// file name is always read from the next position.
		if (args.length > i) {
			if (args[i] != null && !args[i].isEmpty()) {
				maxRowsPerPage = args[i];
			}
			i++;		
		}
		if (args.length > i) {
			if (args[i] != null && !args[i].isEmpty()) {
				loggerFileName = args[i];
			}
			i++;		
		}
		copyData(privatekey, user, pw, srcApp, srcDB, targetApp, targetDB,
				mdxColQuery, mdxRowQuery, srcMappings, targetMappings,
				targetPOVCols, maxRowsPerPage, loggerFileName);
	}

	/**
	 * Trims every item and drops null or blank ones. Returns null rather than an empty array when
	 * nothing is left, so callers only need a null check.
	 */
	private static String[] removeEmpty(String[] items){
		if (items == null || items.length == 0) return null;
		// remove empty ones
		ArrayList<String> list = new ArrayList<String>();
		for (String item : items) {
			if (item != null && !item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		if (list.size() < 1) return null;
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Copies data from one application/database to another using MDX as the source
	 * 
	 * @param privatekey private key.
	 * @param user Essbase user.
	 * @param pw Essbase password.
	 * @param srcApp The source application name to copy from.
	 * @param srcDB The source databadse name to copy from.
	 * @param targetApp The target application name to copy to.
	 * @param targetDB The target databadse name to copy to.
	 * @param mdxColQuery MDX column query. It is placed between "SELECT" and "on columns"
	 * @param mdxRowQuery MDX row query. The dimension members are between "on columns," and " on rows"
	 * @param srcMappings the list of Essbase dimension names separated by ",", which values use to identify the target POV.
	 * @param targetMappings the list of Essbase dimension names separated by ",", which values to use on the target Essbase.
	 * @param targetPOVCols the list of dimension/member pairs used to identify the target POV to copy the source data into.
	 * @param maxRowsPerPage used to partition the data. The default is -1.
	 * @param loggerFileName the file name of the logger.
	 */
	public static void copyData(String privatekey, String user, String pw,
			String srcApp, String srcDB, String targetApp, String targetDB,
			String mdxColQuery, String mdxRowQuery, String srcMappings,
			String targetMappings, String targetPOVCols, String maxRowsPerPage, String loggerFileName) {

		copySourceToTarget(privatekey, user, pw, srcApp, srcDB, targetApp, targetDB,
				mdxColQuery, mdxRowQuery, 
				getComaSepItems(srcMappings), getComaSepItems(targetMappings),
				getComaSepItems(targetPOVCols), 
				maxRowsPerPage, loggerFileName);
	}

	private static void copySourceToTarget(String privatekey, String user,
			String pw, String srcApp, String srcDB, String targetApp,
			String targetDB, String mdxColQuery, String mdxRowQuery,
			String[] srcMappings, String[] targetMappings,
			String[] targetPOVCols, String maxRowsPerPage, String loggerFileName) {
		HashMap<String, String> mappingTbl = null;
		// Blanks are removed before the lengths are compared, so "a, ,b" counts as two names.
		targetPOVCols = removeEmpty(targetPOVCols);
		targetMappings = removeEmpty(targetMappings);
		srcMappings = removeEmpty(srcMappings);
		//create the mapping table
		if (srcMappings != null && targetMappings != null && 
			srcMappings.length == targetMappings.length){
			mappingTbl = new HashMap<String, String>();
			for(int i = 0; i < srcMappings.length; i++){
				// Source names are lowercased as keys and target names are kept as given. A
				// repeated source name keeps its last target.
				mappingTbl.put(srcMappings[i].toLowerCase(), targetMappings[i]);
			}
		}
		// A missing or non-numeric page size becomes -1.
		int maxRows = getInt(maxRowsPerPage);
		try {
			// For example, "{[Jan]}" and "{[Product].Children}" with Sample/Basic give "SELECT
			// {[Jan]} on columns,{[Product].Children} on rows FROM Sample.Basic". There is no
			// space after "on columns,".
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append(mdxColQuery).append(
					" on columns,").append(mdxRowQuery).append(" on rows");
			sb.append(" FROM ").append(srcApp).append(".").append(srcDB);
			// The user and password arrive encrypted under privatekey and are decrypted only
			// inside the try, so a decryption failure is wrapped too.
			user = Decrypt.decrypt(privatekey, user);
			pw = Decrypt.decrypt(privatekey, pw);
			MDXCopyAdapter copyUtil = new MDXCopyAdapter();
			copyUtil.copyData(user, pw, false, null, srcApp, srcDB, targetApp,
					targetDB, sb.toString(), mappingTbl,
					targetPOVCols, loggerFileName, maxRows);
		}
		catch (Exception e) {
			// Every failure is rethrown unchecked, so main needs no throws clause.
			throw new RuntimeException("MDX data copy failed", e);
		}
	}

	/**
	 * String.split keeps inner empty items but drops trailing ones: "a,,b," gives ["a","","b"].
	 * Null or empty input gives null.
	 */
	private static String[] getComaSepItems(String items){
		if (items != null && !items.isEmpty()){
			return items.split(",");
		}
		return null;
	}
	
	/**
	 * Returns -1 for null, empty, non-numeric or out-of-range input such as "99999999999".
	 */
	private static int getInt(String value){
		int num = -1;
		try{
			if (value != null && !value.isEmpty()){
				num = Integer.parseInt(value);
			}
		}catch(Throwable t){}
		return num;
	}
	
}
