package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.IFunctionHandler;
import com.brinera.calcmgr.interfaces.IFunctionHandlerContext;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamWriter;

/**
 * Keeps functions in the order they were added, plus an index by category. Both structures must
 * hold the same Function instances, because remove and replace find entries in the index by
 * identity.
 */
public class Functions implements Cloneable
{
    /**
     * Pseudo-category meaning every function. getFunctions(category, paramType) returns everything
     * for it, and getCategories may append it.
     */
    private static final String ALL="All";

    protected ArrayList<Function> functions=new ArrayList<Function>();

    /**
     * Maps a category name to its functions in the order added. A function with an empty category
     * is kept only in functions and never appears here.
     */
    protected HashMap<String,ArrayList<Function>> cgyFunctions=new HashMap<String,ArrayList<Function>>();

    protected FunctionStore store=null;


    /**
     * Constructor.
     *
     */
    public Functions()
    {
    }

    /**
     * Constructor.
     *
     * @param store
     *              function store
     */
    public Functions(FunctionStore store)
    {
        this.store=store;
    }

    /**
     * Add a function.
     *
     * @param function
     *           function
     */
    public void addFunction(Function function)
    {
        functions.add(function);

        String cgy=function.getCategory();
        // getCategory() must not return null. An empty category keeps the function out of the
        // category index.
        if (cgy.length() > 0)
        {
            ArrayList<Function> list=cgyFunctions.get(cgy);

            if (list == null)
            {
                list=new ArrayList<Function>();
                cgyFunctions.put(cgy, list);
            }

            list.add(function);
        }
    }

    /**
     * Replace the first function with the same name.
     * 
     * @param function
     *           new function
     */
    public void replaceFunction(Function function)
    {
        // Names match ignoring case. Only the first match is replaced, and the method returns
        // right after it. If no name matches, nothing is added.
        for (int i=0; i < functions.size(); i++)
        {
            Function fn=functions.get(i);

            if (function.getName().equalsIgnoreCase(fn.getName()))
            {
                functions.set(i, function);

                // replace the old function in its category list
                ArrayList<Function> list=cgyFunctions.get(fn.getCategory());
                if (list != null)
                {

                    for (int j=0; j < list.size(); j++)
                    {
                        // Compared by identity, so the index entry swapped is the same instance
                        // just replaced in functions.
                        if (list.get(j) == fn)
                        {
                            list.set(j, function);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Remove a function by name.
     *
     * @param name
     *          function name
     */
    public void removeFunction(String name)
    {
        // Removes every function whose name matches, ignoring case, not just the first one.
        for (int i=0; i < functions.size(); i++)
        {
            Function function=functions.get(i);
            if (function.getName().equalsIgnoreCase(name))
            {
                String cgy=function.getCategory();
                ArrayList<Function> list=cgyFunctions.get(cgy);
                if (list != null)
                {
                    for (int j=0; j < list.size(); j++)
                    {
                        if (list.get(j) == function)
                        {
                            list.remove(j);
                            break;
                        }
                    }
                }

                functions.remove(i);
                // Step back so the element shifted into slot i is checked as well.
                i--;
            }
        }
    }

    /**
     * Find a function by name.
     *
     * @param name
     *          function name
     * @return function
     */
    public Function getFunction(String name)
    {
        for (Function function : functions)
        {
            if (function.getName().equalsIgnoreCase(name))
            {
                return function;
            }
        }

        return null;
    }

    /**
     * Find a function by name.
     *
     * @param name
     *          function name
     * @return function
     */
    public Function getFunctionFromName(String name)
    {
        Function fn=getFunction(name);
        if (fn != null)
        {
            return fn;
        }

        // An exact match was not found, so fall back to the first name that starts with the given
        // text. "(?i)" ignores case and ".*" accepts any rest, e.g. "ab" matches "Abc". The text
        // is used as a regular expression, so regex characters in it keep their regex meaning.
        name="(?i)" + name + ".*";
        for (Function function : functions)
        {
            if (function.getName().matches(name))
            {
                return function;
            }
        }

        return null;
    }

    /**
     * Get a function.
     *
     * @param index
     *          function index
     * @return function
     */
    public Function getFunction(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to count-1.
        return functions.get(index);
    }

    /**
     * Remove a function.
     *
     * @param index
     *          function index
     * @return removed function
     */
    public Function removeFunction(int index)
    {
        Function function=functions.remove(index);
        // Keeps the category index in step with the list.
        ArrayList<Function> list=cgyFunctions.get(function.getCategory());
        if (list != null)
        {
            for (int j=0; j < list.size(); j++)
            {
                if (list.get(j) == function)
                {
                    list.remove(j);
                    break;
                }
            }
        }
        return function;
    }

    /**
     * Get number of functions in collection.
     *
     * @return count of functions
     */
    public int getFunctionCount()
    {
        return functions.size();
    }

    /**
     * Get all functions.
     *
     * @return functions
     */
    public Function[] getFunctions()
    {
        // Returns a new array, so changing it does not change this collection.
        return functions.toArray(new Function[functions.size()]);
    }

    /**
     * Get functions for a given user context.
     * 
     * @param context
     *            user context
     * @return functions
     */
    public Function[] getFunctions(String context)
    {
        // A null or empty context returns all functions without asking the store. Any other
        // context needs store to be set.
        if (Util.isEmpty(context))
            return getFunctions();

        // Pooled list. It is released in finally even when an exception is thrown, and the result
        // is copied out to an array before that.
        ArrayList<Function> list=ArrayListCache.getArrayList();
        try
        {
            for (Function function : functions)
            {
                if (store.isCategoryAvailable(context, function.getCategory()))
                    list.add(function);
            }

            return list.toArray(new Function[list.size()]);
        }
        finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Find functions under a category.
     *
     * @param category
     *          category name
     * @return functions. empty array if no functions under category.
     */
    public Function[] getFunctions(String category, String paramType)
    {
        // category must be non-null. "All" is matched case-sensitively and ignores paramType.
        if (category.equals(ALL))
            return getFunctions();

        ArrayList<Function> list=cgyFunctions.get(category);
        if (list != null)
        {
            // Work on a copy so that the filtering and the clear in finally leave the shared
            // category list untouched.
            list=(ArrayList<Function>) list.clone();
            try
            {
                if (!Util.isEmpty(paramType))
                {
                    for (int i=0; i < list.size(); i++)
                    {
                        Function function=list.get(i);
                        // Keeps only functions whose return type equals paramType, ignoring case.
                        // i-- re-checks the element shifted into slot i.
                        if (!function.getReturnType().equalsIgnoreCase(paramType))
                        {
                            list.remove(i);
                            i--;
                        }
                    }
                }

                return list.toArray(new Function[list.size()]);

            }
            finally
            {
                list.clear();
            }
        }

        // An unknown category yields the shared empty array.
        return Function.EMPTY_ARRAY;
    }

    /**
     * Remove functions that dont support the given calc type.
     *
     * @param functions
     *             functions
     * @param calcType
     *             calc type
     * @return functions
     */
    public static Function[] filterFunctionForCalcType(Function[] functions, String calcType)
    {
        // A null or empty array is returned as the same instance.
        if (Util.isEmpty(functions))
        {
            return functions;
        }

        ArrayList<Function> list=ArrayListCache.getArrayList();
        try
        {
            for (Function function : functions)
            {
                if (function.isCalcTypeAvailable(calcType))
                {
                    list.add(function);
                }
            }

            return list.toArray(new Function[list.size()]);

        }
        finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Get all category names.
     *
     * @return names of all categories
     */
    public String[] getCategories(String context)
    {
        return getCategories(true, context);
    }

    /**
     * Get all category names.
     *
     * @param includeAll
     *             include All
     * @return names of all categories
     */
    public String[] getCategories(boolean includeAll)
    {
        return getCategories(includeAll, null);
    }

    /**
     * Get all category names.
     *
     * @param includeAll
     *             include All
     * @param context
     *             the user context
     * @return names of all categories
     */
    public String[] getCategories(boolean includeAll, String context)
    {
        ArrayList<String> list=ArrayListCache.getArrayList();
        try
        {
            Iterator<String> en=cgyFunctions.keySet().iterator();
            while (en.hasNext())
            {
                String cgy=en.next();
                // Categories are filtered through the store only when both the store and the
                // context are present. Otherwise every indexed category is listed.
                if (store != null && context != null)
                {
                    if (store.isCategoryAvailable(context, cgy))
                    {
                        list.add(cgy);
                    }
                }
                else
                {
                    list.add(cgy);
                }
            }

            // "All" is added only when at least two categories remain; with a single category it
            // would list the same functions again. The order of the other names follows HashMap
            // iteration.
            if (includeAll && list.size() > 1)
            {
                list.add(ALL);
            }

            return list.toArray(new String[list.size()]);
        }
        finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Find functions references to specific dimension.
     *
     * @param dimension
     *            dimension name
     * @param dimensionAlias
     *             dimension alias
     * @param internalName
     *             internal name of the dimension
     * @return functions
     */
    public Function[] getFunctionsForDimension(String dimension, String dimensionAlias, String internalName)
    {
        ArrayList<Function> list=ArrayListCache.getArrayList();
        try
        {
            for (Function function : functions)
            {
                if (function.supportDimension(dimension, dimensionAlias, internalName))
                {
                    list.add(function);
                }
            }

            return list.toArray(new Function[list.size()]);
        }
        finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Write all functions as xml.
     *
     * @param writer
     *            xml stream writer
     * @exception Exception
     *              when operation fails
     */
    public void generateXML(XMLStreamWriter writer) throws Exception
    {
        XmlUtil.createNode(writer, "functions");
        for (Function fn : getFunctions())
        {
            fn.generateXML(writer);
        }
        XmlUtil.endNode(writer);
    }

    /**
     * Generate resource file contents in a standard format.
     *
     * @param prop
     *            properties receiving the resource strings
     */
    public void generateResourceString(Properties prop)
    {
        for (Function function : functions)
        {
            function.generateResourceString(prop);
        }
    }

    /**
     * The name is resolved with the prefix fallback of getFunctionFromName, and an unknown name
     * throws ObjectNotExistsException. A function's own handler takes the place of the default
     * check against its parameter list.
     */
    public void validate(com.brinera.calcmgr.expressions.Function function, IFunctionHandlerContext funcContext)
            throws Exception
    {
        Function fn=getFunctionFromName(function.getName());
        if (fn == null)
        {
            throw new ObjectNotExistsException(25, function.getName());
        }
        else
        {
            IFunctionHandler funcHandler=fn.getFunctionHandler();
            if (funcHandler != null)
            {
                funcHandler.validate(function, fn, funcContext);
            }
            else
            {
                fn.getParameterList().validateArguments(function.getArguments(), function.toString(), funcContext);
            }
        }
    }

    @Override
    public Object clone()
    {
        Functions functions=CloneObject.cloneObject(this, false);
        if (this.functions != null)
        {
            // Each function is cloned and added through addFunction, so the copy's category index
            // is built from the cloned instances.
            for (Function fn : this.functions)
            {
                fn=(Function) fn.clone();
                functions.addFunction(fn);
            }
        }

        return functions;
    }


    /**
     * Passes the bundle on to every function.
     */
    void localize(ResourceBundle bundle)
    {
        if (functions != null)
        {
            for (Function fn : functions)
            {
                fn.localize(bundle);
            }
        }
    }
}
