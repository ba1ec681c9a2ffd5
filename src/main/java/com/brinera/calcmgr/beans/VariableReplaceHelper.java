/*
 * Substitutes variable references in text with values from a map keyed by upper-case variable
 * name. The private four-argument replaceVariables does the scanning, and the other methods route
 * text through it: the rule-level overload builds the map from the rule's variables,
 * replaceVariablesInVariables applies a lookup map to each variable bean, and callReplaceVariables
 * walks strings, arrays, lists and IVariableHandler objects. Pooled maps and buffers come from
 * caches and are released in finally blocks, so they return to the pool even when replacement
 * throws.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MDXHelper;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Replaces variable references within a given code block with their
 * associated substitution values. This differs from VariableParserHelper,
 * which is used to retrieve the list of variables referenced by an
 * expression in the script.
 * @see com.brinera.calcmgr.beans.VariableParserHelper
 * 
 */
public class VariableReplaceHelper {

	public static String replaceVariables(RuleBean rule,
			VariableDesigner designer, IApplicationService appService,
			IUserContext userContext, String str, boolean replaceRTP) throws Exception {
		// Passes !replaceRTP as the last argument, and returns str unchanged when the rule has no
		// variables.
		VariableBean[] vars = rule.getVariables(userContext, appService, designer, !replaceRTP);
		if (Util.isEmpty(vars)) {
			return str;
		}

		// prepareVariables fills this pooled map, which the plain, non-MDX replacement then reads.
		Map<Object, Object> variableMap = CHashMapCache.getMap();
		try {           
            VariableHelper.prepareVariables(appService, rule, vars, variableMap,
                    replaceRTP);
			return replaceVariables(appService, str, variableMap, false);
		} finally {
			CHashMapCache.releaseMap(variableMap);
		}
	}

	public static void replaceVariablesInVariables(IUserContext userContext,
			IApplicationService appService, RuleBean rule,
			VariableDesigner designer, VariableBean[] varBeans) throws Exception {
		if (Util.isEmpty(varBeans)) {
			return;
		}

		// One lookup map is shared by all the beans, set to the rule's context before any bean is
		// processed, and released afterwards.
		VariableLookupMap varMap = new VariableLookupMap(userContext, appService,
		        designer, varBeans);
		try {
			varMap.setContext(rule);
			for (int i = 0; i < varBeans.length; i++) { 
				replaceVariablesInVariables(appService, varBeans[i], varMap);
			}
		} finally {
			varMap.release();
		}
	}

	/**
	 * The public caller discards the return value, so only IVariableHandler objects, which change
	 * themselves, are affected; other types pass through untouched.
	 */
	private static Object replaceVariablesInVariables(IApplicationService appService, Object obj,
			Map<Object, Object> context) throws Exception {
		if (obj == null) {
			return obj;
		}

		if (obj instanceof String) {
			return replaceVariables(appService, (String) obj, context, false);
		}

		if (obj instanceof IVariableHandler) {
			((IVariableHandler) obj).replaceVariables(appService, context);
		}

		return obj;
	}

	public static String replaceVariables(IApplicationService appService, String str,
			Map<Object, Object> variableMap) throws Exception {
		return replaceVariables(appService, str, variableMap, false);
	}

	/**
	 * Same substitution as replaceVariables, except that member values are converted to MDX form.
	 */
	public static String replaceVariablesForMDX(IApplicationService appService, String str,
			Map<Object, Object> variableMap, boolean convertMemeberToMDX) throws Exception {
		return replaceVariables(appService, str, variableMap, true);
	}

	/**
	 * Scans str for varPattern matches and rebuilds it in a pooled buffer. pos holds the end of
	 * the last replaced match and stays -1 until the first replacement; text between replacements
	 * is copied verbatim, and quoted matches or matches with no usable value are left as written.
	 */
	private static String replaceVariables(IApplicationService appService, String str, Map<Object, Object> variableMap, boolean convertMemeberToMDX)
			throws Exception {
		if (str == null || str.length() == 0){
			return str;
		}

		if (variableMap == null){
			return str;
		}
		
		// Returns early, without borrowing a buffer, when there is no match at all.
		Matcher matcher = VariableHelper.varPattern.matcher(str);
		if (!matcher.find()) {
			return str;
		}

		StringBuilder buffer = StringBufferCache.getBuffer();
		int pos = -1;
		try {
		    do {
		        int startIndex = matcher.start();
		        int endIndex = matcher.end();

		        if (VariableHelper.isQuoted(str, startIndex, endIndex)) {
		            // continue still reaches the while test, so scanning moves on to the next
		            // match.
		            continue;
		        }

		        // Strips the match's first and last character and looks up the rest upper-cased,
		        // so map keys must be upper-case.
		        String var = str.substring(startIndex + 1, endIndex - 1);
		        Object value = variableMap.get(var.toUpperCase());

		        if (value == null) {
		            // A null var means this match is left as written.
		            var = null;
		        } else if (value instanceof VariableBean) {
		            VariableBean v = (VariableBean) value;
		            if (!v.isExecution()) {
		                // Value type 9 is replaced by "&" plus the trimmed name rather than by a
		                // value.
		                if (v.getValueType() == 9) {
		                    var = "&" + var.trim();
		                } else {
		                    IApplication app = null;
		                    // With no appService, app stays null and toReplaceString receives
		                    // null.
		                    if (appService != null) {
		                        app = appService.getApplication(v.getProductID(), v
		                                .getLocation());
		                    }
		                    var = v.toReplaceString(v.getProductID(), app);
		                    // an empty runtime prompt value leaves the reference in place
		                    if (v.isRTPVariable() && var != null && var.length() == 0) {
		                        var = null;
		                    }

		                    if (convertMemeberToMDX && v.isMember() && var != null) {
		                        var = MDXHelper.convertMemeberToMDX(var);
		                    }
		                }
		            } else {
		                // Execution variables are not resolved here; the name is kept after
		                // Util.removeEnclosedInBrackets.
		                var = Util.removeEnclosedInBrackets(var);
		            }
		        } else {
		            var = value.toString();
		        }

		        if (var != null) {
		            // Example: for "a X b Y c" with both references replaced, the first pass
		            // copies "a ", the second copies " b ", and the tail " c" is appended after
		            // the loop.
		            if (pos == -1) {
		                buffer.append(str.substring(0, startIndex));
		            } else {
		                buffer.append(str.substring(pos, startIndex));
		            }
		            buffer.append(var);
		            pos = endIndex;
		        }
		    } while (matcher.find());

		    // No match was replaced, so the original string is returned and the buffer contents
		    // are discarded.
		    if (pos == -1) {
		        return str;
		    }
		    buffer.append(str.substring(pos));
		    return buffer.toString();
		    
		} finally {
			StringBufferCache.releaseBuffer(buffer);
		}
	}

	/**
	 * Arrays and lists are updated in place element by element, recursing into nested ones; a
	 * handler's return value takes its place, and other types come back as given.
	 */
	public static Object callReplaceVariables(IApplicationService appService, Object obj, Map<Object, Object> variableMap)
			throws Exception {
		if (obj == null) {
			return obj;
		}

		if (obj instanceof String) {
			return replaceVariables(appService, (String) obj, variableMap, false);
		}

		if (obj instanceof Object[]) {
			Object[] objs = (Object[]) obj;
			for (int i = 0; i < objs.length; i++) {
				objs[i] = callReplaceVariables(appService, objs[i], variableMap);
			}
			return obj;
		}

		if (obj instanceof List) {
			List list = (List) obj;
			for (int i = 0; i < list.size(); i++) {
				list.set(i, callReplaceVariables(appService, list.get(i), variableMap));
			}
			return obj;
		}

		if (obj instanceof IVariableHandler) {
			return ((IVariableHandler) obj).replaceVariables(appService, variableMap);
		}

		return obj;
	}
}
