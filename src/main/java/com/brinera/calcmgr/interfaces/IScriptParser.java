/*
 * Contract for parsing a calculation script and asking what it uses. getRoot, getVariablesUsed,
 * getDTPUsed, getParmsUsed and getFunctions take no script argument, so they can only answer from
 * state kept by an earlier parse call. The getAll, getClauses and getMembers methods are given the
 * script or node directly. replaceVariables works on a root object, such as the one getRoot
 * returns.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Function;

import java.util.ArrayList;
import java.util.Map;

public interface IScriptParser
{
  public void parse(String script) throws ParsingException;
  
  public Object getRoot();
  
  public String[] getVariablesUsed();
  
  public String[] getVariablesUsed(IScriptParser.VariableTypes variableTypes);
  
  public String[] getDTPUsed();
  
  public String[] getParmsUsed();
  
  public void findScriptVariables(Map<String, String> variables);
  
  public void replaceVariables(Object root, Map<String, ?> values)
    throws Exception;
  
  public Function[] getFunctions();
  
  public Function[] getAllFunctions(String script)
    throws ParsingException;
  
  public void getClauses(String script, ArrayList<String> clauses)
    throws Exception;
  
  public String[] getClauses(Object node, ArrayList<String> clauses)
    throws Exception;
  
  public String[] getMembers(String script)
    throws Exception;
  
  public String[] getMembersByFix(String script)
    throws ParsingException;
  
  public String[] getAllMembers(String script)
    throws ParsingException;
  
  /**
   * Each constant carries a distinct power-of-two code, read through getVariableType. The
   * two-argument getVariablesUsed takes one of these constants to choose which kind of variable it
   * reports.
   */
  public static enum VariableTypes
  {
    SUBSTITUTION_VARS(1),  DTP_VARS(2),  ESSBASE_VARS(4);
    
    private int varType;
    
    private VariableTypes(int type)
    {
      this.varType = type;
    }
    
    public int getVariableType() {
      return this.varType;
    }
    
  }
}
