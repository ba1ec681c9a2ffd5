package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.importer.RuleResolver;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.parser.VBImport;
import com.brinera.calcmgr.plugin.essbase.VB.ParseException;
import com.brinera.calcmgr.plugin.essbase.VB.SimpleNode;
import com.brinera.calcmgr.plugin.essbase.VB.VBParser;
import com.brinera.calcmgr.xml.XmlImport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * This is the IScriptParser for VB scripts. Each parse overload replaces rootNode, which getRoot
 * and Script2Rule read back, so one instance serves one script at a time. Member, clause and
 * function queries are unsupported: they either throw or return empty arrays.
 */
public class VBParseHelper implements IScriptParser
{
	public static final String PARM_PREFIX = "parm";
	public static final char VAR_START = '{';
	public static final char DTP_START = '[';
	public static final char ESSBASE_START = '&';
	
	public static final IScriptParser.VariableTypes SUBSTITUTION_VARS = IScriptParser.VariableTypes.SUBSTITUTION_VARS;
	public static final IScriptParser.VariableTypes DTP_VARS = IScriptParser.VariableTypes.DTP_VARS;
	public static final IScriptParser.VariableTypes ESSBASE_VARS = IScriptParser.VariableTypes.ESSBASE_VARS;
	/**
	 * Each entry must start with one type character ('{', '[' or '&'). getVariablesUsed strips
	 * that character, and an empty entry makes its charAt(0) call throw.
	 */
	private String[] variablesUsed = null;
	private String[] parmsUsed = null;
	private SimpleNode rootNode = null;

	
	/**
	 * Returns user defined functions.
	 * Essbase script parser does not support user functions at present.
	 * 
	 * @return array of user functiuons used in the script. Never returns null.
	 */
	@Override
	public Function[] getFunctions()
	{
		return Function.EMPTY_ARRAY;
	}
	
	/**
	 * Parses the VB script specified by string.
	 * 
	 * @param text
	 * @throws ParsingException
	 */
	@Override
	public void parse(String text) throws ParsingException
	{
		try
		{
			StringReader rdr = new StringReader(text);
			VBParser parser = new VBParser(rdr);
			// This string path and the stream path turn error recovery on. parse(Reader) never
			// sets it, and importFile turns it off.
			parser.setAttemptErrorRecovery(true);
			rootNode = parser.CompilationUnit(false);
			return;
		}
		catch (com.brinera.calcmgr.plugin.essbase.VB.ParseException e)
		{			
			// Parser failures become ParsingException carrying the begin and end line and column
			// of the offending token. This relies on currentToken being set on the exception.
			throw new ParsingException(e.getMessage(), e.currentToken.beginLine, e.currentToken.beginColumn,
										e.currentToken.endLine, e.currentToken.endColumn);
		}
	}
	
	/**
	 * Unlike parse(String), this overload lets the raw ParseException escape and calls dump on the
	 * resulting tree after every parse. The stream is not closed here.
	 */
	public void parse(FileInputStream fileIn) throws ParseException
	{
		VBParser parser = new VBParser(fileIn);
		parser.setAttemptErrorRecovery(true);
		rootNode = parser.CompilationUnit(false);
		rootNode.dump("");
	}
	
	/**
	 * Returns parsed VB script in the form of an object.
	 * VB Scripts are typically parsed into SimpleNode by JavaCC.
	 * Callers are expected to cast object into appropriate instance.
	 * 
	 * @return root object
	 */
	@Override
	public Object getRoot() {
		return getRootNode();
	}
	
	/**
	 * Returns parsed VB script in the form of a SimpleNode structure.
	 * @return
	 */
	public SimpleNode getRootNode()
	{
		return rootNode;
	}

	/**
	 * Returns all the VB variables per OLAP Server used in the script.
	 * 
	 * @return array of all substitution variables in script, DTP variables are excluded; 
	 * never returns null.
	 */
	@Override
	public String[] getVariablesUsed()
	{
		return getVariablesUsed(IScriptParser.VariableTypes.SUBSTITUTION_VARS);
	}

	/**
	 * Returns all the DTP variables used in the script.
	 * 
	 * @return array of all DTPs in the script. Never returns null.
	 */
	@Override
	public String[] getDTPUsed()
	{		
		return getVariablesUsed(IScriptParser.VariableTypes.DTP_VARS);
	}
	
	/**
	 * Returns string array containing names of variables in the script as per types
	 * specified in varType, with the leading type character removed.
	 * 
	 * @param varType one out multiple types defined in {@link IScriptParser#VariableTypes} enum.
	 * @return array of variables. Never returns null.
	 */
	@Override
	public String[] getVariablesUsed(IScriptParser.VariableTypes varType)
	{
		// Returns a fresh empty array when no variables were recorded, keeping the never-null
		// contract.
		if (variablesUsed == null)
		{
			return new String[0];
		}
		
		// An empty array is returned as is, so callers share that instance.
		if (variablesUsed.length == 0)
		{
			return variablesUsed;
		}
		
		// The type is a bit mask, so one call can select several kinds. For example, a mask
		// holding both the substitution and DTP bits turns "{Year" into "Year" and "[Period" into
		// "Period". Entries starting with any other character are dropped.
		int type = varType.getVariableType();
		ArrayList<String> list = new ArrayList<String>();
		char ch;
		
		for (int i=0; i<variablesUsed.length; i++)
		{
			ch = variablesUsed[i].charAt(0);			
			if (((type & SUBSTITUTION_VARS.getVariableType()) != 0) && (ch == VAR_START))
			{
				list.add(variablesUsed[i].substring(1));
			}
			else if (((type & DTP_VARS.getVariableType()) != 0) && (ch == DTP_START))
			{
				list.add(variablesUsed[i].substring(1));
			}
			else if (((type & ESSBASE_VARS.getVariableType()) != 0) && (ch == ESSBASE_START))
			{
				list.add(variablesUsed[i].substring(1));
			}
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Returns the parms used in the script.
	 * 
	 * @return array of parms used in the script; may be null.
	 */
	@Override
	public String[] getParmsUsed()
	{
		// Returns the internal array itself, and it may be null, unlike the variable getters.
		return parmsUsed;
	}
	
	/**
	 * For VB scripts this function is always to throw Exception.
	 * @param text
	 * @return nothing
	 * @throws Exception
	 */
	@Override
	public String[] getMembers(String text) throws Exception
	{
		// Always throws an unchecked RuntimeException, whatever the input.
		throw new RuntimeException("getClauses not supported for VBParser");
	}
	
	/**
	 * For VB scripts this function is always to throw Exception.
	 * @param text
	 * @param set
	 * @throws Exception
	 */
	@Override
	public void getClauses(String text, ArrayList<String>set) throws Exception
	{
		throw new RuntimeException("getClauses not supported for VBParser");
	}

	/**
	 * For VB scripts this function is always to throw Exception.
	 */
	@Override
	public String[] getClauses(Object curr, ArrayList<String> list) throws Exception
	{
		throw new RuntimeException("getClauses not supported for VBParser");
	}

	/**
	 * This function is not supported in VBParseHelper.
	 */
	@Override
	public void replaceVariables(Object node, Map<String, ?> map) throws Exception 
	{
		throw new RuntimeException("replaceVariables not supported for VBParser");
	}

	//returns the result of the object's getValue method, or an empty string if the call fails
	protected String getObjectValue(Object object)
	{
		try
		{
			// Any Throwable, including Errors, is swallowed and reported as "".
			return Util.invokeMethodString(object, StringConstants.FUNC_GETVALUE);
		}
		catch(Throwable t)
		{
			return "";
		}
	}
	
	/**
	 * Not supported for VB script at present.
	 */
	@Override
	public void findScriptVariables(Map<String, String>varNames)
	{
	}
	
	/**
	 * Not supported for VB script.
	 * @return empty array
	 * @throws ParsingException 
	 */
	@Override
	public String[] getMembersByFix(String text) throws ParsingException 
	{
		return new String[0];
	}

	/**
	 * No support for VB script
	 * @return empty array
	 * @throws ParsingException  
	 */
	@Override
	public String[] getAllMembers(String text) throws ParsingException
	{
		return new String[0];
	}
	
	/*
	 * No support for VB script.
	 */
	@Override
	public Function[] getAllFunctions(String text) throws ParsingException
	{
		return new Function[0];
	}
	
	/**
	 * Parses the script text and returns the imported rule as a string.
	 */
	public String Script2Rule(String rulename, String app, String calctype, String text, int RuleID,
					Map<String, String[]> macroInfos, IFixResolver fixer) throws ParseException 
	{
		VBImport importer = new VBImport(app, calctype, rulename, RuleID, fixer);
		
		//ensure a new line at the end for VB Parser
		String script = text + "\n";
		
		// This replaces rootNode, which the import below reads back through getRoot.
		parse(script);
		
		//xml conversion starts
		StringWriter stringwriter = new StringWriter(100);
		PrintWriter printwriter = new PrintWriter(stringwriter);
		importer.importCalcScript((SimpleNode)getRoot(), printwriter, macroInfos);
		return stringwriter.toString();
	}
	
	/**
	 * Function does not close passed FileInputStream
	 * @param rulename
	 * @param app
	 * @param calcType
	 * @param textFile
	 * @param RULEID
	 * @param fixResolver
	 * @param macInfos
	 * @return the imported rule
	 * @throws ParsingException
	 */
	public String Script2Rule(String rulename, String app,
									String calcType, FileInputStream textFile,
									int RULEID, IFixResolver fixResolver,
									Map<String, String[]> macInfos) throws ParsingException {
		
		VBImport importer = new VBImport(app, calcType, rulename, RULEID, fixResolver);
		try
		{
			this.parse(textFile);
		}
		catch (ParseException e)
		{
			throw new ParsingException(e.getMessage(), e.currentToken.beginLine, e.currentToken.beginColumn,
					e.currentToken.endLine, e.currentToken.endColumn);
		}
		StringWriter stringwriter = new StringWriter(100);
		PrintWriter printwriter = new PrintWriter(stringwriter);
		// Import failures are reported with the same token positions as parse failures.
		try
		{
			importer.importCalcScript((SimpleNode) getRoot(), printwriter,
						macInfos);
		}
		catch (ParseException e)
		{
			throw new ParsingException(e.getMessage(), e.currentToken.beginLine, e.currentToken.beginColumn,
					e.currentToken.endLine, e.currentToken.endColumn);
		}
		return stringwriter.toString();
	}

	public void parse(Reader rdr) throws ParsingException
	{		
		VBParser parser = new VBParser(rdr);
		try
		{
			SimpleNode root = parser.CompilationUnit();
			// Assigned only after a successful parse, so on failure the previous root is kept.
			rootNode = root;
		}
		catch (com.brinera.calcmgr.plugin.essbase.VB.ParseException e)
		{
			throw new ParsingException(e.getMessage(), e.currentToken.beginLine,
					e.currentToken.beginColumn, e.currentToken.endLine,
					e.currentToken.endColumn);
		}
	}
	
	/**
	 * This function takes Visual Basic script from the inputFile and generates an xml and an
	 * imported vb script and save them in xmlOut and vbOut respectively.
	 * @param inputFile
	 * @param xmlOut
	 * @param vbOut
	 * @param app
	 * @param type
	 * @param ruleName
	 * @param ruleID
	 * @param fixer
	 * @param resolver
	 * @param sess
	 */
	public void importFile(File inputFile, File xmlOut, File vbOut, String app, String type, String ruleName,
			int ruleID, IFixResolver fixer, RuleResolver resolver, CalcMgrSession sess)
	{
	    PrintWriter output=null;
	    PrintWriter vbOutput=null;
	    SimpleNode root = null;
	    
		try
		{
		    BufferedReader inputBuffer = new BufferedReader(new FileReader(inputFile));
		    
		    VBParser parser = new VBParser(inputBuffer);
		    // Error recovery is off, so the first syntax error aborts the import.
		    parser.setAttemptErrorRecovery(false);
	
		    root = parser.CompilationUnit(false);
	
		    // When no XML file is given, the XML goes to standard output.
		    if (xmlOut!=null)
	            output = new PrintWriter(new FileWriter(xmlOut));
		    else
		    	output = new PrintWriter(System.out);
		    
		    if (vbOut!=null)
		    	vbOutput = new PrintWriter(new FileWriter(vbOut));
		}
		catch (FileNotFoundException e)
		{
			// Failures are printed and the method returns without output. Nothing is thrown to the
			// caller.
			e.printStackTrace();
			return;
		}
		catch (com.brinera.calcmgr.plugin.essbase.VB.ParseException e)
	    {
			e.printStackTrace();
			return;
	    }
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
	    
	    try
		{
	    	// The XML is built in memory first so the same text can be written out and then fed to
	    	// XmlImport.
	    	PrintWriter saveOut = output;
	    	StringWriter xmlOutString = new StringWriter();
	    	output = new PrintWriter(xmlOutString);
	    	
	    	VBImport importer = new VBImport(app, type, ruleName, ruleID, fixer, resolver);
			importer.importCalcScript(root, output, null);
			String xml = xmlOutString.toString();
			saveOut.print(xml);
			// Standard output is only flushed, never closed, so later console output still works.
			if (xmlOut != null)
				saveOut.close();
			else
				saveOut.flush();
			
			XmlImport importXML = new XmlImport(null, xml, false);
			// Only objects[0] is used. An empty array throws, and the generic catch below prints
			// that.
			Object[] objects = importXML.getAllObjectsArray();
			
			// The generator is loaded by name. If it is absent, the exception is printed and no VB
			// is written.
			Class<?> sgClass = Class.forName("com.brinera.calcmgr.abl.hfm.ScriptGenerator");
			Object sg = sgClass.newInstance();
			
			//find the generateScript method that takes 4 parameters
			Method[] methods = sgClass.getDeclaredMethods();
			Object retval=null;
			for (int i=0; i<methods.length; i++) 
			{
				// Picks the first declared generateScript with exactly four parameters, matching
				// the name ignoring case. It is invoked with the session, the first object, TRUE
				// and FALSE.
				if (methods[i].getName().equalsIgnoreCase("generateScript") && methods[i].getParameterTypes().length == 4) 
				{
					retval = methods[i].invoke(sg, sess, objects[0], Boolean.TRUE, Boolean.FALSE);
					break;
				}
			}
			
			// This placeholder is what gets written when no matching method exists or it returned
			// null.
			String vb = "not generated";
			if (retval != null)
				vb = (String)retval;
	        
			//if vbOut is not passed, print the generated VB script on the command window
			if (vbOut==null)
			{ 
				System.out.println("Generated VB:");
				System.out.println(vb);
			}
			
			// vbOutput is closed only here, after a successful generation.
			if (vbOutput!=null)
	        {
				vbOutput.print(vb);
				vbOutput.close();
	        }
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
