/*
 * Holds one imported component, which is either a script or a set of formulae, chosen once from
 * comptype at construction. Script components only collect raw lines. Formula components turn a
 * stream of Expressions into ConditionBlocks. addExpression acts as a small state machine:
 * currCond is the open block, currLogInfo is the open log info, and currMbrBlock is the member of
 * the open block, so expressions must arrive in file order with opens before their closes.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

public class Component extends Core {

	ArrayList<String> /** script only */ 	  script = new ArrayList<String>();
	private boolean   /** script only */       isScript = false;
	private ArrayList<ConditionBlock>                   
					  /** formula only */     formulae = new ArrayList<ConditionBlock>();
	private ConditionBlock    				currCond = null;
	public ConditionBlock getCurrCond() {return currCond;}
	private LogInfo							currLogInfo = null;
	private LogInfo                         formulae_logInfo = null;
	private String                          currMbrBlock = "";

	
	public Component(String[] fields, int lineNumber) {
		init(fields, lineNumber);
		// If comptype is absent, getProperty returns null and this throws a NullPointerException.
		isScript = ( getProperty("comptype").equalsIgnoreCase("script") );
	}
	public Component(Properties props) {
		init(props);
		isScript = ( getProperty("comptype").equalsIgnoreCase("script") );
	}
	
	public String getTag() {
		return "component";
	}
	
	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	static {
		reqAttr = new String[][]{
				{"type",         "comptype"},   // e.g., "Formula"
				{"id",           "id"}
				};
		optAttr = new String[][]{
				{"name",         "label"}  // e.g., "Sales Tax"
				};
	}

	public String[][] getReqAttr() {
		return reqAttr;
	}
	
	public String[][] getOptAttr() {
		return optAttr;
	}

	public void addLine(String lineIn) {
		if ( isScript )
			script.add(lineIn);
		else
			throw new RuntimeException(
					"Script lines cannot be added to a Formula component!");
	}
	
	public void writeInnerXML(PrintWriter output, int nesting) {
		if ( isScript ) {
			output.print("<script><![CDATA[");
			// All lines but the last end with a newline. The last is printed bare, so "]]>"
			// follows it directly. An empty script writes an empty CDATA section.
			for (int i=0; i<script.size()-1; i++)
				output.println(script.get(i));
			if (script.size() > 0)
				output.print(script.get(script.size()-1));
			output.println("]]></script>");
		} else {
			String indent = Core.getIndent(nesting);
			output.println(indent + "<formulae>");
			// Log info that opened before any block is written first, at the same nesting as the
			// formulae tag.
			if (formulae_logInfo != null)
				formulae_logInfo.writeAsXML(output, nesting);
			for (int i=0; i<formulae.size(); i++)
				formulae.get(i).writeAsXML(output, nesting + 1);
			output.println(indent + "</formulae>");
		}
	}

	public void addExpression(Expression expr) {
		addExpression(expr, null);	
	}
	
	public void addExpression(Expression expr, String currMbr) {
		if ( !isScript ) {
			// The checks run in a fixed order: blockcondition opens a block, loginfo opens log
			// info, close ends one, a source adds a formula, and anything else becomes log text.
			if (expr.getProperty("blockcondition") != null) {
				currCond = new ConditionBlock(expr);
				formulae.add(currCond);
				currMbrBlock = currMbr;
			} else if (expr.getProperty("loginfo") != null) {
				if (currLogInfo != null)
					throw new RuntimeException("nested LogInfos");					
				currLogInfo = new LogInfo();
				currLogInfo.open();
				// With no block open, the log info belongs to the whole component. Otherwise the
				// block attaches it to its last formula, or to itself if it has none yet.
				if (currCond == null)
					formulae_logInfo = currLogInfo;		
				else
					currCond.startLogInfo(currLogInfo);
			} else if (expr.getProperty("close") != null) {
				// Closing a block only clears currCond. The next formula with a source then starts
				// a fresh block without a condition.
				if (( expr.getProperty("close").equalsIgnoreCase("blockcondition") ) )
					currCond = null;		
				else if (( expr.getProperty("close").equalsIgnoreCase("loginfo") ) ) {
					currLogInfo.close();
					currLogInfo = null;
				} else
					throw new RuntimeException("Unmatched close for Condition Block. Unknown close type!");
			} else if (expr.hasSource()) {
				// A formula with no open block gets a new block, tagged with memberblock when a
				// member is given.
				if ( currCond == null ) {
					Properties props = new Properties();
					if (currMbr != null && currMbr.length() > 0) {
						props.put("memberblock", currMbr);
						currCond = new ConditionBlock(new Expression(props));
						currMbrBlock = currMbr;						
					} else  {
						currCond = new ConditionBlock();
						currMbrBlock = "";
					}
					formulae.add(currCond);
				} else if (currMbr != null && currMbr.length() > 0 && !currMbrBlock.equals(currMbr)) {
					Properties props = new Properties();
					props.put("memberblock", currMbr);
					currCond = new ConditionBlock(new Expression(props));
					currMbrBlock = currMbr;						
					formulae.add(currCond);
				}
				currCond.addFormula(expr);
			} else if (currLogInfo != null) {
				currLogInfo.addInfo(expr);
			}
		} else {
			throw new RuntimeException(
					"Condition blocks and formulae cannot be added to a script component!");
		}
	}

	public boolean isScript() {
		return isScript;
	}
	
}
