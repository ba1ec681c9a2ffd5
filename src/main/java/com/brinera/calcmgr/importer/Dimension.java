/*
 * One dimension entry: its name comes from the dim property and its value is written as an
 * expression body. objtype and value are removed at construction, so neither appears as a property
 * element.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.Properties;

public class Dimension extends Core {

	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	private String value;
	
	public Dimension(Properties properties) {
		init(properties);
		name = properties.getProperty("dim");				 
		value = properties.getProperty("value");
		removeProperty("objtype");
		removeProperty("value");
	}

	public String[][] getReqAttr() {
		return reqAttr;
	}
	
	public String[][] getOptAttr() {
		return optAttr;
	}
	
	public String getTag(){
		return "dimension";
	}
	

	static {
		optAttr  = new String[][]{ {"variable",         "var"},     // tax_var
		                           {"seq",              "seq"},     // 2
			                        };
		// dim is written as the name attribute. var and seq become attributes only when present.
		reqAttr  = new String[][]{ {"name",         "dim"} };  // name_+
	}


	/**
	 * Stored as text, so seq 2 is written as the attribute seq="2".
	 */
	public void setSeq(int seq) {
		setProperty("seq", Integer.toString(seq));
	}
	
	
	public void writeInnerXML(PrintWriter output, int nesting) {
		output.println(Core.getIndent(nesting) + "<" + "expression" + ">");	
				        // <expression>
		output.println(Core.getIndent(nesting + 1) + "<" + "user_inp" + ">" + 
				Util.escapePCDATA(value) + "</" + "user_inp" + ">");
				        // <user_inp>
			output.println(Core.getIndent(nesting) + "</" + "expression" + ">");
			        // </expression>
	}

	
	
}
