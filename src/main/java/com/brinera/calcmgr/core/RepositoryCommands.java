/*
 * Registers the shell commands that work on the objects of the repository through
 * CalcMgrServerService and the designers, and the commands that work on XML export files through
 * the xml package. register adds each command's name, help text and an anonymous Command. The
 * object commands find one target with getObject (type, name, application, plan type) or select a
 * set with getObjects (the list filters). Results print to the shell's output stream. The helpers
 * getOptions, remove and prepend split key=value options from plain words and shift the words into
 * place, and bad words end a command with an IllegalArgumentException.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.beans.HFMGlobalSettingsBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.RuleMap;
import com.brinera.calcmgr.beans.RuleMapTile;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.SummaryBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.TemplateWizardHelper;
import com.brinera.calcmgr.beans.TemplateWizardStep;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableCopier;
import com.brinera.calcmgr.beans.VariableUsageFinder;
import com.brinera.calcmgr.common.CProperties;
import com.brinera.calcmgr.common.DateFilter;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.ReplacementContext;
import com.brinera.calcmgr.common.SearchContext;
import com.brinera.calcmgr.common.TextFilter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ApplicationNotFoundException;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.interfaces.CoreBeanDesigner;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IShortcut;
import com.brinera.calcmgr.interfaces.TemplateDesigner;
import com.brinera.calcmgr.interfaces.XMLInterface;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.IDNormalizer;
import com.brinera.calcmgr.xml.SAXXmlFormatter;
import com.brinera.calcmgr.xml.XMLFormatter;
import com.brinera.calcmgr.xml.XMLLocalizer;
import com.brinera.calcmgr.xml.XMLMerge;
import com.brinera.calcmgr.xml.XMLTemplatizer;
import com.brinera.calcmgr.xml.XmlDeploy;
import com.brinera.calcmgr.xml.XmlDiff;
import com.brinera.calcmgr.xml.XmlImport;
import com.brinera.calcmgr.xml.XmlImportStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The commands of the program for the repository and XML jobs (1-19). Objects are named by type (rule, ruleset,
 * variable, script, formula, folder, template) and name, optionally followed by their application and plan type.
 */
public class RepositoryCommands {

	/**
	 * Appears only in the error messages of getObject, as the list of type words a user may give.
	 */
	private static final String TYPES = "rule, ruleset, variable, script, formula, folder or template";
	/**
	 * The top-level sections that merge handles, one after the other in this order; each section
	 * is merged on its own, so a section not listed here keeps only what the first export holds.
	 */
	private static final String[] MERGED_SECTIONS = { "variables", "rulesets", "rules", "components", "templates",
			"deployobjects", "shortcuts", "folders", "functions" };
	/**
	 * Help text for the key=value options that getObjects understands; it is shown in the list
	 * help and again in the unknown-filter error.
	 */
	private static final String FILTERS = "product=<name> status=<valid|invalid|notvalidated|deployed|notdeployed|"
			+ "modified,...> owner=<user> modifiedby=<user> name=<text> text=<text> created=[<from>][,<to>] "
			+ "modified=[<from>][,<to>] view=<saved> save=<name>";

	/**
	 * All members are static, so no instance is ever made.
	 */
	private RepositoryCommands() {
	}

	/**
	 * Each command is a name, a help line and a Command whose run gets the shell and the words
	 * typed after the name; the words are read positionally, with key=value words split off by
	 * getOptions where a command takes options.
	 */
	public static void register(CalcMgrShell shell) {
		shell.addCommand("list", "list [type] [application [plantype]] [" + FILTERS
				+ "]: lists the objects of the repository that the filter selects (jobs 1, 10)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// All words go to getObjects, so positional words (type, application, plan
						// type) and filter options like owner=x can be mixed in any order.
						CoreBean[] beans = getObjects(shell, args);
						for (CoreBean bean : beans) {
							// Columns are type (9 wide), id (right-aligned in 5), product type
							// (9), scope (16: application.plantype, (global) or (system)), owner
							// (7), then the name; %-Ns pads but never cuts, so a longer value
							// pushes the later columns right.
							shell.getOut().println(String.format("  %-9s%5d  %-9s %-16s %-7s %s", getTypeName(bean),
									bean.getId(), bean.getProductType(), getScope(bean), bean.getOwner(), bean.getName()));
						}
						shell.getOut().println(beans.length + " objects");
					}
				});
		shell.addCommand("browse", "browse [product [application]]: the applications of a product with objects, or the "
				+ "plan types (calc types) of an application with their rules and rule sets (job 1)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						browse(shell, args);
					}
				});
		shell.addCommand("show", "show <type> <name> [application [plantype]]: shows an object and its XML, and the "
				+ "objects a rule set or folder holds, each opened through its reference (job 2)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// getObject needs at least the type and name words, or it throws before
						// anything is shown.
						show(shell, getObject(shell, args, 2));
					}
				});
		shell.addCommand("saveas",
				"saveas <type> <name> <newname> [application [plantype]]: saves a copy of an object under a new name (job 3)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// remove(args, 2) drops the new name so getObject sees type, name,
						// application, plan type; for "saveas rule R1 R2 App Db" the object is
						// rule R1 of App.Db and the copy is named R2 (args[2]). remove throws when
						// there are fewer than three words.
						CoreBean bean = getObject(shell, remove(args, 2), 2);
						CoreBean copy = new CalcMgrServerService().saveAs(shell.getSession(), bean.getObjectType(),
								bean.getId(), args[2], null, null, null, shell.getSession());
						shell.getOut().println("Saved " + getTypeName(bean) + " " + bean.getName() + " as "
								+ copy.getName() + " (id " + copy.getId() + ")");
					}
				});
		shell.addCommand("delete", "delete <type> <name> [application [plantype]]: deletes an object (job 3)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						CoreBean bean = getObject(shell, args, 2);
						// A non-empty message array counts as failure: the first message is thrown
						// and the success line is not printed.
						String[] messages = new CalcMgrServerService().deleteObjects(shell.getSession(),
								new int[] { bean.getObjectType() }, new int[] { bean.getId() }, null, null, null);
						if (messages != null && messages.length > 0) {
							throw new CalcRuntimeException(messages[0], false);
						}
						shell.getOut().println("Deleted " + getTypeName(bean) + " " + bean.getName());
					}
				});
		shell.addCommand("deleteapp", "deleteapp <product> <application>: deletes all objects of an application (job 3)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						if (args.length < 2) {
							throw new IllegalArgumentException("Give the product and the application");
						}
						// The product word becomes its id through Product.validate, and every
						// object of that application is removed without asking.
						int product = Product.validate(args[0]);
						new CalcMgrServerService().deleteApplicationObjects(shell.getSession(), product, args[1]);
						shell.getOut().println("Deleted the objects of " + Product.getProductName(product) + " application "
								+ args[1]);
					}
				});
		shell.addCommand("usages", "usages <variable> [application [plantype]]: the rules that use a variable (job 4)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// prepend lets the user leave out the type word: "usages V1 App" is looked
						// up as variable V1 App.
						VariableBean variable = (VariableBean) getObject(shell, prepend("variable", args), 2);
						VariableUsageFinder finder = new VariableUsageFinder(shell.getSession(),
								CalcMgrServerService.getVariableDesigner(), variable);
						// The usages are collected first and the finder is released right after,
						// before any printing.
						CoreBean[] rules = finder.findUsages();
						finder.dispose();
						for (CoreBean rule : rules) {
							shell.getOut().println("  rule " + rule.getName() + " (id " + rule.getId() + ", " + getScope(rule)
									+ ")");
						}
						shell.getOut().println(rules.length + " rules use " + variable.getName());
					}
				});
		shell.addCommand("cycles", "cycles <type> <name> [application [plantype]]: checks that a rule, rule set or "
				+ "template does not use itself (job 5)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						CoreBean bean = getObject(shell, args, 2);
						// When the returned object is a CoreBean, it is the object through which
						// this one comes back to itself, and it is named in the message.
						Object cycle = bean.hasCircularReference(shell.getSession(), shell.getSession());
						if (cycle instanceof CoreBean) {
							shell.getOut().println(getTypeName(bean) + " " + bean.getName() + " comes back to itself through "
									+ getTypeName((CoreBean) cycle) + " " + ((CoreBean) cycle).getName());
						}
						// This check runs whatever the first one found; the "No circular
						// reference" line prints only when it returns without throwing.
						BeanUtils.checkCyclicDependancy(shell.getSession(), shell.getSession(), bean);
						shell.getOut().println("No circular reference in " + getTypeName(bean) + " " + bean.getName());
					}
				});
		shell.addCommand("find", "find <text> [type] [application [plantype]] [filters]: the objects (of those list "
				+ "selects) whose names, descriptions, scripts, formulas, prompts or children hold a text (job 6)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// args[0] is the search text (matched as contained text); remove(args, 0)
						// leaves the type, application, plan type and filter words for getObjects.
						SearchContext search = getSearchContext(args);
						int count = 0;
						for (CoreBean bean : getObjects(shell, remove(args, 0))) {
							// findText gives null when nothing matches; any result other than the
							// bean itself is an inner part (component, prompt, step, text) and is
							// described after the object's name.
							Object found = bean.findText(search);
							if (found != null) {
								count++;
								shell.getOut().println("  " + getTypeName(bean) + " " + bean.getName() + " (" + getScope(bean)
										+ ")" + (found != bean ? ": " + describe(found) : ""));
							}
						}
						shell.getOut().println(count + " objects hold " + args[0]);
					}
				});
		shell.addCommand("replace", "replace <text> <newtext> [type] [application [plantype]] [filters]: replaces a "
				+ "text in the objects (of those list selects) that hold it, and saves them (job 6)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// args[0] is the text to find and args[1] its replacement; removing index
						// 0 twice drops both, so "replace Old New rule App" leaves "rule App" for
						// getObjects, and fewer than two words throws in remove.
						SearchContext search = getSearchContext(args);
						String[] rest = remove(remove(args, 0), 0);
						int count = 0;
						for (CoreBean bean : getObjects(shell, rest)) {
							if (bean.findText(search) != null) {
								// A new context for each bean, so getReplacementCount counts only
								// this bean's replacements.
								ReplacementContext context = new ReplacementContext(shell.getSession(), search, args[1], true);
								context.setObjectFinder(CalcMgrServerService.getObjectResolver());
								context.setParentBean(bean);
								bean.replaceText(context);
								// An object is saved through the designer of its type, and
								// counted, only when a replacement was made; a match that led to
								// no replacement leaves it unsaved.
								if (context.getReplacementCount() > 0) {
									CalcMgrServerService.getDesigner(bean.getObjectType()).saveBean(shell.getSession(),
											shell.getSession(), bean);
									count++;
									shell.getOut().println("  " + getTypeName(bean) + " " + bean.getName() + ": "
											+ context.getReplacementCount() + " replaced");
								}
							}
						}
						shell.getOut().println(count + " objects changed");
					}
				});
		shell.addCommand("copyvar", "copyvar <variable> [application [plantype]] to global | application <app> | "
				+ "plantype <app> <plantype> | rule <rule> [application [plantype]] [as <newname>]: copies a variable "
				+ "to another scope or application (job 7)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						copyVariable(shell, args);
					}
				});
		shell.addCommand("rulemap", "rulemap <rule> [application [plantype]]: the flow of a rule as the tiles of its "
				+ "rule map, and the map's JSON (job 8)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						RuleBean rule = (RuleBean) getObject(shell, prepend("rule", args), 2);
						RuleMap map = new RuleMapBuilder(shell.getSession()).build(rule);
						// Rows are walked top to bottom and columns left to right; each tile is
						// indented by 2x+1 spaces, so for x = 2 the format is "%5s" and the tile
						// text starts five spaces in, showing its depth in the flow.
						for (int y = 0; y < map.getHeight(); y++) {
							for (int x = 0; x < map.getWidth(); x++) {
								RuleMapTile tile = map.get(x, y);
								if (tile != null) {
									shell.getOut().println(String.format("  %-6s %" + (2 * x + 1) + "s%s", RuleMap.getKey(x, y),
											"", tile.getSrcImageName() + (Util.isEmpty(tile.getLabel()) ? "" : " " + tile.getLabel())
													+ (tile.isShared() ? " (shared)" : "") + (tile.isEnabled() ? "" : " (disabled)")));
								}
							}
						}
						// The JSON is printed after the tile lines, and the JSON and the map are
						// both disposed once printed.
						RuleMapJSON json = new RuleMapJSON(map);
						shell.getOut().println(json.toString());
						json.dispose();
						map.dispose();
					}
				});
		shell.addCommand("wizard", "wizard <template> <application> <plantype> [<prompt>=<value>...] [product=<name>] "
				+ "[rule=<newrule>] [transform]: goes through the wizard of a template (of the plan type, else a system "
				+ "template) with the values given, shows the script of the template in a rule (with transform, the "
				+ "template's components in its place), and saves that rule when rule= names it (job 9)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						runWizard(shell, args);
					}
				});
		shell.addCommand("pref", "pref <key> [<value> | -] | pref -: shows, sets or deletes (-) a preference of the "
				+ "user, or deletes all of them (job 10)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						if (args.length < 1) {
							throw new IllegalArgumentException("Give the preference, or - to delete them all");
						}
						CalcMgrServerService service = new CalcMgrServerService();
						CalcMgrSession session = shell.getSession();
						String user = session.getUserID();
						// "-" alone deletes every preference of the user; "key -" deletes one;
						// "key value" sets one; "key" alone only reads.
						if ("-".equals(args[0])) {
							service.deleteUserPreference(session, user);
						} else if (args.length > 1 && "-".equals(args[1])) {
							service.deleteUserPreference(session, user, args[0]);
						} else if (args.length > 1) {
							service.setUserPreference(session, user, args[0], args[1]);
						}
						// After anything but delete-all, the value is read back, so after "key -"
						// the line shows "(not set)" as confirmation.
						if (!"-".equals(args[0])) {
							String value = service.getUserPreference(session, user, args[0]);
							shell.getOut().println(args[0] + " = " + (value != null ? value : "(not set)"));
						} else {
							shell.getOut().println("Deleted the preferences of " + user);
						}
					}
				});
		shell.addCommand("settings", "settings <application> [timer|logging|comments=<true|false>...]: the HFM global "
				+ "settings of an application, kept as the user's settings (job 10)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						List<String> words = new ArrayList<String>();
						// The key=value words are the settings and the one remaining word must be
						// the application, as in "settings App1 timer=true logging=false".
						Properties values = getOptions(args, words);
						if (words.size() != 1) {
							throw new IllegalArgumentException("Give the application");
						}
						// Each known key is stored as the user's setting under the application's
						// property key; an unknown key throws, but the keys stored earlier in the
						// loop stay stored.
						for (String key : values.stringPropertyNames()) {
							if (!"timer".equals(key) && !"logging".equals(key) && !"comments".equals(key)) {
								throw new IllegalArgumentException("Unknown setting " + key + ": use timer, logging or comments");
							}
							CalcMgrServerService.getSettingsDesigner().setUserSettings(shell.getSession(), null,
									CalcMgrConstants.getApplicationPropertyKey(words.get(0), key), values.getProperty(key));
						}
						// Built after the loop, so the values just stored are in place before the
						// settings are read back; with no key=value words it only shows the
						// current settings.
						HFMGlobalSettingsBean settings = new HFMGlobalSettingsBean(shell.getSession(), words.get(0));
						shell.getOut().println(words.get(0) + ": timer " + settings.isEnableTimer() + ", logging "
								+ settings.isEnableLogging() + ", comments " + settings.isEnableComments());
					}
				});
		shell.addCommand("read", "read <file.xml>: reads an XML export into beans and lists them (job 11)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// The object resolver is set before parse, the order that every import in
						// this class keeps.
						XmlImport xml = new XmlImport(shell.getSession(), shell.getSession());
						xml.setObjectResolver(CalcMgrServerService.getObjectResolver());
						xml.parse(getFile(args, 0));
						printObjects(shell.getOut(), xml);
					}
				});
		shell.addCommand("checkxml", "checkxml <file.xml> [application [plantype]] [fix] [out=<file.xml>]: checks the "
				+ "names, products, applications and plan types of an export against the servers, or (fix) moves its "
				+ "objects to the application and plan type; out= writes the result (job 13)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						List<String> words = new ArrayList<String>();
						Properties options = getOptions(args, words);
						// words.remove takes out the first "fix" wherever it stands and tells
						// whether it was there; the remaining words are the file, then the
						// optional application and plan type.
						boolean fix = words.remove("fix");
						XmlImport xml = new XmlImport(shell.getSession(), shell.getSession());
						xml.setObjectResolver(CalcMgrServerService.getObjectResolver());
						xml.parse(getFile(words.toArray(new String[words.size()]), 0));
						String application = words.size() > 1 ? words.get(1) : null;
						String planType = words.size() > 2 ? words.get(2) : null;
						// Names are checked in both modes; with the word fix the objects are moved
						// to the application and plan type given, and without it they are only
						// checked against them.
						xml.validateNames();
						if (fix) {
							xml.fixProductAndLocation(-1, application, planType, true);
						} else {
							xml.setApplication(application);
							xml.setPlanType(planType);
							xml.validateLocation(true);
						}
						printObjects(shell.getOut(), xml);
						if (options.getProperty("out") != null) {
							File out = new File(options.getProperty("out"));
							xml.generateXML(out, true);
							shell.getOut().println("Wrote " + out.getPath());
						}
					}
				});
		shell.addCommand("diff", "diff <a.xml> <b.xml> [casesensitive]: compares two XML exports and shows the first "
				+ "difference (job 15)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						XmlDiff diff = new XmlDiff();
						// Comparison is case-sensitive only when the third word is exactly
						// "casesensitive".
						diff.setCaseSensitive(args.length > 2 && "casesensitive".equals(args[2]));
						try {
							// compare returns normally when the exports match; the first
							// difference is thrown as XmlDiffNodeException carrying both nodes,
							// and its path is printed once when both paths are the same, as in
							// /HBRRepo/rules/rule[R1].
							diff.compare(getFile(args, 0), getFile(args, 1));
							shell.getOut().println("The exports are the same");
						} catch (XmlDiff.XmlDiffNodeException e) {
							String path = getPath(e.srcNode), other = getPath(e.compNode);
							shell.getOut().println(e.getMessage() + " at " + path + (path.equals(other) ? "" : " / " + other));
						} finally {
							diff.dispose();
						}
					}
				});
		shell.addCommand("merge", "merge <out.xml> <a.xml> <b.xml>...: merges the objects of the exports, section by "
				+ "section (variables, rules, ...), into the first (job 16)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						if (args.length < 3) {
							throw new IllegalArgumentException("Give the file to write and two or more exports");
						}
						// Every export after the output name is read in full as UTF-8 before
						// anything is written, so the output file may also be one of the inputs;
						// xml[0] is the export the others are merged into.
						String[] xml = new String[args.length - 1];
						for (int i = 1; i < args.length; i++) {
							xml[i - 1] = new String(Files.readAllBytes(getFile(args, i).toPath()), StandardCharsets.UTF_8);
						}
						Files.write(new File(args[0]).toPath(), merge(xml).getBytes(StandardCharsets.UTF_8));
						shell.getOut().println("Wrote " + args[0]);
					}
				});
		shell.addCommand("templatize", "templatize <keys.properties> <in.xml> <out.xml>: replaces the quoted names of "
				+ "an export by the keys of a key map (key=name) (job 17)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// The key map (args[0]) and the input (args[1]) must be existing files;
						// the output (args[2]) is opened with FileOutputStream, which creates or
						// truncates it.
						File in = getFile(args, 1);
						new XMLTemplatizer(loadProperties(getFile(args, 0))).templatize(in, openOutput(args, 2));
						shell.getOut().println("Wrote " + args[2]);
					}
				});
		shell.addCommand("localize", "localize <keys.properties> <in.xml> <out.xml> [application [plantype]] "
				+ "[with=<names.properties>] [dimensions] [script]: replaces the quoted keys of a templatized export by "
				+ "their names in the key map, or (with=) the names of the key map by those of another, and moves it "
				+ "to the application and plan type (job 17)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						List<String> words = new ArrayList<String>();
						Properties options = getOptions(args, words);
						// The flag words are taken out wherever they stand, so the rest are, in
						// order, key map, input, output and the optional application and plan
						// type.
						boolean dimensions = words.remove("dimensions");
						boolean script = words.remove("script");
						String[] files = words.toArray(new String[words.size()]);
						Properties keys = loadProperties(getFile(files, 0));
						// With with=, the two key maps are combined by mergeForLocalization, so
						// the names of the first map are replaced by those of the second instead
						// of keys being replaced by names.
						if (options.getProperty("with") != null) {
							keys = XMLLocalizer.mergeForLocalization(keys, loadProperties(new File(options.getProperty("with"))));
						}
						File in = getFile(files, 1);
						// The application and plan type are null when not given.
						XMLLocalizer localizer = new XMLLocalizer(keys, files.length > 3 ? files[3] : null,
								files.length > 4 ? files[4] : null);
						localizer.setLocalizeDimensionNames(dimensions);
						localizer.setLocalizeScript(script);
						localizer.localize(in, openOutput(files, 2));
						shell.getOut().println("Wrote " + files[2]);
					}
				});
		shell.addCommand("format", "format <in.xml> [out.xml] [sax]: pretty-prints XML (with sax, by the SAX formatter) "
				+ "(job 18)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						List<String> words = new ArrayList<String>(Arrays.asList(args));
						// "sax" may stand anywhere; the remaining words are the input and an
						// optional output.
						boolean sax = words.remove("sax");
						String[] files = words.toArray(new String[words.size()]);
						File in = getFile(files, 0);
						if (sax) {
							// With no output file the shell's own stream is used, and it is closed
							// only when it is a file stream, so the shell's output stays open.
							OutputStream out = files.length > 1 ? openOutput(files, 1) : shell.getOut();
							try {
								new SAXXmlFormatter().format(in, out);
							} finally {
								if (out != shell.getOut()) {
									out.close();
								}
							}
						} else {
							// The DOM-style formatter works on the whole file read as one UTF-8
							// string, and the result goes to the output file or to the shell.
							String text = new XMLFormatter().format(new String(Files.readAllBytes(in.toPath()),
									StandardCharsets.UTF_8));
							if (files.length > 1) {
								Files.write(new File(files[1]).toPath(), text.getBytes(StandardCharsets.UTF_8));
							} else {
								shell.getOut().println(text);
							}
						}
						// The "Wrote" line is printed for both formatters whenever an output file
						// was named.
						if (files.length > 1) {
							shell.getOut().println("Wrote " + files[1]);
						}
					}
				});
		shell.addCommand("renumber", "renumber <in.xml> <out.xml> [start=<id>] [nonshared=<negative id>]: gives the "
				+ "objects of an export new ids from a start, and their references follow (job 19)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						List<String> words = new ArrayList<String>();
						Properties options = getOptions(args, words);
						String[] files = words.toArray(new String[words.size()]);
						if (files.length < 2) {
							throw new IllegalArgumentException("Give the export and the file to write");
						}
						XmlImport xml = new XmlImport(shell.getSession());
						xml.setObjectResolver(CalcMgrServerService.getObjectResolver());
						xml.parse(getFile(files, 0));
						IDNormalizer normalizer = new IDNormalizer(shell.getSession());
						// Without options new ids start at 1 and non-shared ids at -100; a value
						// that is not an integer throws NumberFormatException.
						normalizer.setStartingID(Integer.parseInt(options.getProperty("start", "1")));
						normalizer.setStartingNonSharedID(Integer.parseInt(options.getProperty("nonshared", "-100")));
						// The ids are changed in the parsed objects themselves, so generateXML
						// writes the renumbered objects with their references following.
						normalizer.normalize(xml.getAllObjectsList());
						normalizer.release();
						xml.generateXML(new File(files[1]), true);
						printObjects(shell.getOut(), xml);
						shell.getOut().println("Wrote " + files[1]);
					}
				});
		shell.addCommand("import", "import <file.xml> [overwrite|skip|error]: imports an XML export into the "
				+ "repository (objects that exist: error by default) (job 12)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						importXML(shell, args);
					}
				});
		shell.addCommand("export", "export <file.xml> [type] [application [plantype]] [filters]: exports the objects "
				+ "list shows, with what they use, to an XML file; export <file.xml> from=<in.xml> [rules=<rule,...>] "
				+ "[plantypes=<plantype,...>]: writes the objects of an export (only those rules, only those plan types' "
				+ "components and templates) to another (job 14)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						// Only the second word is checked for from=, so it must come right after
						// the output file: "export out.xml from=in.xml rules=R1,R2".
						if (args.length > 1 && args[1].startsWith("from=")) {
							exportXML(shell, args);
							return;
						}
						// remove(args, 0) drops the output file name; the rest selects the objects
						// the same way list does.
						CoreBean[] beans = getObjects(shell, remove(args, 0));
						int product = -1;
						for (CoreBean bean : beans) {
							// product starts at -1, stays the shared product id while every bean
							// has the same one, and drops to 0 once two differ, after which it
							// stays 0; for products 2, 2 the export gets 2, for 2, 3 it gets -1,
							// as it does with no beans.
							product = product == -1 || product == bean.getProductID() ? bean.getProductID() : 0;
						}
						XmlDeploy export = new XmlDeploy(shell.getSession(), CalcMgrServerService.getObjectResolver(),
								XmlDeploy.EXPORT, product > 0 ? product : -1);
						File file = new File(args[0]);
						try {
							export.setApplicationService(shell.getSession());
							export.addObjects(beans);
							export.export(file);
						} finally {
							export.dispose();
						}
						shell.getOut().println("Exported " + beans.length + " objects to " + file.getPath());
					}
				});
	}

	/*
	 * The objects of the view that the words [type] [application [plantype]] and the filter options select, through
	 * FilterView (a BeanFilter made from the ViewFilter). view=<name> starts from a saved filter, save=<name> saves
	 * the filter as the user's (FilterView.get/setDefaultFilter).
	 */
	private static CoreBean[] getObjects(CalcMgrShell shell, String[] args) throws Exception {
		// The filter starts empty (ViewFilter(0)); view= swaps in a saved filter, and the
		// positional words and other options are then applied on top of it.
		CalcMgrServerService service = new CalcMgrServerService();
		List<String> words = new ArrayList<String>();
		Properties options = getOptions(args, words);
		ViewFilter filter = new ViewFilter(0);
		if (options.getProperty("view") != null) {
			filter = service.getDefaultFilter(shell.getSession(), options.getProperty("view"));
			if (filter == null) {
				throw new IllegalArgumentException("No saved view " + options.getProperty("view"));
			}
		}
		// The first word is taken as the type only when it maps to a positive type; otherwise it
		// is the application, so "list rule App Db" and "list App Db" both find App.Db, the first
		// for rules only.
		int type = words.size() > 0 ? RepoObjTypes.getObjectType(words.get(0)) : -1;
		int next = type > 0 ? 1 : 0;
		if (type > 0) {
			filter.setObjType(type);
		}
		if (words.size() > next) {
			filter.setApplicationName(words.get(next));
		}
		if (words.size() > next + 1) {
			filter.addProperty("plantype", new String[] { words.get(next + 1) });
		}
		// Option names are matched in lower case, so Owner= works like owner=; view and save are
		// handled outside this loop, and any other name throws.
		for (String option : options.stringPropertyNames()) {
			String name = option.toLowerCase();
			String value = options.getProperty(option);
			if ("product".equals(name)) {
				filter.setProductID(Product.validate(value));
			} else if ("status".equals(name)) {
				List<String> validate = new ArrayList<String>();
				List<String> deploy = new ArrayList<String>();
				// Values ending in "deployed" (deployed, notdeployed) and "modified" go to the
				// deploy status and the rest (valid, invalid, notvalidated) to the validate
				// status: status=valid,notdeployed gives validate [valid] and deploy
				// [notdeployed], each value kept as written.
				for (String status : value.split(",")) {
					(status.toLowerCase().endsWith("deployed") || "modified".equalsIgnoreCase(status) ? deploy
							: validate).add(status);
				}
				if (!validate.isEmpty()) {
					filter.setValidateStatus(validate.toArray(new String[validate.size()]));
				}
				if (!deploy.isEmpty()) {
					filter.setDeployStatus(deploy.toArray(new String[deploy.size()]));
				}
			} else if ("owner".equals(name)) {
				filter.setCreateUser(value);
			} else if ("modifiedby".equals(name)) {
				filter.setModifyUser(value);
			} else if ("name".equals(name)) {
				filter.setNameFilter(new TextFilter(value, TextFilter.CONTAINS, true));
			} else if ("text".equals(name)) {
				filter.setContentFilter(new TextFilter(value, TextFilter.CONTAINS, true));
			} else if ("created".equals(name)) {
				filter.setCreatedDateFilter(getDateFilter(value));
			} else if ("modified".equals(name)) {
				filter.setModifiedDateFilter(getDateFilter(value));
			} else if (!"view".equals(name) && !"save".equals(name)) {
				throw new IllegalArgumentException("Unknown filter " + name + ": use " + FILTERS);
			}
		}
		// The filter is saved after all words and options have been applied, so the saved view
		// holds them all, and the query then runs with it.
		if (options.getProperty("save") != null) {
			service.setDefaultFilter(shell.getSession(), options.getProperty("save"), filter);
		}
		return service.getCoreInfo(shell.getSession(), filter);
	}

	/* created= and modified=: <from> (after), ,<to> (before) or <from>,<to> (between), yyyy.MM.dd (DateFilter.parse). */
	private static DateFilter getDateFilter(String value) throws Exception {
		// The -1 limit keeps trailing empty parts, so "<from>," splits into two parts (from,
		// empty) and ",<to>" into (empty, to); without it "<from>," would give one part and the
		// same meaning only by accident.
		String[] dates = value.split(",", -1);
		DateFilter reader = new DateFilter();
		reader.setDateFormatString("yyyy.MM.dd");
		Date from = dates[0].length() > 0 ? reader.parse(dates[0]) : null;
		Date to = dates.length > 1 && dates[1].length() > 0 ? reader.parse(dates[1]) : null;
		// No from date gives a BEFORE filter on the to date; a from date alone gives AFTER; both
		// give BETWEEN.
		return from == null ? new DateFilter(to, null, DateFilter.BEFORE, true)
				: new DateFilter(from, to, to == null ? DateFilter.AFTER : DateFilter.BETWEEN, true);
	}

	/*
	 * The object named by <type> <name> [application [plantype]], through the designer of its type.
	 */
	private static CoreBean getObject(CalcMgrShell shell, String[] args, int count) {
		// count is the least number of words; every caller passes 2, for the type and the name.
		if (args.length < count) {
			throw new IllegalArgumentException("Give the type (" + TYPES + ") and the name of the object");
		}
		int type = RepoObjTypes.getObjectType(args[0]);
		// A null designer means the type word named no known object type.
		CoreBeanDesigner designer = CalcMgrServerService.getDesigner(type);
		if (designer == null) {
			throw new IllegalArgumentException("Unknown object type " + args[0] + ": use " + TYPES);
		}
		// Product 0 is passed, and the application and plan type are null when their words are
		// absent.
		return designer.getBeanForBrowsing(shell.getSession(), args[1], 0, args.length > 2 ? args[2] : null,
				args.length > 3 ? args[3] : null);
	}

	private static void importXML(CalcMgrShell shell, String[] args) throws Exception {
		if (args.length < 1) {
			throw new IllegalArgumentException("Give the XML file to import");
		}
		// The mode defaults to error; an unknown mode word throws before the file is read.
		String modeName = args.length > 1 ? args[1] : "error";
		int mode = "overwrite".equals(modeName) ? XMLInterface.OVER_WRITE_EXISTING
				: "skip".equals(modeName) ? XMLInterface.SKIP_EXISTING
				: "error".equals(modeName) ? XMLInterface.ERROR_EXISTING : -1;
		if (mode < 0) {
			throw new IllegalArgumentException("Unknown import mode " + modeName + ": use overwrite, skip or error");
		}
		XmlImport xml = new XmlImport(shell.getSession(), shell.getSession());
		xml.setObjectResolver(CalcMgrServerService.getObjectResolver());
		xml.parse(new File(args[0]));
		importObjects(shell, xml.getAllObjectsArray(), mode);
	}

	/*
	 * Imports the objects into the repository (mode: what to do with those that exist) and prints the status of each.
	 */
	static XmlImportStatus importObjects(CalcMgrShell shell, Object[] objects, int mode) throws Exception {
		// Every object's status line is printed, then the error message if any, then the success
		// or failure message, and the status is returned to the caller.
		XmlImportStatus status = CalcMgrServerService.importXML(shell.getSession(), shell.getSession(), objects, mode,
				null);
		PrintStream out = shell.getOut();
		for (XmlImportStatus.XmlImportStatusObject object : status.getObjectStatusList()) {
			out.println("  " + RepoObjTypes.getRepositoryType(object.getObjectType()).getName().toLowerCase() + " "
					+ object.getName() + ": " + object.getMsg());
		}
		if (status.hasError()) {
			out.println(status.getErrorMessage());
		}
		out.println(status.isImportSuccess() ? status.getSuccessMessage() : status.getFailMessage());
		return status;
	}

	private static void browse(CalcMgrShell shell, String[] args) throws Exception {
		CalcMgrServerService service = new CalcMgrServerService();
		PrintStream out = shell.getOut();
		// With fewer than two words the applications are listed, either of the product given or of
		// Essbase, Planning and HFM in turn.
		if (args.length < 2) {
			int[] products = args.length > 0 ? new int[] { Product.validate(args[0]) }
					: new int[] { Product.PRODUCT_TYPE_Essbase, Product.PRODUCT_TYPE_Planning, Product.PRODUCT_TYPE_HFM };
			for (int product : products) {
				for (String application : service.getApplications(product)) {
					out.println("  " + Product.getProductName(product) + " " + application);
				}
			}
			return;
		}
		int product = Product.validate(args[0]);
		// With a product and an application, its plan types are listed and then one summary line
		// each, an empty plan type being the application level.
		out.println(args[1] + ": " + Util.arryToString(service.getPlanTypes(product, args[1])));
		for (SummaryBean summary : service.getSummary(shell.getSession(), product, args[1])) {
			out.println("  " + (Util.isEmpty(summary.getPlanType()) ? "(application)" : summary.getPlanType()) + ": "
					+ summary.getRuleCount() + " rules, " + summary.getRuleSetsCount() + " rule sets");
		}
	}

	/*
	 * The object, and for a rule set or folder the objects it holds, each opened through its reference.
	 */
	private static void show(CalcMgrShell shell, CoreBean bean) {
		show(shell.getOut(), bean);
		// Only rule sets and folders list their contents; each IReference child is opened as its
		// bean, and the numbering counts only those references.
		if (bean instanceof SequenceBean || bean instanceof FolderBean) {
			int seq = 0;
			for (Object child : bean.getChildren()) {
				if (child instanceof IReference) {
					IReference reference = (IReference) child;
					CoreBean item = IReference.getCoreBean(shell.getSession(), reference, true);
					shell.getOut().println("  " + (++seq) + ". " + getTypeName(item) + " " + item.getName() + " (id "
							+ item.getId() + ", " + item.getProductType() + " " + getScope(item) + ")"
							+ (reference.isDisabled() ? ", disabled" : ""));
				}
			}
		}
	}

	/*
	 * copyvar: the variable (of the scope of the words before "to") copied by VariableCopier to the destination
	 * (null for global, an IApplication, an IDatabase or a RuleBean) and saved as a new variable.
	 */
	private static void copyVariable(CalcMgrShell shell, String[] args) throws Exception {
		List<String> words = new ArrayList<String>(Arrays.asList(args));
		// "to" must follow at least one word and have a word after it; "as", when present, must
		// come after "to" and have a word after it. For "copyvar V1 App to application App2 as
		// V2", to = 2 and as = 5, the variable words are V1 App, the destination is application
		// App2 and the new name is V2.
		int to = words.indexOf("to");
		int as = words.indexOf("as");
		if (to < 1 || to + 1 >= words.size() || (as >= 0 && (as < to || as + 1 >= words.size()))) {
			throw new IllegalArgumentException("Give the variable, to and the destination (see help)");
		}
		CalcMgrSession session = shell.getSession();
		VariableBean variable = (VariableBean) getObject(shell,
				prepend("variable", words.subList(0, to).toArray(new String[to])), 2);
		// The destination words run from after "to" up to "as", or to the end.
		List<String> destination = words.subList(to + 1, as >= 0 ? as : words.size());
		String kind = destination.get(0);
		// The variable's own product is used to find the destination application or plan type.
		int product = variable.getProductID();
		Object target = null;
		String where;
		if ("global".equals(kind)) {
			where = "global";
		} else if ("application".equals(kind) && destination.size() == 2) {
			target = session.getApplication(product, destination.get(1));
			if (target == null) {
				throw new ApplicationNotFoundException(product, destination.get(1));
			}
			where = "application " + destination.get(1);
		} else if ("plantype".equals(kind) && destination.size() == 3) {
			target = session.getPlanType(product, destination.get(1), destination.get(2));
			if (target == null) {
				throw new PlanTypeNotFoundException(destination.get(1), destination.get(2));
			}
			where = "plan type " + destination.get(1) + "." + destination.get(2);
		} else if ("rule".equals(kind) && destination.size() >= 2) {
			// A rule destination is given like any object, name then optional application and plan
			// type.
			target = getObject(shell, prepend("rule", destination.subList(1, destination.size())
					.toArray(new String[destination.size() - 1])), 2);
			where = "rule " + destination.get(1);
		} else {
			throw new IllegalArgumentException("Copy to global, application <app>, plantype <app> <plantype> or rule <rule>");
		}
		// The bean given to copyTo is the one saved, so its name is read first for the message.
		String name = variable.getName();
		new VariableCopier(session).copyTo(variable, as >= 0 ? words.get(as + 1) : null, target);
		CoreBean copy = CalcMgrServerService.getVariableDesigner().saveBean(session, session, variable);
		shell.getOut().println("Copied variable " + name + " to " + where + " as " + copy.getName() + " (id "
				+ copy.getId() + ", " + getScope(copy) + ")");
	}

	/*
	 * wizard: the template, a rule of the plan type with a reference to it (TemplateHelper.createReferenceBean), the
	 * prompt values given, each wizard step as TemplateWizardHelper walks it, the checked prompts and the script.
	 */
	private static void runWizard(CalcMgrShell shell, String[] args) throws Exception {
		List<String> words = new ArrayList<String>();
		// Every key=value word is a prompt value except product= and rule=, which are removed
		// first so they are never looked up as prompts.
		Properties values = getOptions(args, words);
		boolean transform = words.remove("transform");
		if (words.size() < 3) {
			throw new IllegalArgumentException("Give the template, the application and the plan type");
		}
		CalcMgrSession session = shell.getSession();
		PrintStream out = shell.getOut();
		String application = words.get(1), planType = words.get(2);
		int product = Product.validate((String) values.remove("product"));
		// Any product id that is not positive falls back to Essbase.
		product = product > 0 ? product : Product.PRODUCT_TYPE_Essbase;
		String ruleName = (String) values.remove("rule");
		// The plan type's database is the outline the wizard steps are read against, and it must
		// exist.
		IDatabase outline = session.getPlanType(product, application, planType);
		if (outline == null) {
			throw new PlanTypeNotFoundException(application, planType);
		}
		TemplateDesigner designer = CalcMgrServerService.getTemplateDesigner();
		TemplateBean template;
		try {
			// The template is first looked up in the plan type; when no such object exists, the
			// system template of that name is used.
			template = (TemplateBean) designer.getBeanForBrowsing(session, words.get(0), product, application, planType);
		} catch (ObjectNotExistsException e) {
			template = (TemplateBean) designer.getSysTemplate(product, words.get(0), true);
		}
		// The rule is named by rule= or else after the template, and it is saved only when rule=
		// was given.
		RuleBean rule = BeanFactory.createRuleBean(ruleName != null ? ruleName : template.getName());
		rule.setProductID(product);
		rule.setLocation(application);
		rule.setPlanType(planType);
		TemplateReferenceBean reference = TemplateHelper.createReferenceBean(session, session, rule, template);
		rule.addChild(reference);
		// the wizard works on a copy of the reference, whose values it commits to the reference at the end
		TemplateReferenceBean wizard = (TemplateReferenceBean) reference.clone();
		// Each given prompt must exist on the template; the values go into the clone the wizard
		// works on.
		for (String name : values.stringPropertyNames()) {
			TemplatePrompt prompt = wizard.getPrompt(name);
			if (prompt == null) {
				throw new IllegalArgumentException("The template " + template.getName() + " has no prompt " + name);
			}
			prompt.setValue(values.getProperty(name));
		}
		out.println((template.isSystem() ? "System template " : "Template ") + template.getName() + ": "
				+ template.getDescription());
		// The walk starts at the first wizard step; when getNextStep returns null the current step
		// is the last and the clone's values are committed to the reference. A template with no
		// steps commits nothing, and the reference keeps the values createReferenceBean gave it.
		String step = template.isEmptySteps() ? null : template.getWizardSteps()[0].getName();
		while (step != null) {
			TemplateWizardStep info = TemplateWizardHelper.getStepInfo(step, wizard, template, outline, true);
			out.println("Step " + info.getName() + (info.isLastStep() ? " (last)" : ""));
			for (TemplatePrompt prompt : info.getPrompts()) {
				out.println("  " + prompt.getName() + " (" + prompt.getTypeString() + ", " + prompt.getPromptText() + "): "
						+ prompt.getValueString());
			}
			String next = TemplateWizardHelper.getNextStep(step, wizard, template, outline);
			if (next == null) {
				TemplateWizardHelper.commitChanges(wizard, template, outline, step, reference);
			}
			step = next;
		}
		// Validation runs after the commit; with transform the template's components take its
		// place in the rule before the script is generated and printed.
		TemplateHelper.validateTemplate(session, session, rule, reference, designer);
		if (transform) {
			designer.transformTemplates(session, session, rule);
		}
		out.println(CalcMgrServerService.getRuleDesigner().generateScript(session, null, session, rule));
		if (ruleName != null) {
			CoreBean saved = CalcMgrServerService.getRuleDesigner().saveBean(session, session, rule);
			out.println("Saved rule " + saved.getName() + " (id " + saved.getId() + ", " + getScope(saved) + ")");
		}
	}

	/* The key=value words as properties (keys as written), the other words added to the list. */
	private static Properties getOptions(String[] args, List<String> words) {
		// A word is split at its first '=': "name=a=b" gives key name and value a=b; a word
		// starting with '=' stays a plain word, and a repeated key keeps its last value.
		Properties options = new Properties();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			if (equals > 0) {
				options.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
			} else {
				words.add(arg);
			}
		}
		return options;
	}

	/*
	 * export from=: the objects of an export (XmlImport), those of the rules and plan types given, written again.
	 */
	private static void exportXML(CalcMgrShell shell, String[] args) throws Exception {
		// words.get(0) is the output file; from= names the input, wrapped in an array so getFile
		// can check that it exists.
		List<String> words = new ArrayList<String>();
		Properties options = getOptions(args, words);
		XmlImport xml = new XmlImport(shell.getSession());
		xml.setObjectResolver(CalcMgrServerService.getObjectResolver());
		xml.parse(getFile(new String[] { options.getProperty("from") }, 0));
		// Rules are kept first, then plan types, each as a comma-separated list.
		if (options.getProperty("rules") != null) {
			xml.keepOnlyRules(options.getProperty("rules").split(","));
		}
		if (options.getProperty("plantypes") != null) {
			xml.keepOnlyPlanTypes(options.getProperty("plantypes").split(","));
		}
		File file = new File(words.get(0));
		xml.generateXML(file, true);
		printObjects(shell.getOut(), xml);
		shell.getOut().println("Wrote " + file.getPath());
	}

	/* The file named by the word at the index, which must exist. */
	private static File getFile(String[] args, int index) throws IOException {
		// A missing word or a path that is not an existing file throws.
		if (args.length <= index) {
			throw new IllegalArgumentException("Missing file name: see help");
		}
		File file = new File(args[index]);
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}

	/**
	 * Only checks that the word exists; the file is created or truncated when opened.
	 */
	private static OutputStream openOutput(String[] args, int index) throws IOException {
		if (args.length <= index) {
			throw new IllegalArgumentException("Missing file name: see help");
		}
		return new FileOutputStream(args[index]);
	}

	/*
	 * The exports merged into the first by XMLMerge, one section at a time, from the others that have the section (in
	 * the first, an empty <section/> or none becomes <section></section>).
	 */
	private static String merge(String[] xml) {
		// For each section, say rules: the other exports that hold both <rules> and </rules> are
		// gathered. In the first, <rules/> becomes <rules></rules>, and when it has no </rules> an
		// empty pair is put before </HBRRepo>. XMLMerge then merges that pair across them all, and
		// the result is the first export for the next section.
		String merged = xml[0];
		for (String section : MERGED_SECTIONS) {
			String[] tag = { "<" + section + ">", "</" + section + ">" };
			List<String> texts = new ArrayList<String>();
			for (int i = 1; i < xml.length; i++) {
				if (xml[i].contains(tag[0]) && xml[i].contains(tag[1])) {
					texts.add(xml[i]);
				}
			}
			if (!texts.isEmpty()) {
				merged = merged.replace("<" + section + "/>", tag[0] + tag[1]);
				texts.add(0, merged.contains(tag[1]) ? merged
						: merged.replace("</HBRRepo>", tag[0] + tag[1] + "</HBRRepo>"));
				XMLMerge merge = new XMLMerge(texts.toArray(new String[texts.size()]), new String[][] { tag });
				merge.merge();
				merged = merge.toString();
			}
		}
		return merged;
	}

	private static Properties loadProperties(File file) throws IOException {
		return PropertyUtil.loadProperties(new CProperties(), file);
	}

	/* The objects read from an export, by kind, with their scopes. */
	private static void printObjects(PrintStream out, XmlImport xml) {
		// count goes up for every object and back down for kinds not printed, so it counts the
		// printed top-level lines but not the child references.
		int count = 0;
		for (Object object : xml.getAllObjectsList()) {
			count++;
			if (object instanceof CoreBean) {
				CoreBean bean = (CoreBean) object;
				out.println(String.format("  %-9s%5d  %-9s %-16s %s", getTypeName(bean), bean.getId(),
						bean.getProductType(), getScope(bean), bean.getName()));
				// Child references are listed only for rule sets and folders, indented 16 spaces
				// under their parent.
				for (Object child : bean instanceof SequenceBean || bean instanceof FolderBean ? bean.getChildren()
						: Util.EMPTY_OBJECTS) {
					if (child instanceof IReference) {
						out.println(String.format("  %-16s%s %d %s", "", RepoObjTypes.getObjectType(
								((IReference) child).getObjectType()).toLowerCase(), ((IReference) child).getId(),
								((IReference) child).getName()));
					}
				}
			} else if (object instanceof DeployObjectBean) {
				DeployObjectBean deployObject = (DeployObjectBean) object;
				out.println(String.format("  %-9s%5d  %-9s %-16s %s", "deploy", deployObject.getObjectID(),
						deployObject.getProductName(), deployObject.getApplicationName() + "."
								+ Util.toString(deployObject.getPlanType()), deployObject.getName()));
			} else if (object instanceof IShortcut) {
				IReference reference = ((IShortcut) object).getReference();
				out.println(String.format("  %-9s%5d  %-9s %-16s %s", "shortcut", reference.getId(),
						reference.getProduct(), reference.getApplication() + "." + Util.toString(reference.getPlanType()),
						reference.getName()));
			} else {
				count--;
			}
		}
		out.println(count + " objects");
	}

	/* Where a node of XmlDiff is: the names of its ancestors, with their name attributes. */
	private static String getPath(XmlDiff.XmlNode node) {
		// Walks up from the node to the root, inserting each name at the front so the root comes
		// first, as in /HBRRepo/rules/rule[R1].
		StringBuilder path = new StringBuilder();
		for (; node != null; node = node.getParent()) {
			String name = node.getAttributes() != null ? node.getAttributes().get("name") : null;
			path.insert(0, "/" + node.getName() + (!Util.isEmpty(name) ? "[" + name + "]" : ""));
		}
		return path.toString();
	}

	private static SearchContext getSearchContext(String[] args) {
		// An empty search text is rejected as well as a missing one.
		if (args.length < 1 || args[0].length() == 0) {
			throw new IllegalArgumentException("Give the text to look for");
		}
		return new SearchContext(new TextFilter(args[0], TextFilter.CONTAINS, true), true, true);
	}

	/* What findText found inside an object: a component, prompt, step or text. */
	private static String describe(Object found) {
		if (found instanceof CoreBean) {
			CoreBean bean = (CoreBean) found;
			// Kinds the repository types do not know are named by their class.
			String kind = RepoObjTypes.getObjectType(bean.getObjectType());
			return (RepoObjTypes.UNKNOWN.equals(kind) ? found.getClass().getSimpleName() : kind.toLowerCase()) + " "
					+ bean.getDisplayLabel();
		}
		if (found instanceof IReference) {
			return RepoObjTypes.getObjectType(((IReference) found).getObjectType()).toLowerCase() + " "
					+ ((IReference) found).getName();
		}
		if (found instanceof TemplatePrompt) {
			return "prompt " + ((TemplatePrompt) found).getName();
		}
		return found.getClass().getSimpleName();
	}

	private static void show(PrintStream out, CoreBean bean) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The modified time and user appear only when a last-modified time is set; validity reads
		// valid, invalid or not validated, and deployment reads deployed, modified since deployed
		// or not deployed.
		out.println(getTypeName(bean) + " " + bean.getName() + " (id " + bean.getId() + "), " + bean.getProductType()
				+ " " + getScope(bean) + ", owner " + bean.getOwner()
				+ (bean.getLastModified() > 0 ? ", modified " + format.format(bean.getModifiedTimestamp()) + " by "
						+ bean.getModifiedBy() : "")
				+ ", " + (bean.isValid() ? "valid" : bean.isInValid() ? "invalid" : "not validated") + ", "
				+ (bean.isDeployed() ? "deployed"
						: bean.getDeployedStatus() == CalcMgrConstants.STATUS_MODIFIED ? "modified since deployed"
						: "not deployed"));
		if (bean.getDescription().length() > 0) {
			out.println(bean.getDescription());
		}
		// The XML is the text the repository keeps for the object's id, printed as it stands.
		out.println(CalcMgrServer.getRepository().getText(bean.getId()));
	}

	private static String getTypeName(CoreBean bean) {
		return RepoObjTypes.getRepositoryType(bean.getObjectType()).getName().toLowerCase();
	}

	/**
	 * An empty location gives "(system)" for a system template and "(global)" for anything else;
	 * otherwise the scope is App.PlanType, or App alone when the plan type is empty.
	 */
	private static String getScope(CoreBean bean) {
		String planType = CalcMgrServer.getPlanType(bean);
		if (bean.getLocation().length() == 0) {
			return bean instanceof TemplateBean && ((TemplateBean) bean).isSystem() ? "(system)" : "(global)";
		}
		return planType.length() > 0 ? bean.getLocation() + "." + planType : bean.getLocation();
	}

	/* The words with one put in front. */
	private static String[] prepend(String word, String[] args) {
		// prepend("rule", {"R1", "App"}) gives {"rule", "R1", "App"}.
		String[] words = new String[args.length + 1];
		words[0] = word;
		System.arraycopy(args, 0, words, 1, args.length);
		return words;
	}

	/* The words without the one at the index. */
	private static String[] remove(String[] args, int index) {
		// Throws when there is no word at the index; remove({a, b, c}, 1) gives {a, c}.
		if (args.length <= index) {
			throw new IllegalArgumentException("Missing arguments: see help");
		}
		String[] rest = new String[args.length - 1];
		System.arraycopy(args, 0, rest, 0, index);
		System.arraycopy(args, index + 1, rest, index, rest.length - index);
		return rest;
	}
}
