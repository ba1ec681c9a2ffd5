package com.brinera.calcmgr.core;

import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.expressions.Function;
import com.brinera.calcmgr.interfaces.IScriptParser;
import com.brinera.calcmgr.plugin.essbase.hfm.HFMParser;
import com.brinera.calcmgr.plugin.essbase.hfm.ParseException;
import com.brinera.calcmgr.plugin.essbase.hfm.SimpleNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * Script parser of HFM (see {@link com.brinera.calcmgr.parser.ParserFactory#getParser(int)}). It parses the
 * conditions of HFM rules, which {@link HFMConditionParser} turns into expressions.
 */
public class HFMParseHelper implements IScriptParser
{
	private SimpleNode rootNode = null;

	/**
	 * Parses the HFM condition script specified by string.
	 * 
	 * @param text
	 * @throws ParsingException
	 */
	@Override
	public void parse(String text) throws ParsingException
	{
		try
		{
			HFMParser parser = new HFMParser(new StringReader(text));
			rootNode = parser.Input();
		}
		catch (ParseException e)
		{
			throw new ParsingException(e.getMessage(), e.currentToken.beginLine, e.currentToken.beginColumn,
										e.currentToken.endLine, e.currentToken.endColumn);
		}
	}

	/**
	 * Returns the parsed script as its root SimpleNode.
	 * 
	 * @return root object
	 */
	@Override
	public Object getRoot()
	{
		return rootNode;
	}

	/**
	 * Not supported for HFM scripts.
	 * @return empty array
	 */
	@Override
	public String[] getVariablesUsed()
	{
		return new String[0];
	}

	/**
	 * Not supported for HFM scripts.
	 * @return empty array
	 */
	@Override
	public String[] getVariablesUsed(IScriptParser.VariableTypes varType)
	{
		return new String[0];
	}

	/**
	 * Not supported for HFM scripts.
	 * @return empty array
	 */
	@Override
	public String[] getDTPUsed()
	{
		return new String[0];
	}

	/**
	 * Not supported for HFM scripts.
	 * @return empty array
	 */
	@Override
	public String[] getParmsUsed()
	{
		return new String[0];
	}

	/**
	 * Not supported for HFM scripts.
	 */
	@Override
	public void findScriptVariables(Map<String, String> varNames)
	{
	}

	/**
	 * This function is not supported in HFMParseHelper.
	 */
	@Override
	public void replaceVariables(Object node, Map<String, ?> map) throws Exception
	{
		throw new RuntimeException("replaceVariables not supported for HFMParser");
	}

	/**
	 * Returns user defined functions; HFM conditions have none.
	 * 
	 * @return empty array
	 */
	@Override
	public Function[] getFunctions()
	{
		return Function.EMPTY_ARRAY;
	}

	/**
	 * Not supported for HFM scripts.
	 * @return empty array
	 */
	@Override
	public Function[] getAllFunctions(String text) throws ParsingException
	{
		return new Function[0];
	}

	/**
	 * For HFM scripts this function is always to throw Exception.
	 */
	@Override
	public void getClauses(String text, ArrayList<String> set) throws Exception
	{
		throw new RuntimeException("getClauses not supported for HFMParser");
	}

	/**
	 * For HFM scripts this function is always to throw Exception.
	 */
	@Override
	public String[] getClauses(Object curr, ArrayList<String> list) throws Exception
	{
		throw new RuntimeException("getClauses not supported for HFMParser");
	}

	/**
	 * For HFM scripts this function is always to throw Exception.
	 */
	@Override
	public String[] getMembers(String text) throws Exception
	{
		throw new RuntimeException("getMembers not supported for HFMParser");
	}

	/**
	 * Not supported for HFM scripts.
	 * @return empty array
	 */
	@Override
	public String[] getMembersByFix(String text) throws ParsingException
	{
		return new String[0];
	}

	/**
	 * Not supported for HFM scripts.
	 * @return empty array
	 */
	@Override
	public String[] getAllMembers(String text) throws ParsingException
	{
		return new String[0];
	}
}
