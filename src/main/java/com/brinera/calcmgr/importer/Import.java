/*
 * Converts a semicolon-delimited text export of rulesets, rules, components, templates and
 * variables into one XML document. importFile reads the input line by line. A "!members=" header
 * chooses what kind of object each following line creates. A "!structure" header selects an
 * object, creating it if absent, and the following lines fill its body; all other lines are routed
 * on currentType. The fields currentType, currentObj and the two inline save slots carry context
 * from one line to the next, and after the last line writeXML assigns ids, prepares every object
 * against the five collections and prints them section by section.
 */
package com.brinera.calcmgr.importer;

import com.brinera.calcmgr.common.CHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Import 
{
	/**
	 * Kind of line the importer expects next; header lines reset or change it, and every body line
	 * is dispatched on it.
	 */
	private int currentType = TYPE_INVALID;

	private PrintWriter output;

	private final static int TYPE_INVALID = 0;
	private final static int TYPE_COMPONENTS = 1;
	private final static int TYPE_VARIABLES_CONST = 2;
	private final static int TYPE_RULESETS = 3;
	private final static int TYPE_RULES = 4;
	private final static int TYPE_COMPONENT = 5;
	private final static int TYPE_RULESET = 7;
	private final static int TYPE_RULE = 8;
	private final static int TYPE_VARIABLES_EXEC = 9;
	private final static int TYPE_Template = 10;
	private final static int TYPE_Templates = 11;
	/**
	 * Property names whose values getProps lowercases, so type keywords match whatever their case
	 * in the input.
	 */
	private static ArrayList<String> toLower = new ArrayList<String>();
	static {
		toLower.add("objtype");
		toLower.add(ImportConst.ASCII_VAR_TYPE);
		toLower.add(ImportConst.ASCII_COMP_TYPE);
	}
	
	/**
	 * Each collection is keyed by Core.getKey, and a later definition with the same key replaces
	 * the earlier one.
	 */
	private CHashMap<String, Core> rulesets = new CHashMap<String, Core>();
	private CHashMap<String, Core> rules = new CHashMap<String, Core>();
	private CHashMap<String, Core> variables = new CHashMap<String, Core>();
	private CHashMap<String, Core> components = new CHashMap<String, Core>();
	private CHashMap<String, Core> templates = new CHashMap<String, Core>();

	private int currentLineNumber = 0;
	private Core currentObj = null;
	
	/**
	 * Counter behind the generated inline component labels innercomp1, innercomp2 and so on; it
	 * only grows for the life of this instance.
	 */
	private int compnum = 0;
	
	/**
	 * Rule or template to return to when an inline component's body ends with close=InLine;
	 * addLine prefers inLineSaveRule whenever it is set.
	 */
	private Core inLineSaveRule = null;
	private Core inLineSaveTemplate = null;

	public Import()
	{
	}

	/**
	 * Each line is trimmed and lowercased only to recognise headers and comments; handlers get the
	 * raw line, so label values keep their case. On IOException the stack trace is printed and no
	 * XML is written. Otherwise the whole document is written and flushed, and the writer is left
	 * open.
	 */
	public synchronized void importFile(BufferedReader inputBuffer, PrintWriter output)
	{
		this.output = output;
		try 
		{

			String lineIn;

			while ((lineIn = inputBuffer.readLine()) != null)
			{
				currentLineNumber++;
				
				String trimLine = lineIn.trim().toLowerCase();

				// Section header lines
				if (trimLine.startsWith("!"))
				{
					// Any header ends the previous object's body, so lines after an unrecognised
					// header fall to the default case.
					finishCurrentObject();
					if (trimLine.startsWith(ImportConst.ASCII_MEMBERS_SECTION))
					{
						if (trimLine.startsWith(ImportConst.ASCII_MEMBERS_SECTION + ImportConst.OBJ_TYPE_COMPONENT))
						{
							currentType = TYPE_COMPONENTS;
						}
						else if (trimLine.startsWith(ImportConst.ASCII_MEMBERS_SECTION + ImportConst.ASCII_VARIABLES_CONST))
						{
							currentType = TYPE_VARIABLES_CONST;
						}
						else if (trimLine.startsWith(ImportConst.ASCII_MEMBERS_SECTION + ImportConst.ASCII_VARIABLES_EXEC))
						{
							currentType = TYPE_VARIABLES_EXEC;
						}
						else if (trimLine.startsWith(ImportConst.ASCII_MEMBERS_SECTION + ImportConst.OBJ_TYPE_RULESET))
						{
							currentType = TYPE_RULESETS;
						}
						else if (trimLine.startsWith(ImportConst.ASCII_MEMBERS_SECTION + ImportConst.OBJ_TYPE_RULE))
						{
							currentType = TYPE_RULES;
						}
						else if (trimLine.startsWith(ImportConst.ASCII_MEMBERS_SECTION + ImportConst.OBJ_TYPE_Template))
						{
							currentType = TYPE_Templates;
						}
					}
					else if (trimLine.startsWith(ImportConst.ASCII_STRUCTURE_SECTION))
					{
						// The raw line is passed so a header such as "!structure=rule; label=Calc"
						// keeps its label's case; on success findObject also sets currentType.
						currentObj = findObject(lineIn);
						if (currentObj == null)
						{
							currentType = TYPE_INVALID;
							System.err.println("Invalid line at " + currentLineNumber
									+ " object not found");
						}
					}
				}
				// Comment and blank lines are skipped, except inside script components
				else if (!trimLine.startsWith("'") && trimLine.length() != 0
						|| (currentType == TYPE_COMPONENT) && ((Component) currentObj).isScript())
				{
					// Because && binds tighter than ||, a script component's body also receives
					// blank lines and lines starting with ', which every other section drops.
					switch (currentType)
					{
					case TYPE_COMPONENTS:
						createComponent(lineIn);
						break;
					case TYPE_COMPONENT:
						addLine(lineIn);
						break;
					case TYPE_VARIABLES_CONST:
						createVariable(lineIn, true);
						break;
					case TYPE_VARIABLES_EXEC:
						createVariable(lineIn, false);
						break;
					case TYPE_RULESETS:
						createRuleset(lineIn);
						break;
					case TYPE_RULE:
						addStatementToRule(lineIn);
						break;
					case TYPE_RULESET:
						addStep(lineIn);
						break;
					case TYPE_Templates:
						createTemplate(lineIn);
						break;
					case TYPE_Template:
						addStatementToTemplate(lineIn);
						break;
					case TYPE_RULES:
						createRule(lineIn);
						break;
					default:
						// With no active section the line is split but nothing is stored.
						processLine(lineIn);
						break;
					}
				}
			}
			// Runs only after the whole input is read, so preparation sees every object defined
			// anywhere in the file.
			writeXML();
			output.flush();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

	}
	
	private void createTemplate(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Template template = new Template(fields, currentLineNumber);
		addObjectToCollection(templates, template, ImportConst.OBJ_TYPE_Template);
	}
	
	/**
	 * A script component keeps each raw line verbatim. Otherwise the line becomes an Expression,
	 * except that close=InLine (any case) ends an inline component's body: the saved rule or
	 * template becomes currentObj again and that line is not stored.
	 */
	private void addLine(String lineIn)
	{
		Component comp = (Component) currentObj;
		if (comp.isScript())
		{
			comp.addLine(lineIn);
		}
		else
		{
			String[] fields = processLine(lineIn);
			Properties props = getProps(fields, currentLineNumber);
			Expression expr = new Expression(props);			
			
			String close = expr.getProperty(ImportConst.ASCII_CLOSE);
			if(close!=null && close.equalsIgnoreCase("InLine"))
			{
				if(inLineSaveRule!=null)
				{
					currentObj = inLineSaveRule;
					currentType = TYPE_RULE;
				}
				else
				{	
					currentObj = inLineSaveTemplate;
					currentType = TYPE_Template;
				}
			}
			else
				comp.addExpression(expr);
		}
	}
	
	/**
	 * A statement line carrying an inline property, whatever its value, opens an inline component.
	 * For example, with compnum at 2, a formula component labelled innercomp3 is created. The rule
	 * gets a statement referring to that component in place of the line's own statement, and the
	 * rule is saved for the return. Following lines go to the component until close=InLine.
	 */
	private void addStatementToRule(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Properties props = getProps(fields, currentLineNumber);
		Statement statement = new Statement(props);
		
		String inline = props.getProperty("inline");
		if(inline!=null)
		{
			// creating inline component 
			compnum++;
			createComponent("objtype=component; comptype=formula; label=innercomp" + compnum + ";");
			
			// Line number 0 marks these props as generated; they only build the reference
			// statement and the lookup of the new component.
			props = getProps(processLine("objtype=component; label=innercomp" + compnum), 0);
			statement = new Statement(props);
			((Rule) currentObj).addStatement(statement);
			inLineSaveRule = currentObj;
			
			currentObj = findObject(components, props);
			currentType = TYPE_COMPONENT;
		}
		else
		{
			((Rule) currentObj).addStatement(statement);
		}
	}
	
	/**
	 * Same inline handling as addStatementToRule, but inLineSaveRule is cleared so addLine returns
	 * to this template rather than to a rule left from an earlier inline.
	 */
	private void addStatementToTemplate(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Properties props = getProps(fields, currentLineNumber);
		Statement statement = new Statement(props);
		
		String inline = props.getProperty("inline");
		if(inline!=null)
		{
			// creating inline component 
			compnum++;
			createComponent("objtype=component; comptype=formula; label=innercomp" + compnum + ";");
			
			props = getProps(processLine("objtype=component; label=innercomp" + compnum), 0);
			statement = new Statement(props);
			((Template) currentObj).addStatement(statement);
			inLineSaveTemplate = currentObj;
			inLineSaveRule = null;
			
			currentObj = findObject(components, props);
			currentType = TYPE_COMPONENT;
		}
		else
		{
			((Template) currentObj).addStatement(statement);
		}
	}

	private void addStep(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Properties props = getProps(fields, currentLineNumber);
		Step step = new Step(props);
		((Ruleset) currentObj).addStep(step);
	}

	/**
	 * Resolves a !structure header to its object, with the header's !structure value choosing the
	 * collection. If nothing matches, an object is created from the header line itself and the
	 * lookup is retried. A missing or unknown type returns null without changing currentType.
	 */
	private Core findObject(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Properties props = getProps(fields, currentLineNumber);
		String objType = props.getProperty(ImportConst.ASCII_STRUCTURE_SECTION);
		Core core = null;
		int tempType = TYPE_INVALID;
		if (objType == null)
		{
			return null;
		}
		objType = objType.toLowerCase();
		if (objType.equals(ImportConst.OBJ_TYPE_RULESET))
		{
			tempType = TYPE_RULESET;
			core = findObject(rulesets, props);
		}
		else if (objType.equals(ImportConst.OBJ_TYPE_RULE))
		{
			tempType = TYPE_RULE;
			core = findObject(rules, props);
		}
		else if (objType.equals(ImportConst.OBJ_TYPE_COMPONENT))
		{
			tempType = TYPE_COMPONENT;
			core = findObject(components, props);
		}
		else if (objType.equals(ImportConst.OBJ_TYPE_Template))
		{
			tempType = TYPE_Template;
			core = findObject(templates, props);
		}
		if (core != null)
		{
			currentType = tempType;
			return core;
		}
		else
		{
			switch (tempType)
			{
			case TYPE_COMPONENT:
				createComponent(lineIn);
				break;
			case TYPE_RULE:
				createRule(lineIn);
				break;
			case TYPE_RULESET:
				createRuleset(lineIn);
				break;
			case TYPE_Template:
				createTemplate(lineIn);
				break;
			default:
				return null;
			}
			// The retry finds the object just added and sets currentType through the found branch.
			return findObject(lineIn);
		}
	}

	private Core findObject(Map<String, Core> map, Properties props)
	{
		return map.get(Core.makeKey(props));
	}

	private void writeXML()
	{
		// Ids are set here, before the preparation and writing that follow.
		prepareObjects();
		//Root
		output.print('<');

		output.print("HBRRepo");
		output.print(" product=\"Consolidation\"");
		output.println('>');

		//Variables
		output.print('<');
		output.print("variables");
		output.println('>');
		writeObjXML(variables);
		output.print("</");
		output.print("variables");
		output.println('>');
		
		//Ruleset
		output.print('\t');
		output.print('<');
		output.print("rulesets");
		output.println('>');
		writeObjXML(rulesets);
		output.print('\t');
		output.print("</");
		output.print("rulesets");
		output.println('>');

	
		//Rule
		output.print('\t');
		output.print('<');
		output.print("rules");
		output.println('>');
		writeObjXML(rules);
		output.print('\t');
		output.print("</");
		output.print("rules");
		output.println('>');

	
		//Component
		output.print('\t');
		output.print('<');
		output.print("components");
		output.println('>');
		writeObjXML(components);
		output.print('\t');
		output.print("</");
		output.print("components");
		output.println('>');


		//Template
		output.print('\t');
		output.print('<');
		output.print(ImportConst.XML_TAG_Templates);
		output.println('>');
		writeObjXML(templates);
		output.print('\t');
		output.print("</");
		output.print(ImportConst.XML_TAG_Templates);
		output.println('>');

		
		output.print("</");
		output.print("HBRRepo");
		output.println('>');
	}

	/**
	 * Each collection is numbered from 1 on its own, so ids are unique only within one kind: the
	 * first ruleset and the first rule both get id 1. Preparation then runs for templates,
	 * rulesets, rules and variables in that order, each against the collections passed to it.
	 */
	private void prepareObjects()
	{
		setIDandSerial(rulesets);
		setIDandSerial(components);
		setIDandSerial(rules);
		setIDandSerial(templates);
		
		prepareTemplates();
		prepareRulesets();
		prepareRules();
		prepareVariables();
}

	private void prepareRulesets()
	{
		Iterator<Core> iter = rulesets.values().iterator();
		while(iter.hasNext())
		{
			Ruleset rs = (Ruleset)iter.next();
			rs.prepareSteps(rulesets, rules);			
		}
	}
	
	private void prepareRules()
	{
		Iterator<Core> iter = rules.values().iterator();
		while(iter.hasNext())
		{
			Rule rule = (Rule) iter.next();
			rule.prepareStatements(rules, components, templates, null);
		}
	}
	
	private void prepareTemplates()
	{
		Iterator<Core> iter = templates.values().iterator();
		while(iter.hasNext())
		{
			Template temp = (Template) iter.next();
			temp.prepareStatements(rules, components, templates, null);
		}
	}
	
	private void prepareVariables()
	{
		Iterator<Core> iter = variables.values().iterator();
		while(iter.hasNext())
		{
			Variable var = (Variable) iter.next();
			var.prepareVariable(rules, components);
		}
	}
	
	
	
	/**
	 * Numbering follows the map's iteration order.
	 */
	private void setIDandSerial(Map<String, Core> objs)
	{
		//Set IDs for objects for referencing
		Iterator<Core> iter = objs.values().iterator();
		int intID = 1;
		while (iter.hasNext())
		{
			Core core = iter.next();
			core.setProperty(ImportConst.XML_ATTR_ID, Integer.toString(intID++));
		}		
	}
	
	private void writeObjXML(Map<String, Core> objs)
	{
		Iterator<Core> iter = objs.values().iterator();
		while (iter.hasNext())
		{
			Core core = iter.next();
			core.writeAsXML(output, 2);
		}
	}

	/**
	 * An existing entry with the same key is replaced by obj and reported on standard error, so
	 * the last definition wins.
	 */
	private void addObjectToCollection(Map<String, Core> collection, Core obj, String objType)
	{
		Object oldObj;
		oldObj = collection.put(obj.getKey(), obj);
		if (oldObj != null)
		{
			System.err.print("Duplicate " + objType + " defined:" + obj.getKey() + " at line "
					+ currentLineNumber);
		}
	}

	private void createRuleset(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Ruleset rs = new Ruleset(fields, currentLineNumber);
		addObjectToCollection(rulesets, rs, ImportConst.OBJ_TYPE_RULESET);
	}

	private void createRule(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Rule rule = new Rule(fields, currentLineNumber);
		addObjectToCollection(rules, rule, ImportConst.OBJ_TYPE_RULE);
	}

	private void createComponent(String lineIn)
	{
		String[] fields = processLine(lineIn);
		Component comp = new Component(fields, currentLineNumber);
		addObjectToCollection(components, comp, ImportConst.OBJ_TYPE_COMPONENT);
	}

	/**
	 * The constant flag records which variable section the line came from; both kinds share one
	 * collection.
	 */
	private void createVariable(String lineIn, boolean constant)
	{
		String[] fields = processLine(lineIn);
		Variable var = new Variable(fields, currentLineNumber, constant);
		addObjectToCollection(variables, var, ImportConst.OBJ_TYPE_VARIABLE);
	}

	private void finishCurrentObject()
	{
		currentType = TYPE_INVALID;
		currentObj = null;
	}

	/**
	 * Splits on ';' and trims each field. For example, " label=A ; desc=x ;" gives ["label=A",
	 * "desc=x"], since split drops trailing empty strings.
	 */
	private String[] processLine(String lineIn)
	{
		String[] fields = lineIn.split(";");
		if (fields != null)
		{
			for (int i = 0; i < fields.length; i++)
			{
				fields[i] = fields[i].trim();
			}
		}
		return fields;
	}

	/**
	 * Drops every collection, so the instance can no longer import; its handlers would meet null
	 * maps.
	 */
	public void release() {
		if(rulesets!=null) {
			rulesets.clear();
			rulesets = null;
		}
		if(rules!=null) {
			rules.clear();
			rules = null;
		}
		if(templates!=null) {
			templates.clear();
			templates = null;
		}
		if(variables!=null) {
			variables.clear();
			variables = null;
		}
		if(components!=null) {
			components.clear();
			components = null;
		}
		currentObj = null;
	}

	/**
	 * Turns name=value fields into properties, splitting at the first '=' and lowercasing names.
	 * For example, ["objType=Rule", "label=Calc=1", "", "junk"] gives objtype=rule, with the value
	 * lowercased because objtype is in toLower, and label=Calc=1. The empty field is skipped and
	 * junk is reported as unknown. A field starting with '=' is reported too, and a repeated name
	 * keeps its last value.
	 */
	public static Properties getProps(String[] fields, int lineNumber)
	{
		Properties properties = new Properties();
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i].trim().length() > 0)
			{
				int eq = fields[i].indexOf("=");
				if (eq > 0)
				{
					String propName = fields[i].substring(0, eq).trim().toLowerCase();
					String value = (fields[i].substring(eq + 1)).trim();
					if (toLower.contains(propName))
					{
						value = value.toLowerCase();
					}
					properties.put(propName, value);
				}
				else
				{
					System.err.println("Unknown field in line " + lineNumber);
				}
			}
		}
		return properties;
	}
}
