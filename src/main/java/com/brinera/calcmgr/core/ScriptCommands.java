package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.common.FileUtils;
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

/**
 * The commands of the program for the calc-script jobs (20-28). A script is given as a file.
 */
public class ScriptCommands {

	private ScriptCommands() {
	}

	public static void register(CalcMgrShell shell) {
		shell.addCommand("syntax", "syntax <file>: checks the syntax of a calc script", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				BaseCalcScriptValidator.validateScriptSyntax(script(args, 0, "syntax <file>"));
				shell.getOut().println("The syntax of the script is correct");
			}
		});
		shell.addCommand("validate-server", "validate-server <file> <essbase|planning|hfm> <app> [db]: validates a script "
				+ "on the Essbase, Planning or HFM server", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				validateOnServer(shell, args);
			}
		});
		shell.addCommand("analyze", "analyze <file> <app> <db>: lists the optimisation warnings of a calc script on an "
				+ "Essbase database", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				analyze(shell, args);
			}
		});
		shell.addCommand("reformat", "reformat <file>: prints a calc script reformatted", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				shell.getOut().println(CalcScriptReformatter.reformat(script(args, 0, "reformat <file>")));
			}
		});
		shell.addCommand("color", "color <file> [out.html]: colours the syntax of a calc script (VBScript for .rle and "
				+ ".vbs) as HTML", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				color(shell, args);
			}
		});
		shell.addCommand("compare", "compare <file1> <file2>: compares two scripts line by line", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				compare(shell, args);
			}
		});
		shell.addCommand("tree", "tree <file> [out.xml]: dumps the parse tree of a calc script as XML", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				String script = script(args, 0, "tree <file> [out.xml]");
				if (args.length > 1) {
					CalcParserXMLTree.printXMLTree(script, args[1]);
					shell.getOut().println("Written " + args[1]);
				} else {
					shell.getOut().println(CalcParserXMLTree.printXMLTree(script));
				}
			}
		});
	}

	/**
	 * The text of the script file named by the argument.
	 */
	static String script(String[] args, int index, String usage) throws Exception {
		return FileUtils.readFile(new File(argument(args, index, usage)), true);
	}

	static String argument(String[] args, int index, String usage) {
		if (index >= args.length) {
			throw new IllegalArgumentException("usage: " + usage);
		}
		return args[index];
	}

	/**
	 * Job 22: Essbase checks the script (calculate for validation), Planning the rule in its deployment XML, HFM the
	 * rules as they are.
	 */
	private static void validateOnServer(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "validate-server <file> <essbase|planning|hfm> <app> [db]";
		String file = argument(args, 0, usage);
		String server = argument(args, 1, usage);
		String application = argument(args, 2, usage);
		String script = script(args, 0, usage);
		CalcMgrSession session = shell.getSession();
		if ("hfm".equalsIgnoreCase(server)) {
			IHFMApplication hfm = session.validateApplication(Product.PRODUCT_HFM, application).getInterface(
					IHFMApplication.class);
			shell.getOut().println(hfm.validate(script));
			return;
		}
		String database = argument(args, 3, usage);
		if ("essbase".equalsIgnoreCase(server)) {
			IApplication essbase = session.validatePlanType(Product.PRODUCT_Essbase, application, database).getApplication();
			essbase.getInterface(IEssbaseApplication.class).validate(database, script);
		} else if ("planning".equalsIgnoreCase(server)) {
			IDatabase planType = session.validatePlanType(Product.PRODUCT_Planning, application, database);
			RuleBean rule = BeanFactory.createRuleBean(new File(file).getName().replaceFirst("\\.[^.]*$", ""));
			rule.setProductID(Product.PRODUCT_TYPE_Planning);
			rule.setLocation(planType.getApplicationName());
			rule.setPlanType(planType.getName());
			rule.setScript(script);
			XmlDeploy deploy = new XmlDeploy(session, null, XmlDeploy.DEPLOY, Product.PRODUCT_TYPE_Planning);
			deploy.addObject(rule);
			planType.getApplication().getInterface(IPlanningApplication.class).validate(deploy.export(), true);
		} else {
			throw new IllegalArgumentException("usage: " + usage);
		}
		shell.getOut().println("The script is valid on " + server + " " + application + "." + database);
	}

	/**
	 * Job 24: the optimisation warnings of CellCheck over the outline of an Essbase database.
	 */
	private static void analyze(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "analyze <file> <app> <db>";
		String script = script(args, 0, usage);
		IDatabase database = shell.getSession().validatePlanType(Product.PRODUCT_Essbase, argument(args, 1, usage),
				argument(args, 2, usage));
		OptimizerWarnings warnings = database.getApplication().generateOptmizationMessages(database,
				new OutlineFixResolver(database), script);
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
	 * Job 26: the script as HTML, its tokens in the styles of EditorSettings, with line numbers.
	 */
	private static void color(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "color <file> [out.html]";
		String file = argument(args, 0, usage).toLowerCase();
		EditorTokenMarker marker = file.endsWith(".rle") || file.endsWith(".vbs") ? VBScriptTokenMarker.getMarker()
				: CalcScriptTokenMarker.getMarker();
		StringWriter html = new StringWriter();
		html.write("<html><body><pre>\n");
		marker.toHTML(html, script(args, 0, usage), true);
		html.write("</pre></body></html>\n");
		if (args.length > 1) {
			FileUtils.writeFile(html.toString(), args[1], "UTF-8");
			shell.getOut().println("Written " + args[1]);
		} else {
			shell.getOut().print(html);
		}
	}

	/**
	 * Job 27: the lines of both scripts side by side: the same (blank), deleted (-), added (+) or changed (-, +).
	 */
	private static void compare(CalcMgrShell shell, String[] args) throws Exception {
		String usage = "compare <file1> <file2>";
		ScriptComparer comparer = new ScriptComparer(script(args, 0, usage), script(args, 1, usage));
		comparer.compare();
		shell.getOut().println(comparer.isIdentical() ? "The scripts are the same" : "The scripts differ");
		for (String[] row : comparer.getFormattedResults()) {
			int result = Integer.parseInt(row[0]);
			if (result == ScriptComparer.CONST_SAME) {
				shell.getOut().println("  " + row[1]);
			}
			if (result == ScriptComparer.CONST_DELETED || result == ScriptComparer.CONST_CHANGED) {
				shell.getOut().println("- " + row[1]);
			}
			if (result == ScriptComparer.CONST_ADDED || result == ScriptComparer.CONST_CHANGED) {
				shell.getOut().println("+ " + row[2]);
			}
		}
	}
}
