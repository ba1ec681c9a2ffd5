/*
 * Parses a calculation script with CLBParse and walks the SimpleNode tree recursively, acting on
 * each macro node (id 111) and recursing only into nodes that are not macros, so anything nested
 * inside a macro's own subtree is never visited. For each macro, getArgs splits its "name:value"
 * parameters into a map, and the nested dtps list goes into a second map. The macro is then either
 * replaced by resolved text, turned into a reference or object by the IMacroResolver, or has its
 * app/database arguments rewritten. The "app" argument wins over "application" and "plantype" over
 * "database", and the find/get paths then fall back to the caller's defaults. A ParseException
 * yields the original script or an empty array.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IMacroResolver;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse;
import com.brinera.calcmgr.plugin.essbase.calcscript.ParseException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacroHelper {
	/**
	 * Matches a percent sign directly followed by one of the four macro keywords, for example
	 * "%Rule" or, with the case-insensitive flag below, "%rule".
	 */
	private static String macroString = "\\%(Template|Rule|Formula|Script)";
	private static Pattern macroPattern = Pattern.compile(macroString, Pattern.CASE_INSENSITIVE);
		
	/** {@value #DATABASE}  database argument */
	public static final String DATABASE = "database";
	/** {@value #DTPS} dtps argument */
	public static final String DTPS     = "dtps";
	
	/**
	 * Find analytic services rule, template, formula or script based on input arguments.
	 * 
	 * @param type macro type (Rule, Template, Formula and Script)
	 * @param arr map of arguments
	 * @param dtps design time prompts
	 * @param mf macro resolver
	 * @return result of the resolver's lookup
	 */
	public static String[] findMacro(String type, Map<String, String> arr, Map<String, String> dtps, IMacroResolver mf){
		// Both may remain null when neither key is present, and the nulls are passed on to the
		// resolver unchanged.
		String app= arr.get("app");
		String db = arr.get("plantype");
		if (app== null)
			app = arr.get("application");
		
		if (db == null)
			db = arr.get("database");
		return mf.findMacro(type, arr.get("name"), app, db, arr.get("caption"),dtps);
	}
	
	
	/**
	 * Returns true when at least one macro node in this subtree had its text replaced, which tells
	 * the caller whether re-serializing is needed.
	 */
	private static boolean replaceMacros(SimpleNode curr,IMacroResolver mf) {
		boolean ret = false;
		// 111: macro node
		if (curr.getId() == 111)
		{
			// Drops the leading character of the macro token, so "%Template" becomes the type
			// "Template".
			String type = curr.first_token.image.substring(1);
			SimpleNode parmlist = (SimpleNode) curr.jjtGetChild(0);
			CHashMap<String, String> args = new CHashMap<String, String>();
			CHashMap<String, String> dtps = new CHashMap<String, String>();
			getArgs(args,dtps, parmlist);

			try {
				String app = args.get("app");
				String db  = args.get("plantype");

				if (app == null) app = args.get("application");
				if (db == null) db = args.get("database");

				String disabled = args.get("disabled");
				String nodeValue ;

				// A "disabled" argument read as true replaces the macro with empty text, removing
				// it from the output without asking the resolver.
				if (PropertyUtil.getBooleanProperty(disabled, false))
						nodeValue = "";
				else
					nodeValue = mf.resolveMacro(type,args.get("name"),app,db,dtps);
				
				// A null result leaves the macro node and its tokens exactly as parsed.
				if (nodeValue != null)
			    {
					// The first token now carries the whole replacement text.
					curr.first_token.image = nodeValue;
					// Relinking past last_token cuts the macro's remaining original tokens out of
					// the token chain, and zeroChildren drops the subtree so its parameters are
					// not emitted again.
					curr.first_token.next = curr.last_token.next;
					curr.zeroChildren();
					ret = true;
			    }
		    } finally {
				args.clear();
				dtps.clear();
			}
		} else {
			for (int i=0;i< curr.jjtGetNumChildren();i++)
			{
				// Every child is visited whatever earlier children returned, because the recursive
				// call runs before the flags are combined.
				boolean innerRet = replaceMacros((SimpleNode)curr.jjtGetChild(i), mf);	
				ret = innerRet || ret;
			}
		}
		return ret;
	}
	
	/**
	 * Only parameters whose first child is a name node are read; others are skipped.
	 */
	public static void getArgs(CHashMap<String, String> args, CHashMap<String, String> dtps,SimpleNode parmlist) {
		for (int i=0;i< parmlist.jjtGetNumChildren();i++)
		{
			SimpleNode parm = (SimpleNode) parmlist.jjtGetChild(i);
			// 106: parameter name node
			if (parm.jjtGetNumChildren() > 0 && ((SimpleNode)parm.jjtGetChild(0)).getId() == 106)
			{
				// The name text is cut at its first colon, so "caption :" gives "caption". A colon
				// at position 0, or no colon at all, skips the parameter.
				String argName= parm.jjtGetChild(0).toString().trim();
	
				int index;
				if ((index = argName.indexOf(':')) > 0)
				{
					argName = argName.substring(0,index);
					// The "dtps" name, matched without regard to case, fills the second map
					// instead of args. When dtps is null, as findMacros passes it, those prompts
					// are ignored.
					if (argName.trim().equalsIgnoreCase(DTPS))
					{
						if (dtps != null)
							getDTPs((SimpleNode)parm.jjtGetChild(1),dtps);
					}	
					else
						args.put(argName.trim(), parm.jjtGetChild(1).toString().trim());
				}
			}
		}
	}
	
	
	/**
	 * Returns the same map it was given. A null node, or one that is not a nested list (id 105),
	 * adds nothing.
	 */
	private static CHashMap<String, String> getDTPs(SimpleNode dtpsNode,CHashMap<String, String> dtps) {
		// 105: nested parameter list node
		if (dtpsNode != null && dtpsNode.getId() == 105)
		{
			// The nested list's first child holds the inner parameters, which get the same colon
			// split as the outer ones.
			SimpleNode parmlist = (SimpleNode) dtpsNode.jjtGetChild(0);
			for (int i=0;i< parmlist.jjtGetNumChildren();i++)
			{
				SimpleNode parm = (SimpleNode) parmlist.jjtGetChild(i);
				if (parm.jjtGetNumChildren() > 0 && ((SimpleNode)parm.jjtGetChild(0)).getId() == 106)
				{
					String argName= parm.jjtGetChild(0).toString().trim();
		
					int index;
					if ((index = argName.indexOf(':')) > 0)
					{
						argName = argName.substring(0,index);
						dtps.put(argName.trim(),parm.jjtGetChild(1).toString().trim());
					}
				}
			}
		}
		return dtps;
	}
	
	/**
	 * Resolve macros in a calculation script.
	 * 
	 * @param script to resolve macros on
	 * @param mf macro resolver
	 * @return script with macros resolved, or the original script if nothing was resolved or it can't be parsed
	 */
	public static String replaceMacros(String script,IMacroResolver mf) {
		try {
			CLBParse parser = new CLBParse(new StringReader(script));
            SimpleNode root = parser.Input();
            // An untouched tree returns the input string itself, so scripts without resolvable
            // macros keep their exact original text.
            if ( ! replaceMacros( root, mf) )
            	return script;
			return root.toStringWithComments();
		} catch (ParseException e) {
			return script;
		}
	}

    /**
     * Get's macro references specified in the script
     *
     * @return array of references found, empty if the script can't be parsed
     * @throws Exception
     */ 
    public static IReference[] findMacros(int productID, String defApplication, String defDatabase, String script,IMacroResolver mf) throws Exception {
    	// The pooled list is copied into a new array before the finally block hands it back to
    	// ArrayListCache.
    	List<IReference> refObjects = ArrayListCache.getArrayList();
		try {
            CLBParse parser = new CLBParse(new StringReader(script));
            SimpleNode root = parser.Input();
            findMacros(productID, defApplication, defDatabase, root, mf,refObjects);
            return refObjects.toArray(new IReference[refObjects.size()]);
        }catch (ParseException e) {
            // Exceptions other than ParseException, including those thrown by the resolver,
            // propagate to the caller.
            return IReference.EMPTY_ARRAY;
        }finally {
			ArrayListCache.releaseList(refObjects);
		}
    }
    
    private static void findMacros(int productID, String defApplication, String defDatabase, SimpleNode curr,IMacroResolver mf,List<IReference> refObjects) throws Exception {
        if (curr.getId() == 111) {
            String type = curr.first_token.image.substring(1);
            SimpleNode parmlist = (SimpleNode) curr.jjtGetChild(0);
            CHashMap<String, String> args = new CHashMap<String, String>();
			getArgs(args, null, parmlist);
			try {
                String app = args.get("app");
                String db  = args.get("plantype");
				String disabled = args.get("disabled");

                if (app == null) app = args.get("application");
                // Explicit macro arguments take precedence, and the caller's defaults fill in only
                // when both spellings are absent.
                if (app == null) app = defApplication;
                if (db == null) db = args.get("database");
                if (db == null) db = defDatabase;

                IReference reference = mf.findMacro(productID, type,args.get("name"),app,db);
					if (reference != null) {
						// The raw "disabled" text is copied onto the reference only when the
						// argument exists, so references from enabled macros carry no such
						// property.
						if (disabled != null)
							reference.setProperty("disabled", disabled);

						refObjects.add(reference);
					}
            } finally {
				args.clear();
			}
        } else {
            int count = curr.jjtGetNumChildren();
            for (int i=0; i < count; i++)
                findMacros(productID, defApplication, defDatabase, (SimpleNode) curr.jjtGetChild(i),mf,refObjects);
        }       
    }


    public static Object[] getMacros(int productID, String defApplication, String defDatabase, String script,IMacroResolver mf) throws Exception {
    	List<Object> objectList = ArrayListCache.getArrayList();
		try {
            CLBParse parser = new CLBParse(new StringReader(script));
            SimpleNode root = parser.Input();
            getMacros(productID, defApplication, defDatabase, root, mf,objectList);
            return objectList.toArray(new Object[objectList.size()]);
        }catch (ParseException e) {
            return IReference.EMPTY_ARRAY;
        }finally {
			ArrayListCache.releaseList(objectList);
		}
    }
    
    private static void getMacros(int productID, String defApplication, String defDatabase, SimpleNode curr,IMacroResolver mf,List<Object> refObjects) throws Exception {
        if (curr.getId() == 111) {
            String type = curr.first_token.image.substring(1);
            SimpleNode parmlist = (SimpleNode) curr.jjtGetChild(0);
            CHashMap<String, String> args = new CHashMap<String, String>();
            CHashMap<String, String> dtps = new CHashMap<String, String>();
			getArgs(args, dtps, parmlist);
			try {
                String app = args.get("app");
                String db  = args.get("plantype");

                if (app == null) app = args.get("application");
                if (app == null) app = defApplication;
                if (db == null) db = args.get("database");
                if (db == null) db = defDatabase;
                String caption = args.get("caption");
                // Unlike findMacros, this path collects design-time prompts and hands them to the
                // resolver.
                Object object = mf.getMacro(productID, type,args.get("name"),app,db,dtps);
					if (object != null) {

						// The caption argument is applied only to CoreBean results; other objects
						// are added unchanged.
						if (caption != null && object instanceof CoreBean)
							((CoreBean) object).setCaption(caption);

						refObjects.add(object);
					}
            } finally {
				args.clear();
			}
        } else {
            int count = curr.jjtGetNumChildren();
            for (int i=0; i < count; i++)
                getMacros(productID, defApplication, defDatabase, (SimpleNode) curr.jjtGetChild(i),mf,refObjects);
        }       
    }

    /**
     * Check's to see if a script has macros. Macro denotes an embedded rule, formula,
     * template or script. This is a quick check avoiding costly script parse.
     */

    public static boolean hasMacros(String script) {
		// Null or empty input returns false without running the regex.
		if (script == null || script.isEmpty()) return false;
		// A match anywhere in the raw text counts, so true does not guarantee that parsing will
		// produce a macro node.
		Matcher matcher = macroPattern.matcher(script);
		return matcher.find();
	}
    
    /**
     * Points every macro's application and database arguments at the given values and returns the
     * re-serialized script, or the original text when nothing changed or parsing fails.
     */
    public static String replaceMacros(String script, String application, String database) {
    	try {
			CLBParse parser = new CLBParse(new StringReader(script));
	        SimpleNode root = parser.Input();
	        if ( ! replaceMacros( root, application,database) )
            	return script;
	        
	        return root.toStringWithComments();
		} catch (ParseException _ex) {
			return script;
		}
    }
    
    private static boolean replaceMacros(SimpleNode curr, String application, String database) {
        boolean ret = false;
        if (curr.getId() == 111) {
            SimpleNode parmlist = (SimpleNode) curr.jjtGetChild(0);
            int i = 0;
            do {
                if (i >= parmlist.jjtGetNumChildren())
                    break;
                SimpleNode parm = (SimpleNode) parmlist.jjtGetChild(i);
                if (parm.jjtGetNumChildren() > 0 && ((SimpleNode) parm.jjtGetChild(0)).getId() == 106) {
                    String argName = parm.jjtGetChild(0).toString().trim();
                    int index;
                    if ((index = argName.indexOf(':')) > 0) {
                        argName = argName.substring(0, index);
                        // Comparison uses the value with its double quotes removed, so "Plan1" and
                        // Plan1 are treated the same.
                        String argValue = Util.removeDQuoteString(parm.jjtGetChild(1).toString());
                        if (!"app".equalsIgnoreCase(argName) && !"application".equalsIgnoreCase(argName)) {
                            // Database arguments are rewritten only when a target database is
                            // given, the current value is not empty, and Util.compare reports a
                            // difference. For example, with database Plan1, plantype:"Plan2"
                            // becomes the Plan1 value in quoted form.
                            if (database != null && ("plantype".equalsIgnoreCase(argName) || "database".equalsIgnoreCase(argName)) && !argValue.isEmpty()
                                    && !Util.compare(argValue, database, true)) {
                                ((SimpleNode) parm.jjtGetChild(1)).first_token.image = Util.dQuoteString(database);
                                ret = true;
                            }
                        } else if (!argValue.isEmpty() && !Util.compare(argValue, application, true)) {
                            ((SimpleNode) parm.jjtGetChild(1)).first_token.image = Util.dQuoteString(application);
                            ret = true;
                        }
                    }
                }
                i++;
            } while (true);
        } else {
            for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
                boolean innerRet = replaceMacros((SimpleNode) curr.jjtGetChild(i), application, database);
                ret = innerRet || ret;
            }

        }
        return ret;		
	}

}
