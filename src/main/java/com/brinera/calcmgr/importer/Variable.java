/*
 * Models a variable built either from a property set or from a value array with a sequence number.
 * The array form sets "usage" from the constant flag and moves the "assign" property into a value
 * field. When non-empty, that value is written as a PCDATA-escaped value element.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;

public class Variable extends Core
{
    static String[][] reqAttr = null;
    static String[][] optAttr = null;

    /**
     * Required attributes: XML attribute name and property key
     */
    static
    {
        reqAttr = new String[][] { {"name", "label"},
                                   {"type", "type"},
                                   {"usage", "usage"}
                                 };
    }

    public String[][] getReqAttr(){
    	return reqAttr;
    }
    public String[][] getOptAttr(){
    	return optAttr;
    }

     /**
      * Stays null for variables made from a Properties object, so those never write a value
      * element.
      */
     private String value = null;

    public Variable(Properties prop)  {
    	init(prop);
    	removeProperty("objtype");
    }
    public Variable(String[] values, int seq, boolean constant)  {
        init(values, seq);
        removeProperty("objtype");
        // This assignment runs after init, so it replaces any "usage" the array supplied: true
        // gives "const", false gives "exec".
        if(constant)
            this.setProperty("usage","const");
        else
            this.setProperty("usage","exec");
        // Removing "assign" keeps it out of the properties. A null or empty result means no value
        // element is written.
        value = (String) removeProperty("assign");;
    }


    /**
     * Return Xml tag
     * @return String
     */
    public String getTag() { return "variable"; }


    /**
     * Method to prepare variable
     * @param Map ruleHash
     * @param Map componentHash
     * @return void
     */
    public void prepareVariable(Map<String, Core> ruleHash, Map<String, Core> componentHash){

    }

    @Override
    public void writeInnerXML(PrintWriter out, int level){
        String indent = getIndent(level);
        if(value!=null && value.length() > 0){
            // Uses PCDATA escaping, whereas TemplatePrompt uses CDATA escaping.
            out.println(indent + "<" + "value" + ">" +
                    Util.escapePCDATA(value) + "</" + "value" + ">");
        }
    }

}
