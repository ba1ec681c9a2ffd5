/*
 * Converts a parsed VB-style script tree into a repository of rules, templates, components and
 * variables, then writes that repository as XML. An import call hands the tree to BuildLine, which
 * recurses over the nodes and switches on each node's id. Markers in node comments, such as ID,
 * NAME, PROPERTIES or loginfo, are pulled apart by CommentDecoder. Output goes to whatever
 * currentObj holds: statements while currentType is TYPE_RULE, or expression or script lines while
 * a Component is current, and many branches flip that pair back and forth. Created objects sit in
 * per-kind maps until writeXML numbers, prepares and prints them, while checkDotOps,
 * cleanExpression and FuncConv rewrite expression text into @ function form.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.importer.Component;
import com.brinera.calcmgr.importer.Core;
import com.brinera.calcmgr.importer.Expression;
import com.brinera.calcmgr.importer.Rule;
import com.brinera.calcmgr.importer.RuleResolver;
import com.brinera.calcmgr.importer.Ruleset;
import com.brinera.calcmgr.importer.Statement;
import com.brinera.calcmgr.importer.Template;
import com.brinera.calcmgr.importer.TemplateRef;
import com.brinera.calcmgr.importer.Variable;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IMacroResolver;
import com.brinera.calcmgr.interfaces.IVariableResolver;
import com.brinera.calcmgr.plugin.essbase.VB.Node;
import com.brinera.calcmgr.plugin.essbase.VB.ParseException;
import com.brinera.calcmgr.plugin.essbase.VB.SimpleNode;
import com.brinera.calcmgr.plugin.essbase.VB.Token;
import com.brinera.calcmgr.plugin.essbase.VB.VBParser;

import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * An instance is stateful: its maps and parse-state fields fill up during an import call and keep
 * their content afterwards. A second import on the same instance therefore writes the earlier
 * objects again. release empties the maps and drops them.
 */
public class VBImport {
	private PrintWriter output;

	/**
	 * Identifier tokens whose trimmed image is a key here are printed bare by cleanExpression
	 * instead of being wrapped in braces. Only presence matters; the Boolean value is never read.
	 */
	private static CHashMap<String,Boolean> vbKeywords=new CHashMap<String,Boolean>();
	static{
		vbKeywords.put("vbtextcompare", true);
	}
	/**
	 * Values stored in currentType. The initial value 0 matches neither constant, so code that
	 * tests for TYPE_RULE treats a fresh instance as not being inside a rule.
	 */
	private static final int TYPE_COMPONENT = 5;
	private static final int TYPE_RULE = 8;
	/**
	 * getProps lowercases the values of these property names, so "objtype=LoopScope" is stored as
	 * "loopscope". Later checks such as equals("loopscope") depend on that.
	 */
	private static ArrayList<String> toLower = new ArrayList<String>();
	static {
		toLower.add("objtype");
		toLower.add("type");
		toLower.add("comptype");
	}
	/*
	 * class variables used for reading in the file
	 */
	private int currentType = 0;

	/**
	 * Each of these maps is keyed by the upper-cased getKey() of its objects (see
	 * addObjectToCollection), and all are written by writeXML in a fixed section order.
	 */
	private CHashMap<String,Core> rulesets = new CHashMap<String,Core>();

	/**
	 * Filled by createRule and createTemplate's siblings. Case 0 uses its size to decide whether a
	 * template header is built, and it is passed into cleanExpression so checkDotOps can tell rule
	 * calls from other function calls.
	 */
	private CHashMap<String,Core> rules = new CHashMap<String,Core>();

	/**
	 * Filled by createVariable, which case 33 calls once for each declared variable.
	 */
	private CHashMap<String,Core> variables = new CHashMap<String,Core>();

	/**
	 * Filled for every generated formula or script component, whether labelled by an ID comment or
	 * by a generated "innercomp" name.
	 */
	private CHashMap<String,Core> components = new CHashMap<String,Core>();

	/**
	 * Receives the template that case 0 creates when macroName is set; nothing else in this class
	 * adds to it.
	 */
	private CHashMap<String,Core> templates = new CHashMap<String,Core>();

	/**
	 * Passed to getProps and object constructors, and printed in error and duplicate messages.
	 */
	private int currentLineNumber = 0;

	/**
	 * Receives the output of the walk. It is a Rule or Template while currentType is TYPE_RULE and
	 * a Component while currentType is TYPE_COMPONENT, so both fields must change together.
	 */
	private Core currentObj = null;

	/**
	 * Built once in the constructor and prefixed to most property lines. It ends with ';', so the
	 * next key can follow it directly.
	 */
	private String productProperty;

	/**
	 * Case 0 compares each procedure's name with this value, ignoring case, and builds the
	 * matching procedure after all the others.
	 */
	private String name = "untitled";

	/**
	 * Counter for generated "innercomp" labels. It is incremented before use, so the first
	 * generated component is innercomp1.
	 */
	private int compnum = 0;

	/**
	 * Nesting level of If statements. It is reset to 0 whenever a new rule or component starts,
	 * and a value above 1 inside a component forces the component closed.
	 */
	private int conditionDepth = 0;

	/**
	 * The last rule or template created. BuildLine falls back to it when no rule can be found from
	 * currentObj or parent, and case 45 returns to it when it leaves a component.
	 */
	private Rule theRule = null;

	/**
	 * First ID given to rules without an ID in prepareObjects (0 is taken as 1); case 33 also
	 * writes it into each variable as the rule property.
	 */
	private int ruleID;

	private int macroID;

	/**
	 * When non-null, case 0 creates a template with this label and macroID as its id, instead of
	 * returning without a header.
	 */
	private String macroName = null;

	/**
	 * Names written as string prompt statements at the top of the macro template.
	 */
	private String[] dtps = null;

	/**
	 * Copied into the calcType property of each rule built by cases 15 and 16.
	 */
	private String CalcType = "calculate";

	/**
	 * Optional. Case 26 asks it for the id of a called procedure; without it the id text is left
	 * as null.
	 */
	private RuleResolver ruleResolver = null;

	/**
	 * Data-range state: set when an assignment's source contains "OpenDataUnit", and read by the
	 * following For loop and by item assignments.
	 */
	private SimpleNode dataRangeSource = null;

	private SimpleNode dataRangeDest = null;

	/**
	 * Set when an assignment reads dataRangeDest.Item(...); later assignments whose source
	 * mentions this name set the var of a dimension's loop scope.
	 */
	private SimpleNode dataRangeItem = null;

	/**
	 * The data loop statement created in case 53. Case 26 searches for it among the rule's
	 * statements, so later loop scopes are inserted right after it.
	 */
	private Statement dataRangeStatement = null;
	
	private String dataRangeIndex;

	/**
	 * Rebuilt in case 53 for every data range loop; it maps each dimension name, and the "<index>"
	 * key, to its loopscope statement so later assignments can fill in the var property.
	 */
	private CHashMap<String,Statement> data_Range_LoopScope = null;

	/**
	 * Resolves short dimension prefixes to long names and lists the dimensions. In case 110 it is
	 * also cast to IMacroResolver, so that case needs an object implementing both interfaces.
	 */
	private IFixResolver fixer = null; // dimension fixer

	/**
	 * Passed unchanged to each rule's and template's prepareStatements in writeXML.
	 */
	private Map<String, String[]> macroInfos;

	private String app;
	
	/**
	 * End-of-statement node of the OpenDataUnit assignment. Its comment lines hold per-dimension
	 * comments that splitDataRangeEOS reads.
	 */
	private SimpleNode dataRangeEOS=null;
	private static CHashMap<String,String> longCustomForShortDim=new CHashMap<String, String>();

	static{
		longCustomForShortDim.put("C1#", "Custom1");
		longCustomForShortDim.put("C2#", "Custom2");
		longCustomForShortDim.put("C3#", "Custom3");
		longCustomForShortDim.put("C4#", "Custom4");
	}
	/*
	 * function conversions, keyed by the lower case old function name
	 */
	private static Hashtable<String, FuncConv> ConvertFunctions;
	static {
		// Keyed by the lower-cased old name, for example "hs.alloc". Case 26 lowercases the called
		// name before the lookup, so calls match in any case; a later entry with the same lowered
		// name would replace an earlier one.
		ConvertFunctions = new Hashtable<String, FuncConv>();
		for (int i = 0; i < FuncConv.defined.length; i++) {
			ConvertFunctions.put(FuncConv.defined[i].oldName.toLowerCase(),
					FuncConv.defined[i]);
		}
	}
	/*
	 * names treated as local variables of the current script
	 */
	private HashSet<String> currVars = new HashSet<String>();

	/**
	 * Stores the settings and builds productProperty once. For app "X" it starts "app=X;" and ends
	 * with ';' after the product entry.
	 */
	public VBImport(String app, String type, String RuleName,
			int RULEID,  IFixResolver fixResolver ) {
		this.name = RuleName;
		this.fixer = fixResolver;
		this.CalcType = type;
		this.app = app;
		this.productProperty = "app=" + app + ";" + "product" + "="
				+ "Consolidation" + ";";
		ruleID = RULEID;
	}

	/**
	 * Same as the five-argument constructor, then sets the rule resolver used to resolve called
	 * procedure ids.
	 */
	public VBImport(String app, String type, String ruleName, int ruleID,
			IFixResolver fixer, RuleResolver resolver) {
		this(app, type, ruleName, ruleID, fixer);
		setRuleResolver(resolver);
	}

	public void setRuleResolver(RuleResolver ruleResolver) {
		this.ruleResolver = ruleResolver;
	}

	/**
	 * Imports a script as a macro template. Synchronized, because the walk keeps all its state in
	 * instance fields. XML is written only when output is non-null, so a null output allows
	 * building the objects first and writing them later through writeXML(PrintWriter).
	 */
	public synchronized void importCalcScriptAsMacro(SimpleNode root,
			PrintWriter output, String macroName, int macroID, String[] dtps)
			throws ParseException {
		this.output = output;
		this.macroName = macroName;
		this.macroID = macroID;
		this.dtps = dtps;

		// The walk starts at the root's first child rather than at the root itself.
		SimpleNode curr = (SimpleNode) root.jjtGetChild(0);
		BuildLine(null, curr);

		if (output != null) {
			writeXML();
			output.flush();
		}
	}

	/**
	 * Walks the whole tree, then writes and flushes. Unlike the macro variant, output must be
	 * non-null here, because writeXML prints to it unconditionally.
	 */
	public synchronized void importCalcScript(SimpleNode root,
			PrintWriter output, Map<String, String[]> macroInfos)
			throws ParseException {
		this.output = output;
		this.macroInfos = macroInfos;
		BuildLine(null, root);
		writeXML();
		output.flush();

	}

	/*
	 * internal methods for adding elements
	 */

	// add a line to the current component
	private void addLine(String lineIn) {
		// Lines can only go to a component; callers must switch currentObj to a Component before
		// calling.
		if (currentObj instanceof Rule) {
			throw new RuntimeException("currObj is not component");
		}
		Component comp = (Component) currentObj;
		// Script components keep the raw text. Formula components get the line parsed as
		// "key=value;..." pairs into an Expression, for example "dest={x}; source=1; comment="
		// gives three properties.
		if (comp.isScript()) {
			comp.addLine(lineIn);
		} else {
			String[] fields = processLine(lineIn);
			Properties props = getProps(fields, currentLineNumber);
			Expression expr = new Expression(props);
			comp.addExpression(expr);
		}
	}

	// add an expression built from already split fields
	private void addLine(String[] fields) {
		// Used when a value itself contains ';', which processLine would otherwise split. The
		// caller passes fields already cut, each of the form key=value.
		if (currentObj instanceof Rule) {
			throw new RuntimeException("currObj is not component");
		}
		Component comp = (Component) currentObj;
		if (comp.isScript()) {
			throw new RuntimeException("Can't use this method here");
		}
		Properties props = getProps(fields, currentLineNumber);
		Expression expr = new Expression(props);
		comp.addExpression(expr);
	}

	/**
	 * Adds a statement to the current rule and returns it so callers can set further properties or
	 * keep it as a loop scope. Decoder properties are appended after a ';' separator, for example
	 * "branch=true" with "disabled=true" becomes "branch=true;disabled=true". addCCD then adds the
	 * comment, desc and caption. It throws unless currentType is TYPE_RULE, which is why BuildLine
	 * resets the type before many calls.
	 */
	private Statement addStatement(String lineIn, CommentDecoder comdec) {
		if (comdec != null
				&& (!Util.isEmpty(comdec.getProperties()))) {
			if (!lineIn.endsWith(";")) {
				lineIn = lineIn + ";";
			}
			lineIn = lineIn + comdec.getProperties();
		}
		String[] fields = processLine(lineIn);
		Properties props = getProps(fields, currentLineNumber);
		if(comdec!=null){
			comdec.addCCD(props);
		}
		Statement statement = new Statement(props);
		if (currentType == TYPE_RULE) {
			((Rule) currentObj).addStatement(statement);
		} else {
			throw new RuntimeException("current object not a rule");
		}
		return statement;
	}

	/*
	 * HBR file writer
	 */

	public void writeXML(PrintWriter output) {
		// Writes to another writer by swapping the output field for the call and restoring it
		// afterwards.
		PrintWriter save = this.output;
		this.output = output;
		writeXML();
		this.output = save;
	}

	/**
	 * prepareObjects runs first so that every object has an id and its references are prepared
	 * before anything is printed. The sections always follow the order variables, rulesets, rules,
	 * components, templates inside one root element.
	 */
	private void writeXML() {
		prepareObjects();
		/*
		 * write the headers
		 */
		output.print("<");
		output.print("HBRRepo");
		output.print(" product=\"Consolidation\"");
		output.println(">");

		output.print("<");
		output.print("variables");
		output.println(">");
		writeObjXML(variables);
		output.print("</");
		output.print("variables");
		output.println(">");

		output.print("\t<");
		output.print("rulesets");
		output.println(">");
		writeObjXML(rulesets);
		output.print("\t</");
		output.print("rulesets");
		output.println(">");

		output.print("\t<");
		output.print("rules");
		output.println(">");
		writeObjXML(rules);
		output.print("\t</");
		output.print("rules");
		output.println(">");

		output.print("\t<");
		output.print("components");
		output.println(">");
		writeObjXML(components);
		output.print("\t</");
		output.print("components");
		output.println(">");

		output.print("\t<");
		output.print("templates");
		output.println(">");
		writeObjXML(templates);
		output.print("\t</");
		output.print("templates");
		output.println(">");

		/*
		 * write the footers
		 */
		output.print("</");
		output.print("HBRRepo");
		output.println(">");
	}

	/**
	 * IDs are handed out before the prepare calls, so each prepare step sees every object with an
	 * id property.
	 */
	private void prepareObjects() {
		/*
		 * For each object assign an ID if needed
		 */
		setIDandSerial(rulesets);
		setIDandSerial(components);
		// Rules are numbered from ruleID instead of 1. For example, with ruleID 40 and two rules
		// lacking an id, they get 40 and 41, while rules that already carry an id keep it.
		setIDandSerial(rules, (this.ruleID == 0 ? 1 : this.ruleID));
		setIDandSerial(templates);
		prepareTemplates();
		prepareRulesets();
		prepareRules();
		prepareVariables();
	}

	private void prepareRulesets() {
		Iterator<Core> iter = rulesets.values().iterator();
		while (iter.hasNext()) {
			Ruleset rs = (Ruleset) iter.next();
			rs.prepareSteps(rulesets, rules);
		}
	}

	private void prepareRules() {
		Iterator<Core> iter = rules.values().iterator();
		while (iter.hasNext()) {
			Rule rule = (Rule) iter.next();
			rule.prepareStatements(rules, components, templates, macroInfos);
		}
	}

	private void prepareTemplates() {
		Iterator<Core> iter = templates.values().iterator();
		while (iter.hasNext()) {
			Template temp = (Template) iter.next();
			temp.prepareStatements(rules, components, templates, macroInfos);
		}
	}

	private void prepareVariables() {
		Iterator<Core> iter = variables.values().iterator();
		while (iter.hasNext()) {
			Variable var = (Variable) iter.next();
			var.prepareVariable(rules, components);
		}
	}

	/**
	 * Numbers a collection starting at 1.
	 */
	private void setIDandSerial(CHashMap<String,Core> objs) {
		setIDandSerial(objs, 1);
	}

	/**
	 * Only objects with an empty id get a number, and the counter moves on only for those. For
	 * example, ids ["", "7", ""] starting at 1 become 1, 7, 2.
	 */
	private void setIDandSerial(CHashMap<String,Core> objs, int intID) {
		Iterator<Core> iter = objs.values().iterator();
		while (iter.hasNext()) {
			Core core = iter.next();
			String oldID = core.getProperty("id");

			if (Util.isEmpty(oldID)) {
				core.setProperty("id", Integer.toString(intID++));
			}
		}
	}

	/**
	 * Each object serializes itself with an indent level of 2.
	 */
	private void writeObjXML(CHashMap<String,Core> objs) {
		Iterator<Core> iter = objs.values().iterator();
		while (iter.hasNext()) {
			Core core = iter.next();
			core.writeAsXML(output, 2);
		}
	}

	/*
	 * general Object creation methods
	 */

	private void addObjectToCollection(CHashMap<String,Core> collection, 
			Core obj, String objType) {
		// The key comparison is on the upper-cased key. A duplicate is reported on stderr and not
		// stored; the create methods still return the rejected object to their caller.
		Object oldObj = collection.get(obj.getKey().toUpperCase());
		if (oldObj != null) {
			System.err.print("Duplicate " + objType + " defined:" + obj.getKey()
					+ " at line " + currentLineNumber);
		} else {
			collection.put(obj.getKey().toUpperCase(), obj);
		}
	}

	/**
	 * Parses the ';'-separated property line and registers a new Rule.
	 */
	private Rule createRule(String lineIn) {
		String[] fields = processLine(lineIn);
		Rule rule = new Rule(fields, currentLineNumber);
		addObjectToCollection(rules, rule, "rule");
		return rule;
	}

	/**
	 * Same as createRule but stores a Template in templates. The return type is Rule, so BuildLine
	 * can treat it as the current rule.
	 */
	private Rule createTemplate(String lineIn) {
		String[] fields = processLine(lineIn);
		Template template = new Template(fields, currentLineNumber);
		addObjectToCollection(templates, template, "template");
		return template;
	}

	/**
	 * Parses a property line into Properties and delegates to the Properties overload.
	 */
	private Component createComponent(String lineIn) {
		String[] fields = processLine(lineIn);
		Properties props = getProps(fields, currentLineNumber);
		return createComponent(props);
	}

	private Component createComponent(Properties props) {
		Component comp = new Component(props);
		addObjectToCollection(components, comp, "component");
		return comp;
	}

	/**
	 * constant is passed to the Variable constructor; case 33 always passes false.
	 */
	private void createVariable(String lineIn, boolean constant) {
		String[] fields = processLine(lineIn);
		Variable var = new Variable(fields, currentLineNumber,constant);
		addObjectToCollection(variables, var, "var");
	}

	/*
	 * General Helper Method
	 */
	// Split the line into the trimmed key-value pairs
	private String[] processLine(String lineIn) {
		// split drops trailing empty strings, so "a=1; b = 2;" gives ["a=1", "b = 2"]. Empty
		// fields in the middle, as in "a=1;;b=2", stay and later trigger getProps's unknown-field
		// message. The result is never null.
		String[] fields = lineIn.split(";");
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				fields[i] = fields[i].trim();
			}
		}
		return fields;
	}

	// releases the collections for garbage collection
	public void release() {
		// Clears and nulls every collection and the current object; after this the import and
		// write methods find no maps to work on.
		if (rulesets != null) {
			rulesets.clear();
			rulesets = null;
		}
		if (rules != null) {
			rules.clear();
			rules = null;
		}
		if (variables != null) {
			variables.clear();
			variables = null;
		}
		if (templates != null) {
			templates.clear();
			templates = null;
		}
		if (components != null) {
			components.clear();
			components = null;
		}
		currentObj = null;
	}

	/*
	 * static property methods
	 */
	public static Properties getProps(String[] fields, int lineNumber) {
		Properties properties = new Properties();
		for (int i = 0; i < fields.length; i++) {
			int eq = fields[i].indexOf("=");
			if (eq > 0) {
				String propName = fields[i].substring(0, eq).trim()
						.toLowerCase();
				String value = fields[i].substring(eq + 1).trim();
				if (toLower.contains(propName)) {
					value = value.toLowerCase();
				}
				properties.put(propName, value);
			} else {
				System.err.println("Unknown field in line " + lineNumber);
			}
		}
		return properties;
	}

	/*
	 * process a single node in the parser
	 */
	Core BuildLine(Core parent, SimpleNode curr) throws ParseException {
		return BuildLine(parent, curr, null);
	}

	/**
	 * Writes log information into the current formula component as a "loginfo=" line, one
	 * expression per key=value field, and then "close=loginfo". Keys are lowercased. The
	 * recognised keys keep their own property, except log_condition, which is stored as
	 * logcondition. Any other key becomes logtext with its value as logcellinfo; for example
	 * "Sales=A#Sales" gives logtext=sales and logcellinfo=A#Sales. Fields without '=' are dropped,
	 * and any other component state throws.
	 */
	void addLogInfo(String loginfo) {
		if (currentType == TYPE_COMPONENT && !((Component) currentObj).isScript()) {
			Component comp = (Component) currentObj;
			addLine("loginfo=");

			String[] fields = processLine(loginfo);
			for (int i = 0; i < fields.length; i++) {
				int eq = fields[i].indexOf("=");
				if (eq > 0) {
					Properties props = new Properties();
					String propName = fields[i].substring(0, eq).trim()
							.toLowerCase();
					String value = fields[i].substring(eq + 1).trim();
					if (propName.equals("logcondition")||propName.equals("log_condition")) {
						props = new Properties();
						props.setProperty("logcondition", value);
					} else if (propName.equals("comment")) {
						props.setProperty("comment", value);
					}
					else if (propName.equals("use_variable")) {
						props.setProperty("use_variable", value);
					}
					else if (propName.equals("variable_name")) {
						props.setProperty("variable_name", value);
					}
					else if (propName.equals("std_display")) {
						props.setProperty("std_display", value);
					}
					else {
						props.setProperty("logtext", propName);
						props.setProperty("logcellinfo", value);
					}
					comp.addExpression(new Expression(props));
				}
			}
			addLine("close=loginfo");
			return;
		}
		throw new RuntimeException("Can't use this method here");
	}

	/**
	 * Central dispatcher. It resolves the target rule, reads block and log markers from the
	 * comments, then switches on the node id. Most cases append statements or lines and return
	 * null. Cases 0 (with a macro), 15 and 16 return the rule or template they create.
	 */
	Core BuildLine(Core parent, SimpleNode curr, SimpleNode endofStatement)
			throws ParseException {
		Core retval = null;
		Rule rule = null;
		// Rule lookup order: the current object when in rule mode, then the parent when it is a
		// Rule, and finally theRule.
		if (currentType == TYPE_RULE) {
			rule = (Rule) currentObj;
		} else {
			if (parent instanceof Rule) {
				rule = (Rule) parent;
			}
		}
		boolean newBlockCond;
		String logInfo=null;
		// An end-of-statement node, when given, supplies the markers. The log text is whatever
		// follows the last loginfo marker.
		if(endofStatement!=null){
			String tester=endofStatement.toString();
			int i=tester.indexOf(CommentDecoder.newblockcond);
			newBlockCond=(i>=0);
			i=tester.lastIndexOf(CommentDecoder.logInfoComment);
			if(i>=0){
				logInfo=tester.substring(i+CommentDecoder.logInfoComment.length());
			}
		}else{
			String comments = curr.getComments();
			newBlockCond = (comments
					.indexOf(CommentDecoder.newblockcond) > 0);
		}

		if (rule == null)
			rule = theRule;

		// fall back to the comments of the end of statement
		String comments = curr.getComments();
		// A node without its own comments borrows those of the first child of its end-of-statement
		// node. When log text was found, the comment is cut at the loginfo marker, so the log
		// fields do not also end up in the comment property.
		if (comments.trim().length() <= 0 && endofStatement != null) {
			if (endofStatement.jjtGetNumChildren() > 0)
				comments = ((SimpleNode) endofStatement.jjtGetChild(0))
						.getComments();
			if (comments.trim().length() > 0 && logInfo != null) {
				comments = comments.substring(0, comments
						.indexOf(CommentDecoder.logInfoComment));
			}
		}
		switch (curr.getId()) {
		// Top-level walk. Procedures (child id 14) are built in order, except the one named like
		// this import, which is deferred to the end. Children with id 5 may only contain id 96
		// nodes, and any other child id throws ParseException.
		case 0: {
			// the procedure named like the rule is built last
			ArrayList<SimpleNode> doLater = new ArrayList<SimpleNode>();
			for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
				SimpleNode child = (SimpleNode) curr.jjtGetChild(i);
				if (child.getId() == 14) {

					if (child.jjtGetChild(0).jjtGetChild(0).toString().trim()
							.equalsIgnoreCase(name)) {
						doLater.add(child);
					} else {
						BuildLine(null, child);
					}
				} else if (child.getId() == 5) {
					for (int j = 0; j < child.jjtGetNumChildren(); j++) {
						SimpleNode child2 = (SimpleNode) child.jjtGetChild(j);
						if (child2.getId() != 96) {
							throw new ParseException("statements outside procdecl");
						}
					}
				} else {
					throw new ParseException("statements outside procdecl");
				}

			}

			// Deferred procedures are built now, so the procedure named after the import comes
			// last in the rules map.
			while (doLater.size() > 0) {
				BuildLine(null, doLater.remove(0));
			}
			// Once any rule exists, the macro header is not built; a template is only created when
			// the walk produced no rule and macroName is set.
			if (rules.size() > 0)
				return null;
			/*
			 * if this is a macro create a template header
			 */
			if (macroName != null) {
				// The node comments go into a quoted comment property; the template becomes the
				// current rule, and the depth restarts at 0.
				rule = createTemplate("Label=" + macroName + ";" + "id" + "="
						+ macroID + ";" + productProperty
						+ "calcType=Calculate ;launch=false;log=true;timer=false;security= ;comment=\""  
						+ comments + "\";desc=English=Value imported");
				retval = rule;
				theRule = rule;
				conditionDepth = 0;

				currentObj = retval;
				currentType = TYPE_RULE;
				// With prompts, the template starts with an open statement, one statement per
				// prompt and a close. For example, dtps {"Entity"} yields three statements.
				if (dtps != null && dtps.length > 0) {
					addStatement("templateprompts=", null);
					for (int i = 0; i < dtps.length; i++) {
						addStatement("label=" + dtps[i] + "; " + "type" + "="
								+ "String" + "; " + "isprompt" + "=yes;", null);
					}
					addStatement("close=templateprompts", null);
				}
				// The children are walked again with the template as parent, so their statements
				// and components land in the template.
				for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
					SimpleNode child = (SimpleNode) curr.jjtGetChild(i);
					BuildLine(rule, child);
				}
			} else {
				return null;
			}
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 10:
		case 12:
		case 13:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
		case 29:
		case 30:
		case 34:
		case 35:
		case 36:
		case 37:
		case 44:
		case 46:
		case 47:
		case 51:
		case 56:
		case 58:
		case 59:
		case 60:
		case 61:
		case 63:
		case 64:
		case 65:
		case 67:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 99:
		case 100:
		case 101:
		case 111:
			// These node ids are not converted; the node's text is copied into a script component
			// (see AddToScript).
			AddToScript(curr, rule);
			break;

		// Pass-through to the single child, keeping the end-of-statement node so its comments and
		// markers still apply.
		case 11: {
			SimpleNode child = (SimpleNode) curr.jjtGetChild(0);

			BuildLine(rule, child, endofStatement);
			break;
		}

		// Pass-through to the first child, without an end-of-statement node.
		case 14: {
			SimpleNode child = (SimpleNode) curr.jjtGetChild(0);
			BuildLine(rule, child);

			break;
		}

		// Builds a rule from a procedure. The second-to-last child holds the comment fields and
		// the last child the body. Parameters exist only when there are more than three children,
		// and their names become local variables so cleanExpression later braces them.
		case 15: {
			/*
			 * the comments before the statements hold the ID, description,
			 * properties and caption; the first child is the name, the last
			 * child the statements
			 */

			CommentDecoder fields = new CommentDecoder((SimpleNode) curr
					.jjtGetChild(curr.jjtGetNumChildren() - 2));
			String id = fields.getId();
			String ruleComments = fields.getComments();
			String desc = fields.getDesc();
			String props = fields.getProperties();
			String caption = fields.getCaption();

			SimpleNode namenode = (SimpleNode) curr.jjtGetChild(0);
			SimpleNode params = null;
			SimpleNode statements = (SimpleNode) curr.jjtGetChild(curr
					.jjtGetNumChildren() - 1);
			if (curr.jjtGetNumChildren() > 3) {
				params = (SimpleNode) curr.jjtGetChild(1);
				/*
				 * add parameter names to local variables list
				 */
				for (int i = 0; i < params.jjtGetNumChildren(); i++) {
					currVars.add(params.jjtGetChild(i).jjtGetChild(0)
							.toString().trim());
				}
			}

			String name = namenode.toString().trim();

			// A trailing ';' is ensured so the properties can be appended to the rule line, for
			// example "disabled=false" becomes "disabled=false;". When disabled=true, the method
			// returns at once, and neither the rule nor its body is built.
			if (!Util.isEmpty(props)) {
				if (!props.trim().endsWith(";")) {
					props = props + ";";
				}
				Properties propsmap = getProps(processLine(props), 0);
				String dis = propsmap.getProperty("disabled");
				if (dis != null) {
					boolean disabled = Boolean.parseBoolean(dis);
					if (disabled) {
						return null;
					}
				}
			} else {
				props = "";
			}
			// Properties from the PROPERTIES comment come last in the line, so a key given there
			// overrides the same key written earlier in the line.
			rule = createRule("Label=" + name + ";" + "id" + "=" + Util.toString(id) + ";"
					+ productProperty + "calcType=" + CalcType
					+ ";launch=false;" + "security= ;" + props);
			// Comment, description and caption from the decoder replace any values of the same
			// name set through the property line.
			if (!Util.isEmpty(ruleComments)) {
				rule.getProperties().setProperty("comment", ruleComments);
			}
			if (!Util.isEmpty(desc)) {
				rule.getProperties().setProperty("desc", desc);
			}
			if (!Util.isEmpty(caption)) {
				rule.getProperties().setProperty("caption", caption);
			}
			retval = rule;
			theRule = rule;
			// The new rule becomes the target and the If depth restarts before its body is walked.
			conditionDepth = 0;

			currentObj = retval;
			currentType = TYPE_RULE;
			if (rule != null) {
				BuildLine(rule, statements);
			}
			break;
		}
		// Builds a function rule, marked is_function=true, with the same comment handling as case
		// 15 but without the disabled check. Child 1 counts as the parameter list when its id is
		// 21. With id 67 it is kept as asType and its children are still added as variables. With
		// any other id it is ignored.
		case 16: {
			/*
			 * 0 - name 1 - params or as clause, last - statements; the
			 * comments before the statements hold the ID and other fields
			 */
			SimpleNode name = (SimpleNode) curr.jjtGetChild(0);

			SimpleNode params = (SimpleNode) curr.jjtGetChild(1);
			SimpleNode asType = null;
			SimpleNode statements = (SimpleNode) curr.jjtGetChild(curr
					.jjtGetNumChildren() - 1);

			if (params.getId() != 21) {
				if (params.getId() == 67) {
					asType = params;
				} else {
					params = null;
				}
			}
			if (params != null) {
				/*
				 * add parameter names to local variables list
				 */
				for (int i = 0; i < params.jjtGetNumChildren(); i++) {
					currVars.add(params.jjtGetChild(i).jjtGetChild(0)
							.toString().trim());
				}
			}

			CommentDecoder fields = new CommentDecoder((SimpleNode) curr
					.jjtGetChild(curr.jjtGetNumChildren() - 2));
			String id = fields.getId();
			String ruleComments = fields.getComments();
			String desc = fields.getDesc();
			String props = fields.getProperties();
			String caption = fields.getCaption();

			if (!Util.isEmpty(props)) {
				if (!props.trim().endsWith(";")) {
					props = props + ";";
				}
			} else {
				props = "";
			}
			// build default rule
			rule = createRule("Label=" + name + ";" + "id" + "=" + Util.toString(id)
					+ ";is_function=true;" + productProperty + "calcType="
					+ CalcType + ";launch=false;" + "security= ;" + props);
			if (!Util.isEmpty(ruleComments)) {
				rule.getProperties().setProperty("comment", ruleComments);
			}
			if (!Util.isEmpty(desc)) {
				rule.getProperties().setProperty("desc", desc);
			}
			if (!Util.isEmpty(caption)) {
				rule.getProperties().setProperty("caption", caption);
			}
			retval = rule;
			theRule = rule;
			conditionDepth = 0;

			currentObj = retval;
			currentType = TYPE_RULE;
			if (rule != null) {
				BuildLine(rule, statements);
			}
			break;
		}
		// Statement list. Each child other than id 97 is built with the following sibling as its
		// end-of-statement node when that sibling has id 97. For example, children [A, 97, B]
		// build A with that node and B with none, and the id 97 nodes themselves are skipped.
		case 23: {
			for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
				SimpleNode child1 = (SimpleNode) curr.jjtGetChild(i);
				if (child1.getId() != 97) {
					SimpleNode nextChild = null;
					if (i + 1 < curr.jjtGetNumChildren()) {
						nextChild = (SimpleNode) curr.jjtGetChild(i + 1);
						if (nextChild.getId() != 97) {
							nextChild = null;
						}
					}

					BuildLine(parent, child1, nextChild);
				}
			}
			break;
		}

		// Handles calls. The name and argument list are taken from two children directly, or from
		// a child with id 88 whose text is cut at '('. Otherwise child 0 is the name, and child 1
		// is the argument list only if it is non-empty. inCall is set only when the first token
		// has kind 39, and only then does a rule-reference statement replace an assignment.
		case 26:
		case 86: {
			String funcName = "";
			SimpleNode arglist = null;
			boolean inCall = false;
			if (curr.first_token.kind == 39) {
				inCall = true;
			}
			if (curr.jjtGetNumChildren() == 2) {
				funcName = curr.jjtGetChild(0).toString().trim();
				arglist = (SimpleNode) curr.jjtGetChild(1);
			} else if (curr.jjtGetNumChildren() > 0) {
				SimpleNode child = (SimpleNode) curr.jjtGetChild(0);
				if (child.getId() == 88) {
					funcName = child.jjtGetChild(0).toString().trim();
					child = (SimpleNode) child.jjtGetChild(0);
					funcName = child.toString();
					if (funcName.indexOf('(') > 0) {
						funcName = funcName
								.substring(0, funcName.indexOf('('))
								.trim();
					}
					arglist = findNodeType(child, 61);
				} else {
					funcName = curr.jjtGetChild(0).toString().trim();
					if (curr.jjtGetNumChildren() > 1) {
						arglist = (SimpleNode) curr.jjtGetChild(1);
						if (arglist.jjtGetNumChildren() == 0)
							arglist = null;
					}

				}
			}
			String lowerName=funcName.toLowerCase();
			// Data-range item reads are recognised by the datarange comment marker together with
			// "getitem" in the lowercased name. They produce loop-scope variables instead of an
			// assignment.
			if (((comments.indexOf(CommentDecoder.dataRangeComment) >= 0) && lowerName
					.indexOf("getitem") >= 0)) {
				/*
				 * Data range statements only
				 */
				if (funcName.indexOf(dataRangeDest.toString().trim()) >= 0
						&& arglist != null) {
					// Argument position selects the dimension: argument 0 is the index, 1 is "A#",
					// and so on up to "<data>". Each short name is resolved to a long name through
					// the fixer.
					String[] dims = { "<index>", "A#", "I#", "C1#", "C2#",
							"C3#", "C4#", "<data>" };
					/*
					 * check for existing statements
					 */
					ArrayList<Statement> statements = rule.getStatements();
					// Loop scopes already present right after the data loop statement are
					// collected by dimension. The scan stops at the first statement whose objtype
					// is not loopscope.
					int drStmt = statements.indexOf(dataRangeStatement);
					Hashtable<String,Statement> loopScopes = new Hashtable<String,Statement>(
							8);
					if (drStmt >= 0) {
						/*
						 * load all the loop scopes following the data range
						 */
						for (int si = drStmt + 1; si < statements.size(); si++) {
							Statement stmt = statements.get(si);
							String objType = stmt
									.getProperty("objtype");
							if (objType == null
									|| !objType.equals("loopscope"))
								break;
							String dim = stmt.getProperty("dim");
							if (dim != null)
								loopScopes.put(dim, stmt);
						}
					}
					for (int i = 0; i < arglist.jjtGetNumChildren(); i++) {
						SimpleNode parm = (SimpleNode) arglist.jjtGetChild(i);
						String dim;
						String var = "";

						if (parm.getId() == 62) {
							if (parm.jjtGetNumChildren() > 0) {
								var = parm.jjtGetChild(0).toString().trim();
							}
						} else {
							var = parm.toString().trim();
						}
						// Empty arguments are skipped but still use up their position, so later
						// arguments keep their dimension.
						if(var.length()!=0){
							dim = fixer.getDimensionForShortDim(dims[i]);
							Statement stmt = loopScopes.get(dim);
							// An existing scope gets its var property, for example var={acct}. A
							// missing one is inserted directly after the data loop statement, or
							// at index 0 when that loop is not among the rule's statements.
							if (stmt != null) {
								stmt.setProperty("var", "{" + var + "}");
							} else {
								/*
								 * need to add the statement
								 */
								Properties props = getProps(
										processLine("objtype=loopscope;" +
												"dim=" + dim + ";"+
												"value" + "= ;" +
												"var" + "={" + var + "};"),
										0);
								stmt = new Statement(props);
								// add in existing spot
								statements.add(drStmt + 1, stmt);
							}
						}
					}
				}
				// No assignment is recorded for a data-range item read.
				break;
			} else if (comments.indexOf("'COMPONENT") >= 0) {
				/*
				 * build a component reference in the rule
				 */
				CommentDecoder comdec = new CommentDecoder(comments);
				String name = comdec.getName();

				Properties props = getProps(processLine(productProperty
						+ "objtype" + "=" + "component" + "; "
						+ "label" + "=" + name), 0);
				Statement statement = new Statement(props);
				rule.addStatement(statement);

			} else {
				// Known library calls are converted by FuncConv into a destination and a source.
				// Any loginfo fields are then written into the component the assignment opened.
				FuncConv converter = ConvertFunctions
						.get(funcName.toLowerCase());
				if (converter != null) {
					addAssignment(rule, converter.getDest(arglist, rules, app,
							currVars, fixer), converter.getSource(arglist,
							rules, app, currVars, fixer), newBlockCond,
							comments);
					if (logInfo != null) {
						addLogInfo(logInfo);
					}
				} else {
					// An "HS." prefix becomes "@", so "HS.Foo" is written as "@Foo".
					if (funcName.toLowerCase().startsWith("hs.")) {
						funcName = "@" + funcName.substring(3);
					}
					String ruleID = null;
					if (ruleResolver != null) {
						ruleID = ruleResolver.getID(funcName);
					}
					// Without the call marker, the whole cleaned call text becomes the destination
					// of an assignment with an empty source.
					if (!inCall) {
						addAssignment(rule, cleanExpression(curr), null, false,
								comments);
					} else {
						// A called procedure becomes a rule-reference statement. Rule mode is
						// restored first, because addStatement throws while a component is
						// current.
						if (currentType != TYPE_RULE) {
							currentType = TYPE_RULE;
							currentObj = rule;
						}
						CommentDecoder comdec = new CommentDecoder(curr);
						String caption = comdec.getCaption();
						Properties props = getProps(processLine(productProperty
								+ "objtype" + "=" + "rule" + "; "
								+ "label" + "=" + funcName + "; " + "id" + "="
								+ ruleID + ";" + "caption" + "=" + caption
								+ ";"), 0);
						Statement statement = new Statement(props);
						rule.addStatement(statement);
					}

				}
			}
			break;
		}

		case 27:
		case 43: {
			// Assignment. Child 0 is the destination and child 1 the source.
			SimpleNode dest = (SimpleNode) curr.jjtGetChild(0);
			SimpleNode source = (SimpleNode) curr.jjtGetChild(1);
			/*
			 * check in line assignments
			 */
			if (curr.getId() == 43
					&& source.toString().indexOf("OpenDataUnit") >= 0) {
				/*
				 * this is a data range statement (or start of one)
				 */
				dataRangeSource = source;
				dataRangeDest = dest;
				dataRangeEOS = endofStatement;
			} else if (curr.getId() == 43
					&& (dataRangeDest != null && source.toString().indexOf(
							dataRangeDest.toString().trim() + ".Item(") >= 0)) {
				/*
				 * get the index variable of the item (dataSource.Item(...))
				 */
				SimpleNode args = findNodeType(source, 61);
				// The argument list text of Item(...) becomes the var of the "<index>" loop scope,
				// wrapped in braces. This needs the scope map built by a preceding data range For
				// loop.
				if (args != null && data_Range_LoopScope.get("<index>") != null) {
					dataRangeIndex = args.toString().trim();
					data_Range_LoopScope.get("<index>")
							.setProperty("var", "{"
									+ dataRangeIndex + "}");
				}
				dataRangeItem = dest;
			} else if ((dataRangeItem != null)
					&& source.toString().indexOf(dataRangeItem.toString().trim()) >= 0) {
				/*
				 * get dimension from statement
				 */
				String dim = findDUitemDim(source);
				// findDUitemDim returns a dimension name, "<data>" or ""; only a name that has a
				// scope in the map is updated.
				Statement stm = data_Range_LoopScope.get(dim);
				if (stm != null) {
					stm.setProperty("var", "{"
							+ dest.toString().trim() + "}");
				}
			} else if (dataRangeDest != null
					&& source.toString().indexOf(
							dataRangeDest.toString().trim() + ".GetNumItems") >= 0) {
				// item count of a data range, nothing to build
			} else {
				// Both sides are cleaned, so quotes are stripped, variables braced and library
				// calls rewritten before they are stored.
				addAssignment(rule, cleanExpression(dest),
						cleanExpression(source), newBlockCond, comments);
				if(logInfo!=null){
					addLogInfo(logInfo);
				}
			}

			break;
		}

		// Children are built with the same parent and end-of-statement node.
		case 28:
		case 102: {
			for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
				SimpleNode child = (SimpleNode) curr.jjtGetChild(i);
				BuildLine(parent, child, endofStatement);
			}
			break;
		}

		// Declarations. The kind of the first token of child 0 decides the function: 46 writes
		// @Dim and 47 writes @Erase, and any other kind writes nothing. Each remaining child
		// becomes an assignment, for example children [level, a, b] give {a}=@Dim and {b}=@Dim.
		case 31:
		case 40: {
			/*
			 * depending on dim or erase
			 */
			SimpleNode procLev = (SimpleNode) curr.jjtGetChild(0);

			for (int i = 1; i < (curr.jjtGetNumChildren()); i++) {

				switch (procLev.first_token.kind) {
				case 46:
					// Array declarations are added to the local variables before the assignments
					// are made.
					checkForArrayDim(curr);
					addAssignment(rule, "{"
							+ curr.jjtGetChild(i).toString().trim() + "}",
							"@Dim", newBlockCond, comments);
					break;
				case 47:
					addAssignment(rule, "{"
							+ curr.jjtGetChild(i).toString().trim() + "}",
							"@Erase", newBlockCond, comments);
					break;
				default:
					break;
				}
			}
			break;
		}

		// Creates a Variable of type num, and remembers the name as a local variable so
		// expressions print it in braces. The optional second child supplies the assign text, and
		// the node comments are put in the comment property.
		case 33: {
			String name = curr.jjtGetChild(0).toString().trim();
			currVars.add(name);
			String assignment = "";
			if (curr.jjtGetNumChildren() > 1) {
				assignment = curr.jjtGetChild(1).toString().trim();
			}
			createVariable(productProperty + "objtype" + "=" + "app" + "; "
					+ "label" + "=" + name + "; " + "type" + "=num;"
					+ "assign" + "=" + assignment + ";" + "rule" + "="
					+ this.ruleID + ";" + "comment" + "=" + comments + ";",
					false);
			break;
		}

		// ReDim-style statements. The destination is the braced name from child 0. The function is
		// @ReDimPreserve when the token after the first is "preserve" in any case, and @ReDim
		// otherwise.
		case 38:
		case 39:
		case 42: {
			String func = "@ReDim";
			if (curr.first_token.next.image.equalsIgnoreCase("preserve")) {
				func = "@ReDimPreserve";
			}

			addAssignment(rule, "{" + curr.jjtGetChild(0).toString().trim()
					+ "}", func, newBlockCond, comments);
			break;
		}
		// Constant declaration, written as an assignment of "@Const(value)". A leading child with
		// id 13 is checked in its first two tokens for kind 86, which prefixes Private, or kind
		// 89, which prefixes Public. For example, a private constant X = 5 gives "{X}" =
		// "@PrivateConst(5)".
		case 41: {
			StringBuilder func = new StringBuilder("Const(");

			if (curr.jjtGetNumChildren() > 0) {
				SimpleNode constSpec;
				SimpleNode child = (SimpleNode) curr.jjtGetChild(0);
				if (child.getId() == 13) {

					/*
					 * test for public/private
					 */
					constSpec = (SimpleNode) curr.jjtGetChild(1);
					switch (child.first_token.kind) {
					case 86:
						func.insert(0, "Private");
						break;
					case 89:
						func.insert(0, "Public");
						break;
					default:
						break;
					}
					// the second token may be the private or public token
					switch (child.first_token.next.kind) {
					case 86:
						func.insert(0, "Private");
						break;
					case 89:
						func.insert(0, "Public");
						break;
					default:
						break;
					}
				} else {
					constSpec = (SimpleNode) curr.jjtGetChild(0);

				}
				// The '@' is inserted last, in front of any Private or Public prefix already added
				// at position 0.
				func.insert(0, "@");
				SimpleNode expr = (SimpleNode) (constSpec.jjtGetChild(constSpec
						.jjtGetNumChildren() - 1));
				func.append(cleanExpression(expr).trim());
				func.append(")");
				addAssignment(rule, "{"
						+ constSpec.jjtGetChild(0).toString().trim() + "}",
						func.toString(), newBlockCond, comments);
			}
			break;
		}

		// all if statements: multi-line ones use condition blocks
		case 45: {
			// The test keeps its quotes, because it goes into a condition property.
			SimpleNode test = (SimpleNode) curr.jjtGetChild(0);
			String testS = cleanExpressionLeaveQuotes(test);
			SimpleNode thenBlock = null;
			SimpleNode elseBlock = null;
			SimpleNode elseIFs = null;
			SimpleNode elseEOS = null;
			CommentDecoder comdec = null;
			String condComment = null;
			// A multi-line If has a comment node as child 1 and the blocks in child 2: then block
			// at 0, ElseIfs at 1, and when present the Else end-of-statement at 2 and the Else
			// block at 3. The NEWBLOCKCOND marker is read from child 1 and removed before
			// decoding.
			if (curr.jjtGetNumChildren() > 2) {
				SimpleNode multiLineIF = (SimpleNode) curr.jjtGetChild(2);
				condComment = ((SimpleNode) curr.jjtGetChild(1)).toStringWithComments();
				newBlockCond = condComment.lastIndexOf(CommentDecoder.newblockcond) >= 0;
				if (newBlockCond) {
					condComment = condComment.replaceAll(CommentDecoder.newblockcond, "");
				}
				comdec = new CommentDecoder(condComment);
				condComment = comdec.getComments();

				thenBlock = (SimpleNode) multiLineIF.jjtGetChild(0);
				elseIFs = (SimpleNode) multiLineIF.jjtGetChild(1);
				if (multiLineIF.jjtGetNumChildren() > 2) {
					elseBlock = (SimpleNode) multiLineIF.jjtGetChild(3);
					elseEOS = (SimpleNode) multiLineIF.jjtGetChild(2);
				}
			} else {

				// The statements of an inline If are copied under a new node with id 23, so they
				// are walked as a statement list.
				SimpleNode inlineIf = (SimpleNode) curr.jjtGetChild(1);
				if (inlineIf.jjtGetNumChildren() > 0) {
					thenBlock = new SimpleNode(23);
					for (int i = 0; i < inlineIf.jjtGetNumChildren(); i++) {
						thenBlock.jjtAddChild(inlineIf.jjtGetChild(i), i);
					}
				}
			}

			// determine if the entire IF statement is a formula component
			boolean canBEComp = true;

			// The If can stay inside a formula component only if every branch passes
			// canBeFormulaComp at one level deeper.
			if ((elseBlock != null) && (elseBlock.jjtGetNumChildren() > 0)) {
				canBEComp = canBEComp
						&& canBeFormulaComp(elseBlock, conditionDepth + 1);
			}
			if ((thenBlock != null) && (thenBlock.jjtGetNumChildren() > 0)) {
				canBEComp = canBEComp
						&& canBeFormulaComp(thenBlock, conditionDepth + 1);
			}
			if ((elseIFs != null) && (elseIFs.jjtGetNumChildren() > 0)) {
				canBEComp = canBEComp
						&& canBeFormulaCompElseIfTests(elseIFs);

			}

			// A "1 = 1" test marked NEWBLOCKCOND is not a real condition; it only opens a new
			// block, written as a blockcondition with an empty test.
			if (newBlockCond && test.toString().trim().equals("1 = 1")) {
				test = null;
			}
			// An If that cannot live inside the component closes the open block (script components
			// have none) and moves output back to theRule.
			if (currentType == TYPE_COMPONENT) {
				if (!canBEComp) {
					if (!((Component) currentObj).isScript()) {
						addLine("close=blockcondition");
					}
					currentType = TYPE_RULE;
					currentObj = theRule;
				}
			}
			// Depth counts nested Ifs. A second level inside a component closes the block and
			// continues in rule mode, so inner Ifs become rule conditions.
			conditionDepth++;
			/*
			 * check for component circumstances
			 */
			if (currentType == TYPE_COMPONENT && conditionDepth > 1) {
				addLine("close=blockcondition");
				currentType = TYPE_RULE;
				currentObj = theRule;
			}

			// Rule form: a condition with a true branch. Each ElseIf becomes a false branch that
			// opens a nested condition, and the Else becomes the last false branch. For example,
			// If/ElseIf/Else gives condition, branch=true, body, branch=false, condition,
			// branch=true, body, branch=false, body, close, close.
			if (currentType == TYPE_RULE) {
				addStatement("objtype=condition; test=" + testS + ";", comdec);
				if (thenBlock != null) {
					addStatement("branch=true;", null);
					BuildLine(rule, thenBlock);
				}
				// Each body may leave a component current, so rule mode is restored before every
				// following addStatement, which would throw otherwise.
				if (currentType != TYPE_RULE) {
					currentType = TYPE_RULE;
					currentObj = rule;
				}
				if (elseIFs != null) {
					for (int i = 0; i < elseIFs.jjtGetNumChildren(); i++) {
						addStatement("branch=false;", null);
						SimpleNode child = (SimpleNode) elseIFs.jjtGetChild(i);
						test = (SimpleNode) child.jjtGetChild(0);
						comdec = new CommentDecoder(
								(SimpleNode) child.jjtGetChild(1));
						testS = cleanExpressionLeaveQuotes(test);
						addStatement("objtype=condition; test=" + testS
								+ ";", comdec);
						addStatement("branch=true;", null);
						SimpleNode statements = (SimpleNode) child
								.jjtGetChild(2);
						BuildLine(rule, statements);

						if (currentType != TYPE_RULE) {
							currentType = TYPE_RULE;
							currentObj = rule;
						}
					}
				}
				if (currentType != TYPE_RULE) {
					currentType = TYPE_RULE;
					currentObj = rule;
				}
				if (elseBlock != null) {
					addStatement("branch=false;", null);
					BuildLine(rule, elseBlock);
				}
				if (currentType != TYPE_RULE) {
					currentType = TYPE_RULE;
					currentObj = rule;
				}
				// One close per nested ElseIf condition, before the close of the outer condition.
				if (elseIFs != null) {
					for (int i = 0; i < elseIFs.jjtGetNumChildren(); i++) {
						addStatement("close=condition", null);
					}
				}
				if (currentType != TYPE_RULE) {
					currentType = TYPE_RULE;
					currentObj = rule;
				}
				addStatement("close=condition", null);
			}

			// Component form: the If becomes blockcondition lines marked IF, ELSE IF or ELSE, each
			// followed by its own close line.
			if (currentType == TYPE_COMPONENT) {
				// Only the decoder's pushed-back top comments are used as the block comment.
				// Without a decoder (inline If) the block comment is empty.
				comments = (comdec != null) ? comdec.getTopCommentsAsBlockComm() : "";
				comments = CommentDecoder.cleanComments(comments);
				String comm = "";
				if (condComment != null) {
					comm = "comment=" + condComment + ";";
				}

				// A real test is written with condition=IF; the "1 = 1" new-block case has no test
				// and no IF marker.
				if (newBlockCond && test == null) {
					addLine("blockcondition=;" + "commentblock=" + comments
							+ ";" + comm);
				} else {
					addLine("blockcondition=" + testS + ";" + "condition"
							+ "=" + "IF;" + "commentblock=" + comments + ";"
							+ comm);
				}
				// After the then body, the block is closed only if output is still in a component;
				// the body may have switched back to rule mode.
				if (thenBlock != null) {
					BuildLine(currentObj, thenBlock);
					/*
					 * if we start in a then block, this can be a condition
					 * inside a condition
					 */
					if (currentType == TYPE_COMPONENT)
						addLine("close=blockcondition");
				}
				/*
				 * add in else ifs instead of ELSE
				 */
				if ((elseIFs != null) && (elseIFs.jjtGetNumChildren() > 0)) {
					// For ElseIf, child 0 is the test, child 1 the comment and child 2 the
					// statements. Its marker is removed from the comment the same way as for the
					// If itself.
					for (int i = 0; i < elseIFs.jjtGetNumChildren(); i++) {
						SimpleNode child = (SimpleNode) elseIFs.jjtGetChild(i);
						test = (SimpleNode) child.jjtGetChild(0);
						condComment = ((SimpleNode) child.jjtGetChild(1))
								.toString().trim();
						newBlockCond = condComment.lastIndexOf(CommentDecoder.newblockcond) >= 0;
						if (newBlockCond) {
							condComment = condComment.replaceAll(CommentDecoder.newblockcond, "");
						}

						comm = "";
						if (condComment != null) {
							comm = "comment=" + condComment + ";";
						}
						testS = cleanExpressionLeaveQuotes(test);
						addLine("blockcondition=" + testS + ";" + "condition"
								+ "=" + "ELSE IF;" + comm);
						thenBlock = (SimpleNode) child.jjtGetChild(2);
						BuildLine(currentObj, thenBlock);
						addLine("close=blockcondition");
					}
				}
				// else block
				if (elseBlock != null) {
					comm = "";
					String blockcomm = "";
					if (elseEOS != null) {
						condComment = ((SimpleNode) elseEOS.jjtGetChild(0))
								.toString().trim();
						newBlockCond = condComment.lastIndexOf(CommentDecoder.newblockcond) >= 0;
						if (newBlockCond) {
							condComment = condComment.replaceAll(CommentDecoder.newblockcond, "");

						}
						condComment = CommentDecoder
								.cleanComments(condComment);
						if (!Util.isEmpty(condComment)) {
							comm = "comment=" + condComment + ";";
						}
						comments = CommentDecoder.cleanComments(elseEOS.toString().trim());
						if (!Util.isEmpty(comments)) {
							blockcomm = "commentblock=" + comments + ";";
						}
					}
					addLine("blockcondition=;" + "condition=ELSE;" + blockcomm
							+ comm);
					BuildLine(currentObj, elseBlock);
					addLine("close=blockcondition");
				}
			}
			// Depth is restored only here, after both the rule and component paths.
			conditionDepth--;
			break;
		}

		// Do loop. It is written as a data loop with an empty loop scope around its body. When the
		// node comments contain GLOBALRANGE, no loop statement is written and the empty scope is
		// added to the rule itself through addScope.
		case 50: {
			// DoLoop
			SimpleNode Statements = (SimpleNode) curr.jjtGetChild(0);

			if (currentType != TYPE_RULE) {
				currentType = TYPE_RULE;
				currentObj = rule;
			}
			boolean globalRange = false;

			String currComments = curr.getComments();
			if (currComments.indexOf("GLOBALRANGE") >= 0)
				globalRange = true;
			if (!globalRange) {
				addStatement(productProperty + "objtype" + "="
						+ "loop" + "; " + "type" + "=" + "data" + ";", null);
			}
			String mbrs = "";
			String dimstart = "/*DIM:";
			int pos = mbrs.indexOf(dimstart);
			if (pos < 0) {
				String DimLine = "objtype=loopscope;dim=;value=";
				if (!globalRange) {
					addStatement(DimLine, null);
				} else {
					rule.addScope(getProps(processLine(DimLine), 0));
				}
			}
			// The body may leave a component current, so the rule is made current again before the
			// close statement.
			BuildLine(rule, Statements);
			currentObj = rule;
			currentType = TYPE_RULE;

			addStatement("close=loop", null);
			break;
		}

		// Loop with a test. Child 0 is the test, taken as raw text, child 1 the comment node and
		// child 2 the body, written as a fixed loop with that test.
		case 52: {
			SimpleNode Statements = (SimpleNode) curr.jjtGetChild(2);

			SimpleNode test = (SimpleNode) curr.jjtGetChild(0);
			CommentDecoder comdec = new CommentDecoder(
					(SimpleNode) curr.jjtGetChild(1));

			if (currentType != TYPE_RULE) {
				currentType = TYPE_RULE;
				currentObj = rule;
			}

			addStatement(productProperty + "objtype" + "="
					+ "loop" + "; " + "type" + "=" + "fixed" + "; " + "test"
					+ "=" + test.toString().trim() + ";", comdec);
			BuildLine(rule, Statements);
			currentObj = rule;
			currentType = TYPE_RULE;

			addStatement("close=loop", null);
			break;
		}

		// For loops. A control node with id 54 is a for-each over child 1, and one with id 55 is a
		// counted loop with start, end and optional step.
		case 53: {
			if (currentType != TYPE_RULE) {
				currentType = TYPE_RULE;
				currentObj = rule;
			}
			SimpleNode loopControl = (SimpleNode) curr.jjtGetChild(0);
			SimpleNode loopContents = (SimpleNode) curr.jjtGetChild(1);
			String varUsed = "";
			String cond = "";
			boolean closeNeeded = true;
			if (loopControl.getId() == 54) {
				SimpleNode varname = (SimpleNode) loopControl.jjtGetChild(0);
				SimpleNode collect = (SimpleNode) loopControl.jjtGetChild(1);
				SimpleNode eos = (SimpleNode) loopControl.jjtGetChild(2);

				// for each over members or a range
				String currComments = eos.toStringWithComments();
				CommentDecoder comdec = new CommentDecoder(eos);
				int intRange = currComments.indexOf(CommentDecoder.RANGE_COMMENT);
				boolean inRange=(intRange >= 0);
				SimpleNode expoExpr = null;

				// Without a @Range comment, the collection is followed down through single-child
				// nodes to the first id 81 node with one child. Its cleaned text is used, and
				// otherwise the collection's raw text.
				if (!inRange) {
					/*
					 * standard foreach
					 */
					SimpleNode currNode = collect;
					while (currNode != null) {
						if ((currNode.getId() == 81)
								&& (currNode.jjtGetNumChildren() == 1)) {
							expoExpr = currNode;
							break;
						} else if (currNode.jjtGetNumChildren() == 1) {
							currNode = (SimpleNode) currNode.jjtGetChild(0);
						} else {
							break;
						}
					}
				}
				varUsed = varname.toString().trim();
				if (expoExpr != null) {
					cond = cleanExpression(expoExpr);
				} else {
					cond = collect.toString();
				}
				cond = cond.trim();
				String dim = null;
				// A mbr_range_dim comment names the dimension, taken up to the end of that line,
				// so the loop becomes a metadata loop scope. "HS." lists become @ functions, and
				// "Array(a, b)" is unwrapped to "a, b".
				if (currComments.indexOf(CommentDecoder.mbrRangeComment) >= 0) {
					int pos = currComments.indexOf(CommentDecoder.mbrRangeComment)
							+ CommentDecoder.mbrRangeComment.length();
					int endpos = currComments.indexOf('\n', pos);
					dim = currComments.substring(pos, endpos).trim();
					comments = comdec.getComments();
					// convert HS.lists
					if (cond.startsWith("HS."))
						cond = "@" + cond.substring(3);
					// unwrap VBA array
					else if (cond.startsWith("Array(")) {
						cond = cond.substring("Array(".length(), cond.length() - 1);
					}
				} else if (inRange) {
					cond = currComments.substring(intRange + 1,
							currComments.indexOf("\n", intRange)).trim();
				}
				// inline foreach
				String breakvarprop = "variable={" + varUsed + "}";
				// With no dimension, the loop is a fixed loop over the condition, and the loop
				// variable is braced.
				if (dim == null) {
					addStatement(productProperty + "objtype" + "="
							+ "loop" + "; " + "type" + "=" + "fixed" + "; "
							+ "test" + "=" + cond.trim() + ";" + breakvarprop
							+ ";" + "comment" + "=" + comments, comdec);
				} else {
					// A scope directly after another loop scope joins that metadata loop unless
					// the comment has NEW_LOOP. closeNeeded is then false, so nested For Each
					// loops over several dimensions give one loop with several scopes and a single
					// close.
					String lastStatementObj = null;
					if (rule.getLastStatement() != null) {
						lastStatementObj = rule.getLastStatement()
								.getProperty("objtype");
					}

					if ((lastStatementObj != null)
							&& lastStatementObj.equals("loopscope")
							&& (currComments.indexOf(CommentDecoder.NEWLOOP) < 0)) {
						closeNeeded = false;
					} else {
						// metadata reference
						addStatement(productProperty + "objtype" + "="
								+ "loop" + "; " + "type" + "=" + "metadata"
								+ "; " + "comment" + "=" + comments, comdec);
					}

					// add loop scope
					String DimLine = "objtype=loopscope;dim=" + dim + ";"
							+ "var" + "={" + varUsed + "};" + "value" + "="
							+ cond + ";" + "comment" + "=" + comments;
					addStatement(DimLine, null);
				}
			} else if (loopControl.getId() == 55) {
				SimpleNode varname = (SimpleNode) loopControl.jjtGetChild(0);
				SimpleNode start = (SimpleNode) loopControl.jjtGetChild(1);
				SimpleNode end = (SimpleNode) loopControl.jjtGetChild(2);

				String currComments = ((SimpleNode) loopControl.jjtGetChild(loopControl
						.jjtGetNumChildren() - 1))
						.toStringWithComments();
				CommentDecoder comdec = new CommentDecoder(
						(SimpleNode) loopControl.jjtGetChild(loopControl
								.jjtGetNumChildren() - 1));

				// detect data ranges
				if (currComments.indexOf(CommentDecoder.dataRangeComment) >= 0) {
					Statement lloop = addStatement(productProperty
							+ "objtype" + "=" + "loop" + "; "
							+ "type" + "=" + "data" + "; "   , comdec);
					if (dataRangeSource != null) {

						String sortDim = null;
						String sortMode = null;
						String[] longNames = fixer.getDimensions();
						// Get loop vars
						HashMap<String,String> map = new HashMap<String,String>();
						// Every fixer dimension starts with an empty selection, so each one gets a
						// loop scope even when the source names no member for it.
						for (int i = 0; i < longNames.length; i++) {
							map.put(longNames[i], "");
						}
						SimpleNode argList = findNodeType(dataRangeSource, 61);
						if (argList.jjtGetNumChildren() > 2) {
							// add sort order
							sortDim = cleanExpression(findNodeType(
									(SimpleNode) argList.jjtGetChild(1),
									71), true);
							sortMode = cleanExpression(findNodeType(
									(SimpleNode) argList.jjtGetChild(2),
									71), true);
							lloop.setProperty("sort_order", sortMode);
							lloop.setProperty("sort_dimension", sortDim);
						}

						/*
						 * check for assignment to a variable
						 */
						boolean valueVarUsed = (lloop
								.getProperty("value_var") != null);

						/*
						 * find the source member selector
						 */
						if (!valueVarUsed) {
							String[] dims2 = splitDataRangeSource((SimpleNode) argList
									.jjtGetChild(0));

							for (int i = 0; i < dims2.length; i++) {
								String dim = null;
								// Each dotted part is either "X#member", giving dimension "X#" and
								// the member text, or "X{a.b}", which becomes "@<long>.list(a,
								// b)". For example "C2{a..b}" gives "@Custom2.list(a, \"\", b)",
								// because empty list parts are written as "".
								int pos = dims2[i].indexOf("#");
								if (pos >= 0) {
									dim = dims2[i].substring(0, pos + 1).trim();
									cond = dims2[i].substring(pos + 1);
								} else {
									pos = dims2[i].indexOf("{");
									if (pos >= 0) {
										dim = dims2[i].substring(0, pos).trim()
												+ "#";
										cond = dims2[i].substring(pos + 1,
												dims2[i].indexOf('}', pos + 1))
												.trim();
										String[] params = cond.split("\\.");
										// Custom1{a.b.c} to
										// @Custom1.list(a, b, c)
										StringBuilder res = new StringBuilder(
												"@");
										String custDim = longCustomForShortDim
												.get(dim);
										if (!Util.isEmpty(custDim)) {
											res.append(custDim);
										} else {
											res
													.append(fixer.getDimensionForShortDim(dim));
										}
										res.append(".list(");
										String emptyparm = "\"\"";
										for (int j = 0; j < params.length; j++) {
											if (params[j].trim().length() == 0) {
												res.append(emptyparm);
											} else {
												res.append(params[j].trim());
											}
											if (j != params.length - 1) {
												res.append(", ");
											}
										}
										res.append(")");
										cond = res.toString();
									}
								}
								// Selectors containing '<', '>' or an inner space are quoted, for
								// example [Base] Items becomes "[Base] Items".
								if ((cond.indexOf('<') >= 0)
										|| (cond.indexOf('>') >= 0)
										|| (cond.trim().indexOf(' ') >= 0)) {
									cond = '"' + cond.trim() + '"';
								}
								// The map key is the fixer's long name. If the fixer has none, the
								// prefix text before the '#' or '{' is used instead.
								if ((fixer != null) && !Util.isEmpty(dim)
										&& !Util.isEmpty(cond)) {
									dim = fixer.getDimensionForShortDim(dim);
									if (dim == null
											|| (dim.trim().length() == 0)) {
										dim = dims2[i].substring(0, pos).trim();
									}
									map.put(dim, cond);
								}
							}
						}

						/*
						 * Now find the formatting selector
						 */
						CHashMap<String,String> dimComs = splitDataRangeEOS(dataRangeEOS);
						// One loop scope per fixer dimension, in the fixer's order, each with its
						// comment from the OpenDataUnit end-of-statement. Entries are removed from
						// the comment map as they are used.
						data_Range_LoopScope = new CHashMap<String,Statement>(longNames.length);
						// in report form (long dim names)
						for (int i = 0; i < (longNames.length); i++) {
							String dimComment = dimComs
									.remove(longNames[i]);
							if (!Util.isEmpty(dimComment)) {
								dimComment = "comment=" + dimComment + ";";
							} else {
								dimComment = "";
							}
							String DimLine = "objtype=loopscope;dim=" + longNames[i]
									+ ";" + "value" + "="
									+ map.get(longNames[i]) + ";" + dimComment;
							data_Range_LoopScope.put(longNames[i],
									addStatement(DimLine, null));
						}
						// Comment entries for dimensions that the fixer does not list still get a
						// scope. A key containing '<' gets value N/A when no selection exists.
						if (dimComs.size() > 0) {
							Iterator<String> iter = dimComs.keySet()
									.iterator();
							while (iter.hasNext()) {
								String dim = iter.next();
								String dimComment = dimComs.get(dim);

								if (!Util.isEmpty(dimComment)) {
									dimComment = "comment=" + dimComment + ";";
								} else {
									dimComment = "";
								}
								String value = map.get(dim);
								if (value == null) {
									if (dim.indexOf('<') >= 0)
										value = "N/A";
									else
										value = "";
								}
								String DimLine = "objtype=loopscope;dim=" + dim + ";"
										+ "value" + "=" + value
										+ ";" + dimComment;
								data_Range_LoopScope.put(dim, addStatement(
										DimLine, null));
							}
						}
					}
					// Recorded so item reads in case 26 can place their scopes after this loop.
					dataRangeStatement = lloop;
				} else {

					// normal for
					String step = null;
					// A control node with five children has a step in child 3. For example "For i
					// = 1 To n" gives test "n", "For i = 0 To n" gives "@For(0,n)", and a step of
					// 2 gives "@ForStep(1,n,2)".
					if (loopControl.jjtGetNumChildren() == 5) {
						// has a step
						SimpleNode stepNode = (SimpleNode) loopControl
								.jjtGetChild(3);
						step = cleanExpression(stepNode);
					}
					varUsed = varname.toString().trim();
					if ((step == null) && (start.toString().trim().equals("1"))) {
						cond = cleanExpression(end);
					} else if (step != null) {
						cond = "@ForStep(" + cleanExpression(start) + ","
								+ cleanExpression(end) + "," + cleanWhitespace(step)
								+ ")";
					} else {
						cond = "@For(" + cleanExpression(start) + ","
								+ (cleanExpression(end)) + ")";
					}
					String breakvarprop = "";
					if (varUsed.trim().length() > 0)
						breakvarprop = "variable={" + varUsed + "}";
					addStatement(productProperty + "objtype" + "="
							+ "loop" + "; " + "type" + "=" + "fixed" + "; "
							+ "test" + "=" + cond.trim() + ";" + breakvarprop
							+ ";", comdec);

				}
			}
			// The body is walked, rule mode is restored, and the loop is closed unless it joined
			// an earlier scope.
			BuildLine(rule, loopContents);

			if (currentType != TYPE_RULE) {
				currentType = TYPE_RULE;
				currentObj = rule;
			}
			if (closeNeeded)
				addStatement("close=loop", null);
			break;
		}

		/*
		 * send to the script editor
		 */
		case 57: {
			// The statement text goes verbatim into a script component.
			AddToScript(curr, rule);
			break;
		}

		// Exit statements. When the token after the first has one of the listed kinds, it is
		// appended to "@Exit", so an Exit For is written as "@ExitFor" with an empty source. Other
		// kinds write nothing. Both paths return at once.
		case 66:
			switch (curr.first_token.next.kind) {
			case 48:
			case 59:
			case 61:
			case 100:
			case 108:
				addAssignment(rule, "@Exit" + curr.first_token.next.image,
						null, newBlockCond, comments);
				return retval;
			default:
				return retval;
			}

		case 68:
			// The node's raw text becomes the source of an assignment with no destination.
			addAssignment(rule, null, curr, newBlockCond, comments);
			break;

		// These nodes produce no output.
		case 97:
		case 104: {
			break;
		}

		// Formula block. Its end-of-statement comment may carry ID, NAME and PROPERTIES. A missing
		// or non-numeric ID, or a failure while parsing the properties, leaves idint at 0.
		case 103: {
			String eosComments;
			SimpleNode eos = (SimpleNode) curr.jjtGetChild(0);
			SimpleNode statements = (SimpleNode) curr.jjtGetChild(1);
			eosComments = eos.toString().trim();
			CommentDecoder fields = new CommentDecoder(eos);
			String id = fields.getId();
			String compName = fields.getName();
			int pos = eosComments.indexOf(CommentDecoder.idComment);
			int idint;
			boolean disabled = false;
			try {
				if (fields.getProperties() != null) {
					Properties props = getProps(processLine(fields
							.getProperties()), 0);
					String dis = props.getProperty("disabled");
					if (dis != null) {
						disabled = Boolean.parseBoolean(dis);

					}
				}
				idint = Integer.parseInt(id);
			} catch (Exception e) {
				idint = 0;
			}

			// A disabled block with a positive ID only references the existing component.
			// Otherwise its text has the disabled markers removed, is wrapped in a dummy sub and
			// reparsed. The first id 103 node found is then built as a new innercomp formula
			// component, and nothing is emitted if the parse fails.
			if (disabled) {
				if ((pos >= 0) && (idint > 0)) {
					Properties props = getProps(processLine(productProperty
							+ "objtype" + "=" + "component" + "; "
							+ "kind" + "=" + "formula" + "; " + "label" + "=" + compName
							+ "; " + "id" + "=" + id + ";"), 0);
					Statement statement = new Statement(props);
					rule.addStatement(statement);
				} else {

					StringBuilder a = cleanDisabled(curr);
					a.insert(0, "sub __dummy()" + "\n");
					a.append("\n" + "end sub" + "\n");
					System.out.print(a);
					StringReader tempRead = new StringReader(a
							.toString());
					VBParser tempParse = new VBParser(tempRead);
					SimpleNode top;
					try {
						top = tempParse.CompilationUnit();
					} catch (ParseException pe) {
						top = null;
					}
					if (top != null) {
						SimpleNode formula = findNodeType(top, 103);
						compnum++;

						compName = "innercomp" + compnum;
						String idString;

						idString = "";

						eos = (SimpleNode) formula.jjtGetChild(0);
						statements = (SimpleNode) formula.jjtGetChild(1);
						eosComments = formula.getComments();
						fields = new CommentDecoder(eos);

						String addProps = fields.getProperties();
						if (Util.isEmpty(addProps)) {
							addProps = "";
						}
						Properties props = getProps(processLine(productProperty
								+ "objtype" + "=" + "component"
								+ "; " + "comptype" + "=" + "formula" + "; "
								+ "label" + "=" + compName + ";" + idString
								+ addProps), 0);
						fields.addCCD(props);
						Component comp = createComponent(props);
						props = getProps(processLine(productProperty
								+ "objtype" + "=" + "component" + "; "
								+ "label" + "=" + compName + ";" + idString), 0);
						Statement statement = new Statement(props);
						rule.addStatement(statement);
						currentObj = comp;
						currentType = TYPE_COMPONENT;
						conditionDepth = 0;

						BuildLine(comp, statements);
						currentObj = rule;
						currentType = TYPE_RULE;
					}
				}
			} else {
				// An enabled block that qualifies becomes a formula component, keeping its id when
				// one is given and getting an innercomp label otherwise. A block that does not
				// qualify has its statements built straight into the rule.
				if (canBeFormulaComp(statements, 0)) {
					String idString;
					if ((pos >= 0) && (idint > 0)) {
						idString = "id=" + id + ";";
					} else {
						compnum++;
						compName = "innercomp" + compnum;
						idString = "";
					}
					String addProps = fields.getProperties();
					if (Util.isEmpty(addProps)) {
						addProps = "";
					}
					Properties props = getProps(processLine(productProperty
							+ "objtype" + "=" + "component" + "; "
							+ "comptype" + "=" + "formula" + "; " + "label" + "=" + compName
							+ ";" + idString + addProps), 0);
					// The reference statement in the rule carries only the label and id. The
					// comment, desc and caption go to the component's own properties.
					fields.addCCD(props);
					Component comp = createComponent(props);
					props = getProps(processLine(productProperty
							+ "objtype" + "=" + "component" + "; "
							+ "label" + "=" + compName + ";" + idString), 0);
					Statement statement = new Statement(props);
					rule.addStatement(statement);
					currentObj = comp;
					currentType = TYPE_COMPONENT;
					conditionDepth = 0;

					BuildLine(comp, statements);
					currentObj = rule;
					currentType = TYPE_RULE;
				} else {
					BuildLine(rule, statements);
				}
			}
			break;
		}
		// Script components. For id 106 the first child is used instead, so the checks for 107 and
		// 108 below apply to it. A 109 node is a standalone script: it keeps its ID without
		// needing a positive value and adds no statement to the rule.
		case 106:
		case 109: {
			if (curr.getId() != 109) {
				curr = (SimpleNode) curr.jjtGetChild(0);
			}
			SimpleNode eos = (SimpleNode) curr.jjtGetChild(0);
			SimpleNode statements = null;
			String eosComments = eos.toStringWithComments();
			CommentDecoder fields = new CommentDecoder(eos);
			String id = fields.getId();
			String compName = fields.getName();

			int pos = eosComments.indexOf(CommentDecoder.idComment);
			int idint = 0;
			boolean disabled = false;
			try {
				if (fields.getProperties() != null) {
					Properties props = getProps(processLine(fields
							.getProperties()), 0);
					String dis = props.getProperty("disabled");
					if (dis != null) {
						disabled = Boolean.parseBoolean(dis);

					}
				}
				idint = Integer.parseInt(id);
			} catch (Exception e) {
				idint = 0;
			}

			// Without a usable ID, a generated label is used when the NAME is empty or, outside id
			// 109, when the ID is negative.
			if ((pos >= 0)
					&& ((idint > 0) || (curr.getId() == 109))) {

				id = "id=" + id + ";";
			} else {
				id = "";
				compnum++;
				if (Util.isEmpty(compName)
						|| ((idint < 0) && !(curr.getId() == 109))) {
					compName = "innercomp" + compnum;
				}
				// Disabled text is reparsed with the markers removed; only id 107 needs the dummy
				// sub wrapper. From the new tree the node with the same id, or else the first id
				// 108 node, is used.
				if (disabled) {
					StringBuilder a = cleanDisabled(curr);
					if (curr.getId() == 107) {
						a.insert(0, "sub __dummy()" + "\n");
						a.append("\n" + "end sub" + "\n");
					}
					System.out.print(a);
					StringReader tempRead = new StringReader(a
							.toString());
					VBParser tempParse = new VBParser(tempRead);
					SimpleNode top;
					try {
						top = tempParse.CompilationUnit();
					} catch (ParseException pe) {
						top = null;
					}
					if (top != null) {
						SimpleNode script = findNodeType(top, curr.getId());
						if (script == null)
							script = findNodeType(top, 108);
						if (script.getId() == 107)
							statements = (SimpleNode) script.jjtGetChild(1);
						else
							curr = script;
						eos = (SimpleNode) script.jjtGetChild(0);
						eosComments = eos.toString().trim();
						fields = new CommentDecoder(eos);
					}
				}
			}

			// Standalone (id 109) scripts are written with embedded=false; all others are
			// embedded=true.
			String embedded = "embedded=";
			if (curr.getId() == 109) {
				embedded +=Boolean.FALSE.toString();
			} else {
				embedded +=Boolean.TRUE.toString();
			}
			String addProps = fields.getProperties();
			if (Util.isEmpty(addProps)) {
				addProps = "";
			}
			Properties props = getProps(processLine(productProperty
					+ "objtype" + "=" + "component" + "; "
					+ "comptype" + "=" + "script" + "; " + embedded + ";" + id
					+ addProps + ";" + "label" + "=" + compName), 0);

			String scriptTopComments = fields.getTopComments();
			fields.addCCD(props);
			Component comp = createComponent(props);
			if (!(curr.getId() == 109)) {
				Statement statement = new Statement(comp.getProperties());
				rule.addStatement(statement);
				// For id 107, each statement's text is copied as a script line after the top
				// comments.
				if (curr.getId() == 107) {
					if (statements == null)
						statements = (SimpleNode) curr.jjtGetChild(1);
					comp.addLine(scriptTopComments);
					for (int i = 0; i < (statements.jjtGetNumChildren()); i++) {
						SimpleNode child = (SimpleNode) statements.jjtGetChild(i);
						comp.addLine(child.toString());
					}

				} else if (curr.getId() == 108) {
					// For id 108, the raw token text after the header node is copied up to the
					// block's last token. Each token's special tokens are included, and tokens of
					// kind 1 are skipped.
					comp.addLine(scriptTopComments);
					// copy the tokens after the header, with their special
					// tokens, up to the end of the block
					Token currToken = ((SimpleNode) curr.jjtGetChild(0)).last_token.next;
					StringBuilder curString = new StringBuilder();

					while (currToken != null) {
						if (currToken.kind != 1) {
							if (currToken.specialToken != null) {
								StringBuilder specString = new StringBuilder();
								Token specToken = currToken.specialToken;
								while (specToken != null) {
									// Special tokens are chained backwards from the token, so each
									// is inserted at the front to restore the source order.
									specString.insert(0, specToken.image);
									specToken = specToken.specialToken;
								}
								curString.append(specString);
							}
							curString.append(currToken.image);
						}

						// The walk stops when the next token is the block's last token, so that
						// last token is never copied.
						if (currToken.next == curr.last_token)
							currToken = null;
						else
							currToken = currToken.next;

					}

					comp.addLine(curString.toString());
				}
			} else {

				if (!Util.isEmpty(scriptTopComments)) {
					comp.addLine(scriptTopComments);
				}
				// Children from index 1 onward become script lines; child 0 is the
				// end-of-statement node already decoded.
				for (int i = 1; i < (curr.jjtGetNumChildren()); i++) {
					comp.addLine(curr.jjtGetChild(i).toString());
				}

			}
			break;
		}
		// Template reference, read from a "%Template" comment line and resolved to an id and an
		// optional prompts XML. An unresolved id throws ObjectNotExistsException, and without the
		// comment nothing is written.
		case 110: {
			// template reference
			String currComm = curr.toStringWithComments();
			final String macro_Prefix = "%Template";
			int mac_start = currComm.indexOf(macro_Prefix);
			String tpromptXML = null;
			if (mac_start >= 0) {
				String macro = currComm.substring(mac_start, currComm
						.indexOf("\n", mac_start));
				String[] macroInfo = Import.getTemplateInfo(macro,
						(IMacroResolver) fixer);
				String id = null;
				if ((macroInfo != null) && (macroInfo.length > 0)) {
					id = macroInfo[0];
					if (macroInfo.length > 1) {
						tpromptXML = macroInfo[1];
					}
				}
				if (id == null)
					throw new ObjectNotExistsException(0,
							("can't revolve template " + macro));
				SimpleNode eos = (SimpleNode) curr.jjtGetChild(0);
				CommentDecoder comdec = new CommentDecoder(eos);
				String caption = comdec.getCaption();
				String compName = comdec.getName();
				Properties props = getProps(processLine(productProperty
						+ "objtype" + "=" + "Template" + "; " + "label"
						+ "=" + compName + "; " + "id" + "=" + id + ";" + caption), 0);
				// With prompts, a template statement carries the prompts XML. Without prompts, the
				// children are walked instead and no template statement is written.
				if (tpromptXML != null) {
					Statement statement = new Statement(props);
					rule.addStatement(statement);
					TemplateRef templateRef = statement.getTempRef();
					templateRef.setPromptsAsXML(tpromptXML);
				} else {
					/*
					 * recursively add children
					 */
					for (int i = 0; i < (curr.jjtGetNumChildren()); i++) {
						SimpleNode child = (SimpleNode) curr.jjtGetChild(i);
						BuildLine(rule, child);
					}
				}
			}

			break;
		}
		// Rule reference, written only when the node comments contain an ID marker; the name and
		// caption come from the same comments.
		case 998:{
			String currComments=curr.getComments();
			CommentDecoder comdec = new CommentDecoder(curr);
			String caption=comdec.getCaption();
			String id=comdec.getId();
			String compName=comdec.getName();
			int pos=currComments.indexOf(CommentDecoder.idComment);
			if(pos>=0){
				Properties props = getProps(processLine(productProperty
						+ "objtype" + "=" + "rule" + "; " + "label"
						+ "=" + compName + "; " + "id" + "=" + id + ";" + "caption"+ "=" + caption + ";"), 0);
				Statement statement = new Statement(props);
				rule.addStatement(statement);
			}
			
			break;
		}
		// Any other node id is transparent: its children are built with the resolved rule as
		// parent.
		default: {
			for (int i = 0; i < (curr.jjtGetNumChildren()); i++) {
				BuildLine(rule, (SimpleNode) curr.jjtGetChild(i));
			}
			break;
		}
		}

		return retval;
	}

	/**
	 * Finds the dimension an item read refers to, from the first id 83 node. A simple name is
	 * returned as is, with "data" in any case mapped to "<data>". A Custom(...) call returns its
	 * cleaned argument list. Anything else returns "".
	 */
	private String findDUitemDim(SimpleNode source) {
		SimpleNode dotOP = findNodeType(source, 83);
		if ((dotOP != null) && (dotOP.jjtGetNumChildren() > 0)) {
			SimpleNode child = (SimpleNode) dotOP.jjtGetChild(0);
			if (child.getId() == 68) {
				String name = dotOP.jjtGetChild(0).toString().trim();
				if (name.equalsIgnoreCase("data")) {
					return "<data>";
				} else {
					return name;

				}
			} else if (child.getId() == 86) {
				SimpleNode name = (SimpleNode) child.jjtGetChild(0);
				SimpleNode arglist = (SimpleNode) child.jjtGetChild(1);
				if (name.toString().trim().equalsIgnoreCase("Custom")) {
					return cleanExpression(arglist);
				}
			}
		}

		return "";
	}

	/**
	 * Reads per-dimension comments from quoted lines of the form "'X: text", where X is resolved
	 * through the fixer. Lines without ':' continue the previous dimension without their quote.
	 * Lines with ':' whose prefix does not resolve are appended whole. For example "'X: first"
	 * then "'more" gives {long(X): "first\nmore"}. Lines with the datarange marker are ignored.
	 */
	private CHashMap<String, String> splitDataRangeEOS(SimpleNode dataRangeEOS2) {
		CHashMap<String,String> retval=new CHashMap<String,String>();
		if(dataRangeEOS2==null)return retval;
		String lastDim="";
		String currComments=dataRangeEOS2.toString();
		currComments=currComments.replace('\r', '\n');
		String commentLines[]=currComments.split("\n");
		for(int i=0;i<commentLines.length;i++){
			if(commentLines[i].trim().startsWith("'")){
				if(commentLines[i].indexOf(":")>=0){
					if(commentLines[i].indexOf(CommentDecoder.dataRangeComment)<0){
						
						String shortdim=commentLines[i].substring(commentLines[i].indexOf("'")+1,commentLines[i].indexOf(":"));
						String dim=fixer.getDimensionForShortDim(shortdim);
						if(!Util.isEmpty(dim)){
							retval.put(dim,commentLines[i].substring(commentLines[i].indexOf(":")+1).trim());
							lastDim=dim;
						}else{
							if(!Util.isEmpty(lastDim)){
								retval.put(lastDim,retval.get(lastDim)+"\n"+commentLines[i]);
							}
						}
					}
				}else{
					if(!Util.isEmpty(lastDim)){
						retval.put(lastDim,retval.get(lastDim)+"\n"+commentLines[i].substring(commentLines[i].indexOf("'")+1));
					}
				}
			}
		}
		return retval;
	}

	/**
	 * Turns commented-out code back into code by cutting everything up to the "'* disabled *"
	 * marker, case-insensitively, on lines that start with it. For example "'* Disabled *x = 1"
	 * becomes "x = 1". Splitting on runs of line breaks also drops blank lines.
	 */
	private StringBuilder cleanDisabled(SimpleNode curr) {
		String disabledComment = "'* disabled *";
		String currText = curr.toString();
		String lines[] = currText.split("[\\r\\n]+");
		StringBuilder a = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].toLowerCase().trim().startsWith(disabledComment)) {
				lines[i] = lines[i].substring(lines[i].toLowerCase().indexOf(
						disabledComment)
						+ disabledComment.length());
			}
			a.append(lines[i]);
			a.append("\n");
		}
		return a;

	}

	/**
	 * Splits the cleaned selector on dots outside braces. For example "A#Sales.C1{a.b}" gives
	 * ["A#Sales", "C1{a.b}"]. A text with no dot gives itself, an empty text gives [""], and a
	 * trailing dot gives a final "".
	 */
	private String[] splitDataRangeSource(SimpleNode expression) {
		String pov = cleanExpression(expression, false);
		int i;
		int start = 0;
		boolean inBrace = false;
		ArrayList<String> elems = new ArrayList<String>();
		for (i = 0; i < pov.length(); i++) {
			switch (pov.charAt(i)) {
			case '.':
				if (!inBrace) {
					elems.add(pov.substring(start, i));
					start = i + 1;
				}
				break;
			case '{':
				inBrace = true;
				break;
			case '}':
				inBrace = false;
				break;
			default:
				break;
			}
		}
		if (elems.size() == 0 && pov.length() > 0) {
			elems.add(pov);
		} else if (start <= (pov.length())) {
			elems.add(pov.substring(start));
		}
		return elems.toArray(new String[0]);
	}

	/*
	 * utilities/helper methods
	 */
	private static void checkDotOps(SimpleNode expr,
			CHashMap<String,Core> rules, String app, HashSet<String> curvars,
			IFixResolver fixer) {
		if (expr.getId() == 82) {
			SimpleNode[] dotOps = null; 
					
			if (expr.jjtGetNumChildren() > 1) {
				SimpleNode unarOp = (SimpleNode) expr.jjtGetChild(0);
				if (getID(unarOp.jjtGetChild(0)) == 85) {
					SimpleNode expTerminal = (SimpleNode) unarOp.jjtGetChild(0);
					if (getID(expTerminal.jjtGetChild(0)) == 68) {
						SimpleNode name = (SimpleNode) expTerminal.jjtGetChild(0);
						// The "hs" image becomes "@" and the following token's image is emptied,
						// so "HS.Foo" prints as "@Foo".
						if (name.first_token.image.equalsIgnoreCase("hs")&&name.first_token.next.kind == 140) {
							name.first_token.image = "@";
							name.first_token.next.image="";
							name.first_token.kind = 140;
						}
					} else {
						checkDotOps((SimpleNode) expTerminal.jjtGetChild(0), rules,
								app, curvars, fixer);
					}
				} else {
					checkDotOps((SimpleNode) unarOp.jjtGetChild(0), rules,
							app, curvars, fixer);
				}
				/*
				 * Do dotOps
				 */
				dotOps=new SimpleNode[expr.jjtGetNumChildren()-1];
				for(int i=1;i<expr.jjtGetNumChildren();i++){
					SimpleNode dotOp=(SimpleNode)expr.jjtGetChild(i);
					dotOps[i-1]=dotOp;
					
					if (getID(dotOp.jjtGetChild(0)) == 86) {
						SimpleNode func = (SimpleNode) dotOp.jjtGetChild(0);
						SimpleNode funcName=(SimpleNode)func.jjtGetChild(0);
						// Custom(x) followed by another call is merged by relinking tokens. The
						// Custom parentheses print empty, and its arguments are threaded in front
						// of the next call's arguments with an inserted comma, so Custom(x).Top(y)
						// prints roughly as Custom.Top(x,y).
						if (funcName.first_token.image.equalsIgnoreCase("custom")&&func.jjtGetNumChildren()>1) {
							/*
							 * if the following operation is a function call, re-link the
							 * tokens so its arguments are preceded by the Custom arguments
							 */
							SimpleNode argList = (SimpleNode) func.jjtGetChild(1);
							checkDotOps(argList, rules,
									app, curvars, fixer);
							if(i+1<expr.jjtGetNumChildren()){
								SimpleNode nextDotOp=(SimpleNode) expr.jjtGetChild(i+1);
								if(getID(nextDotOp.jjtGetChild(0)) == 86){
									SimpleNode nextFunc=(SimpleNode)nextDotOp.jjtGetChild(0);
									if(nextFunc.jjtGetNumChildren()>1){
										SimpleNode nextArgList=(SimpleNode)nextFunc.jjtGetChild(1);
										checkDotOps(nextArgList, rules,
												app, curvars, fixer);
										funcName.last_token.next.image="";
										func.last_token.image="";
										funcName.last_token.next.next=func.last_token;									
										SimpleNode nextFuncName=(SimpleNode)nextFunc.jjtGetChild(0);
										if(nextArgList.jjtGetNumChildren()==0){
											nextFuncName.last_token.next.next=argList.first_token;
											argList.last_token.next=nextArgList.last_token;
										}else{
											nextFuncName.last_token.next.next=argList.first_token;
											argList.last_token.next=new Token(138,",");
											argList.last_token.next.next=nextArgList.first_token;
										}
									}
								}
							}
						}else{
							checkDotOps((SimpleNode)dotOp.jjtGetChild(0), rules,
									app, curvars, fixer);
						}

					}
				}
			}else if (expr.jjtGetNumChildren() == 1) {	
				checkDotOps((SimpleNode) expr.jjtGetChild(0), rules,
						app, curvars, fixer);
				return;
			}
		} else if (expr.getId() == 86) {
			String name = ((Object)expr.jjtGetChild(0)).toString();
			// Rules are looked up by "app/name" in lower case.
			String key = app + "/" + name.toLowerCase().trim();
			if (rules.get(key) != null) {
				// converting a rule call, add @
				if (name.trim().equals(expr.first_token.image)) {
					expr.first_token.image = "@" + name.trim();
					expr.first_token.kind = 140;
				}
			} else {
				if ((((SimpleNode) expr.jjtGetChild(0)).getId() == 68)) {
					SimpleNode child = (SimpleNode) expr.jjtGetChild(0);
					if (((SimpleNode) expr.jjtGetParent()).getId() == 85) {
						if (child.first_token.image.trim().equalsIgnoreCase(
								"round")
								|| child.first_token.image.trim()
										.equalsIgnoreCase("exp")) {
							child.first_token.image = "@VB"
									+ name.trim();
						} else if ((curvars.contains(name.trim()) || ((fixer != null) && (fixer instanceof IVariableResolver) && ((IVariableResolver) fixer)
								.variableInScope(name.trim())))) {
							// a variable, not a function
							child.first_token.image = "{"
									+ name.trim();
							child.first_token.kind = 140;
							// A call on a local variable is really an array access, so the whole
							// call text is wrapped in braces, for example v(1) becomes {v(1)}.
							expr.last_token.image = expr.last_token.image
									+ "}";
							expr.setId(69);
						} else {
							child.first_token.image = "@"
									+ name.trim();
							child.first_token.kind = 140;
							System.out.print(name);
						}
					}
				} else {
					checkDotOps((SimpleNode) expr.jjtGetChild(0), rules,
							app, curvars, fixer);
				}
			}

			SimpleNode arglist = (SimpleNode) expr.jjtGetChild(1);
			System.out.println("referencing functions in func " + name);
			for (int i = 0; i < arglist.jjtGetNumChildren(); i++) {
				SimpleNode child = (SimpleNode) arglist.jjtGetChild(i);
				if ((child).getId() == 63
						&& child.toString().trim().equalsIgnoreCase("bLog")) {
					// The token chain is searched from the call's first token for the token just
					// before the argument. Relinking past the argument makes it vanish from the
					// printed text. For an id 63 argument followed by an id 62 node, that node's
					// first token is skipped as well.
					Token prev = null;
					Token curr = expr.first_token;
					while (curr != null) {

						if (curr == child.first_token) {
							break;
						}
						prev = curr;
						curr = curr.next;
					}
					if ((curr != null) && (prev != null)) {

						// remove bLog Param
						prev.next = child.last_token.next;
						if (i + 1 < arglist.jjtGetNumChildren()) {
							SimpleNode nextchild = (SimpleNode) arglist
									.jjtGetChild(i + 1);
							if (nextchild.getId() == 62) {
								prev.next = nextchild.first_token.next;
								nextchild.first_token = prev.next;
							}
						}
					}
				} else if (child.getId() == 62) {
					if ((child.jjtGetNumChildren() > 0)
							&& (child.jjtGetChild(0).toString().trim()
									.equalsIgnoreCase("bLog"))) {
						Token prev = null;
						Token curr = expr.first_token;
						while (curr != null) {
							if (curr == child.first_token) {
								break;

							}
							prev = curr;
							curr = curr.next;
						}
						if ((curr != null) && (prev != null)) {
							// remove bLog Param
							prev.next = child.last_token.next;
						}
					}
				}
				checkDotOps(child, rules, app, curvars, fixer);
			}
		} else {
			for (int i = 0; i < expr.jjtGetNumChildren(); i++) {
				checkDotOps((SimpleNode) expr.jjtGetChild(i), rules, app,
						curvars, fixer);
			}
		}

	}

	/**
	 * Returns 0 for a node that is not a SimpleNode, so id checks on foreign nodes simply fail.
	 */
	private static int getID(Node node) {
		if (node instanceof SimpleNode) {
			return ((SimpleNode) node).getId();
		} else
			return 0;
	}

	/*
	 * returns the expression as a hs language expression with quotes
	 * stripped where possible
	 */
	private String cleanExpression(SimpleNode expr, boolean quotedelim) {
		// The flag is passed on as cleanShortStrings, while quoteDelim stays false.
		return cleanExpression(expr,  rules, app, false, quotedelim, currVars,fixer,false);
	}

	private String cleanExpression(SimpleNode expr) {
		return cleanExpression(expr,  rules, app, false, true, currVars,fixer,false);
	}
	/**
	 * Same cleaning, but string literals keep their quotes.
	 */
	private String cleanExpressionLeaveQuotes(SimpleNode expr) {
		return cleanExpression(expr,  rules, app, false, true, currVars,fixer,true);
	}
	/**
	 * Runs checkDotOps, then concatenates token images from the first to the last token inclusive,
	 * each preceded by its special tokens in source order. String literals keep their quotes when
	 * quoteStrings is set, when the content is numeric or when it is blank. Otherwise quotes are
	 * stripped when the literal is longer than 3 characters and quoteDelim is off or it holds no
	 * delimiter, or when cleanShortStrings is set and it is longer than 2. With cleanShortStrings
	 * off, "x" stays quoted and "A#Sales" loses its quotes.
	 */
	public static String cleanExpression(SimpleNode expr,
			CHashMap<String,Core> rules, String app, boolean quoteDelim,
			boolean cleanShortStrings, HashSet<String> curvars
			, IFixResolver fixer,boolean quoteStrings) {
		checkDotOps(expr, rules, app, curvars, fixer);
		StringBuilder buff = new StringBuilder();
		Token prevTok;
		Token curr = expr.first_token;
		prevTok = curr;
		while (curr != null) {
			// get special tokens
			StringBuilder specbuff = new StringBuilder();
			Token special = curr.specialToken;
			while (special != null) {
				specbuff.insert(0, special.image);
				special = special.specialToken;
			}
			buff.append(specbuff);
			if (curr.kind == 32) {
				if(quoteStrings){
					buff.append(curr.image);
				}else  if(isNumeric(curr.image)){
					// leave numeric strings as is
					buff.append(curr.image);
				}else if(curr.image.substring(1, curr.image.length()-1).trim().length()==0){
					/*
					 * leave empty strings as is
					 */
					buff.append(curr.image);					
				}else if ((curr.image.length() > 3 && (!quoteDelim || !containsDelims(curr.image)))
						|| (cleanShortStrings && curr.image.length() > 2)) {
					// strip the quotes where they are not needed
					buff.append(curr.image.substring(1, curr.image
							.length() - 1));
					
				} else {
					buff.append(curr.image);
				}
			} else if(curr.kind == 125 
					&& (prevTok.kind != 140)
					&& vbKeywords.get(curr.image.trim())==null ) {
				
				buff.append("{"+curr.image+"}");				
			}else if (curr.kind == 156) {
				// skip the comment
				curr.image = "";
			} else {
				buff.append(curr.image);
			}
			if (curr == expr.last_token) {
				break;
			}
			prevTok = curr;
			curr = curr.next;
		}
		return buff.toString().trim();
	}

	/**
	 * Expects a quoted image. The text between the first and last characters is tried as a double,
	 * for example "12.5" gives true. Then the whole image is tried as an int; otherwise the result
	 * is false.
	 */
	private static boolean isNumeric(String image) {
		String num = image.substring(1, image.length()-1);
		try{
			Double.parseDouble(num);
			return true;
		}catch(NumberFormatException e){
			// not a quoted number
		}
		try{
			Integer.parseInt(image);
			return true;
		}catch(NumberFormatException e){
			// not a number
		}
		return false;
	}

	/**
	 * Depth-first, pre-order search that checks the node itself first. It returns the first match
	 * or null.
	 */
	private SimpleNode findNodeType(SimpleNode node, int id) {
		if (node.getId() == id) {
			return node;
		}
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			SimpleNode child = (SimpleNode) node.jjtGetChild(i);
			SimpleNode retval = findNodeType(child, id);
			if (retval != null) {
				return retval;
			}
		}
		return null;
	}

	/*
	 * Script/add to script calls
	 */
	private void AddToScript(SimpleNode curr, Rule rule) {
		AddToScript(curr.toString(), rule);
	}

	/**
	 * Consecutive script lines share one script component. A line arriving in rule mode or in a
	 * formula component starts a new embedded script component, labelled innercompN and referenced
	 * from the rule, and makes it current.
	 */
	private void AddToScript(String line, Rule rule) {
		if (currentType == TYPE_COMPONENT) {
			if (((Component) currentObj).isScript()) {
				((Component) currentObj).addLine(line);
			} else {
				// create new Component
				compnum++;
				Component comp = createComponent(productProperty
						+ "objtype" + "=" + "component" + "; "
						+ "comptype" + "=" + "script" + "; " + "embedded" + "=true; " + "label" + "="
						+ "innercomp" + compnum);
				comp.addLine(line);

				Properties props = getProps(processLine(productProperty
						+ "objtype" + "=" + "component" + "; "
						+ "label" + "=" + "innercomp" + compnum), 0);
				Statement statement = new Statement(props);
				rule.addStatement(statement);
				currentObj = comp;
				currentType = TYPE_COMPONENT;
			}
		} else {
			// create new Component
			compnum++;
			Component comp = createComponent(productProperty
					+ "objtype" + "=" + "component" + "; " + "comptype"
					+ "=" + "script" + "; " + "embedded" + "=true; " + "label" + "="
					+ "innercomp" + compnum);
			comp.addLine(line);
			Properties props = getProps(processLine(productProperty
					+ "objtype" + "=" + "component" + "; " + "label"
					+ "=" + "innercomp" + compnum), 0);
			Statement statement = new Statement(props);
			rule.addStatement(statement);
			currentObj = comp;
			currentType = TYPE_COMPONENT;
		}
	}

	/**
	 * Uses the nodes' raw text without cleaning; a null side becomes an empty string.
	 */
	private void addAssignment(Rule rule, SimpleNode dest, SimpleNode source,
			boolean newBlockCond, String comments) {
		String DestS;
		String sourceS;
		if (dest == null) {
			DestS = "";
		} else {
			DestS = dest.toString().trim();
		}
		if (source == null) {
			sourceS = "";
		} else {
			sourceS = source.toString().trim();
		}
		addAssignment(rule, DestS, sourceS, newBlockCond, comments);
	}

	private void addAssignment(Rule rule, String DestS, String sourceS,
			boolean newBlockCond, String comments) {
		DestS = (DestS == null ? "" : DestS);
		sourceS = (sourceS == null ? "" : sourceS);
		String cleanedName = "{" + rule.getProperty("label") + "}";

		if (DestS.trim().equals(cleanedName)) {
			DestS = "@" + "Function";
		}
		if (currentType == TYPE_RULE||((Component)currentObj).isScript()) {
			// create a new component
			compnum++;
			Component comp = createComponent(productProperty
							+"objtype"  + "=" + "component" + "; "
							+ "comptype" + "=" + "formula" + "; " + "label"
							+ "=" + "innercomp" + compnum
							);
			Properties props = getProps(processLine(productProperty
					+ "objtype" + "=" + "component" + "; "
					+ "label" + "=" + "innercomp" + compnum), 0);
			Statement statement = new Statement(props);
			rule.addStatement(statement);
			currentObj = comp;
			currentType = TYPE_COMPONENT;
			addLine("blockcondition= ");
			newBlockCond = false;
		}
		// In the current formula component, a requested new block gets its own empty
		// blockcondition line.
		comments = CommentDecoder.cleanComments(comments);
		if (newBlockCond) {
			addLine("blockcondition= ");
		}
		// A source containing ';' is passed as ready-made fields so the split does not cut it. For
		// example, dest "{x}" and source "1" become "dest={x}; source=1; comment=".
		if(sourceS.indexOf(';')>=0){
			addLine(new String[] { "dest=" + DestS.trim(),
					"source=" + sourceS.trim(),
					"comment=" +comments });
		}else {
			addLine("dest=" + DestS.trim() +"; "+ "source"
					+ "=" + sourceS.trim() + "; " + "comment"
					+ "=" + comments);
		}
	}

	static Pattern cleanPat = Pattern.compile("\\s+");

	/**
	 * Collapses every whitespace run to one space after trimming, so "1 +\n  2" becomes "1 + 2".
	 */
	static String cleanWhitespace(String str) {
		return cleanPat.matcher(str.trim()).replaceAll(" ");
	}

	/*
	 * tests to see if this is a candidate to become a formula component
	 */
	private boolean canBeFormulaCompElseIfTests(SimpleNode elseIFs) {
		SimpleNode child;
		boolean retval = true;
		for (int i = 0; i < elseIFs.jjtGetNumChildren(); i++) {
			child = (SimpleNode) elseIFs.jjtGetChild(i);
			SimpleNode statements = (SimpleNode) child.jjtGetChild(2);
			retval = canBeFormulaComp(statements, 1);
			if (!retval) {
				return false;
			}
		}
		return retval;
	}

	/**
	 * Decides whether statements can be written inside a formula component. Any statement found at
	 * a depth above 1 fails. Containers with ids 11, 23 and 47 are checked at the same depth, the
	 * listed statement ids pass, and If statements (id 45) recurse. For example, an If inside an
	 * If inside a block puts the inner bodies at depth 2 and fails.
	 */
	private boolean canBeFormulaComp(SimpleNode start, int depth) {
		for (int i = 0; i < start.jjtGetNumChildren(); i++) {
			if(depth>1)return false;
			SimpleNode curr = (SimpleNode) start.jjtGetChild(i);
			int id = curr.getId();

			if ((id == 11)
					|| (id == 23)
					|| (curr.getId() == 47)) {
				if (!canBeFormulaComp(curr, depth)) {
					return false;
				}
				continue;
			}
			if (id != 71 && id != 28 && id != 27 && id != 31 && id != 38
					&& id != 97 && id != 96 && id != 26) {
				if (id != 45) {
					return false;
				}
				SimpleNode test;
				SimpleNode thenBlock = null;
				SimpleNode elseBlock = null;
				SimpleNode elseIFs = null;

				test = (SimpleNode) curr.jjtGetChild(0);
				boolean newBlockCond = false;

				if (curr.jjtGetNumChildren() > 2) {
					SimpleNode multiLineIF = (SimpleNode) curr
							.jjtGetChild(2);
					String condComment = curr.jjtGetChild(1).toString();

					newBlockCond = condComment.indexOf(CommentDecoder.newblockcond) >= 0;
					thenBlock = (SimpleNode) multiLineIF.jjtGetChild(0);
					elseIFs = (SimpleNode) multiLineIF.jjtGetChild(1);
					if (multiLineIF.jjtGetNumChildren() > 2) {
						elseBlock = (SimpleNode) multiLineIF.jjtGetChild(3);
					}
				} else {

					SimpleNode inlineIf = (SimpleNode) curr.jjtGetChild(1);
					if (inlineIf.jjtGetNumChildren() > 0) {
						thenBlock = new SimpleNode(23);
					}
				}
				// determine if the entire IF statement is a formula component
				boolean canBEComp = true;
				if ((elseBlock != null)
						&& (elseBlock.jjtGetNumChildren() > 0)) {
					canBEComp = canBEComp && canBeFormulaComp(elseBlock, depth+1);

				}
				if ((thenBlock != null)
						&& (thenBlock.jjtGetNumChildren() > 0)) {
					// A NEWBLOCKCOND "1 = 1" If only opens a block, so its body does not add a
					// level.
					if (newBlockCond && test.toString().trim().equals("1 = 1")) {
						canBEComp = canBEComp && canBeFormulaComp(thenBlock,depth);
					}else {
						canBEComp = canBEComp && canBeFormulaComp(thenBlock,depth+1);
					}
				}
				if ((elseIFs != null)
						&& (elseIFs.jjtGetNumChildren() > 0)) {
					canBEComp = canBEComp
							&& canBeFormulaCompElseIfTests(elseIFs);
				}
				if (!canBEComp) {
					return false;
				}

			}
		}
		return true;
	}


	/*
	 * check whether the proclevel variable is an array, if so add it to the
	 * curVars list
	 */
	private void checkForArrayDim(SimpleNode procLvlDecl) {
		for (int i = 1; i < procLvlDecl.jjtGetNumChildren(); i++) {
			SimpleNode varDecl = (SimpleNode) procLvlDecl.jjtGetChild(i);
			SimpleNode varName = (SimpleNode) varDecl.jjtGetChild(0);
			if(varDecl.jjtGetNumChildren() > 1){
				if (((SimpleNode) varDecl.jjtGetChild(1)).getId() == 36) {
					currVars.add(varName.toString().trim());
				}
			}
		}
	}

	/**
	 * search strings for delimiter characters such as space, dot or operators
	 */
	private static boolean containsDelims(String value) {
		if (value.indexOf(' ') >= 0)
			return true;
		if (value.indexOf('.') >= 0)
			return true;
		if (value.indexOf(',') >= 0)
			return true;
		if (value.indexOf('\\') >= 0)
			return true;
		if (value.indexOf('/') >= 0)
			return true;
		if (value.indexOf('*') >= 0)
			return true;
		if (value.indexOf('+') >= 0)
			return true;
		if (value.indexOf('-') >= 0)
			return true;
		if (value.indexOf('=') >= 0)
			return true;
		return false;
	}

	/*
	 * Internal classes
	 */
	public static class CustomFuncConv
			extends
				FuncConv {

		public CustomFuncConv(String oldName, String newName, int destParm,
				int[] newPramList, boolean expressionSplit) {
			super(oldName,newName,destParm,newPramList,expressionSplit);
		}
}

	/**
	 * One conversion rule from a library call to @ function text. getDest picks the destination
	 * and getSource rebuilds the call.
	 */
	public static class FuncConv {
		String oldName;
		String newName;
		int destParm; // The Parameter to use for the dest, 0 based indexed,
		// use -1 to use source
		int[] newPramList; // list of new parameter order, 0 based
		// expressionSplit indicates if on reformat the code should be
		// split on the first '='
		boolean expressionSplit;

		/**
		 * used to add code to convert an addin function call to an @ function
		 * 
		 * @param oldName
		 *            name of the old function
		 * @param newName
		 *            name of the new function
		 * @param destParm
		 *            the index of the destination parameter, -1 if no
		 *            destination used (ie for report member selection)
		 * @param newPramList
		 *            list of the parameters to use in the switch. Set to null
		 *            to use old list, set to empty list to use no parameters
		 * @param expressionSplit
		 *            any cleaned expression will be wrapped in parentheses (with
		 *            optional function call) and split on the first =, the new
		 *            function call will be applied, destParm will be ignored
		 * 
		 */
		public FuncConv(String oldName, String newName, int destParm,
				int[] newPramList, boolean expressionSplit) {
			this.oldName = oldName;
			this.newName = newName;
			this.destParm = destParm;
			this.newPramList = newPramList;
			this.expressionSplit = expressionSplit;
		}

		public static FuncConv[] defined = { new FuncConv("HS.ABSExp",
				"@ABSExp", 0, null, true),
				new FuncConv("HS.Alloc", "@Alloc", 1, new int[]{0, 2, 3, 4},
						false),
				new FuncConv("HS.Clear", "@Clear", 0, new int[]{}, false),
				new FuncConv("HS.Con", "@Con", 0, new int[]{1, 2}, false),
				new FuncConv("HS.Dynamic", "@Dynamic", 0, null, true),
				new FuncConv("HS.Exp", "", 0, null, true),
				new FuncConv("HS.ImpactStatus", "@ImpactStatus", 0,
						new int[]{}, false),
				new FuncConv("HS.Input", "@Input", 0, new int[]{}, false),
				new FuncConv("HS.NoInput", "@NoInput", 0, new int[]{}, false),
				new FuncConv("HS.Round", "@Round", 0, new int[]{}, false),
				new FuncConv("HS.SetDataWithPOV", "@SetDataWithPOV", 0,
						new int[]{1, 2}, false),
				new FuncConv("HS.SetData", "@SetData", 99, null, false),
				new FuncConv("HS.DefaultTranslate", "@DefaultTranslate", 99,
						null, false),
				new FuncConv("HS.SupportsTran", "@SupportsTran", 0,
						new int[]{}, false),
				new FuncConv("HS.Trans", "@Trans", 0, new int[]{1, 2, 3}, false),
				new CustomFuncConv("HS.TransPeriodic", "@TransPeriodic", 0,
						new int[]{1, 2, 3}, false),
				new FuncConv("HS.Custom", "@Custom", 0, new int[]{1, 2, 3},
						false),
				new FuncConv("HS.GetCustomLabelArray", "@GetCustomLabelArray",
						-1, null, false) };

		/*
		 * return the HS language destination based on the internal values of
		 * the class
		 */
		public String getDest(SimpleNode argList,
				CHashMap<String,Core> rules, String app, HashSet<String> curvars,
				IFixResolver fixer) {
			// expressionSplit takes the text before the first '=' of the first argument. For
			// example "A#Sales = A#X * 2" gives "A#Sales " untrimmed, and no '=' gives null. A
			// negative destParm returns the formatted call from getSource.
			if (argList == null)
				return null;

			if (destParm < 0) {
				return getSource(argList, false, rules, app, curvars, fixer);
			}
			if (expressionSplit) {
				String expression = cleanExpression((SimpleNode) argList
						.jjtGetChild(0), rules, app, true, true, curvars,
						fixer,false);
				int equals = expression.indexOf('=');
				if (equals > 0) {
					return expression.substring(0, equals);
				} else {
					return null;
				}
			}
			// Otherwise the argument at destParm is cleaned. An id 62 wrapper is unwrapped, and an
			// empty wrapper or a missing argument gives null.
			if (destParm < argList.jjtGetNumChildren()) {

				SimpleNode dest = (SimpleNode) argList.jjtGetChild(destParm);
				if (dest.getId() == 62) {
					if (dest.jjtGetNumChildren() > 0)
						return cleanExpression((SimpleNode) dest
								.jjtGetChild(0),rules, app, false,true, curvars, fixer,false);
				} else {
					return cleanExpression(dest, rules, app, false, true,
							curvars, fixer,false);
				}
			}
			return null;
		}

		/*
		 * return the code for the source
		 */
		public String getSource(SimpleNode arglist,
				CHashMap<String,Core> rules, String app, HashSet<String> curvars,
				IFixResolver fixer) {
			// The real source; it is null for conversions whose destParm is negative, since those
			// write their result as destination.
			return getSource(arglist, true, rules, app, curvars, fixer);
		}

		public String getSource(SimpleNode arglist, boolean forReal,
				CHashMap<String,Core> rules, String app, HashSet<String> curvars,
				IFixResolver fixer) {
			if (destParm < 0 && forReal)
				return null;
			if (arglist == null)
				return null;

			StringBuilder retVal = new StringBuilder(newName);

			// The split form writes the text after the first '=' inside "newName(...)", or without
			// parentheses when the name is empty. Without an '=' the whole expression is used.
			if (expressionSplit) {
				if (newName.length() > 0) {
					retVal.append('(');
				}
				String expression = cleanExpression((SimpleNode) arglist
						.jjtGetChild(0), rules, app, true, true, curvars,
						fixer,false);
				int equals = expression.indexOf('=');
				if (equals >= 0) {
					retVal.append(expression.substring(equals + 1));
				} else {
					retVal.append(expression);
				}
				if (newName.length() > 0) {
					retVal.append(')');
				}
				return retVal.toString();
			}
			// Arguments are cleaned in order and reordered by newPramList. If the first argument
			// has id 62, an extra empty slot comes first and shifts every index by one. For
			// example "HS.Con(a, b, c)" with {1, 2} gives "@Con(b, c)" for plain arguments. An
			// out-of-range index leaves an empty slot between the separators.
			if (newPramList != null) {
				ArrayList<String> tempList = new ArrayList<String>();
				/*
				 * add parameters
				 */
				for (int i = 0; i < arglist.jjtGetNumChildren(); i++) {
					SimpleNode argSpec = (SimpleNode) arglist.jjtGetChild(i);
					if (i==0&&argSpec.getId() == 62) {
						tempList.add("");
					} 
					if (argSpec.getId() == 62) {
						if (argSpec.jjtGetNumChildren() > 0) {
							tempList.add(cleanExpression((SimpleNode) argSpec
									.jjtGetChild(0), rules, app, false,
									true, curvars, fixer,false).trim());
						} else {
							tempList.add("");
						}
					} else {
						tempList.add(cleanExpression(argSpec, rules, app,
								false, true, curvars, fixer,false).trim());
					}
				}

				if (newPramList.length > 0) {

					retVal.append('(');
					for (int i = 0; i < newPramList.length; i++) {
						if (i != 0) {
							retVal.append(", ");
						}
						if (newPramList[i] < tempList.size()) {
							retVal.append(tempList.get(newPramList[i]));
						}
					}
					retVal.append(')');
				}

			} else {
				// With no list, every argument is copied, and ", " is written before each argument
				// whose id is not 63, the first included. An empty id 62 argument is written as
				// one space.
				retVal.append('(');
				// use list of parms from old call
				for (int i = 0; i < arglist.jjtGetNumChildren(); i++) {
					SimpleNode argSpec = (SimpleNode) arglist.jjtGetChild(i);
					if (argSpec.getId() != 63) {
						retVal.append(", ");
					}
					String arg;
					if (argSpec.getId() == 62) {
						if (argSpec.jjtGetNumChildren() > 0) {
							arg = cleanExpression((SimpleNode) argSpec
									.jjtGetChild(0), rules, app, false,
									true, curvars, fixer,false).trim();
						} else {
							arg = " ";
						}
					} else {
						arg = cleanExpression(argSpec, rules, app,
								false, true, curvars, fixer,false).trim();
					}
					retVal.append(arg);
				}

				retVal.append(')');

			}

			return retVal.toString();

		}

	}

	/**
	 * Splits node comments into labelled fields and free text. Free lines after a blank line are
	 * held back as top comments, to be pushed to the next comment or used as block comments.
	 */
	public static class CommentDecoder {

		public static final String captionComment = "'CAPTION:";
		public static final String idComment = "'ID:";
		public static final String nameComment = "'NAME:";
		public static final String propertiesComment = "'PROPERTIES:";
		public static final String descComment = "'DESCRIPTION:";
		public static final String newblockcond = "'NEWBLOCKCOND";
		public static final String RANGE_COMMENT = "'@Range(";
		private static final String mbrRangeComment = "'mbr_range_dim:";
		private static final String dataRangeComment = "'datarange";
		public static final String RefIDComment = "'REF_ID:";
		public static final String IngoreMessage = "GRAPHICAL CONVERSION IGNORE"; //Ignore comment
		public static final String logInfoComment = "'loginfo:";
		public static final String NEWLOOP = "'NEW_LOOP"; //New loop records
		/**
		 * A line containing any of these labels is left out of the free comment text.
		 */
		private final static String[] labels = { captionComment, idComment,
				nameComment, propertiesComment, descComment, newblockcond,
				logInfoComment, RANGE_COMMENT, mbrRangeComment, dataRangeComment, NEWLOOP
				,RefIDComment,IngoreMessage};
		String caption;
		String id;
		String name;
		String properties;
		String desc;
		String comments;
		/*
		 * comments at the top of a component and block comms that should be pushed to the next comment
		 */
		String topComments="";
		
		public String getCaption() {
			return caption;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return desc;
		}

		public String getProperties() {
			return properties;
		}
		public String getComments() {
			return comments;
		}

		/**
		 * Nodes with ids 97 and 96 are decoded from their full text including comments; other
		 * nodes from their attached comments only.
		 */
		public CommentDecoder(SimpleNode currNode) {
			if(currNode.getId()!=97&&currNode.getId()!=96)
				initDecoder(currNode.getComments());
			else
				initDecoder(currNode.toStringWithComments());
		}

		public CommentDecoder(String currComments) {
			initDecoder(currComments);
		}

		/**
		 * Each field is the rest of the line after the first occurrence of its label, untrimmed,
		 * so "'ID: 42" gives " 42". A leading quote is dropped from free lines. After a blank
		 * line, non-empty quoted lines go to topComments until a labelled line resets the state.
		 * Unquoted non-empty lines always go to comments.
		 */
		public void initDecoder(String currComments) {
			if (currComments.indexOf('\r') >= 0) {
				currComments = currComments.replace("\r\n", "\n");
			}

			caption = getField(currComments, captionComment);
			name = getField(currComments, nameComment);
			id = getField(currComments, idComment);
			properties = getField(currComments, propertiesComment);
			desc = getField(currComments, descComment);

			// process comments
			String commentLines[] = currComments.split("\n");
			StringBuilder comms = new StringBuilder();
			boolean blankFound=false;
			for (int i = 0; i < commentLines.length; i++) {
				// labeled lines are skipped, the rest go to the comment
				boolean labeled = false;
				for (int j = 0; j < labels.length; j++) {
					if (commentLines[i].indexOf(labels[j]) >= 0) {
						labeled = true;
						break;
					}
				}
				if (!labeled) {
					if (comms.length() > 0)
						comms.append('\n');
					String aComm="";
					if (commentLines[i].trim().startsWith("'")) {
						aComm = commentLines[i].trim().substring(1);
						if(aComm.trim().length()>0){
							if(blankFound){
								topComments+=aComm+"\n";
							}else
								comms.append(aComm);
						}else{
							blankFound=true;
						}
					} else if (commentLines[i].trim().length() > 0) {
						comms.append(commentLines[i]);
					}else{
						blankFound=true;
					}
				}else{
					blankFound=false;
				}
			}
			comments = comms.toString().trim();
		}

		/**
		 * Returns the top comments as quoted lines and clears them, so the text is handed out
		 * once. For example "a\nb\n" becomes "'a\n'b" once the trailing "\n'" is cut.
		 */
		public String getTopComments(){
			String temp="";
			if(topComments.trim().length()>0){
				temp="'"+topComments;
				temp=temp.replace("\n", "\n'");
				if(  temp.endsWith("\n'")){
					temp=temp.substring(0, temp.lastIndexOf("\n'"));
				}
				topComments="";
			}
			return temp;
		}
		/**
		 * Returns the raw top comments without clearing them.
		 */
		public String getTopCommentsAsBlockComm(){
			return topComments;
		}
		/**
		 * Returns the text after the label up to the next newline or the end, or null when the
		 * label is absent.
		 */
		private String getField(String currComments, String fieldLabel) {
			int pos = currComments.indexOf(fieldLabel);
			if (pos >= 0) {
				pos = pos + (fieldLabel.length());
				int crlf = currComments.indexOf("\n", pos);
				if (crlf >= 0) {
					return currComments.substring(pos, currComments.indexOf(
							"\n", pos));
				} else {
					return currComments.substring(pos);
				}
			}
			return null;
		}

		/**
		 * Splitting on runs of line breaks drops blank lines. Each line keeps only the text after
		 * its first quote, if any text follows, and then loses a leading "--". For example "  ' --
		 * note" becomes "note".
		 */
		static String cleanComments(String comments) {
			if (comments.indexOf('\r') >= 0) {
				comments.replace("\r\n", "\n");
			}
			String split[] = comments.split("[\\n\\r]+");
			StringBuilder retval = new StringBuilder();
			for (int i = 0; i < split.length; i++) {
				String curline = split[i].trim();
				int index = curline.indexOf("'");
				if (((index) >= 0) && ((index + 1) < curline.length())) {
					curline = curline.substring(index + 1);
				}
				if (curline.trim().startsWith("--")) {
					curline = curline.trim().substring(2).trim();
				}
				if (retval.length() > 0)
					retval.append("\n");
				retval.append(curline);
			}
			return retval.toString();
		}

		/**
		 * Prepends any held top comments to the comment once and clears them, then writes comment,
		 * desc and caption into props, replacing existing values. The caption is also copied to
		 * display_label.
		 */
		public void addCCD(Properties props) {
			if(! Util.isEmpty(topComments)){
				comments=topComments+comments;
				topComments="";
			}
			if (!Util.isEmpty(comments)) {
				props.setProperty("comment", comments);
			}
			if (!Util.isEmpty(desc)) {
				props.setProperty("desc", desc);
			}
			if (!Util.isEmpty(caption)) {
				props.setProperty("caption", caption);
				props.setProperty("display_label", caption);
			}
		}

	}
}
