/*
 * One formula: dest and source are taken out of the properties at construction. They are written
 * as destination and expression elements after any attached log info.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.Properties;

public class Expression extends Core {

	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	private   String destination, expression;
	private   LogInfo logInfo = null;
	
	public Expression(Properties props) {
		this.init(props);
		destination = (String) removeProperty("dest");
		expression = (String) removeProperty("source");
	}
	
	public String getTag(){
		return "formula";
	}
	
	public String[][] getReqAttr() {
		return reqAttr;
	}

	public String[][] getOptAttr() {
		return optAttr;
	}

	public void writeInnerXML(PrintWriter output, int nesting) {
		String indent = Core.getIndent(nesting);		
		// The log info comes before the destination, so it sits inside the formula element ahead
		// of its content.
		if (logInfo != null)
			logInfo.writeAsXML(output, nesting);		
		if (destination != null && destination.length() > 0) {
			output.println(indent + "<destination><user_inp>" + Util.escapePCDATA(destination) + "</user_inp></destination>");
		}
		if (expression != null && expression.length() > 0) {
			output.println(indent + "<expression><user_inp>" + Util.escapePCDATA(expression) + "</user_inp></expression>");
		}
	}

	/**
	 * An empty source still counts, so Component files it as a formula rather than as log text.
	 */
	public boolean hasSource() {
		return (expression != null);
	}

	public void setLogInfo(LogInfo info) {
		this.logInfo = info; 
	}
}
