/*
 * Registers the calc-script commands on a CalcMgrShell and carries them out. Most commands first
 * get their script through script(): the argument is read as a file when it names an existing
 * file, and otherwise the calc script of the repository rule of that name is generated through
 * generate(). The script then goes to the syntax validator, the product's rule validator, a
 * server, the optimiser, the reformatter, a token marker, the comparer or the parse-tree printer.
 * Results are printed on shell.getOut(). Every missing argument is reported through argument()
 * with the usage text of its command.
 */
package com.brinera.calcmgr.core;

import static com.brinera.calcmgr.core.CalcMgrShell.check;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.MacroResolver;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.interfaces.IRuleValidator;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.CalcScriptReformatter;
import com.brinera.calcmgr.parser.tokenizer.EditorTokenMarker;
import com.brinera.calcmgr.parser.tokenizer.calcscript.CalcScriptTokenMarker;
import com.brinera.calcmgr.parser.tokenizer.vbscript.VBScriptTokenMarker;
import com.brinera.calcmgr.parser.tree.CalcParserXMLTree;
import com.brinera.calcmgr.utils.ScriptComparer;
import com.brinera.calcmgr.xml.XmlDeploy;

import java.io.File;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * The commands of the program for the calc-script jobs (20-28). A script is given as a file, or as the name of a rule
 * of the repository, whose calc script is generated.
 */
public class ScriptCommands {

	/**
	 * Only static members; the private constructor keeps the class from being instantiated.
	 */
	private ScriptCommands() {
	}

	/**
	 * Shared by the help text of the script command and by the usage error that generate() raises
	 * for an unknown object type.
	 */
	private static final String SCRIPT_USAGE = "script <rule|ruleset|template|component> <name> [app [db]]";

	/**
	 * Nothing here runs until the shell dispatches a command by name; each addCommand pairs a name
	 * and its help text with the Command whose run gets the arguments that follow the name.
	 */
	public static void register(CalcMgrShell shell) {
		shell.addCommand("script", SCRIPT_USAGE + ": generates the calc script of an object of the repository",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// The application and database are optional and passed as null when
						// absent; generate() gets forValidation false for this command.
						shell.getOut().println(generate(shell, argument(args, 0, SCRIPT_USAGE),
								argument(args, 1, SCRIPT_USAGE), args.length > 2 ? args[2] : null,
								args.length > 3 ? args[3] : null, false));
					}
				});
		shell.addCommand("validate", "validate <rule|file> [app db]: validates a rule of the repository, or a calc "
				+ "script file on an application and database, against the outline", new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						validate(shell, args);
					}
				});
		shell.addCommand("validate-server", "validate-server <file|rule> <essbase|planning|hfm> <app> [db]: validates "
				+ "a script on the Essbase, Planning or HFM server", new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						validateOnServer(shell, args);
					}
				});
		shell.addCommand("syntax", "syntax <file|rule>: checks the syntax of a calc script", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				// The confirmation is printed only when validateScriptSyntax returns without
				// throwing.
				BaseCalcScriptValidator.validateScriptSyntax(script(shell, args, 0, "syntax <file|rule>", false));
				shell.getOut().println("The syntax of the script is correct");
			}
		});
		shell.addCommand("analyze", "analyze <file|rule> <app> <db>: lists the optimisation warnings of a calc script "
				+ "on an Essbase database", new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						analyze(shell, args);
					}
				});
		shell.addCommand("reformat", "reformat <file|rule>: prints a calc script reformatted", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				shell.getOut().println(CalcScriptReformatter.reformat(script(shell, args, 0, "reformat <file|rule>", false)));
			}
		});
		shell.addCommand("color", "color <file|rule> [out.html]: colours the syntax of a calc script (VBScript for .rle "
				+ "and .vbs) as HTML", new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						color(shell, args);
					}
				});
		shell.addCommand("compare", "compare <file1|rule1> <file2|rule2>: compares two scripts line by line",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						compare(shell, args);
					}
				});
		shell.addCommand("tree", "tree <file|rule> [out.xml]: dumps the parse tree of a calc script as XML",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						String script = script(shell, args, 0, "tree <file|rule> [out.xml]", false);
						// With an output file the tree is written without the separate syntax
						// check that comes before the printed tree.
						if (args.length > 1) {
							CalcParserXMLTree.printXMLTree(script, args[1]);
							shell.getOut().println("Written " + args[1]);
						} else {
							BaseCalcScriptValidator.validateScriptSyntax(script);
							shell.getOut().println(CalcParserXMLTree.printXMLTree(script));
						}
					}
				});
	}

	/**
	 * The text of the script file named by the argument, or else the calc script of the rule of that name (for
	 * validation: its run-time prompts replaced by their values).
	 */
	private static String script(CalcMgrShell shell, String[] args, int index, String usage, boolean forValidation)
			throws Exception {
		// Only an existing regular file is read; a directory or any other name falls through to
		// generation, always as a rule and never as a rule set, template or component.
		File file = new File(argument(args, index, usage));
		if (file.isFile()) {
			return FileUtils.readFile(file, true);
		}
		return generate(shell, "rule", args[index], null, null, forValidation);
	}

	/**
	 * The calc script of a rule or a rule set of the repository, through their designers, and of a template
	 * or a component, as the macros %Template and %Script that name them resolve.
	 */
	private static String generate(CalcMgrShell shell, String type, String name, String application, String database,
			boolean forValidation) throws Exception {
		CalcMgrSession session = shell.getSession();
		ObjectIDResolver resolver = CalcMgrServerService.getObjectResolver();
		// The object type is matched ignoring case, so "Rule" and "RULE" both reach the rule
		// designer.
		if ("rule".equalsIgnoreCase(type)) {
			RuleBean rule = (RuleBean) resolver.getRuleDesigner().getBeanForBrowsing(session, name, 0, application,
					database);
			return Util.toString(resolver.getRuleDesigner().generateScript(session, resolver, session, rule,
					forValidation, false, false));
		}
		if ("ruleset".equalsIgnoreCase(type)) {
			SequenceBean ruleSet = (SequenceBean) CalcMgrServerService.getRuleSetDesigner().getBeanForBrowsing(session,
					name, 0, application, database);
			// The rule set designer generates the script without the forValidation flag, so a rule
			// set script is the same for either use.
			return CalcMgrServerService.getRuleSetDesigner().generateScript(session, ruleSet);
		}
		// Only template and component map to a macro, "Template" or "Script"; for example "script
		// widget x" leaves macro null and fails with the usage.
		String macro = "template".equalsIgnoreCase(type) ? "Template" : "component".equalsIgnoreCase(type) ? "Script"
				: null;
		if (macro == null) {
			throw new IllegalArgumentException("usage: " + SCRIPT_USAGE);
		}
		// The designer is found through the object type that RepoObjTypes gives for the macro
		// name, so the bean looked up is the template or component itself.
		CoreBean bean = CalcMgrServerService.getDesigner(RepoObjTypes.getObjectType(macro)).getBeanForBrowsing(session,
				name, 0, application, database);
		// the rule that holds the macro
		RuleBean rule = BeanFactory.createRuleBean(name);
		// The holder rule takes the bean's product, location and plan type, so the macro resolves
		// in the same application and plan type as the object.
		rule.setProductID(bean.getProductID());
		rule.setLocation(bean.getLocation());
		rule.setPlanType(bean.getPlanType());
		MacroResolver macros = new MacroResolver(session, session, rule, resolver, false);
		// Clearing first means that a failed resolution retrieves only the messages of this call.
		MessageManager.clearMessages();
		String script = macros.resolveMacro(macro, name, bean.getLocation(), bean.getPlanType(),
				new HashMap<String, String>());
		if (script == null) {
			// the resolver keeps its error as a message
			throw new CalcRuntimeException(MessageManager.retrieveMessages(), false);
		}
		return script;
	}

	private static String argument(String[] args, int index, String usage) {
		// The usage text is handed to check for the case where the argument at this index is
		// missing.
		check(index < args.length, usage);
		return args[index];
	}

	/**
	 * The product's rule validator checks the members, functions and variables of the rule's script against
	 * the outline of its plan type; a file is validated as the script of a rule of the application and database.
	 */
	private static void validate(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "validate <rule|file> [app db]";
		File file = new File(argument(args, 0, usage));
		CalcMgrSession session = shell.getSession();
		ObjectIDResolver resolver = CalcMgrServerService.getObjectResolver();
		RuleBean rule;
		// Stays null for a repository rule, and that null is what the validator then receives in
		// place of a file's text.
		String script = null;
		if (file.isFile()) {
			script = FileUtils.readFile(file, true);
			// The rule is named after the file without its last extension: "calc.csc" gives
			// "calc", "a.b.csc" gives "a.b", and a name without a dot stays as it is.
			rule = BeanFactory.createRuleBean(file.getName().replaceFirst("\\.[^.]*$", ""));
			rule.setProductID(Product.PRODUCT_TYPE_Essbase);
			// For a file the application and database are required, while a repository rule takes
			// them only as optional lookup arguments.
			rule.setLocation(argument(args, 1, usage));
			rule.setPlanType(argument(args, 2, usage));
			rule.setScript(script);
		} else {
			rule = (RuleBean) resolver.getRuleDesigner().getBeanForBrowsing(session, args[0], 0,
					args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
		}
		Product product = session.validateProduct(rule.getProductID());
		IApplication application = session.validateApplication(product, rule.getLocation());
		// HFM is turned away after the product and application are validated but before any plan
		// type is looked up.
		if (rule.getProductID() == Product.PRODUCT_TYPE_HFM) {
			throw new IllegalArgumentException("The rules of " + product.getName() + " are validated by the server: "
					+ "validate-server");
		}
		IDatabase database = session.validatePlanType(application, rule.getPlanType());
		// The rule's own application and plan type serve both as the source and as the target of
		// validation.
		ValidateContext context = new ValidateContext();
		context.setContext(session);
		context.setAppService(session);
		context.setObjectResolver(resolver);
		context.setRule(rule);
		context.setSrcApplication(application);
		context.setSrcPlanType(database);
		context.setValidationApplication(application);
		context.setValidationPlanType(database);
		context.setUserFunnctions(application.getUserDefinedFunctions());
		IRuleValidator validator = product.getRuleValidator(context);
		try {
			// members, functions and variables, all errors, run-time prompts replaced by their values
			validator.validate(script, true, true, true, true, true);
		} catch (ValidationException e) {
			// An exception without error entries is thrown again as it is; one with entries is
			// reported line by line.
			if (Util.isEmpty(e.getErrors())) {
				throw e;
			}
			for (ValidationException.Error error : e.getErrors()) {
				shell.getOut().println((error.getBegLine() > 0 ? "Line " + error.getBegLine() + ": " : "")
						+ error.getMessage());
			}
			// The validation status is stored only for repository rules, since a file has no id in
			// the repository.
			if (!file.isFile()) {
				CalcMgrServerService.setValidateStatus(session, rule.getProductID(), rule.getLocation(),
						rule.getPlanType(), rule.getId(), rule.getObjectType(), false);
			}
			// Returning here keeps the valid message from being printed after errors.
			return;
		}
		if (!file.isFile()) {
			CalcMgrServerService.setValidateStatus(session, rule.getProductID(), rule.getLocation(), rule.getPlanType(),
					rule.getId(), rule.getObjectType(), true);
		}
		shell.getOut().println("The rule " + rule.getName() + " is valid on " + application.getName() + "."
				+ database.getName());
	}

	/**
	 * Essbase checks the script (calculate for validation), Planning the rule in its deployment XML, HFM the
	 * rules as they are.
	 */
	private static void validateOnServer(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "validate-server <file|rule> <essbase|planning|hfm> <app> [db]";
		String file = argument(args, 0, usage);
		String server = argument(args, 1, usage);
		String application = argument(args, 2, usage);
		// The script is obtained for validation, so a generated rule script has its run-time
		// prompts replaced by their values.
		String script = script(shell, args, 0, usage, true);
		CalcMgrSession session = shell.getSession();
		// HFM needs no database, and whatever its validate answers is printed.
		if ("hfm".equalsIgnoreCase(server)) {
			IHFMApplication hfm = session.validateApplication(Product.PRODUCT_HFM, application).getInterface(
					IHFMApplication.class);
			shell.getOut().println(hfm.validate(script));
			return;
		}
		// The database is required before the server name is checked, so three arguments with an
		// unknown server still report the usage.
		String database = argument(args, 3, usage);
		if ("essbase".equalsIgnoreCase(server)) {
			IApplication essbase = session.validatePlanType(Product.PRODUCT_Essbase, application, database).getApplication();
			essbase.getInterface(IEssbaseApplication.class).validate(database, script);
		} else if ("planning".equalsIgnoreCase(server)) {
			IDatabase planType = session.validatePlanType(Product.PRODUCT_Planning, application, database);
			// The first argument's file name without its extension names the temporary rule, even
			// when the argument named a repository rule.
			RuleBean rule = BeanFactory.createRuleBean(new File(file).getName().replaceFirst("\\.[^.]*$", ""));
			rule.setProductID(Product.PRODUCT_TYPE_Planning);
			rule.setLocation(planType.getApplicationName());
			rule.setPlanType(planType.getName());
			rule.setScript(script);
			// Built with no object resolver in DEPLOY mode; the exported XML of this single rule
			// is what Planning validates.
			XmlDeploy deploy = new XmlDeploy(session, null, XmlDeploy.DEPLOY, Product.PRODUCT_TYPE_Planning);
			deploy.addObject(rule);
			planType.getApplication().getInterface(IPlanningApplication.class).validate(deploy.export(), true);
		} else {
			throw new IllegalArgumentException("usage: " + usage);
		}
		// Reached only when the Essbase or Planning validation returns without throwing.
		shell.getOut().println("The script is valid on " + server + " " + application + "." + database);
	}

	/**
	 * The optimisation warnings of CellCheck over the outline of an Essbase database.
	 */
	private static void analyze(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "analyze <file|rule> <app> <db>";
		String script = script(shell, args, 0, usage, true);
		IDatabase database = shell.getSession().validatePlanType(Product.PRODUCT_Essbase, argument(args, 1, usage),
				argument(args, 2, usage));
		// The optimiser resolves members through an OutlineFixResolver over the same database.
		OptimizerWarnings warnings = database.getApplication().generateOptmizationMessages(database,
				new OutlineFixResolver(database), script);
		// Each message of each affected cell is printed with the cell's starting row, followed by
		// one totals line.
		for (OptimizerWarnings.CellWarning cell : warnings.getErrorCells()) {
			for (String message : cell.getMsgs()) {
				shell.getOut().println("Line " + cell.getImage_start_row() + ": " + message);
			}
		}
		shell.getOut().println("Cells: " + warnings.getTotalAffectedCells() + ", blocks: "
				+ warnings.getTotalPotentialBlocks() + " (" + warnings.getTotalCountedBlocks() + " calculated), passes: "
				+ warnings.getTotalNumPasses());
	}

	/**
	 * The script as HTML, its tokens in the styles of EditorSettings, with line numbers.
	 */
	private static void color(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "color <file|rule> [out.html]";
		// Lowercasing only picks the marker, so "CALC.RLE" gets VBScript; script() still reads the
		// argument as it was given.
		String file = argument(args, 0, usage).toLowerCase();
		EditorTokenMarker marker = file.endsWith(".rle") || file.endsWith(".vbs") ? VBScriptTokenMarker.getMarker()
				: CalcScriptTokenMarker.getMarker();
		StringWriter html = new StringWriter();
		html.write("<html><body><pre>\n");
		marker.toHTML(html, script(shell, args, 0, usage, false), true);
		html.write("</pre></body></html>\n");
		// The HTML already ends in a newline, so it is printed with print and not println.
		if (args.length > 1) {
			FileUtils.writeFile(html.toString(), args[1], "UTF-8");
			shell.getOut().println("Written " + args[1]);
		} else {
			shell.getOut().print(html);
		}
	}

	/**
	 * The lines of both scripts side by side: the same (blank), deleted (-), added (+) or changed (-, +).
	 */
	private static void compare(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "compare <file1|rule1> <file2|rule2>";
		// Both scripts are loaded, from file or generated, before any comparison starts.
		ScriptComparer comparer = new ScriptComparer(script(shell, args, 0, usage, false),
				script(shell, args, 1, usage, false));
		comparer.compare();
		shell.getOut().println(comparer.isIdentical() ? "The scripts are the same" : "The scripts differ");
		for (String[] row : comparer.getFormattedResults()) {
			// row[0] holds the result code as text, row[1] the line of the first script and row[2]
			// the line of the second.
			int result = Integer.parseInt(row[0]);
			if (result == ScriptComparer.CONST_SAME) {
				shell.getOut().println("  " + row[1]);
			}
			// The checks are not exclusive, so a changed line prints its old text after "- " and
			// its new text after "+ ".
			if (result == ScriptComparer.CONST_DELETED || result == ScriptComparer.CONST_CHANGED) {
				shell.getOut().println("- " + row[1]);
			}
			if (result == ScriptComparer.CONST_ADDED || result == ScriptComparer.CONST_CHANGED) {
				shell.getOut().println("+ " + row[2]);
			}
		}
	}
}
