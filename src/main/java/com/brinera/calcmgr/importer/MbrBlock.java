/*
 * A member block is a Loop variant whose only attributes are its member block name and an optional
 * comment. Its XML is just its nested steps, with no test element.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Properties;

public class MbrBlock extends Loop
{

	static String[][] mbrBlock_reqAttr = null;
	static String[][] mbrBlock_optAttr = null;

	static {
		mbrBlock_reqAttr = new String[0][];
        

		mbrBlock_optAttr = new String[0][];
	}
    
    
    
	public MbrBlock ( Properties props )
	{
		super(props);
		// Drops every property Loop kept, so only memberblock and, when given, comment remain.
		properties.clear();
		setProperty("memberblock", props.getProperty("memberblock"));
		if (props.getProperty("comment") != null)
			setProperty("comment", props.getProperty("comment"));
		removeProperty("objtype");
		removeProperty("type");
		
	}

	public String[][] getReqAttr() { return mbrBlock_reqAttr; }

	public String[][] getOptAttr() { return mbrBlock_optAttr; }
    
	public void writeInnerXML(PrintWriter output, int nesting)
	{
		Iterator<Statement> stmntIter = statements.iterator();
		while (stmntIter.hasNext())
		{
			Statement curStmnt = stmntIter.next();
			curStmnt.writeAsXML(output, nesting);
		}
	}

	public String getTag()
	{ return("memberblock"); }
    
    
}
