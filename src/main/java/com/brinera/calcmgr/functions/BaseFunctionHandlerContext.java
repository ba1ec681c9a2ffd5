package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.core.ParserToken;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.IPlanningApplication;

import java.util.ArrayList;
import java.util.Map;

/**
 * Subclasses supply the dimension, attribute and UDA lookups. This base handles variable
 * detection, member extraction and status reporting.
 */
public abstract class BaseFunctionHandlerContext implements IFunctionHandlerContext {

    protected Map<String, String> scriptVars;
    protected IStatusMonitor monitor = null;

    /**
     * Calc variables in braces, "&" substitution variables, "@" functions and "[[...]]"
     * expressions are exempt from validation.
     */
    protected boolean ignoreValidation(String text) {
        if (isCalcVariable(text) || isEssbaseVariable(text) || isFunction(text) || isPlanningExpression(text)) {
            return true;
        }

        return false;
    }

    /**
     * The match is case-insensitive against IPlanningApplication.Special_UDAS.
     */
    protected boolean isSpecialPlanningUDA(String uda) {
        String[] sUDAs = IPlanningApplication.Special_UDAS;
        for (String pUDA : sUDAs) {
            if (pUDA.equalsIgnoreCase(uda)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get members from mem Range. A cross-dimensional range is split on "->".
     * May return empty array in case of exception
     */
    public String[] getRangeMembers(String memRange) {
        if (Util.isEmpty(memRange)) {
            return Util.EMPTY_STRINGS;
        }
        memRange = memRange.trim();
        memRange = Util.removeEnclosedInBrackets(memRange); // doNot check for validity

        final String CD_RANGE_IND = "->";
        // Only a "->" after the first character splits the range. "Jan->Actual" gives ["Jan",
        // "Actual"], and pieces are not trimmed. A leading "->" goes to the parser instead.
        if (memRange.indexOf(CD_RANGE_IND) > 0) {
            return memRange.split(CD_RANGE_IND);
        }

        // Use the parser on a dummy fix statement to extract member tokens.
        String dummyFix = CalcScriptParseHelper.createFixStatement(memRange);

        CalcScriptParseHelper parser = new CalcScriptParseHelper();
        // Any Throwable is logged and yields an empty array. The parser is disposed on every path.
        try {
            parser.parse(dummyFix);
            ParserToken[] members = parser.getMemberTokens(true);
            if (!Util.isEmpty(members)) {
                String[] mems = new String[members.length];
                for (int i = 0; i < members.length; i++) {
                    mems[i] = members[i].toString();
                }
                return mems;
            }
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
        } finally {
            parser.dispose();
        }
        return Util.EMPTY_STRINGS;
    }

    /**
     * Get members from expression (which might contain variables. May return empty array in
     * case of exception.
     */
    public String[] getExpressionMembers(String expression) {
        if (Util.isEmpty(expression)) {
            return Util.EMPTY_STRINGS;
        }

        expression = expression.trim();

        // Note that this may contain defs or vars, remove them before passing to parser
        expression = Util.removeEnclosedInBrackets(expression);

        // append it to dummy dest to extract members from them.
        // Since we know dummy will always have "" as the member naming convention we can ignore
        // them;
        String dummDest = "\"" + System.currentTimeMillis() + "\"";

        String script = dummDest + " " + '=' + " " + expression + ";";

        CalcScriptParseHelper parser = new CalcScriptParseHelper();
        try {
            parser.parse(script);
            ParserToken[] members = parser.getMemberTokens(true);
            if (!Util.isEmpty(members)) {
                ArrayList<String> list = ArrayListCache.getArrayList();

                try {
                    for (int i = 0; i < members.length; i++) {
                        String mbr = members[i].toString();
                        // Drops the dummy destination and empty quoted members "\"\"".
                        if (!mbr.equals(dummDest) && !("\"\"").equals(mbr)) {
                            list.add(mbr);
                        }
                    }
                    // The array is copied out before the finally block hands the list back to the
                    // cache. The list itself must never be returned or kept.
                    return list.toArray(new String[list.size()]);
                } finally {
                    ArrayListCache.releaseList(list);
                }
            }
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
        } finally {
            parser.dispose();
        }
        return Util.EMPTY_STRINGS;
    }

    public boolean isCalcVariable(String expression) {
        if (expression != null) {
            // All these predicates return false for null.
            return Util.isEnclosedIn(expression, "{", "}");
        }
        return false;
    }

    public boolean isEssbaseVariable(String expression) {
        if (expression != null) {
            return expression.startsWith("&");
        }
        return false;
    }

    public boolean isPlanningExpression(String expression) {
        if (expression != null) {
            return expression.startsWith("[[") && expression.endsWith("]]");
        }
        return false;
    }

    public boolean isFunction(String expression) {
        if (expression != null) {
            return expression.startsWith("@");
        }

        return false;
    }

    public boolean isValidMember(String member) throws Exception {
        String[] members = getInvalidMembers(null, new String[] { member });
        // The member is valid when getInvalidMembers returns nothing, or null in the first slot.
        // No dimension is passed.
        return Util.isEmpty(members) || members[0] == null;
    }

    public void setMonitor(IStatusMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Nothing is reported without a monitor. An empty message reports the percentage alone.
     */
    protected void updateStatus(int completion, String msg) {
        if (monitor != null) {
            if (!Util.isEmpty(msg)) {
                monitor.setPercentCompleted(completion, msg);
            } else {
                monitor.setPercentCompleted(completion);
            }
        }
    }

    protected void updateStatus(String msg) {
        if (monitor != null && !Util.isEmpty(msg)) {
            monitor.setStatusMessage(msg);
        }
    }

    protected void updateStatus(int msgID) {
        if (monitor != null) {
            monitor.setStatusMessage(CalcManagerStrings.getString(msgID));
        }
    }

    public void setScriptVaribles(Map<String, String> scriptVars) {
        this.scriptVars = scriptVars;
    }

    public Map<String, String> getScriptVaribles() {
        return scriptVars;
    }

    /**
     * Checks whether the given string is a valid dimension or not
     */
    public abstract boolean isValidDimension(String dimension) throws Exception;

    /**
     * Checks whether the given string is a valid boolean attribute dimension or not
     */
    public abstract boolean isValidBooleanAttributeDimension(String dimension) throws Exception;

    /**
     * Checks whether the given string is a valid numeric attribute dimension or not
     */
    public abstract boolean isValidNumericAttributeDimension(String dimension) throws Exception;

    /**
     * Checks whether the given string is a valid date attribute dimension or not
     */
    public abstract boolean isValidDateAttributeDimension(String dimension) throws Exception;

    /**
     * Checks whether the given string is a valid text attribute dimension or not
     */
    public abstract boolean isValidTextAttributeDimension(String dimension) throws Exception;

    /**
     * Checks whether the given string is a valid attribute dimension or not
     */
    public boolean isValidAttributeDimension(String dimension) throws Exception {
        // Checks run in the order boolean, numeric, date, text, and stop at the first match.
        return isValidBooleanAttributeDimension(dimension) || isValidNumericAttributeDimension(dimension) || isValidDateAttributeDimension(
                dimension) || isValidTextAttributeDimension(dimension);
    }

    /**
     * Checks whether the given string is a valid attribute member or not
     */

    public abstract boolean isAttributeMember(String member) throws Exception;


    /**
     * Checks whether the given string is a valid uda under a dimension or not
     */
    public abstract boolean isValidUDA(String dimension, String uda) throws Exception;
}
