/*
 * Collects the contents of a loginfo block. While opened, addInfo takes one expression at a time
 * and files it as the log condition, a variable name, a variable to use, a standard display value
 * or a text line with its cell reference. writeInnerXML later prints the non-empty single values
 * as child elements, followed by each text line's properties.
 */
package com.brinera.calcmgr.importer;

import com.brinera.calcmgr.common.Util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

public class LogInfo extends Core {
	/**
	 * One Core per logtext line, in the order added.
	 */
	private ArrayList<Core> infos;
	private String logCondition;
	private String logVar = null;
	private String logUseVar = null;
	
	
	/**
	 * addInfo is accepted only between open() and close().
	 */
	private boolean opened;
	
	public LogInfo() {
		infos = new ArrayList<Core>();
		logCondition = null;
		opened = false;
	}

	static String[][] reqAttr = null;
	static String[][] optAttr = null;

	public String getTag()
	{
		return "log_info";
	}
	public String[][] getReqAttr() {
		return reqAttr;
	}

	public String[][] getOptAttr() {
		return optAttr;
	}

	private String stdDisplay = null;

	/**
	 * Sets the condition directly, without the single-condition check that addInfo applies.
	 */
	public void setLogCondition(String logCondition)
	{
		this.logCondition = logCondition;
	}
	
	public boolean isOpened() {
		return opened;
	}

	public boolean isClosed() {
		return !opened;
	}
	
	public void open() {
		opened = true;
	}
	
	public void close() {
		opened = false;
	}
	
	/**
	 * Checks the expression's properties in a fixed order and uses only the first one present, so
	 * an expression with both logcondition and logtext counts as a condition. A second
	 * logcondition throws RuntimeException, as does an expression matching none of the five or a
	 * call while closed. For logtext, the new Core holds one property named by the log text whose
	 * value is the logcellinfo. Properties rejects null values, so logcellinfo must be present.
	 */
	public void addInfo(Core expr) {
		if(opened) {
			if ( expr.getProperty("logcondition") != null ){
				if(this.logCondition!=null) {
					throw new RuntimeException ("more than one log condition for the loginfo block");
				}
				this.logCondition  = expr.getProperty("logcondition");
			} else if ( expr.getProperty("variable_name") != null ){
				this.logVar   = expr.getProperty("variable_name");
			} else if ( expr.getProperty("use_variable") != null ){
				this.logUseVar  = expr.getProperty("use_variable");
			} else if ( expr.getProperty("std_display") != null ){
				this.stdDisplay  = expr.getProperty("std_display");
			} else if ( expr.getProperty("logtext") != null ){
				Properties props = new Properties();
				props.setProperty(expr.getProperty("logtext"), expr.getProperty("logcellinfo") );
				Core core = new Core();
				core.init(props);
				infos.add(core);
			} else {
				throw new RuntimeException ("line in loginfo block, does not contain logtext");
			}
		} else {
			throw new RuntimeException ("adding loginfo dtail and loginfo not opened");
		}
	}

	/**
	 * Elements come out in a fixed order: condition, use_variable, variable_name, std_display.
	 * Each appears only when non-empty per Util.isEmpty, with its text passed through
	 * Util.normalize, and the text lines follow at the same indent.
	 */
	public void writeInnerXML(PrintWriter output, int nesting) {
		String indent = getIndent(nesting);
		// print logcondition
		if (!Util.isEmpty(this.logCondition)) {
			output.println(indent + "<"+ "log_condition" + ">"+Util.normalize(this.logCondition)+"</"+"log_condition" + ">");
		}		
		// print use_variable
		if (!Util.isEmpty(this.logUseVar)) {
			output.println(indent + "<"+ "use_variable" + ">"+Util.normalize(this.logUseVar)+"</"+"use_variable" + ">");
		}
		// print out the variable_name
		if (!Util.isEmpty(this.logVar)) {
			output.println(indent + "<"+ "variable_name" + ">"+Util.normalize(this.logVar)+"</"+"variable_name" + ">");
		}		
		// print out the std_display
		if (!Util.isEmpty(this.stdDisplay)) {
			output.println(indent + "<"+ "std_display" + ">"+Util.normalize(this.stdDisplay)+"</"+"std_display" + ">");
		}
		if ( infos != null) {
			for (int i = 0; i < infos.size(); i++) {
				infos.get(i).writeProperties(output, indent);
			}
		}
	}
}
