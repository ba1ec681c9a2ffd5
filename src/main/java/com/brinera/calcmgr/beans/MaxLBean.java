/*
 * Holds a MaxL script as the "script" entry of its Properties map and runs it against an Essbase
 * application. performAction scans the script for variables, resolves them against the rule,
 * substitutes the values, strips comments and line breaks, splits the text into statements on
 * unquoted semicolons and hands the statement array to the Essbase provider. The same script
 * property feeds XML export, variable scanning and variable replacement, while calc script
 * generation adds nothing.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IGenerator;
import com.brinera.calcmgr.interfaces.IHierarchy;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IVariableHandler;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.provider.essbase.EssbaseProvider;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MaxLBean extends Properties implements IGenerator, IVariableHandler
{
	private static final long serialVersionUID = -1452743844549175789L;
	
	public MaxLBean()
	{
	}
	

	public Element generateXML(Document document) throws Exception
	{
		Element node = XmlUtil.createNode(document, null, "MAXL");

		XmlUtil.createPropertyNodes(document, node, this);
		return node;
	}


	public void getVariablesUsed(VariableScanContext context) throws Exception
	{
		if (Util.isEmpty(getScript())==false)
		{
			VariableHelper.parseObjectForVariables(context, getScript());
		}
	}


	public Object replaceVariables(IApplicationService appService, Map<Object,Object> variables) throws Exception
	{
		if (Util.isEmpty(getScript())==false)
		{
			// Rewrites the stored script in place and returns this bean, so later reads of
			// getScript see the substituted text.
			setScript(VariableHelper.replaceVariables(appService, getScript(), variables));
		}
		return this;
	}


	public CalcScriptStringBuffer generateCalcScript(IHierarchy parent, CalcScriptStringBuffer buf)
	{
		return buf;
	}


	public Object applyDTP(DTPContext dtpContext)
	{
		return this;
	}


	public Object clone()
	{
		MaxLBean clone = CloneObject.cloneObject(this);
		return clone;
	}


	public String getScript()
	{
		// Defaults to an empty string, so callers get "" rather than null when no script is set.
		return super.getProperty("script", "");
	}


	public void setScript(String script)
	{
		super.setProperty("script", script);
	}


	public void performAction(IUserContext context, IApplicationService service, IEssbaseApplication essApp, RuleBean rule) throws Exception
	{
		// The map is borrowed from a shared cache; the finally block returns it on every exit,
		// including the early return for an empty script and any exception.
		Map<Object,Object> ruleVars = CHashMapCache.getMap();
		try
		{
			VariableScanner scanner = new VariableScanner(context, service, rule);
			String script = getScript();
			if (Util.isEmpty(script)) return;

			scanner.scan(script);
			VariableHelper.prepareVariables(service, rule, scanner.getVariableBeans(null), ruleVars, true);
			script = VariableHelper.replaceVariables(service, script, ruleVars);
			EssbaseProvider provider = (EssbaseProvider) essApp.getProvider();

			// Comments are removed before splitting so that a semicolon inside a comment cannot
			// start a new statement.
			String normalizedStatement = MaxLBean.removeNewLinesAndComments(script);
			String stmts[] = MaxLBean.splitMaxL(normalizedStatement);
			provider.executeMaxl(stmts, 0);
		}
		finally
		{
			CHashMapCache.releaseMap(ruleVars);
		}
	}


	/**
	 * RemoveNewLines and /* comments * / and // comments within maxl statements
	 * 
	 * @param sample original MAXL string
	 * @return String the filtered MAXLString
	 */
	public static String removeNewLinesAndComments(String sample)
	{
		// Block comments and // comments each become one space; // removal runs before the newline
		// replacement because . stops at a line end, so a // comment consumes only its own line.
		String partialFiltered = sample.replaceAll("(/\\*([^*]|[\\r\\n]|(\\*+([^*/]|[\\r\\n])))*\\*+/)|(//.*)", " ");
		partialFiltered = partialFiltered.replaceAll("\r\n", " ");
		partialFiltered = partialFiltered.replaceAll("\n", " ");
		return partialFiltered;
	}


	/**
	 * SplitMaxL such that they can be executed in batches
	 * 
	 * @param partialFiltered the filtered maxl string
	 * @return Each maxl statement
	 */
	public static String[] splitMaxL(String partialFiltered)
	{

		// inside flips on every single quote, so a semicolon between quotes stays part of the
		// current statement.
		boolean inside = false;
		char ch;
		String subString;
		int lastLocation = -1;

		List<String> subStrings = ArrayListCache.getArrayList();
		try
		{

			int count = partialFiltered.length();
			for (int i = 0; i < count; i++)
			{
				ch = partialFiltered.charAt(i);

				if (ch == '\'')
				{
					inside = !inside;
				}
				if (ch == ';' && !inside)
				{
					// Worked example: for a;b 'x;y';c the semicolons at 1 and 9 split off a; and b
					// 'x;y'; while the one at 6 lies inside quotes and is kept.
					subString = partialFiltered.substring(lastLocation + 1, i) + ";";
					subStrings.add(subString);
					lastLocation = i;
				}
			}

			// The text after the last split semicolon, c in the example, is emitted as c; so the
			// final statement needs no semicolon; a whitespace-only tail is dropped.
			String lastChunk = partialFiltered.substring(lastLocation + 1, partialFiltered.length());
			if (lastChunk.trim().length() > 0)
			{
				subStrings.add(lastChunk + ";");
			}

			if (subStrings.isEmpty())
			{
				// Reached for empty or whitespace-only input, which is returned unchanged as the
				// single statement.
				return new String[] { partialFiltered };
			}

			return subStrings.toArray(new String[subStrings.size()]);

		}
		finally
		{
			// The list goes back to the cache only after toArray has copied its entries into the
			// returned array.
			ArrayListCache.releaseList(subStrings);
		}
	}
}
