/*
 * Converts a parsed calc script tree into repository objects (a rule or a template, plus
 * components and variables) and prints them as one XML document. importCalcScript or
 * importCalcScriptAsMacro first rewrites some tokens in the tree, then BuildLine walks the tree
 * recursively and switches on node ids. After that, writeXML assigns missing ids, lets each object
 * prepare its contents against the shared collections, and prints the collections section by
 * section. The walk keeps its state in fields: currentObj and currentType decide whether a node's
 * text goes into an open component or becomes a statement of the current rule, and compnum names
 * the generated innercompN components. Property lines are built as 'key=value;' strings that
 * processLine splits on ';' and getProps turns into Properties, so text placed in them cannot
 * carry a ';' of its own.
 */
package com.brinera.calcmgr.parser;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.importer.Component;
import com.brinera.calcmgr.importer.ConditionBlock;
import com.brinera.calcmgr.importer.Core;
import com.brinera.calcmgr.importer.Expression;
import com.brinera.calcmgr.importer.Rule;
import com.brinera.calcmgr.importer.Ruleset;
import com.brinera.calcmgr.importer.Statement;
import com.brinera.calcmgr.importer.Template;
import com.brinera.calcmgr.importer.TemplateRef;
import com.brinera.calcmgr.importer.Variable;
import com.brinera.calcmgr.interfaces.IFixResolver;
import com.brinera.calcmgr.interfaces.IMacroResolver;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse;
import com.brinera.calcmgr.plugin.essbase.calcscript.ParseException;
import com.brinera.calcmgr.plugin.essbase.calcscript.SimpleNode;
import com.brinera.calcmgr.plugin.essbase.calcscript.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * State is per instance and changes throughout a walk, so the public import methods are
 * synchronized: two imports on the same instance cannot interleave their updates to currentObj,
 * the collections and the counters.
 */
public class Import {

	/**
	 * Kind of object currentObj holds, either TYPE_RULE or TYPE_COMPONENT. The starting 0 matches
	 * neither, so addStatement throws and addLine does nothing until some case sets it.
	 */
	private int currentType = 0;
	private PrintWriter output;
	/**
	 * Map handed to Rule and Template prepareStatements during writeXML. Only importCalcScript
	 * sets it, so importFile passes whatever an earlier call stored, which is null on a fresh
	 * instance.
	 */
	private Map<String,String[]> macroInfos;
	/**
	 * These codes are only compared against currentType in the shown code.
	 */
	private static final int TYPE_COMPONENT = 5;
	private static final int TYPE_RULE = 8;
	/**
	 * Property names whose values getProps lowercases, so for example objtype=Template is stored
	 * as objtype=template.
	 */
	private static ArrayList<String> toLower = new ArrayList<String>();
	/**
	 * Each collection is keyed by the object's getKey(). addObjectToCollection replaces an entry
	 * with an equal key, writeXML iterates the collections, and release nulls them.
	 */
	private CHashMap<String,Core> rulesets = new CHashMap<String,Core>();
	private CHashMap<String,Core> rules = new CHashMap<String,Core>();
	private CHashMap<String,Core> variables = new CHashMap<String,Core>();
	private CHashMap<String,Core> components = new CHashMap<String,Core>();
	private CHashMap<String,Core> templates = new CHashMap<String,Core>();
	private int currentLineNumber = 0;
	/**
	 * Object that addLine and addStatement write into: normally a Rule or Template while
	 * currentType is TYPE_RULE, and a Component while it is TYPE_COMPONENT.
	 */
	private Core currentObj = null;
	/**
	 * Prefix 'app=...; plantype=...; ' put in front of most generated property lines, so rules,
	 * components and reference statements carry the application and plan type.
	 */
	private String productProperty;
	/**
	 * Label given to the rule created for node ids 1 and 2; every constructor overwrites this
	 * default.
	 */
	private String name="untitled";
	/**
	 * Counter behind the generated labels innercomp1, innercomp2, and so on. It is incremented
	 * before each use and never reset, so labels stay distinct across all rules built by this
	 * instance.
	 */
	private int compnum=0;
	/**
	 * Id given to Template reference statements built for positional macro calls. It is used and
	 * then decremented (-1, -2, ...) and is reset to -1 whenever node id 1 or 2 starts a new rule.
	 */
	private int tRefId=-1;
    /**
     * Member text of the block being processed, passed with each formula expression by addLine.
     * Node ids 62 and 64 set it and clear it when they finish.
     */
    private String currMBR="";
    /**
     * Nesting count of node id 81 within the current rule. BuildLine raises it on entry and lowers
     * it on exit, and a value above 1 makes a nested condition close the open block condition.
     */
    private int conditionDepth=0;
    /**
     * Most recently created rule or template. It is the fallback owner of statements when neither
     * currentObj nor the parent argument is a rule, and it is the object restored after leaving a
     * component.
     */
    private Rule theRule = null;
    private static final String captionComment = "/*CAPTION:";
    private static final String idComment = "/*ID:";
    private static final String nameComment = "/*NAME:";
    private static final String RefIDComment = "/*REF_ID:";
    /**
     * Matched as an exact substring, so a comment with other spacing or case does not mark a node
     * disabled.
     */
    private static final String disabledComment = "/*DISABLED:true*/";
	/**
	 * Prefix of the generated prompt labels parm1, parm2, and so on, used for positional macro
	 * arguments.
	 */
	public static final String PARM_PREFIX="parm";
    
	/**
	 * Fragment appended to generated lines for nodes whose comments contain disabledComment.
	 */
	public static final String disabledProp="disabled=true; ";
	/**
	 * First id used for rules that lack one (0 is treated as 1). It is also written as the rule
	 * property of each declared variable.
	 */
	private int ruleID;
    private int macroID;
    /**
     * Set only by importCalcScriptAsMacro. A non-null macroName makes node id 1 create a Template
     * instead of a Rule, and dtps holds that template's design-time prompt entries.
     */
    private String macroName=null;
    private String[] dtps=null;
	
	static {
		toLower.add("objtype");
		toLower.add("type");
		toLower.add("comptype");
	}

	/**
	 * Holds either the 'memberblock=...;' fragment for the active member block or an empty string.
	 * It is appended to condition and block-condition lines, so it has to be cleared when its
	 * block ends.
	 */
	String currMemberBlock="";
	/**
	 * Optional resolver. When it is non-null it supplies member and variable dimensions for node
	 * ids 45 and 46, and if it also implements IMacroResolver it locates macros referenced by node
	 * id 111.
	 */
	private IFixResolver fixer;
	private String app;
	private String planType;

	/**
	 * Convenience form that uses 1 as the first rule id and no resolver.
	 */
	public Import(String app, String planType, String RuleName) {
		this(app, planType, RuleName, 1, null);
	}

	public Import(String app, String planType, String RuleName, IFixResolver fixer) {
		this(app, planType, RuleName, 1, fixer);
	}

    /**
     * Example: app 'A' and planType 'P' give productProperty 'app=A; plantype=P; '. RULEID seeds
     * the rule ids and is recorded on variables.
     */
    public Import(String app,String planType, String RuleName, int RULEID, IFixResolver fixer){
        name=RuleName;
        productProperty = "app=" + app + "; " + "plantype=" + planType + "; ";
        ruleID = RULEID;
        this.fixer = fixer;
        this.app = app;
        this.planType = planType;
    }

	/**
	 * Command-line entry: args[0] is the script file to parse and the optional args[1] is the XML
	 * output file. A missing input file or a parse error prints the stack trace and writes
	 * nothing; if the output file cannot be opened, output falls back to standard out.
	 */
	public void importFile(String[] args) {
		if (args.length < 1) {
			System.err.println("Please enter the name of the file to import");
			return;
		}

		File inputFile = new File(args[0]);
		BufferedReader inputBuffer = null;
		SimpleNode root = null;

		try {
			inputBuffer = new BufferedReader(new FileReader(inputFile));
            CLBParse parser = new CLBParse(inputBuffer);
			root = parser.Input();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		PrintWriter output = null;
		if (args.length > 1)
			try {
				output = new PrintWriter(new FileWriter(args[1]));
			} catch (IOException e) {
				e.printStackTrace();
				output = new PrintWriter(System.out);
			}
		else
			output = new PrintWriter(System.out);
		importCalcScript(root,output, macroInfos);
	}

	/**
	 * Imports a script as the body of a macro. The values stored here make node id 1 build a
	 * Template labeled macroName with id macroID, add prompts from dtps, and wrap the whole body
	 * in one script component. A null output builds the objects without writing XML, which leaves
	 * them in the collections for a later writeXML(PrintWriter).
	 */
	public synchronized void importCalcScriptAsMacro(SimpleNode root,PrintWriter output,String macroName,int macroID,String[] dtps) {
		this.output = output;
		this.macroName=macroName;
		this.macroID=macroID;
		this.dtps=dtps;
		// Always takes the root's first child, whereas importCalcScript does so only when the root
		// has id 0.
		SimpleNode curr = (SimpleNode) root.jjtGetChild(0);
		BuildLine(null,curr);
        if (output != null) {
            writeXML();
            output.flush();
        }
	}

	/**
	 * Main entry for a parsed script. Token rewriting, the tree walk and XML output happen in that
	 * order, so id-116 nodes already carry braces when their text is copied into components.
	 */
	public synchronized void importCalcScript(SimpleNode root,PrintWriter output, Map<String, String[]> macroInfos) {
		this.output = output;
		this.macroInfos = macroInfos;
		cleanRefToParam(root);
		SimpleNode curr;
		// A root of id 0 wraps the script node; any other root is walked directly.
		if (root.getId() == 0)
			curr = (SimpleNode) root.jjtGetChild(0);
		else
			curr = root;

		BuildLine(null,curr);

		writeXML();
        output.flush();
	}

    /**
     * Recursive pass over the whole tree before BuildLine. For each node of id 116 it overwrites
     * the image of its first token and of the token two positions later, so tokens x, p, y become
     * {, p, }. Children of such a node are not visited.
     */
    private void cleanRefToParam(SimpleNode curr){
        if (curr != null){
            if (curr.getId()==116){
                // Replace the delimiters around the parameter reference with braces
                Token first = curr.first_token;
                Token next = first.next.next;
                first.image="{";
                next.image="}";
            }
            else
                for(int i=0;i<curr.jjtGetNumChildren();i++)
                    cleanRefToParam((SimpleNode)curr.jjtGetChild(i));
        }
    }

	/**
	 * Adds one line to the current component. The call is ignored whenever currentObj is not a
	 * Component, for example while a rule is current.
	 */
	private void addLine(String lineIn) {
        if (!(currentObj instanceof Component))
            return;
            
        Component comp = (Component) currentObj;	
        // Script components keep the text verbatim. Formula components parse it as 'key=value;'
        // fields into an Expression tied to the current member block currMBR.
        if (comp.isScript())
			comp.addLine(lineIn);
		else {
            String [] fields = processLine(lineIn);
    		Properties props = getProps(fields, currentLineNumber);
            Expression expr = new Expression(props);
            comp.addExpression(expr,currMBR);
		}
	}

	/**
	 * Appends a statement to the current rule and returns it so loop code can set properties on it
	 * later. It throws a RuntimeException unless currentType is TYPE_RULE, so callers switch back
	 * to the rule before using it.
	 */
	private Statement addStatement(String lineIn) {
        String [] fields = processLine(lineIn);
		Properties props = getProps(fields, currentLineNumber);
		Statement statement = new Statement(props);
        if (currentType==TYPE_RULE)
	        ((Rule) currentObj).addStatement(statement);
        else
            throw new RuntimeException("current object not a rule");
		return statement;
	}

	/**
	 * Writes the same document to another writer, then restores the field. Objects already built
	 * stay in the collections, and ids set by an earlier write are kept.
	 */
	public void writeXML(PrintWriter output) {
		PrintWriter save = this.output;
		this.output = output;
		writeXML();
		this.output = save;
	}

	/**
	 * Sections are printed in the order variables, rulesets, rules, components, templates; each
	 * one wraps the objects' own writeAsXML output at indent 2. Each call re-runs prepareObjects
	 * on the same objects.
	 */
	private void writeXML() {
		prepareObjects();
		output.print("<");
		output.print("HBRRepo");
		output.print(" ");
        output.print("product=\"Planning\"");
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
		
		output.print("</");
		output.print("HBRRepo");
		output.println(">");
	}

	/**
	 * Ids are set before the prepare passes, which receive the filled collections. Components,
	 * rulesets and templates are numbered from 1, and rules from ruleID, or from 1 when ruleID is
	 * 0.
	 */
	private void prepareObjects() {
		setIDandSerial(rulesets);
        setIDandSerial(components);
		setIDandSerial(rules, ruleID==0?1:ruleID);
        setIDandSerial(templates);
        prepareTemplates();
		prepareRulesets();
		prepareRules();
		prepareVariables();		
	}

	/**
	 * Lets each ruleset resolve its steps against the ruleset and rule collections. Every value
	 * has to be a Ruleset, or the cast throws.
	 */
	private void prepareRulesets() {
		Iterator<Core> iter = rulesets.values().iterator();
		while (iter.hasNext()) {
			Ruleset rs = (Ruleset) iter.next();
			rs.prepareSteps(rulesets,rules);
		}
	}

	/**
	 * Each rule prepares its statements against rules, components, templates and macroInfos. The
	 * cast requires every value in rules to be a Rule.
	 */
	private void prepareRules() {
		Iterator<Core> iter = rules.values().iterator();
		while (iter.hasNext()) {
			Rule rule = (Rule) iter.next();
			rule.prepareStatements(rules, components, templates, macroInfos);
		}
	}
	/**
	 * Templates get the same preparation as rules, but they are kept in their own collection.
	 */
	private void prepareTemplates() {
		Iterator<Core> iter = templates.values().iterator();
		while (iter.hasNext()) {
			Template temp = (Template) iter.next();
			temp.prepareStatements(rules, components, templates, macroInfos);
		}
	}
	
	/**
	 * Variables are prepared last, against the rules and components.
	 */
	private void prepareVariables() {
		Iterator<Core> iter = variables.values().iterator();
		while (iter.hasNext()) {
			Variable var = (Variable) iter.next();
            var.prepareVariable(rules, components);
		}
	}

	private void setIDandSerial(Map<String,Core> objs) {
		setIDandSerial(objs,1);	
	}
		
		
	/**
	 * Numbers objects in the collection's iteration order. Objects that already have a non-empty
	 * id are skipped and do not use up a number. Example: starting at 1 with A (no id), B (id 7)
	 * and C (no id) gives A=1, B=7, C=2.
	 */
	private void setIDandSerial(Map<String,Core> objs,int intID) {
		Iterator<Core> iter = objs.values().iterator();
		while (iter.hasNext()) {
			Core core = iter.next();
			String id = core.getProperty("id");
			if (id!=null && id.length()>0) // skip
				continue;
			core.setProperty("id", Integer.toString(intID++));
		} // next
	}

	private void writeObjXML(Map<String,Core> objs) {
		Iterator<Core> iter = objs.values().iterator();
		while (iter.hasNext()) {
			Core core = iter.next();
			core.writeAsXML(output, 2);
		}
	}

	/**
	 * Stores obj under its key. An existing entry with the same key is replaced, so the later
	 * definition wins, and a message is printed to standard error without a trailing newline.
	 */
	private void addObjectToCollection(CHashMap<String,Core> collection, Core obj, String objType) {
		Object oldObj = collection.put(obj.getKey(), obj);
		if (oldObj != null) {
			System.err.print("Duplicate " + objType + " defined:"
					+ obj.getKey() + " at line " + currentLineNumber);
		}
	}
	/**
	 * Builds a Rule from a semicolon-separated property line and registers it; the line number
	 * stored with it is currentLineNumber.
	 */
	private Rule createRule(String lineIn) {
        String [] fields = processLine(lineIn);
		Rule rule = new Rule(fields, currentLineNumber);
		addObjectToCollection(rules, rule, "rule");
		return rule;
	}
    /**
     * Templates are created and returned as a Rule, so BuildLine treats a macro body like a rule
     * while storing it in templates.
     */
    private Rule createTemplate(String lineIn){
        String [] fields = processLine(lineIn);
		Template template = new Template(fields, currentLineNumber);
		addObjectToCollection(templates, template, "template");
		return template;
    }
	private Component createComponent(String lineIn) {
        String [] fields = processLine(lineIn);
        Component comp = new Component(fields,currentLineNumber);
		addObjectToCollection(components, comp, "component");
		return comp;
	}
	/**
	 * constant is passed through to Variable; the only call in this class passes false.
	 */
	private void createVariable(String lineIn,boolean constant) {
        String [] fields = processLine(lineIn);
        Variable var = new Variable(fields,currentLineNumber,constant);
		addObjectToCollection(variables, var, "var");
	}
	/**
	 * Splits on ';' and trims each field. Empty fields remain and are skipped later by getProps.
	 * Example: ' a=1 ; b= 2;' gives ['a=1', 'b= 2'], because String.split drops trailing empty
	 * strings.
	 */
	private String[] processLine(String lineIn) {
		String[] fields = lineIn.split(";");
		if (fields != null) {
			int i;
			for (i = 0; i < fields.length; i++)
				fields[i] = fields[i].trim();
		}

		return fields;
	}
	/**
	 * Drops all collected objects and the current object. After this, any import or writeXML call
	 * on the instance fails on the null collections, so call it only when the instance is no
	 * longer needed.
	 */
	public void release() {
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
        if (templates!=null){
            templates.clear();
            templates=null;
        }
		if (components != null) {
			components.clear();
			components = null;
		}
		currentObj = null;
	}

	/**
	 * The name before the first '=' is trimmed and lowercased, and the rest is trimmed and kept,
	 * so 'Assign = a=b' yields assign -> 'a=b'. A later field with the same name overwrites an
	 * earlier one, and blank fields are skipped.
	 */
	public static Properties getProps(String[] fields, final int lineNumber) {
		Properties properties = new Properties();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].trim().length() > 0) {
				int eq = fields[i].indexOf("=");
				// eq>0 requires a non-empty name. A field with no '=', or one that starts with
				// '=', is reported to standard error and dropped.
				if (eq>0) {
					String propName = fields[i].substring(0, eq).trim()
							.toLowerCase();
					String value = fields[i].substring(eq + 1).trim();
					if (toLower.contains(propName)) {
						value = value.toLowerCase();
					}
					properties.put(propName, value);
				} else
					System.err.println("Unknown field in line " + lineNumber);
			}
		}
		return properties;
	}
    
    String [] GetCaptNameID(SimpleNode curr){
        String [] retVal = new String[3];
        String caption = "";
        String id="";
        String compName="";
		String currComments = curr.toStringWithComments();
		// Get the comments (if any)
        currComments=curr.getComments();
		int pos = currComments.indexOf(captionComment);
		if (pos >= 0) { // Found the caption indicator
			pos += captionComment.length();
			caption = currComments.substring(pos, 
                    currComments.indexOf("*/", pos));
		}
        pos = currComments.indexOf(nameComment);
        	if (pos >= 0){
            pos += nameComment.length();
			compName = currComments.substring(pos, 
                    currComments.indexOf("*/", pos));
            }
        pos = currComments.indexOf(idComment);
        	if(pos >= 0){
            pos += idComment.length();
			id = currComments.substring(pos, 
                    currComments.indexOf("*/", pos));
            }
        retVal[0]=caption;retVal[1]=compName;retVal[2]=id;
        return retVal;
    }
	/**
	 * Recursive core of the import. It picks the rule that statements go to, then switches on the
	 * node id. Each case either emits statements into that rule, opens or extends a component
	 * through currentObj and currentType, or recurses into children. The returned Core is non-null
	 * only for node ids 1 and 2, where it is the new rule.
	 */
	Core BuildLine(Core parent, SimpleNode curr) {
		Core retval = null;
		Rule rule=null;
		// Statement owner: the current rule when one is active, otherwise the parent if it is a
		// rule, otherwise the last rule created.
		if (currentType==TYPE_RULE)
			rule=(Rule)currentObj;
        else if (parent instanceof Rule)
            rule=(Rule)parent;
        else 
            rule = theRule;
		// Comment property built from the special token nearest the node. Several cases clear it
		// when the comments hold helper markers, so those markers are not copied into a comment.
		String CommentProp = getCommentProp(curr,true);
        String commie = curr.getComments();
        boolean disabled = commie.indexOf(disabledComment)>=0;
		switch (curr.getId()) {
		case 1:
            // For the top node, the earliest of the leading comments is used rather than the
            // nearest one.
            CommentProp = getTopCommentsProp(curr);
            // A macro import creates a Template labeled macroName with the given id; otherwise a
            // Rule labeled name is created. In both cases the per-rule state is reset below.
            if (macroName!=null)
			    rule = createTemplate("Label="+macroName+";"+"id"+"="+macroID+";"+CommentProp+productProperty);
            else
                rule = createRule("Label="+name+ ";"+CommentProp + productProperty);
			retval = rule;
            theRule=rule;
            conditionDepth=0;
            tRefId=-1;
			currentObj = retval;
			currentType=TYPE_RULE;
            // Design-time prompts become a group of statements, from templateprompts= to
            // close=templateprompts, at the start of the template.
            if (dtps!=null && dtps.length>0){
                addStatement("templateprompts=");
                String promptKw=";promptText=";
                for(int i=0;i<dtps.length;i++){
                    String promptText;
                    // Example: the entry 'Region;promptText=Pick a region' gives label 'Region'
                    // and prompt text 'Pick a region'. An entry without the marker uses the whole
                    // entry for both. The array element is rewritten in place to the label, so the
                    // caller's array changes too.
                    int index=dtps[i].indexOf(promptKw);
                    if (index>=0){
                        promptText=dtps[i].substring(index+promptKw.length()).trim();
                        dtps[i]=dtps[i].substring(0,index);
                    }
                    else
                        promptText=dtps[i];
                    addStatement("label="+dtps[i]+"; "+"type"+"="+"String"+"; "
                            +"isprompt"+"=yes; "+"prompt_text"+"="+promptText+";");
                }
                addStatement("close=templateprompts");
                // Uppercased labels let cleanDTPs match references regardless of case.
                HashSet<String> dtpSet = new HashSet<String>();
                for (String dtp:dtps)
                    dtpSet.add(dtp.toUpperCase());
                // Runs over the whole node before its text is copied below, so the rewritten
                // references appear in the component text.
                cleanDTPs(dtpSet,curr);
            }
            if (macroName!=null){
                // Only do the rest if it isn't already script block comp
                if (currentType==TYPE_COMPONENT && ((Component)currentObj).isScript()){
                    ((Component)currentObj).addLine(curr.toStringWithComments());
                    break;
                }
                // Wrap the whole macro body in a script component
                compnum++;
                Component comp = createComponent(productProperty
                        + "objtype" + "=" + "component" + "; " + "comptype"
                        + "=" + "script" + "; " + "label" + "="
                        + "innercomp" + compnum);
                // The node's full text, comments included, is added as one line, and its children
                // are not walked, so none of the other cases apply inside a macro body.
                comp.addLine(curr.toStringWithComments());
                Properties props = getProps(processLine(
                        productProperty+"objtype"+"="+"component"+"; "+
                        "label"+"="+"innercomp"+compnum), 0);
                Statement statement = new Statement(props);
                // The template gets a statement that references the new component by label; ids
                // are assigned later, in writeXML.
                rule.addStatement(statement);
                // Now make the comp the current object;
                currentObj = comp;
                currentType=TYPE_COMPONENT;
                break;
            }
		    // Each top-level child is built with the new rule as parent.
		    for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
			    SimpleNode child = (SimpleNode) curr.jjtGetChild(i);
			    BuildLine(rule, child);
            } // next child 
			break;
		case 2:
			// Node id 2 starts a rule the way node id 1 does, but without comments, macro handling
			// or prompts.
			rule = createRule("Label="+name+ ";"+productProperty);
			retval = rule;
            theRule=rule;
            conditionDepth=0;
            tRefId=-1;
			currentObj = retval;
			currentType = TYPE_RULE;
			for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
				SimpleNode child = (SimpleNode) curr.jjtGetChild(i);			
				BuildLine(rule, child);
			} // next child
			break;
		case 3: {
			// Works on the first child from here on: its comments decide disabled and supply the
			// caption, name and id markers.
			curr = (SimpleNode) curr.jjtGetChild(0);
            commie=curr.getComments();
            disabled = commie.indexOf(disabledComment)>=0;
            String [] fields = GetCaptNameID(curr);
			String currComments = curr.toStringWithComments();
            String caption = fields[0];
            caption = makeCaptionProp(caption);

            String id=fields[2];
            String compName = fields[1];
            // get the id (if any)
			int pos = currComments.indexOf(idComment);
            if (pos >= 0){ // Our id. Reference to a existing Component
                // Create a statement that references it
                Properties props = getProps(processLine(
                    productProperty+"objtype"+"="+"component"+"; "+
                    "comptype"+"="+"script"+"; " 
                    +(disabled?disabledProp:"")+
                    "label"+"="+compName +"; "+
                    "id"+"="+ id +";"+caption
                    ), 0);
                Statement statement = new Statement(props);
                rule.addStatement(statement);
                break;
            }
			compnum++;
			Component comp = createComponent(productProperty
					+ "objtype" + "=" + "component" + "; " + "comptype"
					+ "=" + "script" + "; " 
                    +CommentProp
                    +(disabled?disabledProp:"")+ "label" + "="
					+ "innercomp" + compnum);
			// A node of child id 5 that has children contributes one line per child; any other
			// node has its text rebuilt from tokens below.
			if (curr.getId() == 5
					&& curr.jjtGetNumChildren() > 0) {
				// Each child becomes a line of the script
				for (int i = 0; i < curr.jjtGetNumChildren(); i++)
					comp.addLine(((SimpleNode) curr.jjtGetChild(i))
							.toStringWithComments());
			} else {
                // Rebuild the text from the tokens, keeping their special tokens
                Token currToken = curr.first_token;
                StringBuilder curString = new StringBuilder();
                while(currToken!=null){
                // Tokens of kind 3 are left out, together with the special tokens in front of
                // them. Every other token contributes its preceding special tokens and then its
                // own image.
                if (currToken.kind!=3){
                    if (currToken.specialToken!=null){
                        StringBuilder specString = new StringBuilder();
                        Token specToken = currToken.specialToken;
                        // specialToken links run backwards from the token, so each one is inserted
                        // at the front to restore source order. Specials s1 and s2 before a token
                        // are found as s2, s1 and rebuilt as s1s2.
                        while(specToken!=null){
                            specString.insert(0, specToken.image);
                            specToken=specToken.specialToken;
                        }
                        curString.append(specString);
                    }
                    curString.append(currToken.image);
                }
                // The walk ends at last_token: only the special tokens before it are appended, not
                // its image.
                if (currToken.next==curr.last_token){
                    currToken=currToken.next;
                    if (currToken.specialToken!=null){
                        StringBuilder specString = new StringBuilder();
                        Token specToken = currToken.specialToken;
                        while(specToken!=null){
                            specString.insert(0, specToken.image);
                            specToken=specToken.specialToken;
                        }
                        curString.append(specString);
                    }
                    currToken=null;
                }
                else
                    currToken=currToken.next;
                }
                comp.addLine(curString.toString());
            }
			// The rule gets a statement that references the new innercompN component.
			Properties props = getProps(processLine(
					productProperty+"objtype"+"="+"component"+"; "+
                    (disabled?disabledProp:"")+
                    "label"+"="+"innercomp"+compnum), 0);
			Statement statement = new Statement(props);
			rule.addStatement(statement);
			break;
		}
        case 7: {
            String [] fields = GetCaptNameID(curr);
			String currComments = curr.toStringWithComments();
            String caption = makeCaptionProp(fields[0]);
			String id=fields[2];
            String compName = fields[1];

			currComments = curr.getComments(false);
			int pos = currComments.indexOf(RefIDComment);
            
            String tPromptsStart = "<template_prompts>";
            String tPromptsEnd = "</template_prompts>";
            String tpromptXML = null;
            // Prompt values can be embedded in the comments as a
            // <template_prompts>...</template_prompts> block. When the start tag is found, that
            // text is handed to the statement's TemplateRef.
            int startpos = currComments.indexOf(tPromptsStart);
            int endpos = currComments.indexOf(tPromptsEnd)+tPromptsEnd.length();
            if (startpos>=0 && endpos >=0)
                tpromptXML = currComments.substring(startpos,endpos);
            if (pos>=0)
                pos+=RefIDComment.length();
            Properties props = getProps(processLine(productProperty
                    + "objtype" + "=" + "Template" + "; " 
                    + "label" + "=" + compName +"; "+
                    "id" + "=" + id +";"+caption	
                    ), 0);
            // With prompts, the reference statement is the whole result and the children are
            // skipped. Without them, no reference statement is added and the children are built
            // into the rule instead.
            if (tpromptXML!=null){ // If we have prompts
                Statement statement = new Statement(props);
                rule.addStatement(statement);
                TemplateRef templateRef = statement.getTempRef();
                templateRef.setPromptsAsXML(tpromptXML);
                break;
            }
			for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
				SimpleNode child = (SimpleNode) curr.jjtGetChild(i);
				BuildLine(rule, child);			
			} // next child
			break;
        }
		case 8: {
            String [] fields = GetCaptNameID(curr);
			String currComments = curr.toStringWithComments();
            String caption = fields[0];
			String id=fields[2];
            String compName = fields[1];
			// get the id (if any)
			int pos = currComments.indexOf(idComment);
			// An id marker makes this a reference to an existing formula component. Otherwise the
			// node's content decides between a new formula component and plain rule content.
			if (pos >= 0){ // Our id. Reference to a existing Component
				// Create a statement that references it
				Properties props = getProps(processLine(
					productProperty
						+ "objtype" + "=" + "component" + "; " + "comptype"
						+ "=" + "formula" + "; "+
                        (disabled?disabledProp:"")+
						"label" + "=" + compName
						+ "; " + "id" + "=" + id +";"+makeCaptionProp(caption)
						), 0);
				Statement statement = new Statement(props);
				rule.addStatement(statement);
				break;
			} else {
			    // The node becomes a formula component only when every child passes
			    // canBeFormulaComp.
			    if (canBeFormulaComp(curr,0)){ // Often the parser is wrong about the contents
					compnum++;
                    // If the comments include any helper marker, the free-text comment is dropped
                    // so the markers are not copied onto the component.
                    if (hasHelperComments(currComments)){
                        CommentProp = "";
                    }
                        
					Component comp = createComponent(productProperty
                            + "objtype" + "=" + "component" + "; "
							+ "comptype" + "=" + "formula" + "; " 
                            +(disabled?disabledProp:"")+"label" + "="
							+ "innercomp" + compnum+";"
                            +"caption"+"="+caption+";"
                            +CommentProp);
					Properties props = getProps(processLine(
							productProperty
									+ "objtype" + "=" + "component"
									+ "; " + "label" + "=" + "innercomp"
									+ compnum + ";"
                                    +makeCaptionProp(caption)), 0);
					Statement statement = new Statement(props);
					rule.addStatement(statement);
					
					// Now make the comp the current object;
					currentObj = comp;
					currentType = TYPE_COMPONENT;
					
					// Children are built with the component as both parent and current object, so
					// assignments and conditions append to it. Afterwards the rule becomes current
					// again.
					for(int i=0; i<curr.jjtGetNumChildren();i++) {
						SimpleNode child = (SimpleNode) curr.jjtGetChild(i);			
						BuildLine(comp, child);
					}
					// Reset the current rule
					currentObj = rule;
					currentType = TYPE_RULE;
					break;
				} 
                else {
					// Content that cannot be a formula component is built directly into the rule.
					for (int i = 0; i < curr.jjtGetNumChildren(); i++) {
						SimpleNode child = (SimpleNode) curr.jjtGetChild(i);					
						BuildLine(rule, child);
					} // next child
				}
			}
			break;
		}
		case 9: {
            String [] fields = GetCaptNameID(curr);
			String currComments = curr.toStringWithComments();
            String caption = makeCaptionProp(fields[0]);
			String id=fields[2];
            String compName = fields[1];
			// get the id (if any)
			int pos = currComments.indexOf(idComment);
			if (pos >= 0){ // Our id. Reference to a existing Rule
				// Create a statement that references it
				Properties props = getProps(processLine(
						productProperty
								+ "objtype" + "=" + "rule" + "; " +(disabled?disabledProp:"")
								+ "label" + "=" + compName
								+ "; " + "id" + "=" + id +";"+caption
								), 0);
				Statement statement = new Statement(props);
				rule.addStatement(statement);
			}
			break;
		}
		case 10: {
            // Node ids 10, 18 and 112 build only their first child.
            SimpleNode child = (SimpleNode) curr.jjtGetChild(0);			
			BuildLine(rule, child);	
            break; 
		}
		// Each of these node ids is copied verbatim into a script component. Consecutive ones
		// share the open script component, so a run of them becomes one component with one line
		// per node, until another case switches currentObj.
		case 11:
		case 16:
		case 26:
		case 27:
		case 28:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 83: {
            // If we are already in a script 'component', just
            // add to it.
            if (currentType==TYPE_COMPONENT && ((Component)currentObj).isScript()){
                    ((Component)currentObj).addLine(curr.toStringWithComments());
                break;
            }
            // Create a new script componant named inner<n>
            compnum++;
            // Creates a new script component innercompN, references it from the rule, and leaves
            // it as the current object so that following script nodes join it.
            Component comp = createComponent(productProperty
                    + "objtype" + "=" + "component" + "; " + "comptype"
                    + "=" + "script" + "; " + "label" + "="
                    + "innercomp" + compnum);
            comp.addLine(curr.toStringWithComments());
            Properties props = getProps(processLine(
                    productProperty+
                    "objtype"+"="+"component"+"; "+
                    "label"+"="+"innercomp"+compnum), 0);
            Statement statement = new Statement(props);
            rule.addStatement(statement);
            // Now make the comp the current object;
            currentObj = comp;
            currentType=TYPE_COMPONENT;
			break;
		}
        case 18: {
            SimpleNode child = (SimpleNode) curr.jjtGetChild(0);
            BuildLine(rule,child);
            break;
        }
        case 20: {
            // Variable declaration with an optional assignment
            String name = curr.jjtGetChild(0).toString();
            // Node id 20 declares a variable: the first child is the name, and an optional second
            // child is the assignment with its whitespace collapsed. The local name shadows the
            // rule-name field.
            String assignment = "";
            if (curr.jjtGetNumChildren()>1)
                assignment = cleanWhitespace(curr.jjtGetChild(1).toString());
            // Example: name v, assignment '1' and ruleID 1 give 'objtype=app; label=v; type=num;
            // assign=1; rule=1;' after the product prefix.
            createVariable(productProperty+"objtype"+"="+"app"+"; "
                    +"label"+"="+name+"; "
                    +"type"+"=num;"
                    +"assign"+"="+assignment+";"
                    +"rule"+"="+ruleID+";"+CommentProp, false);
            break;
        }
		case 45:
		case 46: {
			// Node ids 45 and 46 become a data loop in the rule, and 46 adds is_exclude=true. The
			// rule has to be current for addStatement.
			if (currentType!=TYPE_RULE) { // need to make the current rule the current object
				currentType=TYPE_RULE;
				currentObj=rule;
			}
            String [] fields = GetCaptNameID(curr);
            String caption = makeCaptionProp(fields[0]);
			String dimstart="/*DIM:";
			boolean globalRange = false;
			String FixLoop = curr.getComments(true);
			curr.toStringWithComments();
            // GLOBALRANGE in the comments turns the member list into scopes on the rule itself. No
            // loop statement is opened, each loopscope is passed to rule.addScope, and the comment
            // is not copied.
            if (FixLoop.indexOf("GLOBALRANGE") >= 0){
                globalRange=true;
                CommentProp="";
            }
            if (hasHelperComments(FixLoop))
                CommentProp="";
			// The first child holds the members and the second holds the loop body.
			SimpleNode membrs = (SimpleNode) curr.jjtGetChild(0);
			SimpleNode loopContents = (SimpleNode) curr.jjtGetChild(1);
			Statement loopstatement=null;
            if (!globalRange){
                String exclude="";
                if (curr.getId()==46)
                    exclude=";is_exclude=true";
    			// The loop statement is kept so that the resolver path below can set use_var and
    			// var_name on it.
    			loopstatement = addStatement(productProperty+"objtype"+"="+"loop"
    					+"; "+"type"+"="+"data"+exclude+";" + (disabled?disabledProp:"")+CommentProp+caption);
            }
			// use string to see if we have comments
			String mbrs = membrs.toStringWithComments();
			int pos = mbrs.indexOf(dimstart);
			if (pos<0 && fixer == null){ // AnchoredSet of members
				// Just build a statement for it
				String cleanMbrs = membrs.toString().trim()+";";// the cleaned up version
				cleanMbrs=cleanWhitespace(cleanMbrs);
				
				// Example: the members 'a,   b' give 'objtype=loopscope;dim=;value=a, b;'.
				String DimLine = "objtype=loopscope;dim=;value="+cleanMbrs;
				if (!globalRange)
					addStatement(DimLine);
				else{
					Properties scope = getProps(processLine(DimLine), 0);
					rule.addScope(scope);
				}
				
			}else if (pos>=0){// This means some members have dim comments
				String oldDim = "";
				String currDim="";
				String currMbrs="";
				for(int i=0;i<membrs.jjtGetNumChildren();i++){
					SimpleNode child = (SimpleNode) membrs.jjtGetChild(i);
					String mbrWcomment=child.toStringWithComments();
					String mbrNocomment=cleanWhitespace(child.toString());
					pos=mbrWcomment.indexOf(dimstart);
					if (pos>=0){
						int endpos=mbrWcomment.indexOf("*/", pos);
						if (endpos<0)
							endpos=mbrWcomment.length();
						oldDim=currDim;
						currDim=mbrWcomment.substring(pos+dimstart.length(), endpos).trim();
						if (oldDim.length()==0) // can only happen for first mbr
							oldDim=currDim;
						if (currDim.equals(oldDim)){
							if (currMbrs.length()>0)
								currMbrs+=", "+mbrNocomment;
							else
								currMbrs = mbrNocomment;
						}else{
							String dimline="objtype"+"="+"loopscope"+";"
								+"dim"+"="+oldDim+";"
								+"value"+"="+currMbrs+";";
							if (!globalRange)
								addStatement(dimline);
							else{
								Properties scope = getProps(processLine(dimline), 0);
								rule.addScope(scope);
							}
							currMbrs=mbrNocomment;
							
						}
						
					}else if (currMbrs.length()>0)
						currMbrs+=", "+mbrNocomment;
					else
						currMbrs=mbrNocomment;
				}
				String dimline="objtype"+"="+"loopscope"+";"
					+"dim"+"="+currDim+";"
					+"value"+"="+currMbrs+";";
				if (!globalRange)
					addStatement(dimline);	
				else{
					Properties scope = getProps(processLine(dimline), 0);
					rule.addScope(scope);
				}
			}
			else{ 
				// No dimension comments: ask the resolver for the dimension of each member
				HashMap<String,StringBuilder> dims = new HashMap<String, StringBuilder>();
				SimpleNode mbr;
				for(int i=0;i<membrs.jjtGetNumChildren();i++){
					SimpleNode child = (SimpleNode) membrs.jjtGetChild(i);
					// Looks up the first descendant with node id 71; members without one are
					// skipped.
					mbr = findAnchorMbr(child);
					if (mbr!=null){ // Only process if we have one
						String dim;
						// retrive its dim
						if (mbr.jjtGetNumChildren()>0){// Member variable
							dim=fixer.getDimensionForVariable(mbr.toString());
							if (dim==null)
								dim="";
							// A variable that resolves to '{MEMBER RANGE}' marks the loop
							// statement to use the variable, with var_name set to the variable's
							// text minus its first and last characters. In global-range mode there
							// is no loop statement to mark.
							if (dim.equals("{MEMBER RANGE}") && loopstatement!=null){
								loopstatement.setProperty("use_var","true");
								// now set the var_name property
								String var = mbr.toString();
								var = var.substring(1,var.length()-1);
								loopstatement.setProperty("var_name", var);
							}	
						}
						else{
							dim=fixer.getDimensionForMember(mbr.toString());
						}
						if (dim==null)
							dim = "";
						// Members are appended to their dimension's group, comma-separated and in
						// source order.
						StringBuilder value = dims.get(dim);
						if (value==null) {
							value = new StringBuilder(cleanWhitespace(child.toString()));
							dims.put(dim, value);
						}
						else{
							value.append(", ");
							value.append(cleanWhitespace(child.toString()));
						}
					}
				}
                // Now go through each dim and create a scope for it
                Iterator<String> keys = dims.keySet().iterator();
				// Groups are emitted in HashMap iteration order, which need not match the order in
				// which the dimensions first appeared.
				while(keys.hasNext()){
					String dim = keys.next();
					String dimline = "objtype"+"="+"loopscope"+";"
					+"dim"+"="+dim+";"
					+"value"+"="+dims.get(dim)+";";
					if (!globalRange)
						addStatement(dimline);	
					else{
						Properties scope = getProps(processLine(dimline), 0);
						rule.addScope(scope);
					}				
				}
			}
            
            // Now process contents as if nothing changed
            for(int i=0;i<loopContents.jjtGetNumChildren();i++){
                SimpleNode child = (SimpleNode) loopContents.jjtGetChild(i);			
                BuildLine(rule, child);	
            }
			// Whatever component the body opened, the rule is made current again, so close=loop
			// lands in the rule and ends the loop group.
			currentObj = rule;
			currentType = TYPE_RULE;
            addStatement("close=loop");
			break; // No need to process children
		}
		case 59: {
            // Node id 59 becomes a loop of type fixed in the rule.
            if (currentType!=TYPE_RULE) { // need to make the current rule the current object
                currentType=TYPE_RULE;
                currentObj=rule;
            }
            String [] fields = GetCaptNameID(curr);
            String caption = makeCaptionProp(fields[0]);
			// Helper markers in the comments keep the free-text comment out of the loop statement.
			if (hasHelperComments(curr.getComments()))
				CommentProp="";
			SimpleNode membrs = (SimpleNode) curr.jjtGetChild(0);
			if (membrs.getId()==61)
				// Just get the actual list of anchors
				membrs = (SimpleNode) membrs.jjtGetChild(0);
			SimpleNode loopContents = (SimpleNode) curr.jjtGetChild(1);
            String breakvarprop="";
            String test="";
			// Two children mean a test plus a break variable. Example: children 'a' and 'b  c'
			// give test 'a' and 'break_variable=b c;'.
			if (membrs.jjtGetNumChildren()==2) {
				// Has a range
				test = membrs.jjtGetChild(0).toString();
				breakvarprop="break_variable="+cleanWhitespace(membrs.jjtGetChild(1).toString())+";";
			}
			else{ // No range. Can just treat it as a anchored set
				// Otherwise the test is the text between the first '(' and the last ')', so 'F(a,
				// b)' gives 'a, b'. Without '(' the whole text is kept, and without ')' everything
				// after '(' is kept.
				test=membrs.toString();
				int index1 = test.indexOf('('); // get rid of the Fix()
				if (index1!=-1){
					int index2 = test.lastIndexOf(')');
					if (index2!=-1){ // should always be
						test = test.substring(index1+1, index2);
					}
					else{
						test = test.substring(index1+1);
					}
				}
				test = cleanWhitespace(test);
			}
            // Example: test 'a, b' gives 'objtype=loop; type=fixed; test=a, b;' after the product
            // prefix, followed by any disabled, break_variable, comment and caption fragments.
            addStatement(productProperty
                    + "objtype" + "=" + "loop" + "; " 
                    + "type"+"="+"fixed"+"; "
                    +"test"+"="+test+";"
                    +(disabled?disabledProp:"")+breakvarprop+CommentProp+caption);
			// Now process contents as if nothing changed
			for(int i=0;i<loopContents.jjtGetNumChildren();i++){
				SimpleNode child = (SimpleNode) loopContents.jjtGetChild(i);			
				BuildLine(rule, child);	
			}
			// The body may have left a component current, so the last rule is restored before the
			// loop is closed.
			if (currentType!=TYPE_RULE) { // need to make the current rule the current object
				currentObj = theRule;
				currentType=TYPE_RULE;
			}
            addStatement("close=loop");
			break;
		}
		// These node ids are transparent: their children are built with the same parent, as if
		// they sat directly in the enclosing node.
		case 60:
		case 63:
		case 68:
		case 70:
		case 76:
		case 77:
		case 78:
			for(int i=0;i<curr.jjtGetNumChildren();i++){
				SimpleNode child = (SimpleNode) curr.jjtGetChild(i);			
				BuildLine(parent, child);	
			}
			break;
        case 62:
		case 64: {
			SimpleNode calcstatements;
			// Node id 64 has a member as child 0 and statements as child 1; node id 62 has only
			// statements.
			if (curr.getId()==64){
				SimpleNode calcMbr;
				calcMbr = (SimpleNode) curr.jjtGetChild(0);
				currMemberBlock = cleanWhitespace(calcMbr.toString());
				calcstatements = (SimpleNode) curr.jjtGetChild(1);
			}
			else{
				// The single space keeps the length check below true. Node 62 therefore still
				// produces 'memberblock= ;', which getProps trims to an empty value, and currMBR
				// becomes ' '.
				currMemberBlock=" ";			
				calcstatements = (SimpleNode) curr.jjtGetChild(0);
			}
			if (currMemberBlock.length()>0){
				currMBR = currMemberBlock;					
				currMemberBlock="memberblock="+currMemberBlock+";";
			}
			// A block statement that does not need a member block loop of its own
			if (curr.getId()!=62 && !shouldBeMbrBlockComp(calcstatements)){
				// Node 64 content that needs no loop of its own and fits a formula component
				// becomes a block condition of a formula component.
				if (canBeFormulaComp(calcstatements,0)){
					// An open formula component is continued: its current block condition, if
					// there is one, is closed, and a new block condition with this member block
					// begins.
					if (currentType==TYPE_COMPONENT && !((Component)currentObj).isScript()){
						// Continue the current formula component with a new block condition
						ConditionBlock currCond = ((Component)currentObj).getCurrCond();
						if (currCond!=null)
							addLine("close=blockcondition");
						addLine("blockcondition=;"+currMemberBlock+CommentProp);
					}
					else{
						// Otherwise a new formula component is created, referenced from the rule
						// and made current.
						compnum++;
						Component comp = createComponent(productProperty
								+ "objtype" + "=" + "component" + "; " + "comptype"
								+ "=" + "formula" + "; " 
	                            +(disabled?disabledProp:"")
	                            +"label" + "=" + "innercomp" + compnum+";"+
	                            CommentProp);
						Properties props = getProps(processLine(
	                            productProperty+"objtype"+"="+"component"+"; "+
	                            "label"+"="+"innercomp"+compnum), 0);
						Statement statement = new Statement(props);
						rule.addStatement(statement);
						
						// Now make the comp the current object;
						currentObj = comp;
						currentType = TYPE_COMPONENT;
					}
					// Statements are built with the component as parent. Afterwards the member
					// block is cleared so that later conditions do not inherit it.
					for(int i=0; i<calcstatements.jjtGetNumChildren();i++) {
						SimpleNode child = (SimpleNode) calcstatements.jjtGetChild(i);			
						BuildLine(currentObj, child);
					}
                    addLine("close=blockcondition");					
					
					currMemberBlock="";
					currMBR="";
					break;
				}
				// Content that does not fit a formula component is built straight into the rule,
				// after which the rule is current again.
				for(int i=0; i<calcstatements.jjtGetNumChildren();i++) {
					SimpleNode child = (SimpleNode) calcstatements.jjtGetChild(i);			
					BuildLine(rule, child);
				}
				currMemberBlock="";
				currMBR="";
				currentObj=theRule;
				currentType=TYPE_RULE;
                break;
			}
			// Build a member block loop in the rule
			if (currentType!=TYPE_RULE) { // need to make the current rule the current object
				currentType=TYPE_RULE;
				currentObj=rule;
			}
            String [] fields = GetCaptNameID(curr);
            String caption = makeCaptionProp(fields[0]);
			if (hasHelperComments(curr.getComments()))
				CommentProp="";
			SimpleNode loopContents = calcstatements;
			// Node 62, and node 64 content that shouldBeMbrBlockComp accepts, become a memberblock
			// loop in the rule. The member-block fragment is cleared right after, so nested
			// statements do not repeat it.
			addStatement(productProperty
					+ "objtype" + "=" + "loop" + "; " + "type" + "="
					+ "memberblock" +"; " + (disabled?disabledProp:"")+ currMemberBlock + CommentProp + caption);
			currMemberBlock="";
			currMBR="";
			// Now process contents as if nothing changed
			for(int i=0;i<loopContents.jjtGetNumChildren();i++){
				SimpleNode child = (SimpleNode) loopContents.jjtGetChild(i);			
				BuildLine(rule, child);	
			}
			if (currentType!=TYPE_RULE) { // need to make the current rule the current object
				currentObj = theRule;
				currentType=TYPE_RULE;
			}
            addStatement("close=loop");
			break;
		}
		case 80: {
			// Node id 80 emits a condition only while the rule is current; otherwise nothing is
			// produced for it or its children.
			SimpleNode condStuff = curr;
			SimpleNode test = (SimpleNode) condStuff.jjtGetChild(0);
			SimpleNode thenBlock=null;
			SimpleNode elseBlock=null;
			if (condStuff.jjtGetNumChildren()>1){
				thenBlock=(SimpleNode)condStuff.jjtGetChild(1);
			}
			if (condStuff.jjtGetNumChildren()>2){
				elseBlock=(SimpleNode)condStuff.jjtGetChild(2);
			}
			// Statement sequence: condition with the test, branch=true, the then-content,
			// branch=false with the else comment, the else-content, and close=condition.
			if (currentType == TYPE_RULE){
				// build and add the statement to the Rule
				addStatement("objtype"+"="+"condition"+"; "+
						"test"+"="+cleanWhitespace(test.toString())+";"+currMemberBlock);
				if (thenBlock!=null){
					addStatement("branch="+"true"+";");
					for (int i=0;i<thenBlock.jjtGetNumChildren();i++){
						SimpleNode child = (SimpleNode) thenBlock.jjtGetChild(i);
						BuildLine(rule, child);
					}
					// A component opened inside a branch has its block condition closed and the
					// rule restored before the next branch statement, because that statement needs
					// the rule to be current.
					if (currentType==TYPE_COMPONENT){
						addLine("close=blockcondition");
						currentType=TYPE_RULE;
						currentObj=theRule;
					}
				}
				if (elseBlock!=null){
                    String elseComments = getCommentProp(elseBlock,true);
					addStatement("branch="+"false"+ ";"+elseComments);
					for (int i=0;i<elseBlock.jjtGetNumChildren();i++){
						SimpleNode child = (SimpleNode) elseBlock.jjtGetChild(i);
						BuildLine(rule, child);
					}
				}
				if (currentType==TYPE_COMPONENT){
					addLine("close=blockcondition");
					currentType=TYPE_RULE;
					currentObj=theRule;
				}
				addStatement("close=condition");
			}
			break;
		}
         case 81: {
            // Node id 81 wraps the condition node, whose first child is the test.
            SimpleNode condStuff = (SimpleNode) curr.jjtGetChild(0);
            SimpleNode test = (SimpleNode) condStuff.jjtGetChild(0);
            SimpleNode thenBlock=null;
            SimpleNode elseBlock=null;
            String [] fields = GetCaptNameID(curr);
            String caption = makeCaptionProp(fields[0]);
            // Depth is counted per rule and lowered at the end of this case, whichever path runs.
            conditionDepth++;
            if (currentType == TYPE_COMPONENT){
                // A nested condition, or one built directly under a rule, does not continue the
                // open component's block condition. That block condition is closed, and the
                // condition is built as rule statements instead.
                if(conditionDepth>1 || (parent instanceof Rule)){
                    // close this one and start a new one for the sub
                    addLine("close=blockcondition");
                    currentType=TYPE_RULE;
                    currentObj=theRule;
                    conditionDepth=1;
                }
            }
            if (condStuff.jjtGetNumChildren()>1){
                thenBlock=(SimpleNode)condStuff.jjtGetChild(1);
                // The second child may already be the else part
                if (thenBlock.getId()==82){
                    elseBlock=thenBlock;
                    thenBlock=null;
                }
            }
            if (condStuff.jjtGetNumChildren()>2){
                elseBlock=(SimpleNode)condStuff.jjtGetChild(2);
            }
            // Rule path: the same statement sequence as node id 80, with the node's comment and
            // caption on the condition statement.
            if (currentType == TYPE_RULE){
                // build and add the statement to the Rule
                addStatement("objtype"+"="+"condition"+"; "+
                        "test"+"="+cleanWhitespace(test.toString())+";"+
                        CommentProp+caption+currMemberBlock);
                if (thenBlock!=null){
                    addStatement("branch="+"true"+";");
                    for (int i=0;i<thenBlock.jjtGetNumChildren();i++){
                        SimpleNode child = (SimpleNode) thenBlock.jjtGetChild(i);
                        BuildLine(rule, child);
                    }
                    if (currentType==TYPE_COMPONENT){
                        addLine("close=blockcondition");
                        currentType=TYPE_RULE;
                        currentObj=theRule;
                    }
                }
                if (elseBlock!=null){
                    String elseComments = getCommentProp(elseBlock,true);
                    addStatement("branch="+"false"+ ";"+elseComments);
                    for (int i=0;i<elseBlock.jjtGetNumChildren();i++){
                        SimpleNode child = (SimpleNode) elseBlock.jjtGetChild(i);
                        BuildLine(rule, child);
                    }
                }
                if (currentType==TYPE_COMPONENT){
                    addLine("close=blockcondition");
                    currentType=TYPE_RULE;
                    currentObj=theRule;
                }
                addStatement("close=condition");
            } else if (currentType == TYPE_COMPONENT){
                // Component path: the test becomes an IF block condition of the current formula
                // component, and an else part becomes an ELSE block condition with the same member
                // block.
                boolean blockAlreadyStarted=false;
                ConditionBlock currCond = ((Component)currentObj).getCurrCond();
                // A block condition with no condition text and no formulae yet is reused by
                // setting its condition, instead of being closed.
                if (currCond!=null){
                    // An empty block condition without formulae takes this test
                    if (!(currCond.getCondition()!=null && currCond.getCondition().trim().length()>0) && 
                            (currCond.getFormulae()==null || currCond.getFormulae().size()<=0)) {
                        currCond.setCondition(cleanWhitespace(test.toString()));
                        currCond.setProperty("condition", "IF");
                        blockAlreadyStarted=true;
                    }
                    else
                        // Need to close current blockcomp and start a new one
                        addLine("close=blockcondition");
                }
                // Example: the test 'a >  b' opens 'blockcondition=a > b;condition=IF;' plus any
                // member block and comment.
                if (!blockAlreadyStarted)
                    addLine("blockcondition="+cleanWhitespace(test.toString())+";"+
                        "condition"+"="+"IF"+";"
                        +currMemberBlock + CommentProp);
                if (thenBlock!=null){
                    for(int i=0;i<thenBlock.jjtGetNumChildren();i++){
                        SimpleNode child = (SimpleNode)thenBlock.jjtGetChild(i);
                        BuildLine(currentObj,child);
                    }
                    addLine("close=blockcondition");
                }
                if (elseBlock!=null){
                    String elseComments = getCommentProp(elseBlock,true);
                    // The extra ';' after currMemberBlock yields an empty field, which getProps
                    // skips.
                    addLine("blockcondition="+";"+
                            currMemberBlock+ ";"+
                            "condition"+"="+"ELSE"+";"+elseComments);
                    for(int i=0;i<elseBlock.jjtGetNumChildren();i++){
                        SimpleNode child = (SimpleNode)elseBlock.jjtGetChild(i);
                        BuildLine(currentObj,child);
                    }
                    addLine("close=blockcondition");
                }
            }
            
            conditionDepth--;
            break;
         }
            // Assignment can be an component formula, variable assignment, or Dest=Source
            // Only if we are already in a formula component do we use the current object.
            // Else we need to create one.
        case 87:
        case 88:
            addAssignment(rule,null,curr);
            break;
		case 89: {
			// get the destination and source
			SimpleNode dest = (SimpleNode) curr.jjtGetChild(0);
			SimpleNode source = (SimpleNode) curr.jjtGetChild(1);
            addAssignment(rule,dest, source);
			break;
		}
		case 109:
            addAssignment(rule,null, curr);
			break;
		case 111: {
			// The first character of the first token is dropped to get the macro name.
			String macroname = curr.first_token.image.substring(1);
			SimpleNode parmlist = (SimpleNode) curr.jjtGetChild(0);
            // When no node of id 106 occurs among the arguments, the call is positional and
            // becomes a Template reference labeled with the macro name and a negative tRefId.
            if (!findParmName(parmlist)){ // Not parm1 just a number
                Properties props = getProps(processLine(productProperty
                        + "objtype" + "=" + "Template" + "; " 
                        + "label" + "=" + macroname +"; "+
                        "id" + "=" + tRefId--
                        ), 0);
                Statement statement = new Statement(props);					
                rule.addStatement(statement);
                // if we have parameters
                int parmcount = parmlist.jjtGetNumChildren();
                // Each argument becomes a prompt. Two arguments 'x' and 'y  z' give
                // templateprompts=, label parm1 value x, label parm2 value 'y z', and
                // close=templateprompts, each prompt with isprompt=yes and type=string.
                if (parmcount>0){
                    // add templateprompts statement
                    rule.addStatement(new Statement (getProps(processLine("templateprompts="),0)));
                    for(int i=0;i<parmcount;i++){
                        String parmname = PARM_PREFIX+(i+1);
                        SimpleNode parmNode=(SimpleNode)parmlist.jjtGetChild(i);
                        String parmval = cleanWhitespace(parmNode.toString());
                        props = getProps(processLine("label="+parmname+"; "+
                                "value"+"="+parmval+"; "+
                                "isprompt"+"="+"yes; "+
                                "type"+"="+"string;"
                                ), 0);
                        rule.addStatement(new Statement(props));
                    }
                    rule.addStatement(new Statement (getProps(processLine("close=templateprompts"),0)));
                }
                break; // go with the one and only
            }
			// Named path: MacroHelper splits the arguments into args and design-time prompts, and
			// the caption, disabled flag and name are taken from args.
			String type = curr.first_token.image.substring(1);
			CHashMap<String, String> args = new CHashMap<String, String>();
            CHashMap<String,String> dtps = new CHashMap<String, String>();
            String id=null;
            String tpromptXML=null;
            String[] macroInfo=null;
            MacroHelper.getArgs(args, dtps, parmlist);
            String caption = makeCaptionProp(args.get("caption"));
            String disProp = makeDisabledProp(args.get("disabled"));
            String compName=args.get("name");
            // Only a resolver that implements IMacroResolver can locate the macro. The maps are
            // cleared in the finally block whether or not the lookup throws.
            try {
                if (fixer instanceof IMacroResolver) {
                    IMacroResolver mf = (IMacroResolver) fixer;
                    macroInfo=MacroHelper.findMacro(type, args, dtps, mf);
                }
            } finally {
                dtps.clear();
                args.clear();
            }

            // macroInfo[0] is the object id, and an optional macroInfo[1] is the prompt XML for a
            // template reference.
            if (macroInfo!=null && macroInfo.length>0) {
                id=macroInfo[0];
                if (macroInfo.length>1) 
                    tpromptXML = macroInfo[1];
            }

            // A macro that cannot be resolved, including the case where no IMacroResolver is set,
            // aborts the import with ObjectNotExistsException naming type/name.
            if (id==null)
                 throw new ObjectNotExistsException(0,
                     type + "/" + compName);
            Properties props = getProps(processLine(productProperty
                    + "label" + "=" + Util.removeDQuoteString(compName) + "; " +
                    "id" + "=" + id +";"+
                    caption +
                    disProp
                    ), 0);
            // The resolved type fixes objtype: 1 gives a rule, 8 a script component, 11 a formula
            // component and 19 a Template, and any other value throws CalcRuntimeException 2255.
            // These setProperty calls bypass getProps, so 'Template' keeps its capital here.
            switch(RepoObjTypes.getObjectType(type)){
                case 1:
                    props.setProperty("objtype","rule");
                    break;
                case 8:
                    props.setProperty("objtype","component");
                    props.setProperty("comptype","script");
                    break;
                case 11:
                    props.setProperty("objtype","component");
                    props.setProperty("comptype","formula");
                    break;
                case 19:
                    props.setProperty("objtype","Template");
                    break;
                default:
                    throw new CalcRuntimeException(2255, "");
            }                
    		Statement statement = new Statement(props);					
			rule.addStatement(statement);
            if (tpromptXML!=null){
                TemplateRef templateRef = statement.getTempRef();
                templateRef.setPromptsAsXML(tpromptXML);
            }
			break;
		}
        case 112: {
            SimpleNode child = (SimpleNode)curr.jjtGetChild(0);
            BuildLine(rule,child);
            break;
        }
        default:
            break;
		}

		return retval;
	}
    // Turns the first comment in front of the node into a comment property
    private String getTopCommentsProp(SimpleNode curr){
        // Collects every special token of kind 54, 1 or 51 before the node's first token. Each one
        // is inserted at the front so the list ends up in source order, and the earliest one
        // becomes the comment property.
        String retval = "";
        String comments = null;
        SimpleNode child = curr;
        Token spec = child.first_token.specialToken;
        ArrayList<String> commentsA = new ArrayList<String>();
        while(spec!= null){
            if (spec.kind==54
                    || spec.kind==1
                    || spec.kind==51)
                commentsA.add(0, spec.image);
            spec = spec.specialToken;
        }
        if (commentsA.size()==0)
            return retval;
        comments = commentsA.get(0);
        // Replace the ; with a , 
        comments = comments.replaceAll(";", ",");
        comments = comments.replaceAll("/\\*", " ");// Wipe out the beginning of multiline
        comments = comments.replaceAll("\\*/", " ");// Wipe out the end
        comments = comments.replaceAll("//", " ");// Wipe out the oneline prefix
        comments = comments.trim();
        if (comments.length()>0)
            comments = "comment="+comments+";";
        return comments;
    }

    /**
     * True if the node or any descendant has node id 106. BuildLine uses this to choose between
     * the MacroHelper lookup and the positional prompt list.
     */
    private boolean findParmName(SimpleNode parmlist) {
        if (parmlist.getId()==106){
            return true;
        }
        for(int i=0;i<parmlist.jjtGetNumChildren();i++){
            if (findParmName((SimpleNode) parmlist.jjtGetChild(i)))
                return true;
        }
        return false;
    }

    /**
     * Takes the matching special token closest to the node's first token, and useFirst is not
     * read. Returns '' when no such token exists or when its text is empty after stripping.
     */
    private String getCommentProp(SimpleNode curr, boolean useFirst) {
        String retval = "";
        String comments = null;
        Token spec = curr.first_token.specialToken;
        while(spec!= null){
            if (spec.kind==54
                    || spec.kind==1
                    || spec.kind==51){
                comments = spec.image;
                break;
            }
            spec = spec.specialToken;
        }
        if (comments == null)
            return retval;
        // Replace the ; with a , 
        comments = comments.replaceAll(";", ",");
        comments = comments.replaceAll("/\\*", " ");// Wipe out the beginning of multiline
        comments = comments.replaceAll("\\*/", " ");// Wipe out the end
        comments = comments.replaceAll("//", " ");// Wipe out the oneline prefix
        comments = comments.trim();
        if (comments.length()>0)
            comments = "comment="+comments+";";
        return comments;
    }

    /**
     * Depth-first search, children in order, returning the first node with id 71 or null.
     */
    private SimpleNode findAnchorMbr(SimpleNode curr) {
        SimpleNode retval = null;
        if (curr.getId()==71)
            retval = curr;
        else
            for(int i=0;i<curr.jjtGetNumChildren();i++){
                retval = findAnchorMbr((SimpleNode)curr.jjtGetChild(i));
                if (retval!=null)
                    break;
            }
        return retval;
    }

    /**
     * True when the text holds any of the caption, id, disabled or name markers.
     */
    private boolean hasHelperComments(String comments) {
        if (comments.indexOf(captionComment) < 0 &&
            comments.indexOf(idComment) < 0 && 
            comments.indexOf(disabledComment) < 0 &&
            comments.indexOf(nameComment) < 0)
            return false;
        return true; 
    }

    /**
     * A null or empty caption gives '', so callers can always concatenate the result.
     */
    private static String makeCaptionProp(String capt){
        if (capt!=null && capt.length()>0)
            return "caption="+capt +";";
        else return "";
    }
    /**
     * Emits 'disabled=<value>;' only when PropertyUtil reads the value as true, with false as the
     * default.
     */
    private static String makeDisabledProp(String prop){
        if (prop!=null && prop.length()>0 && 
                PropertyUtil.getBooleanProperty(prop, false)){
            return "disabled="+prop +";";
        }
        else return "";
    }

    /**
     * String variant of the node-based addAssignment below; it reads the comment from stmnt
     * instead of from dest.
     */
    private void addAssignment(Rule rule,String dest, String source, SimpleNode stmnt) {
        String DestS="";
        String commentProp="";
        if (dest!=null){
            DestS=cleanWhitespace(dest.toString());
            commentProp = getCommentProp(stmnt,false);
        }
        // When the rule or a script component is current, a new formula component innercompN is
        // created, referenced from the rule, and opened with an empty block condition that carries
        // the current member block.
        if (currentType == TYPE_RULE
                || (currentType == TYPE_COMPONENT && ((Component)currentObj).isScript()) ){
            // We need to create component wrapper
            compnum++;
            Component comp = createComponent(productProperty
                    + "objtype" + "=" + "component" + "; " + "comptype"
                    + "=" + "formula" + "; " + "label" + "="
                    + "innercomp" + compnum);
            Properties props = getProps(processLine(
                    productProperty+"objtype"+"="+"component"+"; "+
                    "label"+"="+"innercomp"+compnum), 0);
            Statement statement = new Statement(props);
            rule.addStatement(statement);
            // Now make the comp the current object;
            currentObj = comp;
            currentType=TYPE_COMPONENT;
            addLine("blockcondition= ;"+currMemberBlock);
        }
        addLine("dest="+DestS+"; "+commentProp+"source"+"="+cleanWhitespace(source.toString()));
        
    }
    /**
     * Adds one dest/source formula line to the current formula component, first creating the
     * component if needed. Example: dest 'a' with source 'b +  c' adds 'dest=a; source=b + c'.
     * With no dest, the destination is empty and the whole node is the source.
     */
    private void addAssignment(Rule rule,SimpleNode dest, SimpleNode source) {
        String DestS="";
        String commentProp="";
        if (dest!=null){
            DestS=cleanWhitespace(dest.toString());
            commentProp = getCommentProp(dest,false);
        }
        // The same wrapping rule applies as in the String variant, so consecutive assignments
        // share one formula component until something else becomes current.
        if (currentType == TYPE_RULE
                || (currentType == TYPE_COMPONENT && ((Component)currentObj).isScript()) ){
            // We need to create component wrapper
            compnum++;
            Component comp = createComponent(productProperty
                    + "objtype" + "=" + "component" + "; " + "comptype"
                    + "=" + "formula" + "; " + "label" + "="
                    + "innercomp" + compnum);
            Properties props = getProps(processLine(
                    productProperty+"objtype"+"="+"component"+"; "+
                    "label"+"="+"innercomp"+compnum), 0);
            Statement statement = new Statement(props);
            rule.addStatement(statement);
            // Now make the comp the current object;
            currentObj = comp;
            currentType=TYPE_COMPONENT;
            addLine("blockcondition= ;"+currMemberBlock);
        }
        // The comment is read only from the destination node, so an assignment without a
        // destination carries no comment.
        addLine("dest="+DestS+"; "+commentProp+"source"+"="+cleanWhitespace(source.toString()));
        
    }
	/**
	 * Decides whether member-block content needs a loop in the rule. The answer is no when it
	 * already sits inside a formula component, and yes for several statements or for none. For a
	 * single statement it is yes unless that statement is node id 81.
	 */
	private boolean shouldBeMbrBlockComp(SimpleNode statements) {
		// First, see if we are in a componant already. If so, we are fit.
		if (inFormulaComponent(statements))
			return false;
		// Multiple statements need a member block
		if (statements.jjtGetNumChildren()>1){
                return true;
		}
		if(statements.jjtGetNumChildren()==0) // If there are no statements, we have a comment, so we should be a mbrblock comp.
			return true;
		if (((SimpleNode)(statements.jjtGetChild(0))).getId()==81)
			return false;
		return true;
	}
	/**
	 * Walks up through the parents, starting with the node itself. Node id 8 defers to
	 * canBeFormulaComp, ids 45 and 1 end the search with false, and reaching the root also gives
	 * false.
	 */
	private boolean inFormulaComponent(SimpleNode currNode) {
		if (currNode==null)
			return false;
		if (currNode.getId()==8)
			return canBeFormulaComp(currNode,0);
		if (currNode.getId()==45)
			return false;
		if (currNode.getId()==1)
			return false;
		return inFormulaComponent((SimpleNode)currNode.jjtGetParent());
	}
	/* On first bummer, return false
	 * If all children qualify, return true
	 */
	private boolean canBeFormulaComp(SimpleNode start,int depth){
		// Level can be 0 or 1
		if (depth>1)
			return false;
		// Every child has to pass InnerCanBeFormulaComp, and a node without children passes. A
		// depth above 1 fails at once.
		for(int i=0;i<start.jjtGetNumChildren();i++){
            boolean inner=false;
            SimpleNode curr = (SimpleNode)start.jjtGetChild(i);
            if (!InnerCanBeFormulaComp(curr,depth)){
                return false;
            }
		}
		return true;
	}
	/* On first bummer, return false
	 * If the node qualifies, return true
	 */
	private boolean InnerCanBeFormulaComp(SimpleNode start,int depth){
        // Dont't dive two deep into recursion. 
		// Most formulas should only be 1 or 2 deep
		if (depth>1)
			return false;
		// Easy to check first....
			SimpleNode curr = start;
            boolean inner= false;
            // Node id 77 passes without its children being inspected.
            if (curr.getId()==77)
                return true;
            // See if its an if/else
            if (curr.getId()==81){
                // Node id 81 is judged by its wrapped condition node, at the same depth.
                SimpleNode condstuff = (SimpleNode)curr.jjtGetChild(0);
                inner = InnerCanBeFormulaComp(condstuff,depth);
            }
            else if (curr.getId()==80){
                SimpleNode condstuff = start;
                if (condstuff.jjtGetNumChildren()>1) {
                    // Check the then
                    SimpleNode stmnts = (SimpleNode)condstuff.jjtGetChild(1);
                    SimpleNode elseClause=null;
                    // If this one is only an else skip
                    if (stmnts.getId()==82)
                        elseClause=stmnts;
                    else{
                        inner = InnerCanBeFormulaComp(stmnts,depth+1);
                        if (!inner) return false;
                        // Now check if the next child is the else
                        if (condstuff.jjtGetNumChildren()==3)
                            elseClause = (SimpleNode)condstuff.jjtGetChild(2);
                    }
                    // An empty else-part keeps the then-part's result. An else-only node with an
                    // empty else fails, because inner is still false.
                    if (elseClause!=null && elseClause.jjtGetNumChildren()>0){
                        stmnts = (SimpleNode)elseClause.jjtGetChild(0);
                        if (stmnts.getId()!=76)
                            return false;
                        inner = InnerCanBeFormulaComp(stmnts, depth+1);
                    }
                }
            }
            else if (curr.getId()==8)
                return false;
            else if (curr.getId()==3) // Can never be within a comp
                return false;
            else if (curr.jjtGetNumChildren()>0){
                // Nodes 8 and 3 fail outright. Any other node passes only if all its children pass
                // at the same depth, and leaves pass.
                for(int i=0; i<curr.jjtGetNumChildren();i++){
                    inner = InnerCanBeFormulaComp((SimpleNode)curr.jjtGetChild(i),depth);
                    if(!inner) return false;
                }
            }
            else
                inner=true;
		if (!inner)
			return false;
		return true;
	}
    /**
     * Shared compiled pattern for runs of whitespace.
     */
    static Pattern cleanPat = Pattern.compile("\\s+");
    /**
     * Trims, then collapses each whitespace run to one space, so '  a \n\t b ' gives 'a b'.
     */
    static String cleanWhitespace(String str){
        return cleanPat.matcher(str.trim()).replaceAll(" ");
    }
    /**
     * Parses one macro call on its own and resolves it with the same MacroHelper steps as the
     * named path in BuildLine. Returns {id, prompt XML} as found, or null when the text does not
     * parse; the exception is logged at info level.
     */
    public static String[] getTemplateInfo(String macro, IMacroResolver fixer) {
		CLBParse parser = new CLBParse(new StringReader(macro));
		try {
			SimpleNode curr = parser.macro();
            SimpleNode parmlist = (SimpleNode) curr.jjtGetChild(0);
            // As in BuildLine, the type is the first token without its first character.
            String type = curr.first_token.image.substring(1);
            CHashMap<String, String> args = new CHashMap<String, String>();
            CHashMap<String,String> dtps = new CHashMap<String, String>();
            String[] macroInfo=null;
            MacroHelper.getArgs(args, dtps, parmlist);
            try {
                macroInfo=MacroHelper.findMacro(type, args, dtps, fixer);
            } finally {
                dtps.clear();
                args.clear();
            }
            return macroInfo;
        } catch (ParseException e) {
            CalcMgrLogger.getLogger(Import.class).logInfoMsg(e);
			return null;
		}
	}

    /**
     * For each node of id 119, the first and last characters of its first token are removed. If
     * the trimmed, uppercased remainder is a prompt label, the token becomes '[' + remainder +
     * ']', using the untrimmed remainder. Children of node 119 are not visited.
     */
    private void cleanDTPs(HashSet<String> dtpSet, SimpleNode curr) {
        if (curr.getId()==119){
            String name = curr.first_token.image;    
            name=name.substring(1,name.length()-1);
            // References to design-time prompts are written in square brackets
            if (dtpSet.contains(name.trim().toUpperCase()))
                curr.first_token.image="["+name+"]";
        }
        else
            for(int i=0;i<curr.jjtGetNumChildren();i++){
                cleanDTPs(dtpSet,(SimpleNode)curr.jjtGetChild(i));
            }
    }

}
