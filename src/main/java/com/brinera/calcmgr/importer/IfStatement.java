/*
 * An if statement with separate then and else statement lists. Branches are filled one statement
 * at a time or replaced whole. prepareStatements runs Rule.prepareStatement on each statement.
 * writeInnerXML writes a test, a then list, and an else list only when it is non-empty.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * if statements
 */
public class IfStatement extends Statement {

	ArrayList<Statement>  	    thenList = new ArrayList<Statement>();
	ArrayList<Statement>        elseList = new ArrayList<Statement>();
	private String          condition;
	String                      elseComment = null;
	
	public IfStatement(Properties props) {
		super(props);
		removeProperty("objtype");
		// The test is moved out of the properties so it appears only in the test element.
		condition = (String) removeProperty("test");
	}
	
	public String getTag(){
		return "if";
	}
	
	
	/**
	 * prepares the statements of both branches; a lone condition in the else
	 *   branch takes over the else comment
	 */	
	public void prepareStatements(Map<String,Core>rules, Map<String,Core>comps, Map<String,Core>vars, int count, Map<String,String[]>varsMap) {
		// Each branch is numbered from 1 on its own, so the first then and the first else
		// statement both get 1.
		for (int i=0; i<thenList.size(); i++) {
			Rule.prepareStatement(thenList.get(i), i+1, rules, comps, vars, varsMap);
		}
		if (elseComment != null && elseList.size() == 1) {
			// For example, an else list holding one statement with objtype "Condition" gets the
			// comment. Two else statements, or one of another type, leave it unused.
			if ("condition".equalsIgnoreCase(elseList.get(0).getProperty("objtype"))) {
				elseList.get(0).setProperty("comment", elseComment);
			}
		}
		for (int i=0; i<elseList.size(); i++) {
			Rule.prepareStatement(elseList.get(i), i+1, rules, comps, vars, varsMap);
		}
	}


	
	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	static {
		// Empty arrays mean the if tag carries no attributes, and every remaining property is
		// written as a property element.
		reqAttr = new String[][]{ };
		optAttr = new String[][]{ };
	}

	public String[][] getReqAttr() {
		return reqAttr;
	}
	
	public String[][] getOptAttr() {
		return optAttr;
	}
	
	public void writeInnerXML(PrintWriter output, int nesting) {
		String indent = Core.getIndent(nesting);
		output.println(indent + "<test>");
		  // The test element is always written, and it is empty when there is no condition.
		  if (condition != null && condition.length() > 0)
		    output.println(indent + "	<expression><user_inp>" + Util.escapePCDATA(condition) + "</user_inp></expression>");
		output.println(indent + "</test>");
		output.println(indent + "<then>");		
		for (int i=0; i<thenList.size(); i++)
			thenList.get(i).writeAsXML(output, nesting + 1);			
		output.println(indent + "</then>");
		if  (elseList.size() > 0) {
			output.println(indent + "<else>");		
			for (int i=0; i<elseList.size(); i++)
				elseList.get(i).writeAsXML(output, nesting + 1);			
			output.println(indent + "</else>");
		}
	}

	public void addTrueSinglet(Statement branchStmnt) {
		// Removing branch keeps it from being written as a property of the statement inside the
		// branch.
		branchStmnt.removeProperty("branch");
		thenList.add(branchStmnt);
	}	
	public void addFalseSinglet(Statement branchStmnt) {
		branchStmnt.removeProperty("branch");
		elseList.add(branchStmnt);
	}
	
	public void setTrueBranch(ArrayList<Statement> statements) {
		// Replaces the previous contents with the given statements in their order.
		thenList.clear();
		thenList.addAll(statements);
	}


	public void setFalseBranch(ArrayList<Statement> statements) {
		elseList.clear();
		elseList.addAll(statements);
	}


	public void setElseComment(String property) {
		elseComment = property;
	}
	
}
