/*
 * A ruleset step built from a property set, with type, seq and id as required attribute pairs.
 * optAttr is never assigned, so getOptAttr returns null.
 */
package com.brinera.calcmgr.importer;

import java.util.Properties;

public class Step extends Core
  {

  static String[][] reqAttr = null;
  static String[][] optAttr = null;
  
  
  static {
         reqAttr = new String[3][];
         
         reqAttr [0] = new String[2];
         reqAttr [0][0] = "type";
         reqAttr [0][1] = "objtype";
                  
         reqAttr [1] = new String[2];   
         reqAttr [1][0] = "seq";
         reqAttr [1][1] = "seq";
         
         reqAttr [2] = new String[2];
         reqAttr [2][0] = "id";
         reqAttr [2][1] = "id";
         
  }
  
  public Step(Properties props)
    { init(props); }

  public String getTag()
    { return("step"); }

  public String[][] getReqAttr()
    { return reqAttr; }

  public String[][] getOptAttr()
    { return optAttr; }
  }
