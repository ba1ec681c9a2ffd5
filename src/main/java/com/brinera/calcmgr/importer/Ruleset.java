/*
 * A ruleset holds its ordered steps, each of which calls a rule or another ruleset. Once steps are
 * added, prepareSteps numbers them and links each one by its key. writeInnerXML then writes the
 * steps in that order.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

public class Ruleset extends Core
  {
  static String[][] reqAttr = null;
  static String[][] optAttr = null;
  static
    {
    reqAttr = new String[3][];
    reqAttr[0] = new String[2];
    reqAttr[0][0] = "name";
    reqAttr[0][1] = "label";
    reqAttr[1] = new String[2];
    reqAttr[1][0] = "type";
    reqAttr[1][1] = "calctype";
    reqAttr[2] = new String[2];
    reqAttr[2][0] = "id";
    reqAttr[2][1] = "id";
    optAttr = null;
    }

  private ArrayList<Step> steps = new ArrayList<Step>();

  public Ruleset(String[] fields, int lineNumber)
    { init(fields, lineNumber); }

  public String getTag()
    { return("ruleset"); }
  public String[][] getReqAttr()
    { return reqAttr; }
  public String[][] getOptAttr()
    { return optAttr; }

  public void addStep(Step step)
    { steps.add(step); }

  public void prepareSteps(Map<String,Core> rulesets, Map<String,Core> rules)
    {
    for (int i = 0; i < steps.size(); i++)
      {
      Step step = steps.get(i);
      // Example: the third step gets seq "3". Its key is used as given, with no case change.
      step.setProperty("seq", Integer.toString(i+1));
      String key = step.getKey();
      String objtype =
        step.getProperty("objtype").toLowerCase();
      Map<String,Core> map = null;
      if (objtype.equals("rule"))
        map = rules;
      else if (objtype.equals("ruleset"))
        map = rulesets;
      Core core = null;
      if (map != null)
        {
        core = map.get(key);
        if (core != null)
          {
          // On a match the step takes the target's id and drops label and app.
          String id = core.getProperty("id");
          step.setProperty("id", id);
          step.removeProperty("label");
          step.removeProperty("app");
          }
        }
      // A step with any other objtype, or whose key is in neither map, keeps its properties and is
      // only reported. The message counts from 0, so the step with seq 3 is reported as step 2.
      if (map == null || core == null)
        {
        System.err.print("Unable to link step " + i);
        System.err.print(" in ruleset " + getKey());
        if (map == null)
          System.err.println(". Unknown objtype " + objtype);
        else
          System.err.println(". Unknown " + objtype + ", " + key);
        }
      }
    }

  public void writeInnerXML(PrintWriter output, int nesting)
    {
    for (int i = 0; i < steps.size(); i++)
      {
      Step step = steps.get(i);
      step.writeAsXML(output, nesting);
      }
    }
  }
