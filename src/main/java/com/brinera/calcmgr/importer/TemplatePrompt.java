/*
 * Wraps one template prompt's property set. At construction, the "value" property is moved into
 * its own field. When that value is non-empty, writeInnerXML writes it as a CDATA-escaped value
 * element.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.Properties;

public class TemplatePrompt extends Core{
	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	 private String value="";
	 static {
		 	 reqAttr=new String[][] {
				{"name",		"label"},
				{"type",		"type"},				
				{"isPrompt",	"isprompt"}
										};
											
	 }
	 
	public TemplatePrompt(Properties prop)  {
		init(prop);
		// The value is held in this field and removed from the properties, so writeInnerXML is
		// where it gets written.
		value=getProperty("value");
		removeProperty("value");
	}
	
	@Override
	public String getTag() {
		return "template_prompt";
	}
	
	public String[][] getReqAttr() {
		return reqAttr;
	}
	public String[][] getOptAttr() {
		return optAttr;
	}
	
	@Override
	 public void writeInnerXML(PrintWriter out, int level)
     {
			
		// A null or empty value writes nothing, not even an empty value element.
		if(value==null || value.length()==0)
			return;
		String indent = getIndent(level);	
         out.println(indent + "<" + "value" + ">" +
                 Util.escapeCDATA(value) + "</" + "value" + ">");
     }
}
