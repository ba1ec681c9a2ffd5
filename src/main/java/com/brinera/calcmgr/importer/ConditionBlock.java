/*
 * Groups formulae under an optional test condition and writes them as an optional log info, then a
 * test element, then each formula. The condition comes from the opening Expression's
 * blockcondition property. That property is removed so it is not also written as a property
 * element.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;

public class ConditionBlock extends Core {

	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	private   String condition;
	private   ArrayList<Expression> formulae = new ArrayList<Expression>();
	private   String blockComment = null;
	private   LogInfo logInfo = null;
	
	public ConditionBlock(Expression expr) {
		init(expr.getProperties());
		condition = (String) removeProperty("blockcondition");
	}
	public ConditionBlock() {
		condition = null;
	}
	
	public String getTag() {
		return "conditionblock";
	}
	
	public String[][] getReqAttr() {
		return reqAttr;
	}
	
	public String[][] getOptAttr() {
		return optAttr;
	}

	public void addFormula(Expression expr) {
		formulae.add(expr);
	}
	
	public void writeInnerXML(PrintWriter output, int nesting) {
		String indent = Core.getIndent(nesting);		
		if (logInfo != null)
			logInfo.writeAsXML(output, nesting);		
		// A null or empty condition writes no test element, as for a plain member block.
		if (condition != null && condition.length() > 0) {
			output.println(indent + "<test>");
			output.println(indent + "	<expression><user_inp>" + Util.escapePCDATA(condition) + "</user_inp></expression>");
			output.println(indent + "</test>");
		}		
		for (int i=0; i<formulae.size(); i++)
			formulae.get(i).writeAsXML(output, nesting);
	}
	public void setBlockComment(String property) {
		blockComment = property;
	}
	public String getBlockComment() {
		return blockComment;
	}

	public void startLogInfo(LogInfo info) {
		// Log info that opens after a formula belongs to that latest formula. Only before the
		// first formula does it attach to the block, and only once.
		if (formulae.size() > 0) {
			Expression last = formulae.get(formulae.size()-1);
			last.setLogInfo(info);
		} else {
			if (logInfo != null)
				throw new RuntimeException("condition block has more than 1 loginfo LogInfo");
			logInfo = info;
		}
	}
	public void setLogCondition(String property) {
		
	}
	public void endLogInfo() {
		
	}
	public void setCondition(String condition2) {
			condition = condition2;
	}
	public String getCondition() {
		return condition;
	}
	public ArrayList<Expression> getFormulae() {
		return formulae;
	}
}
