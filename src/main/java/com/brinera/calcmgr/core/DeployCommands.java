/*
 * Defines the shell commands for deploying, launching, validating and running ASO rules,
 * performing single rule steps, debugging rules and simulating rules, and binds each to its name
 * through register. Each handler checks its arguments against its usage text, takes the session
 * and output stream from the shell, finds its rules through the designers of CalcMgrServerService,
 * and prints what it did or what came back. The deploy-view command reuses the private deploy of
 * the deploy command, and debug-rule depends on DebugListener to collect the documents the debug
 * script posts while it runs. The class keeps no state of its own, only constants.
 */
package com.brinera.calcmgr.core;

import static com.brinera.calcmgr.core.CalcMgrShell.check;

import com.brinera.calcmgr.beans.ASOAllocationBean;
import com.brinera.calcmgr.beans.ASOFunctionBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.CustomCalcBean;
import com.brinera.calcmgr.beans.DataCopyBean;
import com.brinera.calcmgr.beans.DebugLineData;
import com.brinera.calcmgr.beans.MaxLBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.RuleMap;
import com.brinera.calcmgr.beans.RuleMapTile;
import com.brinera.calcmgr.beans.SimulationIteration;
import com.brinera.calcmgr.beans.SimulationParameter;
import com.brinera.calcmgr.beans.SimulationRule;
import com.brinera.calcmgr.beans.SimulationRuntimeParameter;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IASORule;
import com.brinera.calcmgr.job.GenericJobMonitor;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler;
import com.brinera.calcmgr.provider.essbase.EssbaseAdministrationHelper;
import com.brinera.calcmgr.provider.essbase.EssbaseProvider;
import com.brinera.calcmgr.provider.essbase.SimulationContext;
import com.brinera.calcmgr.provider.essbase.SimulationResults;
import com.brinera.calcmgr.provider.planning.xml.SimulationReportHandler;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.DebugTagHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The commands of the program for the deploy and launch jobs (33-40). Rules and rule sets are named as in the
 * repository, in their application and plan type (for HFM the calc type).
 */
public class DeployCommands {

	/**
	 * Each usage text is both the help that register hands to addCommand and the message that its
	 * handler passes to check along with its argument test.
	 */
	private static final String DEPLOY = "deploy <rule|ruleset...> <app> <plantype|calctype>: deploys rules and rule sets to their application: to Essbase as server calc scripts with their substitution variables, to Planning and HFM as deploy XML";
	private static final String DEPLOY_VIEW = "deploy-view <app> [plantype] | add|remove <rule|ruleset...> <app> <plantype> | deploy <app> [plantype]: the deployment view of an application, the objects marked for deployment with their deploy status; adds, removes or deploys them";
	private static final String LAUNCH = "launch <rule|ruleset> <app> <plantype> [variable=value...] [task=name] | launch HFM <app> <task> [dimension=member...]: launches a rule with values for its run-time prompts, on Essbase as its calc script, on Planning as a task; runs an HFM task on a point of view";
	private static final String ASO_RUN = "aso-run <rule> <app> <db> [validate]: validates the custom calculations and allocations of a rule for an aggregate storage database and, unless only validated, runs them";
	private static final String STEP = "step <rule> <app> <plantype> maxl <statements> | step <rule> <app> <plantype> datacopy <toApp> <toDb> <members> [targetPOV,...]: performs a MaxL or data copy step of a rule, as its launch performs its pre- and post-processing steps, with the rule's variables in its text";
	private static final String DEBUG_RULE = "debug-rule <rule> <app> <plantype> [values] [changed] [max=n] [dimension=member...]: runs the debug script of a rule on Essbase (its tiles wrapped in calls of the debug functions, the members the tracking slice) and prints the counts, times and values each tile sent back";
	private static final String SIMULATE = "simulate <app> <plantype> <rule...> [iterations=n] [parameter=initial[:increment]...] [report=file.xml]: runs a simulation of rules deployed to Planning, each iteration with the database's tuneable parameters raised by their increments, and prints the report: parameters, run-time statistics, each rule's time and messages";

	/** The Planning task that runs a simulation. */
	static final String SIMULATION_TASK = "calc_simulation";

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private DeployCommands() {
	}

	/**
	 * Each handler receives the shell and the command's arguments; the names given here are what
	 * the user types.
	 */
	public static void register(CalcMgrShell shell) {
		shell.addCommand("deploy", DEPLOY, DeployCommands::deploy);
		shell.addCommand("deploy-view", DEPLOY_VIEW, DeployCommands::deployView);
		shell.addCommand("launch", LAUNCH, DeployCommands::launch);
		shell.addCommand("aso-run", ASO_RUN, DeployCommands::asoRun);
		shell.addCommand("step", STEP, DeployCommands::step);
		shell.addCommand("debug-rule", DEBUG_RULE, DeployCommands::debugRule);
		shell.addCommand("simulate", SIMULATE, DeployCommands::simulate);
	}

	/**
	 * The rule of the name in the application and plan type (or calc type), or else the rule set (which has no plan
	 * type) of the name in the application.
	 */
	static CoreBean findObject(CalcMgrSession session, String name, String application, String planType) {
		// Product 0 is passed here, and rule sets are looked up with a null plan type, since a
		// rule set has none.
		try {
			return CalcMgrServerService.getRuleDesigner().getBeanForBrowsing(session, name, 0, application, planType);
		} catch (ObjectNotExistsException e) {
			try {
				return CalcMgrServerService.getRuleSetDesigner().getBeanForBrowsing(session, name, 0, application,
						null);
			} catch (ObjectNotExistsException ruleSet) {
				// When neither lookup finds the name, the rule's exception is the one thrown, not
				// the rule set's, so the error reports the first lookup.
				throw e;
			}
		}
	}

	/**
	 * Gives text like "<type> <name> (<product> <location>.<plantype>)", with the type localized,
	 * for every printed message about an object.
	 */
	private static String describe(CoreBean bean) {
		return RepoObjTypes.getLocalizedName(bean.getObjectType()) + " " + bean.getName() + " ("
				+ Product.getProductName(bean.getProductID()) + " " + bean.getLocation() + "."
				+ CalcMgrServer.getPlanType(bean) + ")";
	}

	// ---------------------------------------------------------------- deploy

	static void deploy(CalcMgrShell shell, String[] args) throws Exception {
		// The last two arguments are always the application and plan type; each argument before
		// them is an object name. For "deploy A B App Plan1" the loop runs for i = 0 and 1 and
		// finds A and B.
		check(args.length >= 3, DEPLOY);
		CalcMgrSession session = shell.getSession();
		List<CoreBean> beans = new ArrayList<CoreBean>();
		for (int i = 0; i < args.length - 2; i++) {
			beans.add(findObject(session, args[i], args[args.length - 2], args[args.length - 1]));
		}
		deploy(shell, beans);
	}

	/**
	 * Deploys the objects, by product, through the RuleDeployer; prints them and, for Essbase, the calc scripts and
	 * substitution variables the server then has.
	 */
	private static void deploy(CalcMgrShell shell, List<CoreBean> beans) throws Exception {
		CalcMgrSession session = shell.getSession();
		PrintStream out = shell.getOut();
		// A LinkedHashMap keeps products in the order their first object appears, so output
		// follows the order given; each product's group is deployed with one RuleDeployer call.
		Map<Integer, List<CoreBean>> products = new LinkedHashMap<Integer, List<CoreBean>>();
		for (CoreBean bean : beans) {
			products.computeIfAbsent(bean.getProductID(), product -> new ArrayList<CoreBean>()).add(bean);
		}
		for (List<CoreBean> list : products.values()) {
			// The application comes from the first object of the group; the rest of the group is
			// deployed to it as well.
			IApplication application = session.locateApplication(list.get(0).getProductID(),
					list.get(0).getLocation());
			// The three arrays are parallel: index i describes the same object in each.
			String[] names = new String[list.size()];
			int[] ids = new int[list.size()];
			int[] types = new int[list.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = list.get(i).getName();
				ids[i] = list.get(i).getId();
				types[i] = list.get(i).getObjectType();
			}
			new RuleDeployer().deploy(session, application, names, ids, types, null);
			for (CoreBean bean : list) {
				out.println("Deployed " + describe(bean));
				// Only Essbase applications get the script and variable printout, once for each
				// rule that RuleExecutor.getRules gives for the deployed object.
				if (application.isEssbase()) {
					for (RuleBean rule : RuleExecutor.getRules(session, bean)) {
						printDeployed(session, application, rule, out);
					}
				}
			}
		}
	}

	/** The calc script of the rule and the values of its Essbase variables, as the Essbase server has them. */
	private static void printDeployed(CalcMgrSession session, IApplication application, RuleBean rule,
			PrintStream out) throws Exception {
		// The cast holds because deploy calls this only when the application is Essbase.
		EssbaseProvider provider = (EssbaseProvider) application.getProvider();
		// A list of just this rule's name is requested, and the result is looked up by that name;
		// if the server returns no script, "null" is printed.
		Map<String, String> scripts = provider.loadCalcScripts(application.getName(), rule.getPlanType(),
				new ArrayList<String>(Arrays.asList(rule.getName())), new HashMap<String, String>());
		out.println("Calc script " + rule.getName() + " of " + application.getName() + "." + rule.getPlanType() + ":");
		out.println(scripts.get(rule.getName()));
		// Only the Essbase variables among the rule's variables are asked of the server; with
		// none, the server is not queried.
		VariableBean[] variables = VariableHelper.getEssbaseVars(rule.getVariables(session, session,
				CalcMgrServerService.getVariableDesigner(), true));
		if (variables.length > 0) {
			String[] names = new String[variables.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = variables[i].getName();
			}
			for (String[] variable : application.getInterface(IEssbaseApplication.class)
					.getVariables(rule.getPlanType(), names)) {
				// Each returned pair holds the variable's name first and its value second.
				out.println("Substitution variable " + variable[0] + " = " + variable[1]);
			}
		}
	}

	static void deployView(CalcMgrShell shell, String[] args) throws Exception {
		check(args.length >= 1, DEPLOY_VIEW);
		CalcMgrSession session = shell.getSession();
		PrintStream out = shell.getOut();
		// The first argument, lower-cased, picks the mode: add or remove, deploy, or otherwise it
		// is the application whose view is listed.
		String action = args[0].toLowerCase();
		if (action.equals("add") || action.equals("remove")) {
			// Needs at least one object name plus the application and plan type; the names are the
			// arguments from index 1 up to the last two.
			check(args.length >= 4, DEPLOY_VIEW);
			List<DeployObjectBean> objects = new ArrayList<DeployObjectBean>();
			for (int i = 1; i < args.length - 2; i++) {
				CoreBean bean = findObject(session, args[i], args[args.length - 2], args[args.length - 1]);
				DeployObjectBean object = DeployObjectBean.createBean(bean);
				// An object that gives no DeployObjectBean is reported and left out, while the
				// others are still added or removed.
				if (object == null) {
					out.println("Not in a deployment view: " + describe(bean));
				} else {
					objects.add(object);
					out.println((action.equals("add") ? "Added " : "Removed ") + describe(bean));
				}
			}
			// The server call is made even when every name was left out and the array is empty.
			DeployObjectBean[] array = objects.toArray(new DeployObjectBean[objects.size()]);
			if (action.equals("add")) {
				CalcMgrServerService.addDeployObject(session, array);
			} else {
				CalcMgrServerService.removeDeployObjects(session, array);
			}
		} else if (action.equals("deploy")) {
			// Here args[1] is the application and an optional args[2] is the plan type.
			check(args.length == 2 || args.length == 3, DEPLOY_VIEW);
			List<CoreBean> beans = new ArrayList<CoreBean>();
			for (DeployObjectBean object : CalcMgrServerService.getDeployObjectsInView(session, 0, 0, args[1],
					args.length > 2 ? args[2] : null)) {
				// Each view entry gives only a type and an ID, so its designer is asked for the
				// full bean that deploy needs.
				beans.add(CalcMgrServerService.getDesigner(object.getObjectType()).getBeanForBrowsing(session,
						object.getObjectID()));
			}
			if (beans.isEmpty()) {
				out.println("The deployment view of " + args[1] + " is empty");
			} else {
				deploy(shell, beans);
			}
		} else {
			// In listing mode args[0] is the application, and an optional args[1] narrows the view
			// to a plan type.
			check(args.length <= 2, DEPLOY_VIEW);
			String planType = args.length > 1 ? args[1] : null;
			// Keyed by object ID so each object of the view can be matched with its deployed entry
			// and deploy time.
			Map<Integer, DeployObjectBean> deployed = new HashMap<Integer, DeployObjectBean>();
			for (DeployObjectBean object : CalcMgrServerService.getDeployedObjectsInView(session, 0, 0, args[0],
					planType)) {
				deployed.put(object.getObjectID(), object);
			}
			for (DeployObjectBean object : CalcMgrServerService.getDeployObjectsInView(session, 0, 0, args[0],
					planType)) {
				CoreBean bean = CalcMgrServerService.getDesigner(object.getObjectType()).getBeanForBrowsing(session,
						object.getObjectID());
				DeployObjectBean done = deployed.get(object.getObjectID());
				// An object found among the deployed ones is shown as deployed with its time,
				// whatever its status; otherwise a modified status reads as changed since
				// deployed, and any other status as not deployed.
				out.println(describe(bean) + ": " + (done != null ? "deployed " + done.getDeployTime()
						: bean.getDeployedStatus() == CalcMgrConstants.STATUS_MODIFIED ? "changed since deployed"
						: "not deployed"));
			}
		}
	}

	// ---------------------------------------------------------------- launch

	static void launch(CalcMgrShell shell, String[] args) throws Exception {
		check(args.length >= 3, LAUNCH);
		CalcMgrSession session = shell.getSession();
		PrintStream out = shell.getOut();
		// In HFM mode args[1] is the application and args[2] the task; otherwise args[0] to
		// args[2] are the rule, application and plan type, and every later argument in either mode
		// is a name=value pair.
		boolean hfm = args[0].equalsIgnoreCase("HFM");
		Properties values = new Properties();
		for (int i = 3; i < args.length; i++) {
			// The pair is split at its first '=', so values may contain '='; equals > 0 rejects an
			// empty name, while an empty value is allowed. A later pair with the same name
			// replaces an earlier one; "Year=FY1" gives Year with FY1.
			int equals = args[i].indexOf('=');
			check(equals > 0, LAUNCH);
			values.setProperty(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		GenericJobMonitor monitor = new GenericJobMonitor(out);
		if (hfm) {
			IApplication application = session.locateApplication(Product.PRODUCT_TYPE_HFM, args[1]);
			// The task name goes in place of a rule name, with object type 0 and no message
			// handler, so no messages are printed for HFM.
			new RuleExecutor().execute(session, application, args[2], 0, Product.PRODUCT_TYPE_HFM, monitor, values,
					null);
			out.println("Ran the task " + args[2] + " on HFM " + application.getName());
			return;
		}
		CoreBean bean = findObject(session, args[0], args[1], args[2]);
		IApplication application = session.locateApplication(bean.getProductID(), bean.getLocation());
		CustomCalcMessageHandler messages = new CustomCalcMessageHandler(null, 1);
		new RuleExecutor().execute(session, application, bean.getName(), bean.getObjectType(), bean.getProductID(),
				monitor, values, messages);
		// Messages are printed only after execute returns.
		for (CustomCalcMessageHandler.ErrorMessage message : messages.getErrors()) {
			out.println(message.getMessageString());
		}
		out.println("Launched " + describe(bean));
	}

	// ---------------------------------------------------------------- ASO rules

	/**
	 * Converts the rule into the custom calculations (its formula components) and allocations (its references to
	 * the allocation system template) of its database's ASO rule, which validates them on Essbase; prints them and
	 * the validation errors; without errors runs them, unless only validated.
	 */
	static void asoRun(CalcMgrShell shell, String[] args) throws Exception {
		// Takes exactly the rule, application and database, plus an optional fourth argument that
		// must be "validate".
		check(args.length == 3 || (args.length == 4 && args[3].equalsIgnoreCase("validate")), ASO_RUN);
		CalcMgrSession session = shell.getSession();
		PrintStream out = shell.getOut();
		RuleBean rule = (RuleBean) CalcMgrServerService.getRuleDesigner().getBeanForBrowsing(session, args[0],
				Product.PRODUCT_TYPE_Essbase, args[1], args[2]);
		IApplication application = session.locateApplication(Product.PRODUCT_TYPE_Essbase, rule.getLocation());
		// The rule's plan type names the Essbase database whose ASO rule does the converting.
		IDatabase database = application.validateDatabase(rule.getPlanType());
		IASORule aso = application.getASORule(database.getName());
		// The finally block disposes of the ASO rule whether conversion, validation or execution
		// fails.
		try {
			// Every setter runs before convert, which is the first step to use the rule, database
			// and resolvers.
			aso.setUserContext(session);
			aso.setAppService(session);
			aso.setFixResolver(new OutlineFixResolver(database));
			aso.setResolver(CalcMgrServerService.getObjectResolver());
			aso.setFunctionStore(FunctionStore.getFusionStore());
			aso.setRule(rule);
			aso.setDatabase(database);
			aso.setShowAllErrors(true);
			aso.convert();
			// Each child is either a CustomCalcBean or an ASOAllocationBean, and both are handled
			// as ASOFunctionBean maps of argument names to values.
			Object[] children = aso.getChildren();
			for (int i = 0; i < children.length; i++) {
				ASOFunctionBean function = (ASOFunctionBean) children[i];
				// named as ASORule.getValidationExceptions names them
				String name = children[i] instanceof CustomCalcBean ? ((CustomCalcBean) children[i]).getName()
						: ((ASOAllocationBean) children[i]).getName();
				// An unnamed child is shown as localized string 22 for a custom calculation or 23
				// for an allocation, followed by its 1-based position; an unnamed third child that
				// is a custom calculation gets string 22 followed by "3".
				out.println((Util.isEmpty(name) ? CalcManagerStrings.getString(
						children[i] instanceof CustomCalcBean ? 22 : 23) + (i + 1) : name) + ":");
				// Copying into a TreeMap prints the arguments sorted by name; arguments whose
				// value reads as empty are skipped.
				for (Map.Entry<String, Object> argument : new TreeMap<String, Object>(function).entrySet()) {
					if (!Util.isEmpty(Util.toString(argument.getValue()))) {
						out.println("  " + argument.getKey() + " = " + argument.getValue());
					}
				}
			}
			boolean valid = true;
			// A single error in any of the arrays makes the rule invalid, and every error is
			// printed before the verdict.
			for (ValidationException[] errors : aso.getValidationExceptions()) {
				for (ValidationException error : errors) {
					out.println("Error" + (error.getTitle() != null ? " in " + error.getTitle() : "") + ": "
							+ error.getMessage());
					valid = false;
				}
			}
			out.println("The rule " + rule.getName() + (valid ? " is valid" : " is not valid"));
			// Runs only a valid rule, and only when "validate" was not given (three arguments).
			if (valid && args.length == 3) {
				CustomCalcMessageHandler messages = new CustomCalcMessageHandler(null, 1);
				aso.execute(messages);
				for (CustomCalcMessageHandler.ErrorMessage message : messages.getErrors()) {
					out.println(message.getMessageString());
				}
			}
		} finally {
			aso.dispose();
		}
	}

	// ---------------------------------------------------------------- rule steps

	static void step(CalcMgrShell shell, String[] args) throws Exception {
		// The fourth argument picks the kind of step, and at least one argument must follow it.
		check(args.length >= 5 && (args[3].equalsIgnoreCase("maxl") || args[3].equalsIgnoreCase("datacopy")), STEP);
		CalcMgrSession session = shell.getSession();
		RuleBean rule = (RuleBean) CalcMgrServerService.getRuleDesigner().getBeanForBrowsing(session, args[0], 0, args[1],
				args[2]);
		IEssbaseApplication essbase = session.locateApplication(Product.PRODUCT_TYPE_Essbase, rule.getLocation())
				.getInterface(IEssbaseApplication.class);
		Object step;
		if (args[3].equalsIgnoreCase("maxl")) {
			MaxLBean maxl = new MaxLBean();
			// The statements are rejoined from args[4] on with single spaces; "maxl alter database
			// x" gives "alter database x", so spacing in the original text is not kept.
			maxl.setScript(String.join(" ", Arrays.copyOfRange(args, 4, args.length)));
			step = maxl;
		} else {
			// A data copy takes the target application, target database, member list and an
			// optional target POV, which makes 7 or 8 arguments.
			check(args.length == 7 || args.length == 8, STEP);
			DataCopyBean copy = new DataCopyBean();
			copy.setTargetApplication(args[4]);
			copy.setTargetDatabase(args[5]);
			copy.setMemberList(args[6]);
			if (args.length == 8) {
				copy.setTargetPOVCols(args[7]);
			}
			step = copy;
		}
		// The step is handed over as a one-element array, the form performSteps takes for a rule's
		// steps.
		RuleExecutor.performSteps(session, essbase, rule, new Object[] { step });
		shell.getOut().println("Performed the " + args[3].toLowerCase() + " step of " + describe(rule));
	}

	// ---------------------------------------------------------------- debugging

	static void debugRule(CalcMgrShell shell, String[] args) throws Exception {
		check(args.length >= 3, DEBUG_RULE);
		CalcMgrSession session = shell.getSession();
		PrintStream out = shell.getOut();
		RuleBean rule = (RuleBean) CalcMgrServerService.getRuleDesigner().getBeanForBrowsing(session, args[0],
				Product.PRODUCT_TYPE_Essbase, args[1], args[2]);
		// Options after the first three arguments may come in any order; whatever is not "values",
		// "changed" or "max=n" must be a dimension=member pair.
		boolean values = false, changed = false;
		int max = 0;
		Slice slice = null;
		for (int i = 3; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (args[i].equalsIgnoreCase("values")) {
				values = true;
			} else if (args[i].equalsIgnoreCase("changed")) {
				changed = true;
			} else if (args[i].toLowerCase().startsWith("max=")) {
				// "max=" is tested before the generic pair, so it is never taken as a dimension
				// named max; a value that is not a number throws NumberFormatException.
				max = Integer.parseInt(args[i].substring(4));
			} else {
				check(equals > 0, DEBUG_RULE);
				// The slice is created only when a member is given, so it stays null when there
				// are none; each member is double-quoted before it is added.
				slice = slice != null ? slice : new Slice();
				slice.addMember(args[i].substring(0, equals), Util.dQuoteString(args[i].substring(equals + 1)));
			}
		}
		IApplication application = session.locateApplication(Product.PRODUCT_TYPE_Essbase, rule.getLocation());
		out.println("Debug functions registered: "
				+ ((EssbaseProvider) application.getProvider()).registerDebugCDF());
		String script = CalcMgrServerService.getRuleDesigner().generateDebugScript(session,
				CalcMgrServerService.getObjectResolver(), session, rule, true, values, slice, changed, max);
		out.println(script);
		// The listener is started before the run, and its backlog is emptied so that only
		// documents from this run are printed.
		DebugListener listener = DebugListener.getListener();
		listener.takeReceived();
		CustomCalcMessageHandler messages = new CustomCalcMessageHandler(null, 1);
		// Documents are gathered after calculate returns; any that arrive later are dropped by the
		// clearing of the next debug run.
		application.getInterface(IEssbaseApplication.class).calculate(application.getDatabase(rule.getPlanType()),
				script, null, null, messages);
		for (CustomCalcMessageHandler.ErrorMessage message : messages.getErrors()) {
			out.println(message.getMessageString());
		}
		// the tiles, with their labels, under the keys the debug script gave them
		RuleMap map = new RuleMapBuilder(session).build(rule);
		for (String xml : listener.takeReceived()) {
			DebugTagHandler handler = new DebugTagHandler();
			try {
				handler.importXML(xml);
				for (DebugLineData line : handler.getHash().values()) {
					RuleMapTile tile = map.get(line.getName());
					// A line whose tile is not found, or has no label, is printed unchanged.
					String label = tile != null && !Util.isEmpty(tile.getLabel()) ? " " + tile.getLabel() : "";
					// The label goes before the first line break, so "T1\n..." with label L
					// becomes "T1 L\n...".
					out.print(line.toString().replaceFirst("\n", label + "\n"));
				}
			} finally {
				// Each handler is disposed of even when a document fails to import, which skips
				// that document's remaining lines.
				handler.dispose();
			}
		}
	}

	// ---------------------------------------------------------------- simulation

	static void simulate(CalcMgrShell shell, String[] args) throws Exception {
		// Arguments are the application, the plan type, then rules and name=value options in any
		// order, with at least one rule.
		check(args.length >= 3, SIMULATE);
		CalcMgrSession session = shell.getSession();
		PrintStream out = shell.getOut();
		IApplication application = session.locateApplication(Product.PRODUCT_TYPE_Planning, args[0]);
		// The same names locate the Planning application and its Essbase database, whose tuneable
		// parameters are the only ones accepted.
		IDatabase database = session.locatePlanType(Product.PRODUCT_TYPE_Essbase, args[0], args[1]);
		Map<String, SimulationParameter> tuneable = new LinkedHashMap<String, SimulationParameter>();
		for (SimulationParameter parameter : EssbaseAdministrationHelper.getTuneableDatabaseParameters(database)) {
			// Keys are lower-cased so parameter names match in any case, while the parameter keeps
			// the name as the database gives it.
			tuneable.put(parameter.getPropName().toLowerCase(), parameter);
		}
		List<String> rules = new ArrayList<String>();
		List<SimulationParameter> parameters = new ArrayList<SimulationParameter>();
		int iterations = 1;
		File report = null;
		for (int i = 2; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			// An argument with no '=' at a position above 0 is a rule name; "=x" therefore becomes
			// a rule named "=x".
			String name = equals > 0 ? args[i].substring(0, equals).toLowerCase() : null;
			if (name == null) {
				rules.add(args[i]);
			} else if (name.equals("iterations")) {
				iterations = Integer.parseInt(args[i].substring(equals + 1));
			} else if (name.equals("report")) {
				report = new File(args[i].substring(equals + 1));
			} else if (tuneable.containsKey(name)) {
				// The value is initial[:increment], with a missing increment taken as "0";
				// "p=100:50" gives initial 100 and increment 50.
				String[] values = args[i].substring(equals + 1).split(":");
				parameters.add(new SimulationParameter(tuneable.get(name).getPropName(), values[0],
						values.length > 1 ? values[1] : "0"));
			} else {
				// The message lists the accepted names in their lower-cased form.
				throw new IllegalArgumentException(args[i].substring(0, equals) + " is no tuneable parameter of "
						+ database.getApplicationName() + "." + database.getName() + " ("
						+ String.join(", ", tuneable.keySet()) + ")");
			}
		}
		check(!rules.isEmpty(), SIMULATE);
		// When no parameter is given, every tuneable parameter is used at its own initial value
		// with increment 0, so each iteration runs with the same settings.
		if (parameters.isEmpty()) {
			for (SimulationParameter parameter : tuneable.values()) {
				parameters.add(new SimulationParameter(parameter.getPropName(), parameter.getPropInitValue(), "0"));
			}
		}
		SimulationContext context = new SimulationContext(Product.PRODUCT_TYPE_Planning, application.getName(),
				database.getName(), true, iterations, parameters, null, rules.toArray(new String[rules.size()]), null,
				false, false, "WARN");
		// The request is written as report XML, with the database's dimensions added, and sent as
		// the Planning task's input; the answer comes back in the same report form and is parsed.
		SimulationResults request = new SimulationResults(context);
		request.setDimensions(EssbaseAdministrationHelper.getDatabaseProperties(database).getDimensions());
		StringWriter xml = new StringWriter();
		request.generateReportXml(xml);
		String answer = application.getInterface(IPlanningApplication.class).launchPlanningTask(SIMULATION_TASK,
				database.getName(), xml.toString());
		SimulationReportHandler handler = new SimulationReportHandler();
		try {
			XmlUtil.parse(handler, answer);
			SimulationResults results = handler.getResult();
			printSimulation(results, out);
			if (report != null) {
				// The report file is written from the parsed results in UTF-8, replacing any file
				// already at that path.
				Writer writer = new OutputStreamWriter(new FileOutputStream(report), StandardCharsets.UTF_8);
				try {
					results.generateReportXml(writer);
				} finally {
					writer.close();
				}
				out.println("Wrote the report " + report.getPath());
			}
		} finally {
			handler.dispose();
		}
	}

	/**
	 * Prints the run's header, then each iteration's parameters, run-time statistics and, for each
	 * rule, its time and messages.
	 */
	private static void printSimulation(SimulationResults results, PrintStream out) {
		SimulationContext context = results.getContext();
		List<String> rules = new ArrayList<String>();
		for (SimulationRule rule : context.getSimulationRules()) {
			rules.add(rule.getName());
		}
		out.println("Simulation on " + Product.getProductName(context.getProductId()) + " " + context.getApplicationName()
				+ "." + context.getDatabaseName() + ", " + results.getIterationCount() + " iterations of "
				+ String.join(", ", rules));
		// Counts are keyed first by iteration ID and then by rule name; in each array, index 3 is
		// the message count and index 2 the error count.
		Map<Integer, Map<String, int[]>> counts = results.getRuleExecMsgCounts();
		for (int i = 0; i < results.getIterations().size(); i++) {
			SimulationIteration iteration = results.getIterations().get(i);
			out.println("Iteration " + iteration.getId() + ":");
			for (SimulationRuntimeParameter parameter : iteration.getRunTimeParams()) {
				out.println("  " + parameter.getName() + " = " + parameter.getValue());
			}
			for (SimulationRuntimeParameter statistic : iteration.getRunTimeStats()) {
				out.println("  " + statistic.getName() + ": " + statistic.getValue());
			}
			for (SimulationRule rule : iteration.getSimulationRules()) {
				int[] count = counts.get(iteration.getId()).get(rule.getName());
				out.println("  rule " + rule.getName() + ": " + rule.getExecTime() + " ms, " + count[3] + " messages ("
						+ count[2] + " errors)");
				// Asks for count[3] messages starting at 0 so that all of the rule's messages are
				// printed, each one trimmed.
				for (CustomCalcMessageHandler.ErrorMessage message : results.getRuleExecMsgs(i, rule.getName(), 0, 0,
						count[3])) {
					out.println("    " + message.getMessageString().trim());
				}
			}
		}
	}
}
