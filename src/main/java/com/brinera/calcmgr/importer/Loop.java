/*
 * A loop step holds the loop's test, the dimension scopes that set its range and the steps in its
 * body, and writes them as XML. Rule.buildLoop creates it and fills it through addScope and
 * addStatements. Rule.prepareStatement later links the body through prepareStatements.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class Loop extends Statement
{

	ArrayList<Statement> statements = new ArrayList<Statement>();

	static String[][] reqAttr = null;
	static String[][] optAttr = null;

	static {
		reqAttr = new String[1][];

		reqAttr [0] = new String[2];
		reqAttr [0][0] = "type";
		reqAttr [0][1] = "type";

		optAttr = new String[0][];
	}
    
	private ArrayList<Dimension> dims = new ArrayList<Dimension>();

	private boolean isFixed;
	
	private String test = null;

	public Loop(Properties props)
	{
		super(props);
		removeProperty("objtype");
		// The type property must be set, because a null type throws here. Only "fixed", in any
		// case, marks a fixed loop.
		isFixed = getProperty("type").equalsIgnoreCase("fixed");
		test = getProperty("test");
		
		// Only a fixed loop's test loses its enclosing brackets. The test then leaves the
		// properties, so it is written only as the test element.
		if( isFixed )
			test = com.brinera.calcmgr.common.Util.removeEnclosedInBrackets(test);
		
		removeProperty("test");
	}
    
	public String getTag()
	{ return("loop"); }

	public void prepareStatements(Map<String,Core> rules, Map<String,Core> components, Map<String,Core> templates, int nestedID, Map<String, String[]> macroInfos)
	{
		// Metadata loops number their dimensions 1, 2, 3 in list order.
		if (getProperty("type") != null && getProperty("type").equalsIgnoreCase("metadata"))
		{
			for (int i = 0; i < dims.size(); i++)
			{
				Dimension dim = dims.get(i);
				dim.setSeq(i+1);
			}
		}
		for (int i = 0; i < statements.size(); i++)
		{
			Statement stmnt = statements.get(i);
			Rule.prepareStatement(stmnt, i+1, rules,components,templates, macroInfos);
		}
	}

	public String[][] getReqAttr() { return reqAttr; }

	public String[][] getOptAttr() { return optAttr; }

	public void writeInnerXML(PrintWriter output, int nesting)
	{
		String indent = getIndent(nesting);
        // A fixed loop passes its test through Util.escapePCDATA and writes an empty test element
        // when it has none. Otherwise a set test goes out raw in CDATA, and with no test the
        // dimensions form a slice.
        if( isFixed )
		{
			output.print(indent+"<test>");
			if(test!=null && test.length()>0)
				output.print("<expression><user_inp>"+Util.escapePCDATA(test) +"</user_inp></expression>");
			output.println("</test>");
		}
		else
		{
			if(test != null)
			{
				output.println(indent + "<test><expression>");
				output.println(indent + "\t<user_inp><![CDATA["+ test + "]]></user_inp>" );
				output.println(indent + "</expression></test>");
			}
			else
			{
				output.println(indent + "<test><expression><source><slice>");

				for (int i = 0; i < dims.size(); i++) 
				{
					Dimension dim = dims.get(i);
					dim.writeAsXML(output, nesting);
				}

				output.println(indent + "</slice></source></expression></test>");
			}
		}
		for (int i = 0; i < statements.size(); i++)
		{
			Statement stmnt = statements.get(i);
			stmnt.writeAsXML(output, nesting);
		}
	}

	/**
	 * A scope with a dim becomes a Dimension, and any other scope replaces the test with its
	 * value.
	 */
	public void addScope(Properties scope)
	{
		if(scope.getProperty("dim") != null)
		{
			Dimension dim = new Dimension(scope);
			dims.add(dim);
		}
		else
			test = scope.getProperty("value");
	}

	public void addStatements(ArrayList<Statement> newStatements)
	{ statements.addAll(newStatements); }
    
}
