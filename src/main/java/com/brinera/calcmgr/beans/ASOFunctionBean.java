package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcScriptParseHelper;
import com.brinera.calcmgr.excp.ParsingException;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.xml.XmlObject;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is an abstract class and all the Aggregate storage bean base classes need to
 * inherit from this.
 */

public abstract class ASOFunctionBean extends CHashMap<String ,Object> implements IXMLGenerator
{
	private static final long serialVersionUID = 4409330521999086084L;
	/**
	 * This is a reluctant match of a {{name}} crossjoin variable, and group 1 is the name. So
	 * "{{A}} and {{B}}" gives two matches rather than one match spanning both.
	 */
	private static final String CROSSJOIN_VAR_SEARCH = "\\{\\{(.*?)\\}\\}";
	/**
	 * These are escaped braces for building regexes. Used as replacement text in replaceAll, the
	 * backslash is consumed and a plain brace is left.
	 */
	private static final String REG_LEFT_CURLY       = "\\{";
	private static final String REG_RIGHT_CURLY      = "\\}";
	  
	/**
	 * Gets all the variables being used in a script
	 * @param str Script
	 * @param isCrossJoinEx Recomputed from the script; true if it contains a crossjoin
	 * @param variables List into which the variables are added into
	 */
	public void getVariablesUsed(String str,boolean isCrossJoinEx,List<String> variables)
	{	
		// Nothing is added when the script is empty or the list is null. Each match is appended,
		// so repeated variables appear more than once.
		if(!Util.isEmpty(str) && (variables!=null))
		{
			Matcher temp = null;
			// The check is a case-insensitive substring match, so "crossjoin" anywhere in the text
			// switches to the {{name}} syntax.
			isCrossJoinEx = str.toLowerCase().indexOf("crossjoin")>=0;
			if(isCrossJoinEx==false)
			{				
				str  = Util.removeEnclosedString(str,"{", "}",true);
				temp = VariableHelper.varPattern.matcher(str);
			}
			else
			{
				Pattern pat = Pattern.compile(CROSSJOIN_VAR_SEARCH);
				temp = pat.matcher(str);
			}
			
			while(temp.find())
			{
				if(isCrossJoinEx)
				{
					// Group 1 is the bare text inside the double braces, for example "Year" from
					// "{{Year}}". Outside crossjoin the whole match is used instead.
					String number = temp.group(1);
					variables.add(VariableHelper.getNameFromVariable(number));
				}
				else
					variables.add(VariableHelper.getNameFromVariable(temp.group(0)));
				
			}
		}
	}
	
	
	/**
	 * This method is to replacing the {<Var Name>} with the values given for those 
	 * in the variableValues passed to this method.
	 * @param str Formula script
	 * @param isCrossJoinEx Recomputed from the script; true if it contains a crossjoin
	 * @param name  Name of the variable to be replaced
 	 * @param value Replacing value of the variable.
 	 */	
	
	public String replaceVariableValue(String str,boolean isCrossJoinEx, String name, String value){
		if(Util.isEmpty(str) || Util.isEmpty(name) || Util.isEmpty(value) )
			return str;

		Pattern varPattern = null;
		
		// Crossjoin scripts use {{name}} and other scripts use {name}. Matching ignores case.
		isCrossJoinEx = str.toLowerCase().indexOf("crossjoin")>=0;
		if(isCrossJoinEx){
			varPattern = Pattern.compile(REG_LEFT_CURLY+REG_LEFT_CURLY+name
										+REG_RIGHT_CURLY+REG_RIGHT_CURLY,
										Pattern.CASE_INSENSITIVE);	
		}
		else{
			varPattern = Pattern.compile(REG_LEFT_CURLY+name+REG_RIGHT_CURLY,
										 Pattern.CASE_INSENSITIVE);	
		}
		
		value = this.getReplacementValue(value, isCrossJoinEx);
		 
		// Every occurrence is replaced.
		str = varPattern.matcher(str).replaceAll(value);

		return str;	 
	}
	
	/**
	 * Parses the value as a member list and joins the members back with commas. For example,
	 * members Jan and Feb give "Jan,Feb", or in crossjoin mode "\{[Jan],[Feb]\}", which replaceAll
	 * turns into "{[Jan],[Feb]}". No members give an empty string, and any exception gives null.
	 */
	private String getReplacementValue(String value,boolean isCrossJoinEx){
		try{
			String script = getDummyFixScriptForMembers(value);
			Object [] members = getMembersParsedFromScript(script,new CalcScriptParseHelper(), null,true);
			
			StringBuilder buffer = StringBufferCache.getBuffer();
			boolean addedCurly   = false;
		 
			try{		
				for(Object obj : members)
				{
					String member = obj.toString().trim();
						   member = Util.removeDQuoteString(member,true);		
					
					if(buffer.length()>0){
						buffer.append(",");
					}
										
					if(isCrossJoinEx){
						if(buffer.length()==0)
						{
							// The opening brace is added only before the first member, so the
							// comma from the step above never comes before it.
							buffer.append(REG_LEFT_CURLY);
							addedCurly = true;
						}
						
						buffer.append("[")
							  .append(Util.removeDQuoteString(member,true))
							  .append("]");
					}
					else
						buffer.append(Util.removeDQuoteString(member,true));
					
				}		
			
				if(isCrossJoinEx && addedCurly)
					buffer.append(REG_RIGHT_CURLY);

				return buffer.toString();
			}
			finally{
				// The text is copied out by toString before the buffer goes back to the cache.
				StringBufferCache.releaseBuffer(buffer);
			}
			
		}
		catch(Exception ex)
		{
			GenericLogger.logStackTrace(ex);
			return null;
		}
	}
	
	/**
	 * Wraps a member list so it parses as a FIX block. For example, "Jan,Feb" becomes
	 * "FIX(Jan,Feb)\nENDFIX".
	 */
	public static String getDummyFixScriptForMembers(String val) throws Exception
	{
		String fix  = "FIX";
		StringBuilder buffer = StringBufferCache.getBuffer();
		val = buffer.append(fix).append("(").append(val).append(")").append("\n")
		  	        .append("ENDFIX").toString();
		StringBufferCache.releaseBuffer(buffer);
		
		return val;
	}
	
	public static Object[] getMembersParsedFromScript(String script,
			                                          CalcScriptParseHelper parser,
			                                          CoreBean bean,
			                                          boolean ignoreFunctions) throws Exception
	{
		try	{
			parser.parse(script);
			return parser.getMemberTokens(ignoreFunctions);
		}
		catch(ParsingException ex)	{
			GenericLogger.logStackTrace(ex);
			return Util.EMPTY_OBJECTS;
		}
		
	}

	/**
	 * Gets the variables which are not replaced
	 * @return Array of non-replaced variables
	 */
	public abstract String[] getNonReplacedVariables();
	
	/**
	 * Replaces a variable by a value
	 * @param name  Name of the variable to be replaced
 	 * @param value Replacing value of the variable.
	 */
	public abstract void replaceVariableValue(String name, String value);
	
	/**
	 * Replaces the variables with values
	 * @param values Name value pairs
	 */
	public void replaceVariables(Map<Object ,Object> values)
	{
		Iterator<Object> iter = values.keySet().iterator();
		String name;
		String value;
		while(iter.hasNext())
		{
			name  = iter.next().toString();
			// Each pair goes to the subclass's two-argument replaceVariableValue, in the map's
			// iteration order.
			value = values.get(name).toString();
			this.replaceVariableValue(name.toString(), value);
		}
	}

	/**
	 * This method generates the validation XML that can be used to create a database object
	 * @param generator generator that is referenced
	 * @param rule Rulebean that is to which this generator belongs to
	 * @return Validation xml for the generator
	 * @throws Exception Thrown in case of errors
	 */
	public static String getPlanningASOValidationXml(ASOFunctionBean generator,
												     RuleBean     rule) 
														throws Exception
	{
		Document document = XmlObject.createXmlDocument();
		
		// <HBRRepo>
		Element rootNode = XmlUtil.createNode (document,null,"HBRRepo");
		document.appendChild(rootNode);
		
		// <rules>
		Element rulesNode = XmlUtil.createNode (document,null,"rules");
		rootNode.appendChild(rulesNode);
		
		// <rule name="..." product="Planning">
		Element ruleNode = XmlUtil.createNode (document,null,"rule");
		ruleNode.setAttribute("name",rule.getName());
		ruleNode.setAttribute("product","Planning");
		XmlUtil.createPropertyNode(ruleNode, "application", rule.getLocation());
		XmlUtil.createPropertyNode(ruleNode, "plantype", rule.getPlanType());
		XmlUtil.createPropertyNode(ruleNode, "isASO", "true");
		rulesNode.appendChild(ruleNode);
		
		// XML generated by the function bean itself
		Element func = generator.generateXML(document);
		// The generator's own element goes under the rule node, after the property nodes.
		ruleNode.appendChild(func);

		return XmlObject.getXML(document);
	}
}
