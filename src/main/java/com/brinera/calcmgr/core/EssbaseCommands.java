/*
 * Implements the shell commands that administer Essbase databases, run MaxL and MDX, and browse
 * metadata across Essbase, Planning and HFM applications. register binds each command name and its
 * usage text to a static handler. Each handler tests its arguments with check, passing that usage
 * text, then resolves the application or database through the shell's CalcMgrSession, calls a
 * provider, helper or adapter, and prints to the shell's output. Property changes and application
 * or database actions run as JobThreads through runJob, which blocks the shell until the job ends;
 * printJob then reports the job before the status entry is removed. The sessions and alias
 * commands reuse the private maxl overload to print server rows.
 */
package com.brinera.calcmgr.core;

import static com.brinera.calcmgr.core.CalcMgrShell.check;

import com.brinera.calcmgr.beans.MaxLBean;
import com.brinera.calcmgr.beans.SimulationParameter;
import com.brinera.calcmgr.beans.UserBean;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.deploy.JobManager;
import com.brinera.calcmgr.deploy.JobService;
import com.brinera.calcmgr.excp.DimensionNotFoundException;
import com.brinera.calcmgr.excp.InvalidMemberException;
import com.brinera.calcmgr.interfaces.IJobThread;
import com.brinera.calcmgr.job.JobStatusManager;
import com.brinera.calcmgr.job.JobThread;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.essbase.CMMaxlResultSet;
import com.brinera.calcmgr.provider.essbase.DatabaseProperties;
import com.brinera.calcmgr.provider.essbase.DatabasePropertiesUpdateThread;
import com.brinera.calcmgr.provider.essbase.EssbaseAdministrationHelper;
import com.brinera.calcmgr.provider.essbase.EssbaseApplication;
import com.brinera.calcmgr.provider.essbase.EssbaseCommandExecutionThread;
import com.brinera.calcmgr.provider.essbase.EssbaseProvider;
import com.brinera.calcmgr.provider.essbase.EssbaseSession;
import com.brinera.calcmgr.provider.essbase.MDXCopyAdapter;
import com.brinera.calcmgr.provider.essbase.MDXDataExport;
import com.brinera.calcmgr.provider.essbase.MDXDataRetrieveAdapter;
import com.brinera.calcmgr.provider.essbase.MDXMetadataExport;
import com.essbase.api.base.IEssValueAny;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The commands of the program for the Essbase administration and metadata jobs (41-49).
 */
public class EssbaseCommands {

	/**
	 * Usage texts, given to addCommand with each command and passed to check with each argument
	 * test of that command.
	 */
	private static final String DBPROPS = "dbprops <app> <db> [property=value...]: shows the properties of an Essbase database, or changes them as a job";
	private static final String ESSBASE = "essbase <action> <app> [db] [params...]: runs an application or database command as a job (start_application, clear_database, merge_data_all, execute_aggr_now, ...)";
	private static final String SESSIONS = "sessions [list|kill|logout|unlock|alias] ...: lists Essbase sessions, kills requests (all | app <a> | db <a> <d> | user <u> [<a> [<d>]] | <id>), logs sessions out ([force]), unlocks the objects of a database, lists, adds or deletes location aliases";
	private static final String MAXL = "maxl <statement|file>: runs MaxL statements on the Essbase server and prints their rows";
	private static final String MEMBERS = "members [Essbase|Planning|HFM] <app> [db] [dim [member] | dim descendants [member] | dim find <text> | dim locate <member> | validate <member...>]: browses databases, dimensions and members (an HFM application has no db)";
	private static final String SUBVARS = "subvars <app> <db>: lists the substitution variables of an Essbase database";
	private static final String USERS = "users [Essbase] <app> <db> | users Planning|HFM <app>: lists the users and groups of an application (of an Essbase database)";
	private static final String MDX = "mdx export|count|grid|clear|clear-aso|upload|copy|metadata <app> <db> ...: MDX data export to a file, count (prints the first cell, so the query computes the count, e.g. a WITH MEMBER of NonEmptyCount: see README), grid, clear, upload of a grid file, copy to another cube, metadata export";
	private static final String EPMI = "epmi <app> extract [dim] | load <file.xml>: extracts or loads the EPMI (drillable) regions of an HFM application";
	private static final String EPMA_JOB = "epma-job <id>: shows the status and logs of an EPMA job, and monitors it until it ends";

	/** The actions of EssbaseCommandExecutionThread that work on the application, not on one of its databases. */
	private static final List<EssbaseCommandExecutionThread.Action> APPLICATION_ACTIONS = Arrays.asList(
			EssbaseCommandExecutionThread.Action.START_APPLICATION, EssbaseCommandExecutionThread.Action.STOP_APPLICATION,
			EssbaseCommandExecutionThread.Action.START_ALL_DATABASES, EssbaseCommandExecutionThread.Action.STOP_ALL_DATABASES,
			EssbaseCommandExecutionThread.Action.DELETE_APP_LOG);

	/**
	 * All members are static, so no instance is made.
	 */
	private EssbaseCommands() {
	}

	/**
	 * Binds the ten command names to their handlers; going by the usage texts, each handler
	 * receives the words that follow the command name.
	 */
	public static void register(CalcMgrShell shell) {
		shell.addCommand("dbprops", DBPROPS, EssbaseCommands::dbprops);
		shell.addCommand("essbase", ESSBASE, EssbaseCommands::essbase);
		shell.addCommand("sessions", SESSIONS, EssbaseCommands::sessions);
		shell.addCommand("maxl", MAXL, EssbaseCommands::maxl);
		shell.addCommand("members", MEMBERS, EssbaseCommands::members);
		shell.addCommand("subvars", SUBVARS, EssbaseCommands::subvars);
		shell.addCommand("users", USERS, EssbaseCommands::users);
		shell.addCommand("mdx", MDX, EssbaseCommands::mdx);
		shell.addCommand("epmi", EPMI, EssbaseCommands::epmi);
		shell.addCommand("epma-job", EPMA_JOB, EssbaseCommands::epmaJob);
	}

	// ---------------------------------------------------------------- database properties

	static void dbprops(CalcMgrShell shell, String[] args) throws Exception {
		// The application and database are required; any further words are property changes.
		check(args.length >= 2, DBPROPS);
		CalcMgrSession session = shell.getSession();
		IDatabase db = session.locatePlanType(Product.PRODUCT_TYPE_Essbase, args[0], args[1]);
		IApplication app = db.getApplication();
		// Changes run first and the display below still runs, so the printed properties are read
		// after the update job has joined.
		if (args.length > 2) {
			Map<String, String> changes = new HashMap<String, String>();
			for (int i = 2; i < args.length; i++) {
				// A word is split at its first '=' and the name is lowercased: "DataCacheSize=10"
				// becomes datacachesize -> "10". equals > 0 rejects a word with no '=' or one that
				// starts with '='; a repeated name keeps its last value.
				int equals = args[i].indexOf('=');
				check(equals > 0, DBPROPS);
				changes.put(args[i].substring(0, equals).toLowerCase(), args[i].substring(equals + 1));
			}
			EssbaseProvider provider = (EssbaseProvider) app.getProvider();
			// The job gets its own OLAP session for this application and database from the
			// provider, plus whether the Essbase application is sourced from Planning.
			DatabasePropertiesUpdateThread job = new DatabasePropertiesUpdateThread(ResourceUtils.getLocale(), session,
					provider.getNewOlapSession(app.getName(), db.getName()), changes, null,
					((EssbaseApplication) app).isSourcePlanning());
			String key = runJob(job);
			// The job is printed while its status entry exists; the finally removes that entry
			// even if printing throws.
			try {
				printJob(shell, key);
				print(shell, job.getMessages());
			} finally {
				JobStatusManager.removeStatusObject(key);
			}
		}
		// When no properties come back, nothing is printed.
		DatabaseProperties properties = EssbaseAdministrationHelper.getDatabaseProperties(db);
		if (properties == null) {
			return;
		}
		DatabaseProperties.CommonGeneralInfo info = properties.getGeneralInfo();
		shell.getOut().println(app.getName() + "." + db.getName() + (app.isASO() ? " (aggregate storage)" : " (block storage)"));
		shell.getOut().println("  comment: " + info.getDescription());
		shell.getOut().println("  status: " + info.getDatabaseState());
		// A null array of tuneable parameters means no name=value lines are printed.
		SimulationParameter[] tuneable = EssbaseAdministrationHelper.getTuneableDBParameters(app, properties);
		if (tuneable != null) {
			for (SimulationParameter parameter : tuneable) {
				shell.getOut().println("  " + parameter.getPropName() + "=" + parameter.getPropInitValue());
			}
		}
		shell.getOut().println("  dimensions: " + properties.getDimensions().getDimCount());
		for (DatabaseProperties.Dimension dimension : properties.getDimensions().getDimensions()) {
			shell.getOut().println("    " + dimension.getName() + " " + dimension.getTypeDesc() + " "
					+ dimension.getMemberCount() + " members, " + dimension.getStoredMemberCount() + " stored");
		}
	}

	// ---------------------------------------------------------------- application and database commands

	static void essbase(CalcMgrShell shell, String[] args) throws Exception {
		// Needs at least the action and the application.
		check(args.length >= 2, ESSBASE);
		EssbaseCommandExecutionThread.Action action = null;
		for (EssbaseCommandExecutionThread.Action each : EssbaseCommandExecutionThread.Action.values()) {
			// Matching ignores case and turns '-' into '_', so "clear-database" selects
			// CLEAR_DATABASE.
			if (each.name().equalsIgnoreCase(args[0].replace('-', '_'))) {
				action = each;
			}
		}
		if (action == null) {
			throw new IllegalArgumentException("Unknown action " + args[0] + "; the actions are "
					+ Arrays.toString(EssbaseCommandExecutionThread.Action.values()).toLowerCase());
		}
		CalcMgrSession session = shell.getSession();
		IApplication app = session.locateApplication(Product.PRODUCT_TYPE_Essbase, args[1]);
		String database = null;
		int first = 2;
		// Actions outside APPLICATION_ACTIONS need a database as the third word; the name stored
		// is the one of the database that validatePlanType returns.
		if (!APPLICATION_ACTIONS.contains(action)) {
			check(args.length >= 3, ESSBASE);
			database = session.validatePlanType(app, args[2]).getName();
			first = 3;
		}
		// Parameters are the words after the application or database; "essbase start_application
		// Sample" gives an empty array because first equals args.length.
		String[] params = Arrays.copyOfRange(args, Math.min(first, args.length), args.length);
		EssbaseCommandExecutionThread job = new EssbaseCommandExecutionThread(ResourceUtils.getLocale(),
				(EssbaseProvider) app.getProvider(), app.getName(), database, action, params);
		String key = runJob(job);
		try {
			printJob(shell, key);
		} finally {
			JobStatusManager.removeStatusObject(key);
		}
	}

	/**
	 * Registers the job with the JobStatusManager, runs it and waits for its end.
	 *
	 * @return the key of the job in the JobStatusManager
	 */
	private static String runJob(JobThread job) throws InterruptedException {
		// The job is registered before it starts, so its status entry exists for the whole run;
		// join makes the shell wait until the thread ends.
		String key = JobStatusManager.addStatusObject(job);
		job.start();
		job.join();
		return key;
	}

	private static void printJob(CalcMgrShell shell, String key) {
		// Looks the job up by key, so it must be called before removeStatusObject; it prints, for
		// example, "Job k succeeded (100%)".
		IJobThread status = JobStatusManager.getThread(key);
		shell.getOut().println("Job " + key + (status.isSuccess() ? " succeeded" : " failed") + " ("
				+ status.getPercentCompleted() + "%)");
		Object result = status.getExecutionResult();
		// The execution result is printed through its toString; a null or blank result and a blank
		// status message are skipped by print.
		print(shell, result == null ? null : result.toString());
		print(shell, status.getStatusMessage());
	}

	// ---------------------------------------------------------------- sessions

	static void sessions(CalcMgrShell shell, String[] args) throws Exception {
		CalcMgrSession session = shell.getSession();
		// With no words the verb defaults to list.
		String verb = args.length == 0 ? "list" : args[0].toLowerCase();
		if (verb.equals("list")) {
			// The MaxL scope follows the word count after "list": two names give "display session
			// on database 'A'.'D'", one gives "on application 'A'", none gives "display session
			// all".
			String scope = args.length > 2 ? " on database '" + args[1] + "'.'" + args[2] + "'"
					: args.length > 1 ? " on application '" + args[1] + "'" : " all";
			maxl(shell, essbaseProvider(session), new String[] { "display session" + scope });
			return;
		}
		if (verb.equals("unlock")) {
			// Unlock takes exactly the verb, the application and the database.
			check(args.length == 3, SESSIONS);
			EssbaseAdministrationHelper.dropAllLocksDBLevel(session.locatePlanType(Product.PRODUCT_TYPE_Essbase, args[1], args[2]));
			shell.getOut().println("Unlocked all objects of " + args[1] + "." + args[2]);
			return;
		}
		if (verb.equals("alias")) {
			locationAlias(shell, args);
			return;
		}
		// Any other verb must be kill or logout and have at least a scope word.
		check((verb.equals("kill") || verb.equals("logout")) && args.length >= 2, SESSIONS);
		// A trailing "force" is left out of count, so "sessions logout app Sample force" has count
		// 3; only logout passes force on.
		boolean force = args[args.length - 1].equalsIgnoreCase("force");
		int count = force ? args.length - 1 : args.length;
		String scope = args[1].toLowerCase();
		EssbaseSession.Entity entity = EssbaseSession.Entity.ALL;
		EssbaseSession.Source source = EssbaseSession.Source.SERVER;
		String application = null, database = null, user = null, id = null;
		// Scope app takes one name, db takes two; the counts include the verb and the scope word.
		if (scope.equals("app")) {
			check(count == 3, SESSIONS);
			source = EssbaseSession.Source.APP;
			application = args[2];
		} else if (scope.equals("db")) {
			check(count == 4, SESSIONS);
			source = EssbaseSession.Source.DB;
			application = args[2];
			database = args[3];
		} else if (scope.equals("user")) {
			// For user, the number of names after the user sets the source: "kill user bob Sample"
			// has count 4, so source APP with application Sample.
			check(count >= 3 && count <= 5, SESSIONS);
			entity = EssbaseSession.Entity.USER;
			user = args[2];
			source = count == 3 ? EssbaseSession.Source.SERVER : count == 4 ? EssbaseSession.Source.APP : EssbaseSession.Source.DB;
			application = count > 3 ? args[3] : null;
			database = count > 4 ? args[4] : null;
		} else if (!scope.equals("all")) {
			check(count == 2, SESSIONS);
			entity = EssbaseSession.Entity.SINGLE;
			source = EssbaseSession.Source.SINGLE;
			id = args[1];
		}
		EssbaseProvider provider = essbaseProvider(session);
		// The Essbase session is built from the shell user's ID and token and the server URL of
		// the first Essbase provider.
		EssbaseSession essbaseSession = new EssbaseSession(session.getUserID(), session.getUserToken(), true, provider.getURL());
		boolean done = verb.equals("kill") ? essbaseSession.killRequests(application, database, user, entity, source, id)
				: essbaseSession.logoutSession(application, database, user, entity, source, id, force);
		shell.getOut().println((verb.equals("kill") ? "Kill requests " : "Log out sessions ") + (done ? "done" : "not done"));
	}

	/**
	 * Words: alias, application, database, then nothing (list), "delete" and an alias name, or
	 * "add" and six values; a "-" in the fifth word is passed as null.
	 */
	private static void locationAlias(CalcMgrShell shell, String[] args) throws Exception {
		check(args.length == 3 || (args.length == 5 && args[3].equalsIgnoreCase("delete"))
				|| (args.length == 10 && args[3].equalsIgnoreCase("add")), SESSIONS);
		IDatabase db = shell.getSession().locatePlanType(Product.PRODUCT_TYPE_Essbase, args[1], args[2]);
		if (args.length == 5) {
			EssbaseAdministrationHelper.deleteLocationAlias(db, args[4]);
		} else if (args.length == 10) {
			EssbaseAdministrationHelper.createLocationAlias(db, args[4], args[5].equals("-") ? null : args[5], args[6],
					args[7], args[8], args[9]);
		}
		// After any change the database's location aliases are listed, so the result of the add or
		// delete can be seen.
		maxl(shell, (EssbaseProvider) db.getProvider(), new String[] { "display location alias on database '"
				+ db.getApplication().getName() + "'.'" + db.getName() + "'" });
	}

	// ---------------------------------------------------------------- MaxL

	static void maxl(CalcMgrShell shell, String[] args) throws Exception {
		// The words are joined with spaces; when there is one word and it names an existing file,
		// the file's text is used as the MaxL script instead.
		check(args.length > 0, MAXL);
		String text = String.join(" ", args);
		File file = new File(text);
		if (args.length == 1 && file.isFile()) {
			text = FileUtils.readFile(file, true);
		}
		// Newlines and comments are removed before the text is split into statements, so a file
		// may hold several statements.
		maxl(shell, essbaseProvider(shell.getSession()), MaxLBean.splitMaxL(MaxLBean.removeNewLinesAndComments(text)));
	}

	private static void maxl(CalcMgrShell shell, EssbaseProvider provider, String[] statements) throws Exception {
		// Each result echoes its statement; a failed one prints its message and a statement with
		// no row data prints nothing more.
		for (CMMaxlResultSet result : provider.executeMaxl(statements, 0)) {
			shell.getOut().println(result.getMaxlStatement());
			if (!result.getStatus()) {
				shell.getOut().println("  Error: " + result.getMsg());
				continue;
			}
			Object[][] rows = result.getData();
			if (rows == null) {
				continue;
			}
			shell.getOut().println("  " + String.join(" | ", result.getColumnNames()));
			for (Object[] row : rows) {
				String[] values = new String[row.length];
				for (int i = 0; i < row.length; i++) {
					// Cells hold IEssValueAny values, unwrapped with getObject; a null cell or
					// value prints as an empty string, so each row reads "  a | b | ".
					Object value = row[i] == null ? null : ((IEssValueAny) row[i]).getObject();
					values[i] = value == null ? "" : value.toString();
				}
				shell.getOut().println("  " + String.join(" | ", values));
			}
		}
	}

	/**
	 * Uses the first Essbase provider of the session and throws IllegalStateException when
	 * Util.isEmpty reports none.
	 */
	static EssbaseProvider essbaseProvider(CalcMgrSession session) {
		IProvider[] providers = session.getEssProviders();
		if (Util.isEmpty(providers)) {
			throw new IllegalStateException("No Essbase server is configured");
		}
		return (EssbaseProvider) providers[0];
	}

	// ---------------------------------------------------------------- members

	static void members(CalcMgrShell shell, String[] args) throws Exception {
		// A leading product word (Essbase, Planning or HFM) is stripped; when getProductId gives 0
		// the first word stays as the application name and Essbase is assumed.
		int productId = Product.getProductId(args.length > 0 ? args[0] : null);
		if (productId != 0) {
			args = Arrays.copyOfRange(args, 1, args.length);
		} else {
			productId = Product.PRODUCT_TYPE_Essbase;
		}
		check(args.length > 0, MEMBERS);
		CalcMgrSession session = shell.getSession();
		IApplication app = session.locateApplication(productId, args[0]);
		IProvider provider = app.getProvider();
		// an application without plan types (HFM) has its dimensions itself
		IDatabase db = null;
		int next = 1;
		// For applications with plan types, the application alone lists its databases; otherwise
		// the database's provider is used and the dimension word moves to index 2.
		if (app.supportPlanTypes()) {
			if (args.length == 1) {
				for (IDatabase each : app.getDatabases()) {
					shell.getOut().println(each.getName());
				}
				return;
			}
			db = session.validatePlanType(app, args[1]);
			provider = db.getProvider();
			next = 2;
		}
		// No word after the application or database lists its dimensions.
		if (args.length == next) {
			for (IDimension dimension : db == null ? provider.getDimensions(app) : provider.getDimensions(db)) {
				shell.getOut().println(dimension.getName());
			}
			return;
		}
		// Each name after "validate" is looked up for its dimension first; without one it is
		// reported "not valid" without calling validateMember, for example "Sales: valid,
		// dimension Measures".
		if (args[next].equalsIgnoreCase("validate")) {
			check(args.length > next + 1, MEMBERS);
			for (int i = next + 1; i < args.length; i++) {
				String dimension = db == null ? provider.getDimensionForMember(app, args[i])
						: provider.getDimensionForMember(db, args[i]);
				boolean valid = dimension != null && (db == null ? provider.validateMember(app, dimension, args[i])
						: provider.validateMember(db, dimension, args[i]));
				shell.getOut().println(args[i] + (valid ? ": valid" + (Util.isBlank(dimension) ? "" : ", dimension " + dimension) : ": not valid"));
			}
			return;
		}
		// A dimension name that matches nothing throws DimensionNotFoundException.
		IDimension dimension = db == null ? app.findDimension(args[next]) : db.findDimension(args[next]);
		if (dimension == null) {
			throw new DimensionNotFoundException(args[next]);
		}
		// args is re-based so args[0] is the word after the dimension, or empty.
		args = Arrays.copyOfRange(args, next + 1, args.length);
		String verb = args.length > 0 ? args[0].toLowerCase() : "";
		if (verb.equals("find") || verb.equals("locate")) {
			// Both verbs take exactly one text; find works for any product, locate only for
			// Essbase.
			check(args.length == 2 && (verb.equals("find") || app.isEssbase()), MEMBERS);
			if (!app.isEssbase()) {
				// Non-Essbase applications search members by their Name property and print them as
				// plain names.
				printMembers(shell, app.findMembers(dimension, "Name", args[1]));
				return;
			}
			// Essbase searches go through JSON requests keyed by the dimension ID and print the
			// JSON text returned.
			IEssbaseApplication essbaseApp = app.getInterface(IEssbaseApplication.class);
			Map<String, String> request = new HashMap<String, String>();
			request.put("dimensionID", String.valueOf(dimension.getDimensionID()));
			if (verb.equals("find")) {
				request.put("searchProperty", "Name");
				request.put("propertyValue", args[1]);
				shell.getOut().println(essbaseApp.findEssbaseMembersJSON(db.getName(), request));
			} else {
				// A member with a blank parent name is used as its own parent.
				IMember member = member(provider, app, db, dimension, args[1]);
				request.put("memberName", member.getName());
				IMember parent = Util.isBlank(member.getParentName()) ? member : member(provider, app, db, dimension, member.getParentName());
				// IDs are built by string concatenation: dimension 3 and member 17 give "3017".
				request.put("memberID", dimension.getDimensionID() + "0" + member.getId());
				request.put("parentID", dimension.getDimensionID() + "0" + parent.getId());
				request.put("memberUniqueName", member.getName());
				shell.getOut().println(essbaseApp.locateEssbaseMemberJSON(db.getName(), request));
			}
			return;
		}
		// With a member name, descendants start at that member (looked up by name and id); without
		// one, the whole dimension is listed.
		if (verb.equals("descendants")) {
			check(args.length <= 2, MEMBERS);
			if (args.length == 2) {
				IMember member = member(provider, app, db, dimension, args[1]);
				printMembers(shell, provider.getDescendants(dimension, member.getName(), member.getId(), -1));
			} else {
				printMembers(shell, provider.getDescendants(dimension, -1));
			}
			return;
		}
		// At most one word, a parent member; without it the top of the dimension is listed.
		check(args.length <= 1, MEMBERS);
		IMember parent = args.length == 1 ? member(provider, app, db, dimension, args[0]) : null;
		// Essbase children come back as JSON, with the parent name sent as "text" only when given.
		if (app.isEssbase()) {
			Map<String, String> request = new HashMap<String, String>();
			request.put("dimensionID", String.valueOf(dimension.getDimensionID()));
			if (parent != null) {
				request.put("text", parent.getName());
			}
			shell.getOut().println(app.getInterface(IEssbaseApplication.class).getChildrenMembersJSON(db.getName(), request));
		} else if (parent == null) {
			printMembers(shell, provider.getMembers(dimension));
		} else {
			// The parent's dimension is set on it before the provider is asked for its members.
			parent.setParent(dimension);
			printMembers(shell, provider.getMembers(parent));
		}
	}

	/**
	 * Resolves through the database when there is one, else through the provider for the
	 * application; an unknown name throws InvalidMemberException.
	 */
	private static IMember member(IProvider provider, IApplication app, IDatabase db, IDimension dimension, String name)
			throws Exception {
		IMember member = db == null ? provider.getMember(app, dimension.getName(), name) : db.getMember(dimension.getName(), name);
		if (member == null) {
			throw new InvalidMemberException(name);
		}
		return member;
	}

	/**
	 * Shows an alias in parentheses only when it is not blank and differs from the name: "100
	 * (Colas)".
	 */
	private static void printMembers(CalcMgrShell shell, IMember[] members) {
		for (IMember member : members) {
			String alias = member.getAlias();
			shell.getOut().println(member.getName() + (Util.isBlank(alias) || alias.equals(member.getName()) ? "" : " (" + alias + ")"));
		}
	}

	// ---------------------------------------------------------------- substitution variables and users

	static void subvars(CalcMgrShell shell, String[] args) throws Exception {
		// Takes exactly the application and database and prints each variable's first two elements
		// as first=second.
		check(args.length == 2, SUBVARS);
		IDatabase db = shell.getSession().locatePlanType(Product.PRODUCT_TYPE_Essbase, args[0], args[1]);
		for (String[] variable : ((EssbaseApplication) db.getApplication()).getVariables(db.getName())) {
			shell.getOut().println(variable[0] + "=" + variable[1]);
		}
	}

	static void users(CalcMgrShell shell, String[] args) throws Exception {
		// The optional product word is handled as in members.
		int productId = Product.getProductId(args.length > 0 ? args[0] : null);
		if (productId != 0) {
			args = Arrays.copyOfRange(args, 1, args.length);
		} else {
			productId = Product.PRODUCT_TYPE_Essbase;
		}
		// Essbase needs an application and a database; Planning and HFM may give the application
		// alone, and then a null database is passed.
		check(args.length == 2 || args.length == 1 && productId != Product.PRODUCT_TYPE_Essbase, USERS);
		CalcMgrSession session = shell.getSession();
		for (UserBean user : session.getUsersForApp(productId, args[0], args.length > 1 ? args[1] : null)) {
			shell.getOut().println("user " + user.getName());
		}
		// Groups are read per application only, with no database.
		for (UserBean group : session.getGroupsForApp(productId, args[0])) {
			shell.getOut().println("group " + group.getName());
		}
	}

	// ---------------------------------------------------------------- MDX

	static void mdx(CalcMgrShell shell, String[] args) throws Exception {
		// Needs the verb, application, database and the query (or, for copy, the target
		// application).
		check(args.length >= 4, MDX);
		CalcMgrSession session = shell.getSession();
		IDatabase db = session.locatePlanType(Product.PRODUCT_TYPE_Essbase, args[1], args[2]);
		String app = db.getApplication().getName();
		String user = session.getUserID();
		String token = session.getUserToken();
		String server = ((EssbaseProvider) db.getProvider()).getURL();
		String verb = args[0].toLowerCase();
		if (verb.equals("export") || verb.equals("metadata")) {
			check(args.length <= 5, MDX);
			// Without a file name a temporary file is made, ending in .mdx for export and .csv for
			// metadata; the file is then echoed in full.
			File file = args.length == 5 ? new File(args[4]) : File.createTempFile("export", verb.equals("export") ? ".mdx" : ".csv");
			if (verb.equals("export")) {
				new MDXDataExport().exportToFile(user, token, true, file.getPath(), app, db.getName(), server, args[3], null);
			} else {
				// Metadata is written as UTF-8 through CsvMetadataExport, and the writer is closed
				// in finally even if the export throws.
				PrintWriter writer = new PrintWriter(file, "UTF-8");
				try {
					new MDXMetadataExport().exportMetadata(user, token, true, app, db.getName(), server, args[3],
							new CsvMetadataExport(writer));
				} finally {
					writer.close();
				}
			}
			shell.getOut().println("Wrote " + file.getPath());
			shell.getOut().print(FileUtils.readFile(file, true));
		} else if (verb.equals("count")) {
			check(args.length == 4, MDX);
			// Prints the count as returned for the query.
			shell.getOut().println(new MDXDataExport().getCount(user, token, true, app, db.getName(), server, args[3]));
		} else if (verb.equals("grid")) {
			check(args.length == 4, MDX);
			// Cells are quoted with dQuoteString and joined with COMMA, the layout that readGrid
			// reads back for upload; null cells print empty.
			String[][] grid = new MDXDataRetrieveAdapter().getGridValues(user, token, true, server, app, db.getName(), args[3]);
			for (String[] row : grid) {
				String[] values = new String[row.length];
				for (int i = 0; i < row.length; i++) {
					values[i] = row[i] == null ? "" : MDXDataExport.dQuoteString(row[i]);
				}
				shell.getOut().println(String.join(MDXDataExport.COMMA, values));
			}
		} else if (verb.equals("clear")) {
			check(args.length == 4, MDX);
			new MDXCopyAdapter().clearData(user, token, true, server, app, db.getName(), args[3]);
			shell.getOut().println("Cleared the cells of the query in " + app + "." + db.getName());
		} else if (verb.equals("clear-aso")) {
			check(args.length == 4, MDX);
			new MDXDataExport().clearDataASO(user, token, true, app, db.getName(), server, args[3]);
			shell.getOut().println("Cleared the region in " + app + "." + db.getName());
		} else if (verb.equals("upload")) {
			// Words: query, then the grid file to upload.
			check(args.length == 5, MDX);
			new MDXCopyAdapter().uploadData(user, token, true, app, db.getName(), server, args[3],
					readGrid(new File(args[4])));
			shell.getOut().println("Uploaded " + args[4] + " to " + app + "." + db.getName());
		} else if (verb.equals("copy")) {
			// Words: target application, target database, query, then name=value mappings.
			check(args.length >= 6, MDX);
			IDatabase target = session.locatePlanType(Product.PRODUCT_TYPE_Essbase, args[3], args[4]);
			Map<String, String> mappings = new LinkedHashMap<String, String>();
			// Mapping names are lowercased and kept in the order given; no mappings pass null.
			for (int i = 6; i < args.length; i++) {
				int equals = args[i].indexOf('=');
				check(equals > 0, MDX);
				mappings.put(args[i].substring(0, equals).toLowerCase(), args[i].substring(equals + 1));
			}
			new MDXCopyAdapter().copyData(user, token, true, server, app, db.getName(), target.getApplication().getName(),
					target.getName(), args[5], mappings.isEmpty() ? null : mappings, null, null, -1);
			shell.getOut().println("Copied the cells of the query from " + app + "." + db.getName() + " to "
					+ target.getApplication().getName() + "." + target.getName());
		} else {
			check(false, MDX);
		}
	}

	/** A grid written by "mdx grid": one row a line, cells separated by commas, names in double quotes. */
	private static String[][] readGrid(File file) throws Exception {
		// Lines split on LF or CRLF; blank lines are skipped, so they add no rows.
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : FileUtils.readFile(file, true).split("\r?\n")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			List<String> cells = new ArrayList<String>();
			StringBuilder cell = new StringBuilder();
			boolean quoted = false;
			// A quote toggles quoting and is dropped, and a comma splits cells only outside
			// quotes: "Sales","Jan, Feb",100 gives Sales, "Jan, Feb" and 100.
			for (char c : line.toCharArray()) {
				if (c == '"') {
					quoted = !quoted;
				} else if (c == ',' && !quoted) {
					cells.add(cell.toString());
					cell.setLength(0);
				} else {
					cell.append(c);
				}
			}
			// The last cell is added after the loop, so a trailing comma yields an empty last
			// cell; rows may differ in length.
			cells.add(cell.toString());
			rows.add(cells.toArray(new String[cells.size()]));
		}
		return rows.toArray(new String[rows.size()][]);
	}

	// ---------------------------------------------------------------- EPMI

	static void epmi(CalcMgrShell shell, String[] args) throws Exception {
		// The application is resolved as HFM and needs a verb.
		check(args.length >= 2, EPMI);
		IApplication app = shell.getSession().locateApplication(Product.PRODUCT_TYPE_HFM, args[0]);
		IHFMApplication hfmApp = app.getInterface(IHFMApplication.class);
		// extract takes an optional dimension and prints the regions; load sends the text of the
		// given file and prints the reply.
		if (args[1].equalsIgnoreCase("extract") && args.length <= 3) {
			shell.getOut().println(hfmApp.extractEPMIRegions(args.length == 3 ? args[2] : null));
		} else if (args[1].equalsIgnoreCase("load") && args.length == 3) {
			shell.getOut().println(hfmApp.loadEPMIRegions(FileUtils.readFile(new File(args[2]), true)));
		} else {
			check(false, EPMI);
		}
	}

	// ---------------------------------------------------------------- EPMA jobs

	static void epmaJob(final CalcMgrShell shell, String[] args) throws Exception {
		// Takes one numeric job ID; Integer.parseInt throws NumberFormatException on other text.
		check(args.length == 1, EPMA_JOB);
		final int jobId = Integer.parseInt(args[0]);
		CalcMgrSession session = shell.getSession();
		IProvider epma = session.getEPMAProvider();
		if (epma == null) {
			throw new IllegalStateException("No EPMA server is configured");
		}
		JobService service = epma.createJob(session.getUserToken());
		int status = service.getJobStatus(jobId);
		// A negative status prints "Invalid"; others are named by the JobManager.STATUS array.
		shell.getOut().println("Job " + jobId + ": " + (status < 0 ? "Invalid" : JobManager.STATUS[status]));
		// A job that has neither completed nor aborted is left to a monitor thread, which prints
		// the completion line through the callback; the command returns at once.
		if (status != JobService.COMPLETED && status != JobService.ABORTED) {
			JobManager.startThreadForJobId(service, jobId, new Runnable() {
				public void run() {
					shell.getOut().println("Job " + jobId + ": " + JobManager.STATUS[JobService.COMPLETED]);
				}
			});
			shell.getOut().println("Monitoring job " + jobId + " every 30 seconds");
			return;
		}
		// For ended jobs the error log then the status log are printed, and the job is released in
		// finally even if reading a log throws.
		try {
			print(shell, service.getJobErrorLog(jobId));
			print(shell, service.getJobStatusLog(jobId));
		} finally {
			service.releaseJob();
		}
	}

	// ---------------------------------------------------------------- helpers

	private static void print(CalcMgrShell shell, String text) {
		// Blank or null text prints nothing; other text is trimmed first.
		if (Util.isNotBlank(text)) {
			shell.getOut().println(text.trim());
		}
	}
}
