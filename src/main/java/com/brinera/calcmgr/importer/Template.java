/*
 * A template is a rule that can also carry its own prompts, which it writes both on their own and
 * inside one default wizard step. It reuses Rule's parsing and linking but overrides
 * buildNestedStatements and AddTemplatePrompts. Prompt lines that come before any step, or after a
 * step that is not a template call, then go to the template itself. Prompts that follow a nested
 * template call still go to that step.
 */
package com.brinera.calcmgr.importer;

import com.brinera.calcmgr.excp.CalcRuntimeException;

import java.io.PrintWriter;
import java.util.ArrayList;

public class Template extends Rule {

	static String[][] templ_reqAttr = { 
			{ "name", "label" },
			{ "id", "id" }

			};

	static String[][] templ_optAttr;
	
	/**
	 * Created with the first prompt added. It stays null when the template has none, and then no
	 * wizard is written.
	 */
	private TemplatePrompts templatePrompts;

	public Template(String[] fields, int lineNumber) {
		super(fields, lineNumber);
		init(fields, lineNumber);
	}

	@Override
	public String getTag() {
		return ("template");
	}

	@Override
	public String[][] getReqAttr() {
		return templ_reqAttr;
	}

	@Override
	public String[][] getOptAttr() {
		return templ_optAttr;
	}
	
	@Override
	public void writeInnerXML(PrintWriter output, int nesting) {
		String indent = getIndent(nesting);
		if (dims != null && dims.size() > 0) {
			output.println(indent + "<" + "globalrange" + ">"
					+ "<" + "slice" + ">");
			for (int i = 0; i < dims.size(); i++)
			{
				Dimension dim = dims.get(i);
				dim.writeAsXML(output, nesting);
			}
			output.println(indent + "</" + "slice" + ">"
					+ "</" + "globalrange" + ">");
		}
		
		// The prompts appear twice: once directly and once inside the Default wizard step, which
		// has seq 0 and an empty test.
		if (templatePrompts != null)
		{
			templatePrompts.writeAsXML(output, nesting);
			output.println(indent + "<"	+ "template_wizard" + ">");
			output.println(indent + "<"	+ "wizard_step" +
					" " + "name" + "=" + "\"Default\"" + 
					" " + "seq" + "=" + "\"0\""   + ">");
			output.println(indent + "<test></test>");
			templatePrompts.writeAsXML(output, nesting);
			output.println(indent + "</" + "wizard_step" + ">");
			output.println(indent + "</" + "template_wizard" + ">");
		}
		
		for (int i = 0; i < statements.size(); i++) {
			Statement stmnt = statements.get(i);
			stmnt.writeAsXML(output, nesting);
		}

	}

	@Override
	protected ArrayList<Statement> buildNestedStatements() {
		ArrayList<Statement> nestStatements = new ArrayList<Statement>();
		while (statements.size() > 0) {
			Statement statement = statements.remove(0);
			String objtype =statement
					.getProperty("objtype");
			if (objtype == null) {
				String propTPs = statement.getProperty("templateprompts");
				if (propTPs != null) {
					Statement last = null;
					if(nestStatements.size() > 0)
						last = nestStatements.get(nestStatements.size()-1);
					//short-circuit out of this mess
					AddTemplatePrompts(last);
					continue;
				}
				else {
					statements.add(0, statement);
					return nestStatements;
				}
			}
			objtype = objtype.toLowerCase();
			if (objtype.equals("rule")) {
				nestStatements.add(statement);
			} else if (objtype.equals("component")) {
				nestStatements.add(statement);
			} else if (objtype.equals("condition"))
				nestStatements.add(buildIf(statement));
			else if (objtype.equals("loop")) {
				nestStatements.add(buildLoop(statement));
			} else if (objtype.equals("template")) {
				nestStatements.add(statement);
			} else {
				System.err.println("Unknown objtype " + objtype + " in rule "
						+ this.getKey());
			}
		}
		return nestStatements;
	}

	@Override
	protected void AddTemplatePrompts(Statement last) {
		if (last == null || !last.getProperty("objtype").equals(
				"template")){
			//Prompts not attached to a template statement belong to this template.
			while (statements.size() > 0){
				Statement statement =statements.remove(0);
				String close = statement.getProperty("close");
				if(close != null){
					if( close.equalsIgnoreCase("templateprompts"))
						return;
					else
						throw new CalcRuntimeException( "Mismatched close of template prompts");
				}
				addTemplatePrompt(statement);
			}
		} else {
			while (statements.size() > 0) {
				Statement statement = statements.remove(0);
				String close = statement.getProperty("close");
				String label = statement.getProperty( "label");
				if (close != null) {
					if (close.equalsIgnoreCase("templateprompts"))
						return;
					else
						throw new RuntimeException(
								"Mismatched close of template prompts");
				}
				if (label == null)
					throw new RuntimeException(
							"unknown line before end of close=TemplatePrompts");
				else
					last.addTemplatePrompt(statement);
			}
		}
		
	}
	
	/**
	 * Wraps prompts in a TemplatePrompts created with a null argument on first use.
	 */
	protected void addTemplatePrompt(Statement statement) {
		if( templatePrompts == null )
			templatePrompts = new TemplatePrompts(null);
		templatePrompts.AddPrompt(statement);
		
	}
	public TemplatePrompts getTemplatePrompts()
	{
		return templatePrompts;
	}


}
