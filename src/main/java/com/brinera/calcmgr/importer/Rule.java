/*
 * A rule holds its global range dimensions and its steps, which arrive as a flat list of lines and
 * become a tree before output. prepareStatements first calls buildNestedStatements, which consumes
 * the list from the front and uses buildIf and buildLoop to wrap conditions and loops around their
 * bodies. It then links each top-level step through prepareStatement, which recurses into those
 * bodies, copies ids from the rule, component and template maps, and embeds inner components.
 * Nested blocks and embedded components take negative ids from one counter shared by all rules.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class Rule extends Core
	{
	
	protected ArrayList<Statement> statements = new ArrayList<Statement>();
	
	protected ArrayList<Dimension> dims = new ArrayList<Dimension>();
	
	/**
	 * Pre-decremented on each use, so ids run -1, -2, -3 across all rules.
	 */
	protected static int nestedID = 0; //nested loops ids start at negative 1
	
	static String[][] reqAttr = null;
	
	static String[][] optAttr = null;

	static
		{
		reqAttr = new String[2][];
		reqAttr[0] = new String[2];
		reqAttr[0][0] = "name";
		reqAttr[0][1] = "label";
		reqAttr[1] = new String[2];
		reqAttr[1][0] = "id";
		reqAttr[1][1] = "id";
		optAttr = new String[1][];
		optAttr[0] = new String[2];
		optAttr[0][0] = "product";
		optAttr[0][1] = "product";
		}
	
	public Rule(String[] fields, int lineNumber)
		{ init(fields, lineNumber); }
	
	public String getTag()
		{ return("rule"); }
	
	public String[][] getReqAttr()
		{ return reqAttr; }
	
	public String[][] getOptAttr()
		{ return optAttr; }
	
	public void addStatement(Statement statement)
		{ statements.add(statement); }
	
	public void writeInnerXML(PrintWriter output, int nesting)
		{
		String indent = getIndent(nesting);
		if (dims != null && dims.size() > 0)
			{
			output.println(indent + "<" + "globalrange" + ">" + "<" + "slice"
					+ ">");
			for (int i = 0; i < dims.size(); i++)
				{
				Dimension dim = 
			dims.get(i);
			dim.writeAsXML(output, nesting);
				}
			output.println(indent + "</" + "slice" + ">" 
					+ "</" + "globalrange" + ">");
			}
		for (int i = 0; i < statements.size(); i++)
			{
			Statement stmnt =statements.get(i);
			stmnt.writeAsXML(output, nesting);
			}
		}
	public void prepareStatements( Map<String,Core> rules, Map<String,Core> components, Map<String,Core> templates, Map<String, String[]> macroInfos)
		{
		// Building must come first, because linking recurses through the wrappers built here. The
		// flat list is consumed and replaced by the tree.
		statements = buildNestedStatements();
		for (int i = 0; i < statements.size(); i++)
			{
			Statement stmnt =statements.get(i);
			prepareStatement(stmnt, i+1, rules, components, templates, macroInfos); 
			}
		//Number the dims in their current order.
		if( dims != null )
			{
			for(int i = 0; i < dims.size(); ++i )
				{
				dims.get(i).setSeq( i+1 );
				}
			}
		}
	/**
	 * Sets the step's seq, then picks a map by objtype. Conditions, loops and member blocks
	 * instead take the next nested id and link their own bodies. The map key is the step key in
	 * upper case.
	 */
	public static void prepareStatement(Statement stmnt, int seq, Map<String,Core> rules,Map<String,Core> components,Map<String,Core> templates, Map<String, String[]> macroInfos )
	{
		stmnt.setProperty("seq", Integer.toString(seq));
		String objtype =stmnt.getProperty("objtype").toLowerCase();
		Map<String,Core> map = null;
		boolean updateTempRef = false;
		boolean updateCompType = false;
		if (objtype.equals(
				"rule"))
			map =rules;
		else if (objtype.equals(
				"component")) {
			map =components;
			updateCompType = true;
		}
		else if (objtype.equals(
				"template")) {
			map = templates;
			// Without a template_ref, the found id and the template's prompts go onto the step's
			// TemplateRef; otherwise the id goes onto the step itself.
			if( stmnt.getProperty("template_ref") == null )
				updateTempRef = true;
		}
		else if (objtype.equals(
				"condition"))
			{
			stmnt.prepareStatements( rules, components, templates, --nestedID, macroInfos);
			stmnt.setProperty( "objtype", "if" );
			}
		else if (objtype.equals(
				"loop"))
			stmnt.prepareStatements( rules, components, templates, --nestedID, macroInfos);
		else if (objtype.equals("memberblock"))
			stmnt.prepareStatements( rules, components, templates, --nestedID, macroInfos);
		else
			{
			System.err.print("Unable to link step " + seq);
			System.err.println(". Unknown objtype " + objtype);
			}
		String key =
						stmnt.getKey().toUpperCase();
		if (map != null)
			{
			Core core = map.get(key);
			if (core != null)
				{
				int idNum = 0;
				// A missing or non-numeric id counts as 0 and links normally. A negative id or an
				// INNERCOMP key embeds the component instead.
				try{
					if (core.getProperty("id") != null)
						idNum = Integer.parseInt(core.getProperty( "id"));
				}
				catch(Exception ex){
					idNum = 0;
				}
				if(key.indexOf("INNERCOMP")< 0 && idNum >= 0){
					String id = core.getProperty( "id");
					if( updateTempRef )
						{
						stmnt.getTempRef().setProperty("id", id);
						stmnt.getTempRef().updateTemplatePrompts( core );
						}
					else
						{
						stmnt.setProperty("id", id);
						if(updateCompType)
							stmnt.setProperty("comptype", core.getProperty("comptype"));
						}
				}else{
					//Inner components are embedded in the statement with a new nested id.
					core.removeProperty( "label" );
					stmnt.removeProperty( "id" );
					// Example: with the counter at -4, the component gets id "-5". Removing it
					// from the map leaves later steps with the same key unlinked. The cast assumes
					// the map entry is a Component.
					core.setProperty("id", "" + --nestedID);
					stmnt.setComponent((Component)core);
					map.remove(key);
				}
				stmnt.removeProperty( "label" );
				stmnt.removeProperty( "app" );
				}
			if (core == null)
				{
				
				// Templates not found in the map are looked up as macros by upper-cased label:
				// entry 0 gives app, entry 1 gives plantype, and entry 2 gives the id, or null to
				// drop it. A label with no entry aborts the import, and without macroInfos nothing
				// is set.
				if( updateTempRef )
					{
					TemplateRef ref = stmnt.getTempRef();
					stmnt.removeProperty("plantype");
					stmnt.removeProperty("app");
					String macroName = stmnt.getProperty("label");
					if( macroInfos != null )
						{
						String[] info = macroInfos.get(macroName.toUpperCase());
						if( info == null )
							throw new RuntimeException( "This rule uses unmigrated macro: " + macroName );
						ref.setProperty("app", info[0]);
						ref.setProperty("plantype", info[1]);
						if( info[2] == null )
							ref.removeProperty("id");
						else
							ref.setProperty("id", info[2]);
						}
					}
				else if (stmnt.getProperty("kind") == null)
					{
					System.err.print("Unable to link step " + seq);
					System.err.println(". Unknown " + objtype + ", " + key);
					}
				}
			}
		}
	protected void SanityCheck()
		{
		for(int i=0;i<statements.size(); i++)
			{
			System.out.println(statements.get(i).toString());
			}
		}
	/**
	 * Consumes lines from the front until the list empties or a line has neither objtype nor
	 * templateprompts. That line is pushed back for the caller, which is how buildIf and buildLoop
	 * get back their branch and close lines. Unknown objtypes are reported and dropped.
	 */
	protected ArrayList<Statement> buildNestedStatements()
		{
		ArrayList<Statement> nestStatements = new ArrayList<Statement>();
		while (statements.size() > 0)
			{
			Statement statement =statements.remove(0);
			String objtype =
				statement.getProperty("objtype");
			if(objtype == null)
				{
				String propTPs = statement.getProperty("templateprompts");
				if (propTPs != null)
					{
					//short-circuit out of this mess
					Statement last = nestStatements.get(nestStatements.size() - 1);
					// Prompts attach to the previous step. If the marker is the first line of a
					// block, the lookup just above throws an index error.
					AddTemplatePrompts(last);
					continue;
					}
				else
					{
					statements.add(0, statement);
					return nestStatements;
					}
				}
			objtype = objtype.toLowerCase();
			if (objtype.equals("rule"))
				{
				nestStatements.add(statement);
				}
			else if (objtype.equals("component")){
				nestStatements.add(statement);
			}
			else if (objtype.equals("condition"))
				nestStatements.add(buildIf(statement));
			else if (objtype.equals("loop"))
				{			
				nestStatements.add(buildLoop(statement));
				}
			else if (objtype.equals("template"))
				{
				nestStatements.add(statement);
				}
			else
				{
				System.err.println("Unknown objtype " +objtype
				+ " in rule " + this.getKey());
				}
			}
		return nestStatements;
		}

	/**
	 * Moves prompt lines into the given step until close=templateprompts, which is consumed. The
	 * step's objtype must be exactly "template"; every prompt needs a label, and any other close
	 * value throws. If lines run out first, the prompts gathered so far are kept.
	 */
	protected void AddTemplatePrompts(Statement last)
		{
		if( !last.getProperty("objtype").equals("template"))
			{
			throw new RuntimeException( "templates prompts not immediately after template statement");
			}
		while (statements.size() > 0)
			{
			Statement statement =statements.remove(0);
			String close = statement.getProperty("close");
			String label = statement.getProperty("label");
			if(close != null)
				{
				if( close.equalsIgnoreCase("templateprompts"))
					return;
				else
					throw new RuntimeException( "Mismatched close of template prompts");
				}
			if(label == null)
				{
				throw new RuntimeException( "unknown line before end of close=TemplatePrompts");
				}
			else
				last.addTemplatePrompt(statement);
			}
		}
	/**
	 * A type of memberblock in any case yields an MbrBlock, otherwise a Loop, and the wrapper
	 * loses the loop-only attributes. loopscope lines become scopes and other lines start a body
	 * block, until close=loop; any other close throws.
	 */
	protected Statement buildLoop(Statement loopStatement)
		{
		Loop loopStmnt;
		if( loopStatement.getProperty("type").equalsIgnoreCase("memberblock"))
			{
			loopStatement.setProperty("objtype", "memberblock");
			loopStmnt = new MbrBlock(loopStatement.getProperties());
			loopStatement.removeProperty("memberblock");
			}
		else
			loopStmnt = new Loop(loopStatement.getProperties());
		loopStatement.setIfOrLoop(loopStmnt);
		loopStatement.removeProperty("type");
		loopStatement.removeProperty("disabled");
		loopStatement.removeProperty("test");
		loopStatement.removeProperty("comment");
		
		while(statements.size() > 0)
			{
			Statement stmnt =statements.remove(0);
			
			String close = stmnt.getProperty("close");
			if(close == null)
				{
				String objtype = stmnt.getProperty("objtype");
				if( objtype.equalsIgnoreCase("loopscope"))
					loopStmnt.addScope(stmnt.getProperties());
				else
					{
					statements.add(0, stmnt);
					loopStmnt.addStatements(buildNestedStatements());
					}
				}
			else if( close.equalsIgnoreCase("loop"))
				break;
			else
				throw new RuntimeException( "Mismatching close, expecting close=loop!");
			}
		return loopStatement;
		}
	
	/**
	 * The true and false branches may each appear once, in either order. A branch line with an
	 * objtype is that branch's only step; otherwise the lines after it, up to the next line with
	 * neither objtype nor templateprompts, form the branch. A missing true branch, a repeated or
	 * unknown branch, or a line with neither branch nor close=condition throws.
	 */
	protected Statement buildIf(Statement statementIf)
		{
		IfStatement ifStmnt = new IfStatement(statementIf.getProperties());
		statementIf.setIfOrLoop(ifStmnt);

		statementIf.removeProperty("test");
		statementIf.removeProperty("comment");
		
		boolean trueFound = false;
		boolean falseFound = false;
		
		while(statements.size() > 0)
			{
			Statement branchStmnt =statements.remove(0);
			String branch = branchStmnt.getProperty("branch");
			String close = branchStmnt.getProperty("close");

			if((branch == null) && 
					((close == null) || !close.equalsIgnoreCase("condition")))
				throw new RuntimeException( "Invalid if statement, no branch types");

			// Any close line that passed the check ends the if, including one that also has a
			// branch.
			if(close != null)
				{
				//now the if closed, done with if.
				break;
				}

			if(branch.equalsIgnoreCase("true") && !trueFound)
				{
				trueFound = true;
				//A branch line with an objtype is a single step.
				if( branchStmnt.getProperty("objtype") != null )
					{
					ifStmnt.addTrueSinglet(branchStmnt);
					}
				else
					ifStmnt.setTrueBranch(buildNestedStatements());
				}
			else if(branch.equalsIgnoreCase("false") && !falseFound)
				{
				//Comments on the false branch become the else comment.
				ifStmnt.setElseComment(branchStmnt.getProperty("comment"));
				falseFound = true;
				//A branch line with an objtype is a single step.
				if( branchStmnt.getProperty("objtype") != null )
					{
 					ifStmnt.addFalseSinglet(branchStmnt);
					}
				else
					ifStmnt.setFalseBranch(buildNestedStatements());
				}
			else
				{
				throw new RuntimeException( "Invalid if statement, multiple or unrecognized branch type!");
				}
			}
		if(!trueFound)
			throw new RuntimeException( "Invalid if statement, closed condition before then brach found!");
			

		return statementIf;
		}
	/**
	 * Scopes without a dim are ignored for a rule.
	 */
	public void addScope(Properties scope)
		{
		
		if(scope.getProperty("dim") != null)
			{
			if (dims == null) {
				dims = new ArrayList<Dimension>();
			}
			Dimension dim = new Dimension(scope);
			dims.add(dim);
			}
		}
	public Statement getLastStatement()
		{
		if( statements != null && statements.size() > 0 )		
			return statements.get(statements.size()-1);
		return null;
		}
	public ArrayList<Statement> getStatements(){
		return statements;
	}

	}
