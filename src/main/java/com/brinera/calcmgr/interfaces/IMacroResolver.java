/*
 * Resolves a macro by name for an application and database. It can return the result as text, a
 * string array, an IReference or a generic object. The two forms keyed by product type declare
 * Exception, and every form except the reference lookup takes a variables map.
 */
package com.brinera.calcmgr.interfaces;

import java.util.Map;

public abstract interface IMacroResolver
{
  public abstract String resolveMacro(String macro, String application, String database, String arguments, Map<String, String> variables);
  
  public abstract String[] findMacro(String macro, String application, String database, String location, String arguments, Map<String, String> variables);
  
  public abstract IReference findMacro(int productType, String macro, String application, String database, String location)
    throws Exception;
  
  public abstract Object getMacro(int productType, String macro, String application, String database, String arguments, Map<String, String> variables)
    throws Exception;
}
