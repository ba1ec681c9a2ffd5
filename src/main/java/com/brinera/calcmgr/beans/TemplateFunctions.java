package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Argument;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.parser.CalcScriptFixMembers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Java API for supporting Template Function Manipulation functions
 */
public class TemplateFunctions {

    private static CHashMap<String, String> fnMap = new CHashMap<String, String>();


    // *********************************************************************************************
    //
    // ***** Statics
    //
    // *********************************************************************************************
    static {
        fnMap.put("@COMPARE", "compare");
        fnMap.put("@UNION", "union");
        fnMap.put("@MEMBER", "member");
        fnMap.put("@SPARSEMEMBER", "sparseMember");
        fnMap.put("@DENSEMEMBER", "denseMember");
        fnMap.put("@DIMMEMBER", "member");
        fnMap.put("@DIMENSIONLABEL", "dimensionLabel");
        fnMap.put("@INTERSECT", "intersect");
        fnMap.put("@COMPLIMENT", "compliment");
        fnMap.put("@NOTIN", "notin");
        fnMap.put("@DIMTYPE", "dimType");
        fnMap.put("@DIMName", "dimName");
        fnMap.put("@PLANDIM", "planDim");
        fnMap.put("@CreateRangePOV", "append");
        fnMap.put("@SmartListFromValue", "getSmartlistFromValue");
        fnMap.put("@SmartListFromIndex", "getSmartlistFromIndex");

        // String functions for working on actual strings.
        fnMap.put("@STARTSWITH", "startsWith");
        fnMap.put("@ENDSWITH", "endsWith");
        fnMap.put("@SUBSTRING", "substring");
        fnMap.put("@CONCAT", "concat");
        fnMap.put("@REPLACEFIRST", "replaceFirst");
        fnMap.put("@REPLACEALL", "replaceAll");
        fnMap.put("@TOUPPERCASE", "toUpperCase");
        fnMap.put("@TOLOWERCASE", "toLowerCase");
        fnMap.put("@TRIM", "trim");
        fnMap.put("@QUOTE", "quote");
        fnMap.put("@REMOVEQUOTE", "removequote");
    }

    /**
     * evaluates any @ functions
     * 
     * @param fn
     * @param oSource
     * @param prompts
     * @param dtnPrompt
     * @return the function result, or <code>null</code> if it could not be evaluated
     */
    public static Object evaluateFunction(Function[] fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts, TemplatePrompt dtnPrompt) {

        GenericLogger.entering();
        // first validate the dimension tuple function
        try {
            Function f = null;
            // Only a single parsed function is evaluated. Empty or multi-function input returns
            // null.
            if (Util.isEmpty(fn) || (fn.length != 1)) {
                return null;
            }

            f = fn[0];

            String fName = f.getName();

            // try to map the function
            String mappedFName = fnMap.get(fName);

            if (mappedFName == null) {
                return null;
            }

            try {
                // try calling the method with the prompt parameter
                Method method = TemplateFunctions.class.getMethod(mappedFName, new Class[] {
                        Function.class, IOutlineSource.class, Map.class, TemplatePrompt.class});

                // The four-parameter signature, with the destination prompt, is tried first. A
                // mapped method that takes only three parameters falls through to the catch below.
                // A method with neither signature, or any exception thrown inside the invoked
                // method, reaches the outer catch and gives null. So renaming a target method
                // silently turns its template function into a null result.
                return method.invoke(null, new Object[] {f, oSource, prompts, dtnPrompt});
            }
            catch (NoSuchMethodException ex) {
                // nothing found... grab the method without the prompt parameter
                Method method = TemplateFunctions.class.getMethod(mappedFName, new Class[] {
                        Function.class, IOutlineSource.class, Map.class});

                return method.invoke(null, new Object[] {f, oSource, prompts});
            }

        }
        catch (Exception ex) {
            // Any failure, including an exception from the invoked method, is reported only as
            // null.
            return null;
        }
        finally {
        	GenericLogger.exiting();
       	}
    }

    /**
     * appends the specified prompt with the provided dimension info
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @return
     * @throws java.lang.Exception
     */
    public static Object append(Function fn, IOutlineSource oSrc, Map<String, TemplatePrompt> prompts)
            throws Exception {

        int size;

        // Arguments are a prompt reference, a dimension, a member and an optional fourth variable.
        // With only three, a member that is a variable moves to the variable slot and no member is
        // set.
        if ((size = fn.getArgumentCount()) < 3) {
            return null;
        }

        Argument[] args = fn.getArguments();

        // first get the prompt name
        String promptName = args[0].toString();

        // try to get the dimension name
        String dimName = args[1].toString();

        // try to get the member name
        String memName = args[2].toString();

        String varName = null;
        // try to get the var name
        if (size > 3) {
            varName = args[3].toString();
        }
        else {
            if (VariableHelper.isVariable(memName)) {
                varName = memName;
                memName = null;
            }
        }

        TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(promptName));

        if (prompt == null) {
            // ERROR.. prompt is missing
            return null;
        }

        // The dimensions are read from the target prompt before 'prompt' is reused below to
        // resolve the other arguments. Moving this line after those lookups would read a different
        // prompt's dimensions.
        Dimension[] dim = Util.cloneTypedArray(prompt.getDimensions());

        // These lookups do not check for a missing prompt. The resulting exception propagates to
        // evaluateFunction, which returns null.
        if (TemplateHelper.isDTP(dimName)) {
            prompt = prompts.get(TemplateHelper.getNameFromDTP(dimName));
            dimName = prompt.getValueString();
        }

        if (TemplateHelper.isDTP(memName)) {
            prompt = prompts.get(TemplateHelper.getNameFromDTP(memName));
            memName = prompt.getValueString();
        }

        if (TemplateHelper.isDTP(varName)) {
            prompt = prompts.get(TemplateHelper.getNameFromDTP(varName));
            varName = prompt.getValueString();
        }

        for (Dimension d : dim) {
            // Only the first dimension with exactly this name (case-sensitive) is updated. An
            // empty member or variable leaves the existing value in place.
            if (d.getName().equals(dimName)) {
                if (!Util.isEmpty(memName)) {
                    d.setMember(memName);
                }
                if (!Util.isEmpty(varName)) {
                    d.setVariable(VariableHelper.getReferenceFromVariable(varName));
                }
                // replace
                return dim;

            }
        }

        // didn't find... append!
        Dimension newD = new Dimension(dimName);
        if (!Util.isEmpty(memName)) {
            newD.setMember(memName);
        }
        if (!Util.isEmpty(varName)) {
            newD.setVariable(VariableHelper.getReferenceFromVariable(varName));
        }

        // A dimension name not found in the prompt is appended as a new dimension at the end.
        List<Dimension> l = new ArrayList<Dimension>(Arrays.asList(dim));
        l.add(newD);

        return l.toArray(new Dimension[l.size()]);

    }

    /**
     * evaluates union to returns the union of DTP1 and DTP2. If there is no union, then the functino will return an empty dimension array
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @param dtnPrompt
     * @return
     * @throws java.lang.Exception
     */
    @SuppressWarnings("unchecked")
	public static Object union(Function fn, IOutlineSource oSrc, Map<String, TemplatePrompt> prompts,
            TemplatePrompt dtnPrompt) throws Exception {

        if (fn.getArgumentCount() != 2) {
            return null;
        }

        // the very raw variables
        Argument[] args = fn.getArguments();
        Dimension[] union = Dimension.EMPTY_ARRAY;

        // Arguments are merged in order. An argument that is neither a prompt reference nor an @
        // function is ignored.
        for (Argument arg : args) {
            String thisArg = Util.toString(arg.toString());
            if (TemplateHelper.isDTP(thisArg)) {
                Dimension[] dThis = getDimensionForPrompt(thisArg, oSrc, prompts);
                // dtnPrompt is dereferenced here and below, so union needs a non-null destination
                // prompt. Its cross-dimension flag selects the merge mode and the "->" or ","
                // delimiter.
                union = Dimension.merge(union, dThis, !dtnPrompt.isCrossDim(),
                        getDelimiter(dtnPrompt));

            }
            else {
                if (thisArg.startsWith("@")) {
                    // an @? ok, evaluate it
                    Object o = TemplateHelper.evaluateFunction(thisArg, oSrc, prompts, dtnPrompt);
                    union = Dimension.merge(union, o, !dtnPrompt.isCrossDim(),
                            getDelimiter(dtnPrompt));
                }
            }
        }

        return union;
    }

    /**
     * evaluates intersect to returns the intersection of @TUP1 and @TUP2. If there is no intersect, then the function will return an empty dimension array
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @param dtnPrompt
     * @return
     * @throws java.lang.Exception
     */
    @SuppressWarnings("unchecked")
	public static Object intersect(Function fn, IOutlineSource oSrc,
            Map<String, TemplatePrompt> prompts, TemplatePrompt dtnPrompt) throws Exception {

        if (fn.getArgumentCount() != 2) {
            return null;
        }

        // The filter is built from the first argument and keyed by dimension name. Only dimensions
        // named here can appear in the result.
        Map<String, Dimension> intersectVals = Dimension.createMap((Dimension[]) null);

        Argument[] args = fn.getArguments();

        // first arg construct the 'filter' from argument 1
        String arg = Util.toString(args[0].toString());
        if (TemplateHelper.isDTP(arg)) {
            // yes, the raw string is a DTP (there should be no other string representation for the Dimension Tuple)
            // get the DTP
            Dimension[] dims = removeEmptyDims(getDimensionForPrompt(arg, oSrc, prompts));
            Dimension.addToMap(dims, intersectVals);

        }
        else if (arg.startsWith("@")) {
            // function... evaluate it!
            Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, dtnPrompt);
            if (obj instanceof Dimension[]) {
                Dimension.addToMap((Dimension[]) obj, intersectVals);
            }
        }

        // next, find the intersection
        arg = Util.toString(args[1].toString());
        Dimension[] newEntries = Dimension.EMPTY_ARRAY;

        if (TemplateHelper.isDTP(arg)) {
            // yes, the raw string is a DTP (there should be no other string representation for the Dimension Tuple)
            // get the DTP
            newEntries = removeEmptyDims(getDimensionForPrompt(arg, oSrc, prompts));

        }
        else if (arg.startsWith("@")) {
            // function... evaluate it!
            Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, dtnPrompt);

            // A function result is used as is, without removeEmptyDims, unlike a prompt argument.
            if (obj instanceof Dimension[]) {
                newEntries = (Dimension[]) obj;
            }
        }

        // Have filter, loop thru and filter!!
        if (!Util.isEmpty(newEntries)) {
            CHashList<String, Dimension> dims = new CHashList<String, Dimension>();
            for (Dimension dim : newEntries) {

                // find it in the filter
                Dimension filterDim = intersectVals.get(dim.getName());
                if (filterDim == null) {
                    continue;
                }

                String[] mems = Dimension.getMembers(dim.getMemberString());
                // need a more in-depth intersect
                String[] filterMems = Dimension.getMembers(filterDim.getMemberString());

                // get rid of duplicates
                // create a filtered dimension list, making sure to accurately handle members missing and the like
                Dimension newDim = new Dimension(dim.getName());
                // The dimension is added before its members are checked. A dimension named on both
                // sides with no common members therefore still appears, with no members.
                dims.add(newDim.getName(), newDim);
                // x-check with the filter values..
                for (String ms : filterMems) {

                    boolean found = false;
                    // pass 1: check the passed in values..
                    for (String mem : mems) {
                        // Members match ignoring case once double quotes are removed. The filter's
                        // spelling is kept, and the result follows the filter's member order.
                        // Example: filter Period "Jan","Feb" and second argument Period Feb,Mar
                        // give Period with "Feb".
                        if (Util.removeDQuoteString(ms).equalsIgnoreCase(Util.removeDQuoteString(mem))) {
                            // found it.. break
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        newDim.addMember(ms);

                    }

                }

            } // end of additional entries

            return dims.toArray(new Dimension[dims.size()]);

        }
        else {
            // Returned when the second argument yields nothing, even if the filter has entries.
            return Dimension.EMPTY_ARRAY;
        }
    }

    /**
     * evaluates compliment to returns the compliment of @TUP1 and @TUP2. If there is no compliment, then the function will return an empty dimension array
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @param dtnPrompt
     * @return
     * @throws java.lang.Exception
     */
    @SuppressWarnings("unchecked")
	public static Object compliment(Function fn, IOutlineSource oSrc,
            Map<String, TemplatePrompt> prompts, final TemplatePrompt dtnPrompt) throws Exception {
        if (fn.getArgumentCount() != 2) {
            return null;
        }

        Dimension[] firstTup = Dimension.EMPTY_ARRAY;
        Dimension[] secondTup = Dimension.EMPTY_ARRAY;

        Argument[] args = fn.getArguments();

        String arg = Util.toString(args[0].toString());
        if (TemplateHelper.isDTP(arg)) {
            // yes, the raw string is a DTP (there should be no other string representation for
            // the Dimension Tuple)
            // get the DTP
            Dimension[] dims = removeEmptyDims(getDimensionForPrompt(arg, oSrc, prompts));
            firstTup = dims;

        }
        else if (arg.startsWith("@")) {
            Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, dtnPrompt);

            // function... evaluate it!
            if (obj instanceof Dimension[]) {
                firstTup = (Dimension[]) obj;
            }
        }

        arg = Util.toString(args[1].toString());
        if (TemplateHelper.isDTP(arg)) {
            // yes, the raw string is a DTP (there should be no other string representation for
            // the Dimension Tuple)
            // get the DTP
            Dimension[] dims = removeEmptyDims(getDimensionForPrompt(arg, oSrc, prompts));
            secondTup = dims;

        }
        else if (arg.startsWith("@")) {
            Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, dtnPrompt);

            // function... evaluate it!
            if (obj instanceof Dimension[]) {
                secondTup = (Dimension[]) obj;
            }
        }

        ArrayList<Dimension> rv = ArrayListCache.getArrayList();
        try {
            if (!Util.isEmpty(firstTup)) {
                // second tup is empty, then return 1st tuple
                if (Util.isEmpty(secondTup)) {
                    return Util.cloneArray(firstTup);
                }
                // Keeps what appears on only one side. Take a first-tuple dimension with members:
                // if a second-tuple dimension of the same name (ignoring case) also has members,
                // both are dropped. If the same-named second dimension has no members, the first
                // one stays. Member values are never compared, only names and whether members are
                // present. Example: first Entity=E1, Account=A1 and second Entity=E2, Scenario=S1
                // give Account=A1, Scenario=S1.
                outer: for (Dimension d : firstTup) {
                    if (!Util.isEmpty(d.getMemberText())) {
                        for (int i = 0; i < secondTup.length; i++) {
                            Dimension second = secondTup[i];
                            // first check if the dimension exists in the second tuple
                            if ((second != null)
                                    && Util.compare(d.getName(), second.getName(), true)) {
                                // if member values match in this, then continue with the algorithm
                                if (!Util.isEmpty(second.getMemberText())) {
                                    // second tuple is filled out... invalidate second tup, so it stays out
                                    secondTup[i] = null;
                                    // Nulling the slot above writes into the second tuple array
                                    // itself, so the left-over loop skips it. For an @ argument,
                                    // that array is the one the nested function returned.
                                    continue outer;
                                }
                                else {
                                    // no value, treat as exclusive
                                    break;
                                }
                            }
                        }
                    }
                    d = (Dimension) Util.cloneObject(d);
                    rv.add(d);
                }
            }
            else {
                // first tup is empty, then return 2nd tuple
                if (!Util.isEmpty(secondTup)) {
                    return Util.cloneArray(secondTup);
                }
                else {
                    return Dimension.EMPTY_ARRAY;
                }
            }

            // left over Dimensions
            for (Dimension d : secondTup) {
                // Second-tuple dimensions with members that were not consumed above are appended
                // after all kept first-tuple dimensions.
                if ((d != null) && !Util.isEmpty(d.getMemberText())) {
                    d = (Dimension) Util.cloneObject(d);
                    rv.add(d);
                }
            }
            // The array is built before the finally block hands rv back to ArrayListCache, so the
            // result does not read the list after release. The early returns inside the try also
            // pass through the release.
            return rv.toArray(new Dimension[rv.size()]);
        }
        finally {
        	ArrayListCache.releaseList(rv);
        }

    }

    /**
     * evaluates notin to returns the list of @TUP1 that do not appear in @TUP2. For example, notin (@DTP1, @DTP2) will return a list of all Dimensions in DTP1 that do not appear in DTP2
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @param dtnPrompt
     * @return
     * @throws java.lang.Exception
     */
    @SuppressWarnings("unchecked")
	public static Object notin(Function fn, IOutlineSource oSrc, Map<String, TemplatePrompt> prompts,
            final TemplatePrompt dtnPrompt) throws Exception {
        if (fn.getArgumentCount() != 2) {
            return null;
        }

        Dimension[] firstTup = Dimension.EMPTY_ARRAY;
        Dimension[] secondTup = Dimension.EMPTY_ARRAY;

        Argument[] args = fn.getArguments();

        String arg = Util.toString(args[0].toString());
        if (TemplateHelper.isDTP(arg)) {
            // yes, the raw string is a DTP (there should be no other string representation for
            // the Dimension Tuple)
            // get the DTP
            Dimension[] dims = removeEmptyDims(getDimensionForPrompt(arg, oSrc, prompts));
            firstTup = dims;

        }
        else if (arg.startsWith("@")) {
            Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, dtnPrompt);

            // function... evaluate it!
            if (obj instanceof Dimension[]) {
                firstTup = (Dimension[]) obj;
            }
        }

        arg = Util.toString(args[1].toString());
        if (TemplateHelper.isDTP(arg)) {
            // yes, the raw string is a DTP (there should be no other string representation for
            // the Dimension Tuple)
            // get the DTP
            Dimension[] dims = removeEmptyDims(getDimensionForPrompt(arg, oSrc, prompts));
            secondTup = dims;

        }
        else if (arg.startsWith("@")) {
            Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, dtnPrompt);

            // function... evaluate it!
            if (obj instanceof Dimension[]) {
                secondTup = (Dimension[]) obj;
            }
        }

        // An empty first tuple gives an empty array. An empty second tuple gives a copy of the
        // first.
        if (!Util.isEmpty(firstTup)) {
            if (Util.isEmpty(secondTup)) {
                return Util.cloneArray(firstTup);
            }
        }
        else {
            return Dimension.EMPTY_ARRAY;
        }

        ArrayList<Dimension> rv = ArrayListCache.getArrayList();
        try {
            // A first-tuple dimension is dropped when any non-null second dimension has the same
            // name, ignoring case, whatever members either holds. Example: first Entity, Account
            // and second Entity give Account.
            outer: for (Dimension d : firstTup) {
                for (Dimension second : secondTup) {
                    // first check if the dimension exists in the second tuple
                    if ((second != null) && Util.compare(d.getName(), second.getName(), true)) {
                        // found in the second tuple, leave it out
                        continue outer;
                    }
                }

                d = (Dimension) Util.cloneObject(d);
                rv.add(d);
            }

            return rv.toArray(new Dimension[rv.size()]);
        }
        finally {
            ArrayListCache.releaseList(rv);
        }
    }

    /**
     * returns the plan dimension of the plan type... the first argument is the plan name the second is the plan type.
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @return
     * @throws java.lang.Exception
     */
    public static Object planDim(Function fn, IOutlineSource oSrc, Map<String, TemplatePrompt> prompts)
            throws Exception {

        if (fn.getArgumentCount() != 2) {
            return null;
        }

        Argument[] args = fn.getArguments();

        // first get the prompt name
        String planName = Util.removeDQuoteString(Util.toString(args[0].toString()));
        String planTypeDim = Util.removeDQuoteString(Util.toString(args[1].toString()));

        // A plan name taken from a prompt keeps its quotes, while a dimension name taken from a
        // prompt is unquoted again.
        if (TemplateHelper.isDTP(planName)) {
            TemplatePrompt planTypePrompt = prompts.get(TemplateHelper.getNameFromDTP(planName));

            if (planTypePrompt != null) {
                planName = planTypePrompt.getValueString();
            }

        }
        if (TemplateHelper.isDTP(planTypeDim)) {
            TemplatePrompt planTypePrompt = prompts.get(TemplateHelper.getNameFromDTP(planTypeDim));

            if (planTypePrompt != null) {
                planTypeDim = Util.removeDQuoteString(planTypePrompt.getValueString());
            }

        }

        // A different plan name (case-sensitive) switches the lookup to that database in the same
        // application.
        if (!oSrc.getName().equals(planName)) {
            oSrc = oSrc.getApplication().getDatabase(planName);
        }

        if (oSrc != null) {
            IDimension dim = oSrc.findDimension(planTypeDim);
            if (dim != null) {
                return Util.dQuoteString(dim.getName());
            }
        }

        // Gives the empty string, not null, when the plan or the dimension cannot be found.
        return "";
    }

    /**
     * determines the dimension type from an alias/name
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @return
     * @throws java.lang.Exception
     */
    @SuppressWarnings("unchecked")
	public static Object dimType(Function fn, IOutlineSource oSrc, Map<String, TemplatePrompt> prompts)
            throws Exception {
        if (fn.getArgumentCount() != 1) {
            return null;
        }

        Argument[] args = fn.getArguments();

        String dimName = Util.toString(args[0].toString());

        if (TemplateHelper.isDTP(dimName)) {
            TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(dimName));

            // Only string prompts replace the name. Any other prompt, or a missing one, leaves the
            // raw prompt reference as the lookup name.
            if (prompt != null) {
                if (prompt.isString()) {
                    dimName = Util.removeDQuoteString(prompt.getValueString());
                }
            }

        }
        else {
            dimName = Util.removeDQuoteString(dimName);
        }

        IDimension[] dims = oSrc.getDimensions(new String[] {
            dimName
        });

        ArrayList<Dimension> rv = ArrayListCache.getArrayList();
        try {
            // Adds one name-only Dimension per outline dimension returned, with no members set.
            for (IDimension d : dims) {
                rv.add(new Dimension(d.getName()));
            }

            return rv.toArray(new Dimension[rv.size()]);
        }
        finally {
            ArrayListCache.releaseList(rv);
        }
    }

    /**
     * looks up the dimension name from abrreviation, alias, or anything
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @return
     * @throws java.lang.Exception
     */
    public static Object dimName(Function fn, IOutlineSource oSrc, Map<String, TemplatePrompt> prompts)
            throws Exception {
        if (fn.getArgumentCount() != 1) {
            return null;
        }

        IDimension dim = oSrc.findDimension(getValue(fn.getArgument(0).toString(), oSrc, prompts));

        if (dim != null) {
            // Returns a single Dimension, not an array like the other dimension functions.
            return new Dimension(dim.getName());
        }

        return null;
    }

    /**
     * evaluates member to return the member tuple of a dimension based on a member value
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @return
     * @throws java.lang.Exception
     */
    public static Object member(Function fn, IOutlineSource oSrc, Map<String, TemplatePrompt> prompts)
            throws Exception {

        Dimension[] dims = Dimension.EMPTY_ARRAY;
        String dimName = null;
        String[] memName = null;
        // One argument names members only, and their dimension comes from the outline. Two
        // arguments give the dimension first, then the members. Any other count leaves memName
        // unset, so the result is null.
        if (fn.getArgumentCount() == 1) {
            String arg = Util.toString(fn.getArgument(0).toString());
            // get the value raw string
            if (TemplateHelper.isDTP(arg)) {

                TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(arg));
                if (prompt != null) {
                    // determine if this is a member prompt...
                    if (prompt.isMembers()) {
                        // A member prompt can hold a list, which is split into its items. Other
                        // prompts give a single value.
                        CalcScriptFixMembers fixItems = new CalcScriptFixMembers(
                                prompt.getValueString());
                        memName = fixItems.getFixItems();
                    }
                    else {
                        if (!Util.isEmpty(prompt.getValueString())) {
                            memName = new String[] {prompt.getValueString()};
                        }
                    }
                }

            }
            else {
                if (arg.startsWith("@")) {
                    // evaluate the function!
                    Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, null);

                    // executed function return a string?
                    if (obj instanceof String) {
                        // Nested functions get no destination prompt, and only a String result is
                        // used.
                        memName = new String[] {Util.removeDQuoteString((String) obj)};
                    }
                }
                else {
                    String[] vals = new String[] {Util.removeDQuoteString(arg)};
                    memName = vals;
                }
            }

        }
        else if (fn.getArgumentCount() == 2) {
            // get the dimension
            String arg = Util.toString(fn.getArgument(0).toString());
            String arg2 = Util.toString(fn.getArgument(1).toString());

            if (TemplateHelper.isDTP(arg)) {

                TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(arg));
                if (prompt != null) {
                    dimName = prompt.getValueString();
                }

            }
            else {
                if (arg.startsWith("@")) {
                    // evaluate dimension
                    Object obj = TemplateHelper.evaluateFunction(arg, oSrc, prompts, null);
                    // executed function return a string?
                    if (obj instanceof String) {
                        dimName = Util.removeDQuoteString((String) obj);
                    }
                }
                else {
                    dimName = arg;
                }
            }

            if (TemplateHelper.isDTP(arg2)) {

                TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(arg2));
                if (prompt != null) {
                    // determine if this is a member prompt...
                    if (prompt.isMembers()) {
                        CalcScriptFixMembers fixItems = new CalcScriptFixMembers(
                                prompt.getValueString());
                        memName = fixItems.getFixItems();
                    }
                    else {
                        if (!Util.isEmpty(prompt.getValueString())) {
                            memName = new String[] {prompt.getValueString()};
                        }
                    }
                }

            }
            else {
                if (arg2.startsWith("@")) {
                    // evaluate member
                    Object obj = TemplateHelper.evaluateFunction(arg2, oSrc, prompts, null);
                    // executed function return a string?
                    if (obj instanceof String) {
                        memName = new String[] {Util.removeDQuoteString((String) obj)};
                    }
                }
                else {
                    String[] vals = new String[] {Util.removeDQuoteString(arg2)};
                    memName = vals;

                }
            }
        }

        IDimension d = null;

        if (!Util.isEmpty(dimName)) {
            dimName = Util.removeDQuoteString(dimName);
            d = oSrc.findDimension(dimName);
        }

        if (!Util.isEmpty(memName)) {
            // determine type of member
            for (String m : memName) {
                m = Util.removeDQuoteString(m);
                // Hidden members skip the outline member lookup and are added without quotes. They
                // go under the found dimension's name, or else under the raw dimName, which is
                // null in the one-argument form.
                boolean hiddenMember = oSrc.isHiddenMember(dimName, m);
                if (hiddenMember) {
                    // we're assuming that the value is for the correct dimension
                    if (d != null) {
                        dims = Dimension.merge(dims, new Dimension[] {
                            new Dimension(d.getName(), m)
                        });
                    }
                    else {
                        dims = Dimension.merge(dims, new Dimension[] {
                            new Dimension(dimName, m)
                        });

                    }
                    continue;
                }

                IMember oMem = oSrc.getMember(dimName, m);
                if (oMem != null) {
                    if (d != null) {
                        // When a dimension argument is given, a member belonging to another
                        // dimension (compared by name or alias, ignoring case) is dropped
                        // silently.
                        if (d.getName().equalsIgnoreCase(oMem.getDimensionName())
                                || d.getAlias().equalsIgnoreCase(oMem.getDimensionName())) {
                            // dim parameter equals the dim name or alias
                            dims = Dimension.merge(dims, new Dimension[] {
                                new Dimension(d.getName(), Util.dQuoteString(m))
                            });
                        }
                    }
                    else {
                        // Visible members are added in double quotes, under the dimension that
                        // owns them.
                        dims = Dimension.merge(dims, new Dimension[] {
                            new Dimension(oMem.getDimensionName(), Util.dQuoteString(m))
                        });
                    }
                }
            }

            // Returns an empty array when member names were given but none matched, and null only
            // when there were no names at all.
            return dims;
        }

        return null;

    }

    /**
     * evaluates sparsemember to return the first member fixed from the DTP
     * 
     * @param fn
     * @param oSource
     * @param prompts
     * @param dtnPrompt
     * @return
     * @throws Exception
     */
    public static Object sparseMember(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts, TemplatePrompt dtnPrompt) throws Exception {
        return getMember(fn, oSource, prompts, dtnPrompt, false);
    }

    /**
     * evaluates densemember to return the frist member fixed from the DTP
     * 
     * @param fn
     * @param oSource
     * @param prompts
     * @param dtnPrompt
     * @return
     * @throws Exception
     */
    public static Object denseMember(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts, TemplatePrompt dtnPrompt) throws Exception {
        return getMember(fn, oSource, prompts, dtnPrompt, true);
    }

    /**
     * get dense/sparse member
     * 
     * @param fn
     * @param oSource
     * @param prompts
     * @param dtnPrompt
     * @param dense
     *            <code>true</code> for dense seach, else <code>false</code>
     * @return
     * @throws Exception
     */
    private static Object getMember(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts, TemplatePrompt dtnPrompt, boolean dense)
            throws Exception {
        // Never returns null. A wrong argument count, missing data or no match all give the empty
        // array.
        if (fn.getArgumentCount() != 1) {
            return Dimension.EMPTY_ARRAY;
        }

        Dimension[] dims = null;
        String arg = Util.toString(fn.getArgument(0).toString());
        if (TemplateHelper.isDTP(arg)) {
            // yes, the raw string is a DTP (there should be no other string representation for the
            // Dimension Tuple)
            // get the DTP
            TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(arg));
            if (prompt != null) {
                // Only cross-dimension prompts are searched.
                if (prompt.isCrossDim()) {
                    dims = Util.cloneTypedArray(prompt.getDimensions());
                }
            }
        }
        else if (arg.startsWith("@")) {
            Object obj = TemplateHelper.evaluateFunction(arg, oSource, prompts, null);

            // function... evaluate it!
            if (obj instanceof Dimension[]) {
                dims = (Dimension[]) obj;
            }
        }

        if (Util.isEmpty(dims)) {
            return Dimension.EMPTY_ARRAY;
        }

        // loop thru the dimensions.. look for the first dense/sparse dimension (according to the
        // object)
        for (Dimension dim : dims) {
            if (!Util.isEmpty(dim.getMemberText())) {

                IDimension oDim = oSource.findDimension(dim.getName());
                if (oDim == null) {
                    // continue
                    continue;
                }

                if ((dense && !oDim.isDense()) || (!dense && oDim.isDense())) {
                    continue;
                }

                try {
                    CalcScriptFixMembers fixItems = new CalcScriptFixMembers(dim.getMemberText());

                    String[] members = fixItems.getFixItems();

                    if (Util.isEmpty(members)) {
                        // continue..
                        continue;
                    }

                    // Returns only the first fixed item of the first qualifying dimension, in
                    // tuple order. A parse failure moves on to the next dimension.
                    Dimension d = new Dimension(dim.getName(), members[0]);

                    return new Dimension[] {
                        d
                    };

                }
                catch (Throwable t) {
                    // continue
                    continue;
                }

            }
        }

        return Dimension.EMPTY_ARRAY;
    }

    /**
     * evaluates dimension label to return the label from Alias
     * 
     * @param fn
     * @param oSrc
     * @param prompts
     * @return
     * @throws java.lang.Exception
     */
    public static Object dimensionLabel(Function fn, IOutlineSource oSrc,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() == 1) {
            String arg = Util.toString(fn.getArgument(0).toString());
            String dimName = arg;

            // A plain argument is looked up as written, quotes included. A prompt that is not a
            // dimension prompt gives null. A missing prompt leaves the raw reference as the name.
            if (TemplateHelper.isDTP(arg)) {
                TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(arg));

                if (prompt != null) {
                    // make sure that the prompt is a Dimension...
                    if (prompt.isDimension()) {
                        dimName = prompt.getValueString();
                    }
                    else {
                        dimName = null;
                    }
                }
            }

            if (dimName == null) {
                return null;
            }

            IDimension dim = oSrc.findDimension(dimName);

            // return the abrreviation (IMPORTANT!!! abbreviation, not alias)
            if (dim != null) {
                return dim.getAbrrevation();
            }
        }

        return null;
    }

    /**
     * compares two strings and returns true or false for a match operation
     */
    public static Object compare(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if ((fn.getArgumentCount() != 3) && (fn.getArgumentCount() != 2)) {
            // A wrong argument count gives FALSE here, not null as in the other functions.
            return Boolean.FALSE;
        }

        String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
        String arg2 = getValue(fn.getArgument(1).toString(), oSource, prompts);

        boolean ignoreCase = true;

        if (fn.getArgumentCount() > 2) {
            // Case is ignored unless a third argument is given. Boolean.parseBoolean reads
            // anything except "true" (in any case) as false. Example: @COMPARE(a, A) is TRUE, but
            // @COMPARE(a, A, "yes") is FALSE, because "yes" turns case-insensitive matching off.
            ignoreCase = Boolean.parseBoolean(Util.removeDQuoteString(fn.getArgument(2).toString()));
        }

        return Util.compare(arg1, arg2, ignoreCase) ? Boolean.TRUE : Boolean.FALSE;

    }

    /**
     * returns the Smartlist value from an int arguments
     * 
     * @param fn
     * @param oSource
     * @param prompts
     * @return
     * @throws Exception
     */
    public static Object getSmartlistFromValue(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 2) {
            return null;
        }

        try {
            String smlstDim = getValue(fn.getArgument(0).toString(), oSource, prompts);
            // Any exception here, for example a non-numeric value, gives null.
            int value = Integer.parseInt(getValue(fn.getArgument(1).toString(), oSource, prompts));

            if (smlstDim != null) {
                IDimension sDim = oSource.getSmartList(smlstDim);
                IMember[] mem = sDim.getMembers();
                for (IMember m : mem) {
                    // Matches the member's smart list value, not its position, and the first match
                    // wins.
                    if (m.getSmartListValue() == value) {
                        return m.getName();
                    }
                }

            }
            return null;
        }
        catch (Throwable t) {
            return null;
        }

    }

    /**
     * returns the Smartlist value from an int arguments
     * 
     * @param fn
     * @param oSource
     * @param prompts
     * @return
     * @throws Exception
     */
    public static Object getSmartlistFromIndex(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 2) {
            return null;
        }

        try {
            String smlstDim = getValue(fn.getArgument(0).toString(), oSource, prompts);
            int value = Integer.parseInt(getValue(fn.getArgument(1).toString(), oSource, prompts));

            // The value is a zero-based position in the order getMembers returns. Negative or
            // too-large values give null. Example: 0 returns the first member.
            if ((smlstDim != null) && (value >= 0)) {
                IDimension sDim = oSource.getSmartList(Util.removeDQuoteString(smlstDim));
                IMember[] mem = sDim.getMembers();
                if (value < mem.length) {
                    return mem[value].getName();
                }

            }
            return null;
        }
        catch (Throwable t) {
            return null;
        }

    }

    /**
     * compares two strings and returns true or false for a sartsWith operation
     */
    public static Object startsWith(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 2) {
            return null;
        }

        try {
            // If getValue could not resolve an argument, the test runs on the raw argument text
            // instead.
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
            String arg2 = getValue(fn.getArgument(1).toString(), oSource, prompts);

            return arg1.startsWith(arg2) ? Boolean.TRUE : Boolean.FALSE;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * compares two strings and returns true or false for a endsWith operation
     */
    public static Object endsWith(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 2) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
            String arg2 = getValue(fn.getArgument(1).toString(), oSource, prompts);

            return arg1.endsWith(arg2) ? Boolean.TRUE : Boolean.FALSE;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * takes a substring
     */
    public static Object substring(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if ((fn.getArgumentCount() != 3) && (fn.getArgumentCount() != 2)) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
            int startIndex = Integer.parseInt(getValue(fn.getArgument(1).toString(), oSource,
                    prompts));

            if (fn.getArgumentCount() == 3) {
                int endIndex = Integer.parseInt(getValue(fn.getArgument(2).toString(), oSource,
                        prompts));

                // Uses standard String.substring indices, where the end is exclusive. Out-of-range
                // values end in the catch as null. Example: @SUBSTRING("Actual", 1, 3) gives "ct".
                return arg1.substring(startIndex, endIndex);
            }
            else {
                return arg1.substring(startIndex);
            }
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * concatenates two strings back to back
     */
    public static Object concat(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 2) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
            String arg2 = getValue(fn.getArgument(1).toString(), oSource, prompts);

            return arg1.concat(arg2);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * replaces String with a char sequence
     */
    public static Object replace(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 3) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
            String replace = getValue(fn.getArgument(1).toString(), oSource, prompts);
            String with = getValue(fn.getArgument(2).toString(), oSource, prompts);

            // Replaces every occurrence of the literal text, unlike replaceFirst and replaceAll.
            return arg1.replace(replace, with);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * replaces first occurance of the string
     */
    public static Object replaceFirst(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 3) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
            String replace = getValue(fn.getArgument(1).toString(), oSource, prompts);
            String with = getValue(fn.getArgument(2).toString(), oSource, prompts);

            // The second argument is a regular expression. The third is a replacement in which $
            // and backslash are special.
            return arg1.replaceFirst(replace, with);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * replaces all occureances of the string
     */
    public static Object replaceAll(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 3) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);
            String regex = getValue(fn.getArgument(1).toString(), oSource, prompts);
            String replacement = getValue(fn.getArgument(2).toString(), oSource, prompts);

            // Same regular expression rules as replaceFirst, applied to every match.
            return arg1.replaceAll(regex, replacement);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * converts String to lowercase
     */
    public static Object toLowerCase(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 1) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);

            // Uses the default locale, so results can vary with the JVM's locale settings.
            return arg1.toLowerCase();
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * converts String to upper case
     */
    public static Object toUpperCase(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 1) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);

            return arg1.toUpperCase();
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * trims a string
     */
    public static Object trim(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 1) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);

            return arg1.trim();
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * quotes a string
     */
    public static Object quote(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 1) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);

            return Util.dQuoteString(arg1);
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * removes quotes from a string
     */
    public static Object removequote(Function fn, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        if (fn.getArgumentCount() != 1) {
            return null;
        }

        try {
            String arg1 = getValue(fn.getArgument(0).toString(), oSource, prompts);

            return Util.removeDQuoteString(arg1);
        }
        catch (Throwable t) {
            return null;
        }
    }

    // ***** Utilities ......................................................

    /**
     * returns the value.
     * 
     * @param origVal
     * @param oSource
     * @param prompts
     * @return
     */
    private static String getValue(String origVal, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) {
        String retVal = origVal;
        // Resolution order is prompt reference, then @ function, then literal, and every resolved
        // value loses its double quotes. A missing prompt, or a function result that is not a
        // String, returns origVal unchanged, quotes and all.
        if (TemplateHelper.isDTP(origVal)) {
            TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(origVal));
            if (prompt != null) {
                retVal = Util.removeDQuoteString(prompt.getValueString());
            }
        }
        else {
            if (origVal.startsWith("@")) {
                Object obj = TemplateHelper.evaluateFunction(origVal, oSource, prompts, null);

                if (obj instanceof String) {
                    retVal = Util.removeDQuoteString((String) obj);
                }
            }
            else {
                retVal = Util.removeDQuoteString(origVal);
            }
        }

        return retVal;
    }

    /**
     * returns the dimensions of the named prompt, or an empty array
     * 
     * @param promptName
     * @param oSource
     * @param prompts
     * @return
     * @throws java.lang.Exception
     */
    private static Dimension[] getDimensionForPrompt(String promptName, IOutlineSource oSource,
            Map<String, TemplatePrompt> prompts) throws Exception {
        TemplatePrompt prompt = prompts.get(TemplateHelper.getNameFromDTP(promptName));
        if (prompt != null) {
            Dimension[] dims = Dimension.EMPTY_ARRAY;

            // Only member-range, cross-dimension, dimension and dimensions prompts contribute.
            // Other kinds and missing prompts give the empty array, never null.
            if (prompt.isMemberRange() || prompt.isCrossDim() || prompt.isDimension()
                    || prompt.isDimensions()) {
                dims = prompt.getDimensions();

            }

            if (!Util.isEmpty(dims)) {
                return dims;
            }

        }

        return Dimension.EMPTY_ARRAY;
    }

    /**
     * returns the array that contains only the filtered dimensions
     * 
     * @param arg
     * @return
     */
    private static Dimension[] removeEmptyDims(Dimension[] arg) {
        // Input that Util.isEmpty accepts is returned unchanged rather than rebuilt.
        if (Util.isEmpty(arg)) {
            return arg;
        }

        ArrayList<Dimension> rv = ArrayListCache.getArrayList();
        try {
            for (Dimension d : arg) {
                if (!d.isEmpty()) {
                    rv.add(d);
                }
            }

            // A new array holding the non-empty dimensions, in their original order.
            return rv.toArray(new Dimension[rv.size()]);
        }
        finally {
            ArrayListCache.releaseList(rv);
        }
    }

    /**
     * returns the member delimiter for the prompt: "->" for cross dimension, else ","
     * 
     * @param prompt
     * @return
     */
    private static String getDelimiter(TemplatePrompt prompt) {
        return prompt.isCrossDim() ? "->" : ",";
    }
}
