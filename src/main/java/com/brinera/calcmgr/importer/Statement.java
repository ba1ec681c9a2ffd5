/*
 * A single step within a rule, and also the base type of the loop and if objects. A plain step may
 * wrap one nested object: an if or loop set by Rule.buildIf or buildLoop, a TemplateRef created
 * for prompts or during linking, or a Component embedded during linking. Its XML body is that one
 * object, checked in that order, or nothing.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Properties;

public class Statement extends Core
	{

	private Statement ifOrLoop = null;
	private Component component = null;
	private TemplateRef templateRef = null;

	static String[][] stmt_reqAttr = null;

	static String[][] stmt_optAttr = null;

	static {
		stmt_reqAttr = new String[2][];

		stmt_reqAttr [0] = new String[2];
		stmt_reqAttr [0][0] = "type";
		stmt_reqAttr [0][1] = "objtype";

		stmt_reqAttr [1] = new String[2];
		stmt_reqAttr [1][0] = "seq";
		stmt_reqAttr [1][1] = "seq";

		stmt_optAttr = new String[3][];

		stmt_optAttr[0] = new String[2];
		stmt_optAttr[0][0] = "id";
		stmt_optAttr[0][1] = "id";

		stmt_optAttr[1] = new String[2];
		stmt_optAttr[1][0] = "name";
		stmt_optAttr[1][1] = "label";

		stmt_optAttr[2] = new String[2];
		stmt_optAttr[2][0] = "kind";
		stmt_optAttr[2][1] = "comptype";
	}
    

	public Statement(Properties props)
	{ init(props); }

	public String getTag()
	{ return( "statement" ); }


	public String[][] getReqAttr()
	{ return stmt_reqAttr; }

	public String[][] getOptAttr()
	{ return stmt_optAttr; }
    
	public void writeInnerXML(PrintWriter output, int nesting)
	{
		// The if or loop is written at this step's nesting, and a template reference or component
		// one level deeper.
		if( ifOrLoop != null )
			ifOrLoop.writeAsXML(output, nesting);
		else if ( templateRef != null )
			templateRef.writeAsXML(output, nesting+1);
		else if ( component != null )
			component.writeAsXML( output, nesting + 1);
	}
	public void prepareStatements(Map<String,Core> rules, Map<String,Core> components, Map<String,Core> templates, int nestedID, Map<String, String[]> macroInfos)
	{
		// Only a wrapper takes the nested id and passes linking on to its if or loop. A plain step
		// ignores the call.
		if(ifOrLoop != null)
		{
			setProperty("id", Integer.toString(nestedID));
			ifOrLoop.prepareStatements(rules,components,templates, nestedID, macroInfos);
		}
	}
	public void setIfOrLoop(Statement stmnt)
	{ ifOrLoop = stmnt; }
    
	public Component getComponent() {
		return component;
	}

	public void setComponent(Component component) {
		this.component = component;
	}
	public void addTemplatePrompt(Statement statement)
	{
		// The objtype check is case-sensitive, so only "template" in lower case is accepted.
		if( !getProperty("objtype").equals("template"))
			throw new RuntimeException( "templateprompt being added to non template statement");
		if ( templateRef == null )
			templateRef = new TemplateRef(this);
		templateRef.AddPrompt( statement );
	}
	/**
	 * Creates the reference on first use, so a template step always has one after this call.
	 */
	public TemplateRef getTempRef()
	{
		if ( templateRef == null )
			templateRef = new TemplateRef(this);
		return templateRef;
	}
}
