package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.InvalidAttributeMemberException;
import com.brinera.calcmgr.excp.InvalidDimensionException;
import com.brinera.calcmgr.excp.InvalidMemberException;
import com.brinera.calcmgr.excp.InvalidParametersException;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.metadata.MemberResolver;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents a parameter list. Enclosed in a pair of delimiters with
 * list of parameters separated by a parameter separators.
 * 
 */

public class ParameterList implements Cloneable {

    /**
     * These strings are matched against the first type a parameter declares. Only the strings
     * entered into paramTypeMap below get a type-specific check.
     */
    public static final String FUNC_PARAM_TYPE_RANGE = "range"; /*
                                                                 * MemberSet
                                                                 */
    public static final String FUNC_PARAM_TYPE_INTEGER = "integer";
    public static final String FUNC_PARAM_TYPE_GEN = "generation_name_num";
    public static final String FUNC_PARAM_TYPE_LEV = "level_name_num";
    public static final String FUNC_PARAM_TYPE_MEM = "member"; /* single member */
    public static final String FUNC_PARAM_TYPE_DIM = "dimension";
    public static final String FUNC_PARAM_TYPE_ATRMEM = "attribute_member";
    public static final String FUNC_PARAM_TYPE_BDIM = "PARAMTYPE_BOOLATTRIBDIMENSIONNAME";
    public static final String FUNC_PARAM_TYPE_TDIM = "text_attribute";
    public static final String FUNC_PARAM_TYPE_NDIM = "PARAMTYPE_NONSTRINGATTRIBDIMENSIONNAME";
    public static final String FUNC_PARAM_TYPE_CMEM = "currency_member";
    public static final String FUNC_PARAM_TYPE_CTMEM = "currencytype_member";
    public static final String FUNC_PARAM_TYPE_UDA = "UDA";
    public static final String FUNC_PARAM_TYPE_EXPR = "expression";
    public static final String FUNC_PARAM_TYPE_MRANGEGROUP = "mrangegroup";

    /**
     * These are the switch labels in validateArgument, so each must stay distinct. An unmapped
     * type becomes -1 and falls through to the default case with no check.
     */
    private static final int FUNC_PARAM_RANGE = 1;
    private static final int FUNC_PARAM_INTEGER = 2;
    private static final int FUNC_PARAM_GEN = 3;
    private static final int FUNC_PARAM_LEV = 4;
    private static final int FUNC_PARAM_MEM = 5;
    private static final int FUNC_PARAM_DIM = 6;
    private static final int FUNC_PARAM_ATRMEM = 7;
    private static final int FUNC_PARAM_BDIM = 8;
    private static final int FUNC_PARAM_TDIM = 9;
    private static final int FUNC_PARAM_NDIM = 10;
    private static final int FUNC_PARAM_CMEM = 11;
    private static final int FUNC_PARAM_CTMEM = 12;
    private static final int FUNC_PARAM_UDA = 13;
    private static final int FUNC_PARAM_EXPR = 14;
    private static final int FUNC_PARAM_MRANGEGROUP = 15;

    /**
     * Filled once by the static block and only read afterwards. It maps each FUNC_PARAM_TYPE_*
     * string to its FUNC_PARAM_* code.
     */
    private static CHashMap<String, Integer> paramTypeMap;

    private static final String PARAM_LIST = "parameterlist";
    private static final String PARAMS_NODE = "parameters";

    private static final String LE_ATTR = "le";
    private static final String RE_ATTR = "re";
    private static final String SEP_ATTR = "sep";

    private ArrayList<Parameter> parameters;

    /**
     * generateXML omits le, re and sep when they equal these defaults, so whatever reads the XML
     * back must assume the same defaults.
     */
    private String leftEnclosure; /* default "(" */
    private String separator; /* default "," */
    private String rightEnclosure; /* default ")" */

    static {
        paramTypeMap = new CHashMap<String, Integer>();
        paramTypeMap.put(FUNC_PARAM_TYPE_RANGE, new Integer(
            FUNC_PARAM_RANGE));
        paramTypeMap.put(FUNC_PARAM_TYPE_INTEGER, new Integer(
            FUNC_PARAM_INTEGER));
        paramTypeMap
            .put(FUNC_PARAM_TYPE_GEN, new Integer(FUNC_PARAM_GEN));
        paramTypeMap.put(FUNC_PARAM_TYPE_LEV, new Integer(
            FUNC_PARAM_LEV));
        paramTypeMap.put(FUNC_PARAM_TYPE_MEM, new Integer(FUNC_PARAM_MEM));
        paramTypeMap.put(FUNC_PARAM_TYPE_DIM, new Integer(FUNC_PARAM_DIM));
        paramTypeMap.put(FUNC_PARAM_TYPE_ATRMEM, new Integer(
            FUNC_PARAM_ATRMEM));
        paramTypeMap.put(FUNC_PARAM_TYPE_BDIM, new Integer(FUNC_PARAM_BDIM));
        paramTypeMap
            .put(FUNC_PARAM_TYPE_TDIM, new Integer(FUNC_PARAM_TDIM));
        paramTypeMap.put(FUNC_PARAM_TYPE_NDIM, new Integer(FUNC_PARAM_NDIM));
        paramTypeMap.put(FUNC_PARAM_TYPE_CMEM, new Integer(FUNC_PARAM_CMEM));
        paramTypeMap.put(FUNC_PARAM_TYPE_CTMEM, new Integer(
            FUNC_PARAM_CTMEM));
        paramTypeMap.put(FUNC_PARAM_TYPE_UDA, new Integer(FUNC_PARAM_UDA));
        paramTypeMap.put(FUNC_PARAM_TYPE_EXPR, new Integer(FUNC_PARAM_EXPR));
        paramTypeMap.put(FUNC_PARAM_TYPE_MRANGEGROUP, new Integer(
            FUNC_PARAM_MRANGEGROUP));
    }

    public ParameterList() {
        parameters = new ArrayList<Parameter>();
        leftEnclosure = "(";
        separator = ",";
        rightEnclosure = ")";
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    /**
     * Given a parameter name, returns the parameter.
     * 
     * @param name parameter name
     * @return the specified parameter
     */
    public Parameter getParameter(String name) {
        Iterator<Parameter> itr = parameters.iterator();
        // Returns the first parameter with a matching name. A null name or no match gives null.
        for (Parameter parameter; itr.hasNext();) {
            parameter = itr.next();
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Given a 0 based index, returns the parameter
     * 
     * @param index index of the parameter to be fetched, 0 based
     * @return the specified parameter
     */
    public Parameter getParameter(int index) {
        // ArrayList.get throws IndexOutOfBoundsException outside 0 to getParameterCount() - 1.
        return parameters.get(index);
    }

    public int getParameterCount() {
        return parameters.size();
    }

    public Parameter[] getParameters() {
        // Returns a new array each call. Reordering it leaves the list alone, but the Parameter
        // objects are the same ones.
        return parameters.toArray(new Parameter[parameters.size()]);
    }

    /**
     * @return the leftEnclosure
     */
    public String getLeftEnclosure() {
        return leftEnclosure;
    }

    /**
     * @return the rightEnclosure
     */
    public String getRightEnclosure() {
        return rightEnclosure;
    }

    /**
     * @return the separator
     */
    public String getSeparator() {
        return separator;
    }

    /**
     * @param le the leftEnclosure to set
     */
    public void setLeftEnclosure(String le) {
        leftEnclosure = le;
    }

    /**
     * @param re the rightEnclosure to set
     */
    public void setRightEnclosure(String re) {
        rightEnclosure = re;
    }

    /**
     * @param separator the separator to set
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * Method to determine whether function can eliminate parenthesis.
     * 
     * @return boolean true if parameter list left and right enclosures are
     *         parenthesis.
     */
    public boolean canHaveParanthesis() {
        // True only for exactly "(" and ")". Any other enclosure, such as "[" and "]", gives
        // false.
        return leftEnclosure.equals("(") && rightEnclosure.equals(")");
    }

    /**
     * Writes this parameter list as XML; enclosures and separator are only
     * written when they differ from the defaults.
     * 
     * @param out writer to write the XML to
     * @throws Exception when unable to generateXML
     */

    public void generateXML(XMLStreamWriter out) throws Exception {
        // The element name matches PARAM_LIST, and the parameters element below matches
        // PARAMS_NODE.
        XmlUtil.createNode(out, "parameterlist");
        if (!leftEnclosure.equals("(")) {
            XmlUtil.setAttribute(out, LE_ATTR, getLeftEnclosure());
        }
        if (!rightEnclosure.equals(")")) {
            XmlUtil.setAttribute(out, RE_ATTR, getRightEnclosure());
        }
        if (!separator.equals(",")) {
            XmlUtil.setAttribute(out, SEP_ATTR, getSeparator());
        }
        // An empty list writes no parameters element at all.
        if (parameters.size() > 0) {
            XmlUtil.createNode(out, "parameters");
            XmlUtil.createListNodes(out, parameters);
            XmlUtil.endNode(out);
        }
        XmlUtil.endNode(out);
    }

    /**
     * This function validates the arguments specified for a function. It checks
     * if function arguments are in conformance to function parameters. If user
     * has specified any parameter values, then validation checks whether
     * function argument value exists in list of parameter values. If function
     * arguments are in CROSSDIM form ("Jan" -> Measures) then validation does
     * not check whether "Jan", and "Measures" should be separately in the list
     * of parameter values. It checks if "Jan" -> "Measures" should be there in
     * parameter values.
     * 
     * <li>If not, an exception is thrown.
     * 
     * @param arguments argument list for function
     * @param funcExpr log useful for error display.
     * @param funcContext IFunctionHandlerContext implementation to validate
     *            arguments, etc
     * @param validateOnlyArgCountType if true, members and attribute members
     *            are not checked against the context
     * @throws Exception
     */
    public void validateArguments(Argument arguments[], String funcExpr,
        IFunctionHandlerContext funcContext, boolean validateOnlyArgCountType)
        throws Exception {

        int argCount = arguments.length;
        int paramCount = getParameterCount();

        // Check number of args etc
        if (argCount > paramCount) {
            // Extra arguments are allowed in three cases. The first is a single parameter whose
            // first type is "range" in any case. The second is any repeatable parameter. The third
            // is a last parameter that isRange.
            boolean valid = false;
            if (paramCount == 1) {
                String[] types = getParameter(0).getTypes();
                if (Util.isEmpty(types)
                    || !types[0].equalsIgnoreCase(FUNC_PARAM_TYPE_RANGE)) {
                    valid = false;
                } else {
                    valid = true;
                }
            }

            // Check if any param is repeatable
            if (!valid) {
                for (int i = 0; i < paramCount; i++) {
                    if (getParameter(i).isRepeatable()) {
                        valid = true;
                        break;
                    }
                }
            }

            // Reached only when argCount > paramCount.
            if (!valid && (getParameter(paramCount - 1)).isRange()) {
                valid = true;
            }

            // The same code, 2153, covers both too many and too few arguments.
            if (!valid) {
                throw new InvalidParametersException(
                    2153, funcExpr);
            }
        }

        // Only positions that have both an argument and a parameter are validated. With 5
        // arguments and 2 parameters, arguments 2 to 4 get no check.
        int count = Math.min(argCount, paramCount);

        for (int i = 0; i < count; i++) {
            this.validateArgument(getParameter(i),
                arguments[i].toString(), funcExpr, funcContext,
                validateOnlyArgCountType);
        }

        // Every parameter past the last argument must be optional. With 1 argument and 3
        // parameters, parameters 1 and 2 must both be optional. Optional parameters before the
        // last argument are still filled positionally.
        for (int i = argCount; i < paramCount; i++) {
            if (!getParameter(i).isOptional()) {
                throw new InvalidParametersException(
                    2153, funcExpr);
            }
        }
    }

    /*
     * Full validation, including members, dimensions, etc.
     */
    public void validateArguments(Argument arguments[], String funcExpr,
        IFunctionHandlerContext funcContext) throws Exception {
        validateArguments(arguments, funcExpr, funcContext, false);

    }

    /**
     * checks if argument is valid for corresponding parameter.
     * 
     * @param parameter argument in funcExpr corresponding to which this
     *            parameter will be validated
     * @param argVal value of argument corresponding to which this parameter
     *            will be validated
     * @param funcExpr function expression that contains this argument. this is
     *            used to display meaningful error message
     * @param funcContext context to validate argument with
     * @param validateOnlyArgCountType if true, members and attribute members
     *            are not checked against the context
     * @throws Exception if argument does not match with the parameter
     */
    protected void validateArgument(Parameter parameter, String argVal,
        String funcExpr, IFunctionHandlerContext funcContext,
        boolean validateOnlyArgCountType) throws Exception {
        Integer paramType;
        int argType;

        // Only types[0] selects the check. No types means "", which is not a key in paramTypeMap,
        // so only the empty and values checks below apply.
        String[] types = parameter.getTypes();
        String[] values = parameter.getValues();
        String type = Util.isEmpty(types) ? "" : types[0];

        // An empty argument passes only for an optional parameter. For a required one it goes on
        // to the checks below.
        if (Util.isEmpty(argVal) && parameter.isOptional()) {
            return;
        }

        // A fixed value list takes precedence over the type and ends validation here. A calc
        // variable skips even the value check.
        if (!Util.isEmpty(values)) {
            if (!funcContext.isCalcVariable(argVal)) {
                validateValues(argVal, values, funcExpr);
            }
            return;

        }

        paramType = (paramTypeMap.get(type));
        argType = paramType == null ? -1 : paramType.intValue();

        // When validateOnlyArgCountType is true, some cases return at once: range, mrangegroup,
        // member, currency, expression, non-string and attribute member. Integer, generation and
        // level are still parsed. The dimension kinds strip quotes but skip the context lookup.
        switch (argType) {
            case FUNC_PARAM_RANGE:
            case FUNC_PARAM_MRANGEGROUP:
                if (validateOnlyArgCountType) {
                    return;
                }
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;

                String argMemVal;
                // This members variable is declared in this case but shares the whole switch
                // block's scope. The member case below assigns it, so moving or renaming this
                // declaration affects that case.
                String[] members = funcContext.getRangeMembers(argVal);

                if (!Util.isEmpty(members)) {
                    for (int i = 0; i < members.length; i++) {
                        // Each range member is trimmed. Any a->b cross-dim form is split, and
                        // every part must be a valid member once its quotes are removed.
                        argMemVal = members[i].trim();
                        if (MemberResolver.ignoreValidation(argMemVal,
                            funcContext.getScriptVaribles())) continue;
                        String[] mbrs = MemberResolver
                            .getMembersFromCrossDim(argMemVal);
                        for (String mbr : mbrs) {
                            argMemVal = Util.removeDQuoteString(mbr);
                            if (!funcContext.isValidMember(argMemVal)) {
                                throw new InvalidMemberException(
                                    argMemVal);
                            }
                        }
                    }
                }

                break;
            case FUNC_PARAM_INTEGER:
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                try {
                    Integer.parseInt(argVal);
                } catch (Exception e) {
                    // A value that does not parse as an int still passes if it contains a script
                    // variable.
                    if (!MemberResolver.hasScriptVariableInExpression(
                        argVal, funcContext.getScriptVaribles())) {
                        throw new InvalidParametersException(
                            3197,
                            new String[] { argVal, funcExpr });
                    }
                }
                break;
            case FUNC_PARAM_GEN:
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                // Non-numeric text leaves genNum at 0 and is rejected. Generation numbers start at
                // 1, so "0" and "-2" both fail.
                int genNum = 0;
                try {
                    genNum = Integer.parseInt(argVal);
                } catch (Exception e) {
                }
                if (genNum < 1) {
                    throw new InvalidParametersException(
                        3198,
                        new String[] { argVal, funcExpr });
                }
                break;

            case FUNC_PARAM_LEV:
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                // Non-numeric text leaves levNum at 0 and therefore passes. Only negative numbers
                // such as "-1" are rejected, since levels start at 0.
                int levNum = 0;
                try {
                    levNum = Integer.parseInt(argVal);
                } catch (Exception e) {
                }
                if (levNum < 0) {
                    throw new InvalidParametersException(
                        3199,
                        new String[] { argVal, funcExpr });
                }
                break;

            case FUNC_PARAM_MEM:
            case FUNC_PARAM_CMEM:
            case FUNC_PARAM_CTMEM:
            case FUNC_PARAM_EXPR:
                if (validateOnlyArgCountType) {
                    return;
                }
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                // argVal is overwritten inside this loop. Nothing after the switch reads it, so
                // the original argument text is no longer needed.
                members = funcContext.getExpressionMembers(argVal);
                if (!Util.isEmpty(members)) {
                    for (int i = 0; i < members.length; i++) {
                        argVal = members[i];
                        // A quoted empty string "\"\"" is not checked as a member.
                        if (!"\"\"".equals(argVal)) {
                            // In scripting relation helper can
                            // suggest users to
                            // use a script variables so it should
                            // be ignored for
                            // validation.
                            if (MemberResolver
                                .ignoreValidation(argVal,
                                    funcContext
                                        .getScriptVaribles())) continue;
                            String[] mbrs = MemberResolver
                                .getMembersFromCrossDim(argVal);
                            for (String mbr : mbrs) {
                                argVal = Util.removeDQuoteString(mbr);
                                if (!funcContext
                                    .isValidMember(argVal)) {
                                    throw new InvalidMemberException(
                                        argVal);
                                }
                            }
                        }
                    }
                }

                break;

            case FUNC_PARAM_DIM:
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                argVal = Util.removeDQuoteString(argVal);
                if (!validateOnlyArgCountType
                    && !funcContext.isValidDimension(argVal)) {
                    throw new InvalidDimensionException(argVal);
                }
                break;

            case FUNC_PARAM_BDIM:
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                argVal = Util.removeDQuoteString(argVal);
                if (!validateOnlyArgCountType
                    && !funcContext
                        .isValidBooleanAttributeDimension(argVal)) {
                    throw new InvalidDimensionException(
                        2222,
                        argVal);
                }
                break;

            case FUNC_PARAM_TDIM:
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                argVal = Util.removeDQuoteString(argVal);
                if (!validateOnlyArgCountType
                    && !funcContext
                        .isValidTextAttributeDimension(argVal)) {
                    throw new InvalidDimensionException(
                        2221,
                        argVal);
                }
                break;

            case FUNC_PARAM_NDIM:
                if (validateOnlyArgCountType) {
                    return;
                }
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                argVal = Util.removeDQuoteString(argVal);
                // Either a numeric or a date attribute dimension is accepted.
                if (!(funcContext
                    .isValidNumericAttributeDimension(argVal) || funcContext
                    .isValidDateAttributeDimension(argVal))) {
                    throw new InvalidDimensionException(
                        2220,
                        argVal);
                }
                break;
            case FUNC_PARAM_ATRMEM:
                if (validateOnlyArgCountType) {
                    return;
                }
                // In scripting relation helper can suggest users to
                // use a script variables so it should be ignored for
                // validation.
                if (MemberResolver.ignoreValidation(argVal,
                    funcContext.getScriptVaribles())) break;
                String[] mbrs = null;
                // Only splits when "->" appears after the first character. A value starting with
                // "->" is checked whole.
                if (argVal.indexOf("->") > 0) {
                    mbrs = MemberResolver.getMembersFromCrossDim(argVal);
                } else {
                    mbrs = new String[] { argVal };
                }
                for (String mem : mbrs) {
                    mem = Util.removeDQuoteString(mem, true);
                    if (!(funcContext.isAttributeMember(mem))) {
                        throw new InvalidAttributeMemberException(mem);
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void validateValues(String arg, String[] values,
        String funcExpr) {
        /*
         * Built-in @NAME functions are treated like constants here.
         */
        if (arg.toLowerCase().startsWith("@name")) {
            return;
        }
        for (int j = 0; j < values.length; j++) {
            if (values[j].equalsIgnoreCase(arg)) {
                return;
            }
        }
        // This throw is not in a throws clause, so InvalidParametersException is unchecked.
        throw new InvalidParametersException(
            3194, new String[] { arg, funcExpr });
    }

    @Override
    public Object clone() {
        // The base copy comes from CloneObject. The list and enclosure fields are then set
        // explicitly on the copy.
        ParameterList copy = CloneObject.cloneObject(this);

        // The copy gets the list produced by Util.cloneArrayList, not this object's list
        // reference.
        copy.parameters = Util.cloneArrayList(this.parameters);
        copy.leftEnclosure = this.leftEnclosure;
        copy.separator = this.separator;
        copy.rightEnclosure = this.rightEnclosure;

        return copy;
    }

    /**
     * Generates the resource strings of each parameter into the given
     * properties, numbering the parameters from 1.
     */
    public void generateResourceString(Function function, Properties prop) {
        Parameter parameter;
        // Resource numbering is 1-based, so the parameter at index 0 is written as parameter 1.
        for (int i = 0; i < parameters.size(); i++) {
            parameter = (parameters.get(i));
            parameter.generateResourceString(function, i + 1, prop);
        }
    }

    /**
     * @param rbundle bundle used to localize each parameter
     */
    void localize(ResourceBundle rbundle) {
        // Package-private; localizes each parameter in list order with the same bundle.
        Iterator<Parameter> itr = parameters.iterator();
        for (Parameter parameter; itr.hasNext();) {
            parameter = itr.next();
            parameter.localize(rbundle);
        }
    }
}
