/*
 * Answers requests by switching on the "action" parameter and building XML or text replies from
 * the in-memory Application objects held by the WebApp base; the application comes from the first
 * of several name parameters that is present, and plan types are resolved by planType, which fails
 * with 404 when one is unknown. Validation, partial deployment, migration, calculation, launches
 * and simulations run each object through check, which looks up every quoted name of a script in
 * the outline and appends a status element. Objects that pass may be stored in deployed, and each
 * launch is recorded in launches, which the run-time statistics count. An update of a dimension
 * change needs a matching start, tracked in changing; actions not matched by the switch fall
 * through to launch.
 */
package webtier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import webtier.Application.Dimension;
import webtier.Application.Member;
import webtier.WebTierServer.Answer;
import webtier.WebTierServer.Failure;
import webtier.WebTierServer.Request;

/**
 * Stand-in for the Planning web application's servlet (".../servlet/HspAppManagerServlet", PLANNING_SERVER_URL)
 * as provider/planning/MetadataProvider and PlanningValidator call it: the "action" parameter names the request,
 * "app_name" (or "appname" of an application's deployed URL) the application, "plantype" the plan type. Answers
 * are the XML that provider/planning/xml reads (applications, application, plantypes, dimensions, members,
 * udaBindings, currencies, runtimestats, migrate, simulation) and, for validations, deployments and launches, a
 * &lt;status&gt; with one &lt;rule|ruleset|variable name type="success|error" application plantype
 * error_line_no&gt; per object, its message in an &lt;error&gt; child (the form xml/handlers/
 * PlanningValidationErrorsHandler reads). A rule is checked by finding each quoted name of its script in the
 * outline of its plan type. Any action not listed in answer() launches a task of that name (launchPlanningTask).
 */
final class PlanningServlet extends WebApp {

	private static final Pattern QUOTED = Pattern.compile("\"([^\"\\r\\n]*)\"");

	private static final String[] APPLICATION_PROPERTIES = { "multiCurrency", "type", "locale", "initialized",
			"essbaseServer" };

	PlanningServlet(Map<String, Application> applications) {
		super(applications);
	}

	@Override
	Answer answer(Request request) throws Exception {
		String action = request.required("action");
		switch (action) {
		case "calc_get_apps_metadata":
			StringBuilder buf = new StringBuilder("<applications>");
			for (Application application : applications.values()) {
				application(buf, application, "true".equals(request.parameter("include_children")));
			}
			return Answer.xml(buf.append("</applications>"));
		case "calc_get_app_metadata":
			return Answer.xml(application(new StringBuilder(), application(request),
					"true".equals(request.parameter("include_children"))));
		case "calc_get_dim_metadata":
			return dimensions(request);
		case "calc_get_members_metadata":
		case "calc_get_member_children_metadata":
		case "calc_get_member_descendants_metadata":
			return members(request, action);
		case "calc_get_member_details_metadata":
			return memberDetails(request);
		case "get_app_init_locale":
			String locale = application(request).property("locale");
			return Answer.text(locale == null ? "" : locale);
		case "find_members":
			return findMembers(dimension(application(request), request.required("dimensionID")), request);
		case "enum_properties":
			return enumProperties(dimension(application(request), request.required("dimensionID")));
		case "calc_validate":
			return validate(request, false);
		case "calc_partial_deploy":
			return validate(request, true);
		case "get_rules_file":
			return rulesFile(request);
		case "calc_migrate":
			return migrate(request);
		case "calc_update_migrate_status":
			return migrateStatus(request);
		case "calc_analyse":
			return calculate(request);
		case "calc_get_runtimestats":
			return runTimeStats(request);
		case "calc_start_dimension_change":
		case "calc_update_dimension_change":
			return dimensionChange(request, action);
		case "calc_get_cdf_cdm":
		case "calc_analyse_optimize":
		case "essbase_info":
			throw new Failure(501, "The Planning stand-in does not answer " + action);
		default:
			return launch(request, action);
		}
	}

	private Application application(Request request) {
		for (String name : new String[] { "app_name", "appname", "applicationName", "application" }) {
			if (request.parameter(name) != null) {
				return application(request.parameter(name));
			}
		}
		throw new Failure(400, "Missing parameter app_name");
	}

	private static String planType(Application application, String planType) {
		String name = application.planType(planType);
		if (name == null) {
			throw new Failure(404, "Plan type " + planType + " does not exist in " + application.name);
		}
		return name;
	}

	private StringBuilder application(StringBuilder buf, Application application, boolean children) {
		Xml.attribute(buf.append("<application"), "name", application.name).append('>');
		for (String key : APPLICATION_PROPERTIES) {
			Xml.property(buf, key, application.property(key));
		}
		if (children) {
			buf.append("<plantypes>");
			for (Element planType : Xml.children(application.data, "plantype")) {
				buf.append("<plantype");
				for (int i = 0; i < planType.getAttributes().getLength(); i++) {
					Xml.attribute(buf, planType.getAttributes().item(i).getNodeName(),
							planType.getAttributes().item(i).getNodeValue());
				}
				buf.append("><dimensions>");
				for (Dimension dimension : application.dimensions(planType.getAttribute("name"))) {
					dimension(buf, dimension, planType.getAttribute("name"));
				}
				buf.append("</dimensions></plantype>");
			}
			buf.append("</plantypes><dimensions>");
			for (Dimension dimension : application.dimensions) {
				dimension(buf, dimension, null);
			}
			buf.append("</dimensions><aliasTables>");
			for (String aliasTable : application.aliasTables) {
				Xml.attribute(buf.append("<aliasTable"), "name", aliasTable).append("/>");
			}
			buf.append("</aliasTables><currencies>");
			for (Element currency : Xml.children(application.data, "currency")) {
				Xml.attribute(buf.append("<currency"), "name", currency.getAttribute("name"));
				Xml.attribute(buf, "id", currency.getAttribute("id")).append("/>");
			}
			buf.append("</currencies>");
		}
		return buf.append("</application>");
	}

	private Answer dimensions(Request request) {
		Application application = application(request);
		String planType = planType(application, request.required("plantype"));
		StringBuilder buf = new StringBuilder("<dimensions>");
		for (Dimension dimension : application.dimensions(planType)) {
			dimension(buf, dimension, planType);
		}
		return Answer.xml(buf.append("</dimensions>"));
	}

	/** A dimension with its settings in a plan type, or as the data file gives them without one. */
	private static void dimension(StringBuilder buf, Dimension dimension, String planType) {
		buf.append("<dimension");
		Xml.attribute(buf, "id", dimension.root.id);
		Xml.attribute(buf, "name", dimension.name);
		Xml.attribute(buf, "type", dimension.type());
		buf.append('>');
		String density = dimension.density(planType);
		if (!density.isEmpty()) {
			Xml.property(buf, "density", density);
		}
		Xml.property(buf, "perfOrder", planType == null ? dimension.order(null) : dimension.order(planType));
		Xml.property(buf, "dataStorage", storageCode(dimension.root.storage()));
		Xml.property(buf, "memberCount", dimension.all.size());
		Xml.property(buf, "storageMemberCount", dimension.storedCount());
		if (dimension.isAttribute()) {
			Xml.property(buf, "AttributeDataType", dimension.attributeType());
		}
		for (Dimension attributeDimension : dimension.attributeDimensions()) {
			Xml.attribute(buf.append("<attributeDimension"), "nameRef", attributeDimension.name).append("/>");
		}
		List<String> udas = dimension.udas();
		if (!udas.isEmpty()) {
			buf.append("<udas>");
			for (int i = 0; i < udas.size(); i++) {
				Xml.attribute(Xml.attribute(buf.append("<uda"), "id", i + 1), "name", udas.get(i)).append("/>");
			}
			buf.append("</udas>");
		}
		buf.append("</dimension>");
	}

	private static int storageCode(String storage) {
		switch (storage) {
		case "NeverShare":
			return 1;
		case "LabelOnly":
			return 2;
		case "DynamicCalcAndStore":
			return 4;
		case "DynamicCalc":
			return 5;
		default:
			return 0;
		}
	}

	private static void member(StringBuilder buf, Member member) {
		buf.append("<member");
		Xml.attribute(buf, "id", member.id);
		Xml.attribute(buf, "name", member.name);
		Xml.attribute(buf, "alias", member.alias());
		Xml.attribute(buf, "dimId", member.dimension.root.id);
		if (member.parent != null) {
			Xml.attribute(buf, "parentId", member.parent.id);
			Xml.attribute(buf, "parentName", member.parent.name);
		}
		Xml.attribute(buf, "childrenCount", member.children.size()).append('>');
		if (!member.udas().isEmpty()) {
			List<String> udas = member.dimension.udas();
			buf.append("<udaBindings>");
			for (String uda : member.udas()) {
				Xml.attribute(Xml.attribute(buf.append("<udaBinding"), "id", udas.indexOf(uda) + 1), "name", uda)
						.append("/>");
			}
			buf.append("</udaBindings>");
		}
		for (Member attribute : member.attributes()) {
			buf.append("<AttributeMember>");
			Xml.property(buf, "name", attribute.name);
			Xml.property(buf, "dimension", attribute.dimension.name);
			buf.append("</AttributeMember>");
		}
		buf.append("</member>");
	}

	/** Children of the dimension's top member, children of "parent_id", or all its descendants. */
	private Answer members(Request request, String action) {
		Application application = application(request);
		String planType = planType(application, request.required("plantype"));
		Dimension dimension = dimension(application, request.required("dim_id"));
		if (!dimension.inPlanType(planType)) {
			throw new Failure(404, "Dimension " + dimension.name + " is not in plan type " + planType);
		}
		Member parent = dimension.root;
		if (!"calc_get_members_metadata".equals(action)) {
			parent = application.member(parseId(request.required("parent_id")));
			if (parent == null || parent.dimension != dimension) {
				throw new Failure(404, "No member " + request.parameter("parent_id") + " in " + dimension.name);
			}
		}
		List<Member> members = parent.children;
		if ("calc_get_member_descendants_metadata".equals(action)) {
			parent.descendants(members = new ArrayList<Member>());
		}
		StringBuilder buf = new StringBuilder("<members>");
		for (Member member : members) {
			member(buf, member);
		}
		return Answer.xml(buf.append("</members>"));
	}

	/**
	 * The members of the plan type named in the body (&lt;members&gt;&lt;member name/&gt;...) or in the "members"
	 * parameter (quoted names separated by commas, or one name); names that are not there are left out.
	 */
	private Answer memberDetails(Request request) {
		Application application = application(request);
		String planType = planType(application, request.required("plantype"));
		List<String> names = new ArrayList<String>();
		if (request.body.length > 0) {
			for (Element member : Xml.children(xml(request), "member")) {
				names.add(member.getAttribute("name"));
			}
		} else {
			Matcher matcher = QUOTED.matcher(request.required("members"));
			while (matcher.find()) {
				names.add(matcher.group(1));
			}
			if (names.isEmpty()) {
				names.add(request.required("members"));
			}
		}
		StringBuilder buf = new StringBuilder("<members>");
		for (String name : names) {
			Member member = application.member(name, planType);
			if (member != null) {
				member(buf, member);
			}
		}
		return Answer.xml(buf.append("</members>"));
	}

	/**
	 * Checks each rule, rule set and variable posted (calc_validate) and deploys those that pass
	 * (calc_partial_deploy): a deployed object replaces one of the same name and is listed by get_rules_file.
	 */
	private Answer validate(Request request, boolean deploy) throws Exception {
		Application application = application(request);
		StringBuilder buf = new StringBuilder("<status>");
		for (Element object : objects(xml(request))) {
			String planType = object.getNodeName().equals("rule") ? planType(object, request)
					: Xml.property(object, "plantype");
			if (check(buf, application, object, planType) == null && deploy) {
				application.deployed.put(Application.key(object.getAttribute("name")),
						(Element) application.owner.importNode(object, true));
			}
		}
		return Answer.xml(buf.append("</status>"));
	}

	private static String planType(Element rule, Request request) {
		String planType = Xml.property(rule, "plantype");
		return planType != null ? planType : request.parameter("plantype");
	}

	/**
	 * Appends the status of one object and answers its error, null when it passes: an error when it belongs to
	 * another application ("owner"), names a plan type the application lacks, or quotes a name that is no member
	 * of its plan type (or of the application without one).
	 */
	private static String check(StringBuilder buf, Application application, String tag, String name, String owner,
			String planType, String script) {
		String error = null;
		int line = -1;
		if (owner != null && !owner.equalsIgnoreCase(application.name)) {
			error = name + " belongs to application " + owner + ", not " + application.name;
		} else if (planType != null && application.planType(planType) == null) {
			error = "Plan type " + planType + " does not exist in " + application.name;
		} else if (script != null) {
			Matcher matcher = QUOTED.matcher(script);
			while (matcher.find() && error == null) {
				String member = matcher.group(1);
				if (!isMember(application, member, planType)) {
					error = "Member \"" + member + "\" does not exist in "
							+ (planType == null ? application.name : application.name + "." + planType);
					line = line(script, matcher.start());
				}
			}
		}
		buf.append('<').append(tag);
		Xml.attribute(buf, "name", name);
		Xml.attribute(buf, "type", error == null ? "success" : "error");
		Xml.attribute(buf, "application", application.name);
		Xml.attribute(buf, "plantype", planType);
		if (line > 0) {
			Xml.attribute(buf, "error_line_no", line);
		}
		if (error != null) {
			buf.append("><error>").append(Xml.escape(error)).append("</error></").append(tag).append('>');
		} else {
			buf.append("/>");
		}
		return error;
	}

	private static String check(StringBuilder buf, Application application, Element object, String planType) {
		return check(buf, application, object.getNodeName(), object.getAttribute("name"),
				Xml.property(object, "application"), planType, script(object));
	}

	/** Quoted text that is a variable, a substitution variable, a function or a Planning system member passes. */
	private static boolean isMember(Application application, String name, String planType) {
		if (name.isEmpty() || name.startsWith("&") || name.startsWith("{") || name.startsWith("@")
				|| name.toUpperCase().startsWith("HSP_")) {
			return true;
		}
		return application.member(name, planType) != null;
	}

	/** The data file's rules and the deployed objects of a plan type, in the product's export form. */
	private Answer rulesFile(Request request) throws Exception {
		Application application = application(request);
		String planType = planType(application, request.required("plantype"));
		List<Element> list = new ArrayList<Element>(application.rules.values());
		list.addAll(application.deployed.values());
		List<Element> objects = new ArrayList<Element>();
		for (Element object : list) {
			String objectPlanType = Xml.property(object, "plantype");
			if (objectPlanType == null ? !object.getNodeName().equals("rule") : objectPlanType.equalsIgnoreCase(planType)) {
				objects.add(object);
			}
		}
		return Answer.xml(repository(objects));
	}

	private static StringBuilder repository(List<Element> objects) throws Exception {
		StringBuilder buf = new StringBuilder("<HBRRepo>");
		for (String tag : new String[] { "variable", "ruleset", "rule" }) {
			buf.append('<').append(tag).append("s>");
			for (Element object : objects) {
				if (object.getNodeName().equals(tag)) {
					buf.append(Xml.toString(object));
				}
			}
			buf.append("</").append(tag).append("s>");
		}
		return buf.append("<components/></HBRRepo>");
	}

	/**
	 * The data file's rules not yet reported migrated, those without application or plan type given
	 * "default_application" and "default_plantype", with their status.
	 */
	private Answer migrate(Request request) throws Exception {
		Application application = application(request);
		String defaultApplication = request.parameter("default_application");
		String defaultPlanType = request.parameter("default_plantype");
		List<Element> rules = new ArrayList<Element>();
		StringBuilder status = new StringBuilder("<status>");
		for (Element rule : application.rules.values()) {
			if (application.migrated.contains(Application.key(rule.getAttribute("name")))) {
				continue;
			}
			Element copy = (Element) application.owner.importNode(rule, true);
			if (Xml.property(copy, "application") == null) {
				Xml.setProperty(copy, "application", defaultApplication != null ? defaultApplication : application.name);
			}
			if (Xml.property(copy, "plantype") == null && defaultPlanType != null) {
				Xml.setProperty(copy, "plantype", defaultPlanType);
			}
			if (check(status, application, copy.getNodeName(), copy.getAttribute("name"), null, Xml.property(copy, "plantype"),
					script(copy)) == null) {
				rules.add(copy);
			}
		}
		return Answer.xml(new StringBuilder("<migrate>").append(repository(rules)).append(status)
				.append("</status></migrate>"));
	}

	/** Marks the rules and rule sets that the posted status names, but not as errors, migrated. */
	private Answer migrateStatus(Request request) {
		Application application = application(request);
		Element status = xml(request);
		List<Element> objects = objects(status);
		for (Element object : objects) {
			if (!"error".equalsIgnoreCase(object.getAttribute("type"))) {
				application.migrated.add(Application.key(object.getAttribute("name")));
			}
		}
		return Answer.text("");
	}

	/** Runs a calc script (a text, or the scripts in an XML body) on a plan type: a checked, recorded launch. */
	private Answer calculate(Request request) {
		Application application = application(request);
		String planType = planType(application, request.required("plantype"));
		String script = request.text();
		String name = "script";
		if (request.isXml()) {
			Element root = xml(request);
			StringBuilder text = new StringBuilder();
			for (Element object : objects(root)) {
				text.append(script(object) == null ? "" : script(object)).append('\n');
			}
			script = objects(root).isEmpty() ? root.getTextContent() : text.toString();
			name = root.hasAttribute("name") ? root.getAttribute("name") : name;
		}
		StringBuilder buf = new StringBuilder("<status>");
		if (check(buf, application, "rule", name, null, planType, script) == null) {
			application.launches.add(new String[] { "calc_analyse", planType, name });
		}
		return Answer.xml(buf.append("</status>"));
	}

	private Answer runTimeStats(Request request) {
		Application application = application(request);
		String planType = planType(application, request.required("databaseName"));
		StringBuilder buf = new StringBuilder("<runtimestats>");
		for (Map.Entry<String, Long> entry : statistics(application, planType).entrySet()) {
			Xml.property(buf, entry.getKey(), entry.getValue());
		}
		return Answer.xml(buf.append("</runtimestats>"));
	}

	/** Figures of a plan type from its outline (attribute dimensions store nothing), and the launches on it so far. */
	private static Map<String, Long> statistics(Application application, String planType) {
		long dense = 0, sparse = 0, blockSize = 1, blocks = 1;
		for (Dimension dimension : application.dimensions(planType)) {
			if (dimension.isAttribute()) {
				continue;
			}
			if ("dense".equalsIgnoreCase(dimension.density(planType))) {
				dense++;
				blockSize *= dimension.storedCount();
			} else if ("sparse".equalsIgnoreCase(dimension.density(planType))) {
				sparse++;
				blocks *= dimension.storedCount();
			}
		}
		Map<String, Long> statistics = new LinkedHashMap<String, Long>();
		statistics.put("Dense dimensions", dense);
		statistics.put("Sparse dimensions", sparse);
		statistics.put("Block size", blockSize);
		statistics.put("Potential blocks", blocks);
		statistics.put("Launches", (long) application.launches(planType));
		return statistics;
	}

	/**
	 * calc_start_dimension_change opens a change of a plan type's dimensions; calc_update_dimension_change closes
	 * it, applying the density ("type") and "order" of each &lt;dimension&gt; posted, nothing for an empty body.
	 */
	private Answer dimensionChange(Request request, String action) {
		Application application = application(request);
		String planType = planType(application, request.required("databaseName"));
		String key = Application.key(planType);
		if ("calc_start_dimension_change".equals(action)) {
			application.changing.add(key);
			return Answer.text("");
		}
		if (!application.changing.remove(key)) {
			throw new Failure(409, "No dimension change was started for " + application.name + "." + planType);
		}
		if (request.text().trim().length() > 0) {
			for (Element element : Xml.children(xml(request), "dimension")) {
				Dimension dimension = application.dimension(element.getAttribute("name"));
				if (dimension == null || !dimension.inPlanType(planType)) {
					throw new Failure(404, "Dimension " + element.getAttribute("name") + " is not in " + planType);
				}
				if (element.hasAttribute("type")) {
					dimension.density.put(key, element.getAttribute("type"));
				}
				dimension.order.put(key, parseId(element.getAttribute("order")));
			}
		}
		return Answer.text("");
	}

	/**
	 * A task (launchPlanningTask): a &lt;simulation&gt; runs its rules for each iteration and answers the report;
	 * otherwise each rule or rule set posted must have been deployed (or be one of the data file's rules) and is
	 * launched. Each launch is recorded; run-time statistics count them.
	 */
	private Answer launch(Request request, String task) throws Exception {
		Application application = application(request);
		Element root = xml(request);
		if ("simulation".equals(root.getNodeName())) {
			return simulate(application, root, task, request.parameter("plantype"));
		}
		List<Element> objects = objects(root);
		if (objects.isEmpty()) {
			throw new Failure(400, "No rule to launch for task " + task);
		}
		StringBuilder buf = new StringBuilder("<status>");
		for (Element object : objects) {
			String name = object.getAttribute("name");
			Element rule = rule(application, name);
			String planType = rule == null ? planType(object, request) : planType(rule, request);
			if (rule == null) {
				buf.append('<').append(object.getNodeName());
				Xml.attribute(Xml.attribute(Xml.attribute(buf, "name", name), "type", "error"), "application", application.name);
				buf.append("><error>").append(Xml.escape(name + " is not deployed to " + application.name))
						.append("</error></").append(object.getNodeName()).append('>');
			} else if (check(buf, application, rule, planType) == null) {
				application.launches.add(new String[] { task, planType, name });
			}
		}
		return Answer.xml(buf.append("</status>"));
	}

	private static Element rule(Application application, String name) {
		Element rule = application.deployed.get(Application.key(name));
		return rule != null ? rule : application.rules.get(Application.key(name));
	}

	/**
	 * Runs a simulation: the rules of &lt;simulationrules&gt; in "seq" order, "iterationcount" times, each
	 * iteration with the &lt;simulationParameters&gt; raised by their increment, and answers the report
	 * (provider/planning/xml/SimulationReportHandler): the plan type's dimensions, and per iteration the parameter
	 * values, the run-time statistics and each rule's time and messages.
	 */
	private Answer simulate(Application application, Element simulation, String task, String defaultPlanType) {
		String database = Xml.property(simulation, "database");
		String planType = planType(application, database != null ? database : String.valueOf(defaultPlanType));
		String count = Xml.property(simulation, "iterationcount");
		int iterations = count == null ? 1 : (int) number(count);
		List<Element> rules = new ArrayList<Element>();
		Element element = Xml.child(simulation, "simulationrules");
		if (element != null) {
			rules.addAll(Xml.children(element, "simulationrule"));
			rules.sort((r1, r2) -> parseId("0" + r1.getAttribute("seq")) - parseId("0" + r2.getAttribute("seq")));
		}
		List<Element> parameters = new ArrayList<Element>();
		element = Xml.child(simulation, "simulationParameters");
		if (element != null) {
			parameters.addAll(Xml.children(element, "simulationParameter"));
		}
		StringBuilder buf = new StringBuilder("<simulation>");
		Xml.property(buf, "product", "Planning");
		Xml.property(buf, "isSourcePlanning", "true");
		Xml.property(buf, "application", application.name);
		Xml.property(buf, "database", planType);
		for (String key : new String[] { "isUserSimulation", "createDatabase", "messageLevel" }) {
			Xml.property(buf, key, Xml.property(simulation, key));
		}
		Xml.property(buf, "iterationcount", iterations);
		Xml.property(buf, "timestamp", System.currentTimeMillis());
		buf.append("<simulationrules>");
		for (Element rule : rules) {
			Xml.attribute(buf.append("<simulationrule"), "name", rule.getAttribute("name"));
			Xml.attribute(Xml.attribute(buf, "type", rule.getAttribute("type")), "seq", rule.getAttribute("seq")).append("/>");
		}
		buf.append("</simulationrules><simulationParameters>");
		for (Element parameter : parameters) {
			Xml.attribute(buf.append("<simulationParameter"), "name", parameter.getAttribute("name")).append('>');
			Xml.property(buf, "initvalue", Xml.property(parameter, "initvalue"));
			Xml.property(buf, "incrvalue", Xml.property(parameter, "incrvalue"));
			buf.append("</simulationParameter>");
		}
		buf.append("</simulationParameters><dimensions>");
		int seq = 0;
		for (Dimension dimension : application.dimensions(planType)) {
			if (!dimension.isAttribute()) {
				Xml.attribute(buf.append("<dimension"), "name", dimension.name).append('>');
				Xml.property(buf, "seq", seq++);
				Xml.property(buf, "density", "dense".equalsIgnoreCase(dimension.density(planType)) ? "Dense" : "Sparse");
				Xml.property(buf, "memberCount", dimension.all.size());
				Xml.property(buf, "storageMemberCount", dimension.storedCount());
				buf.append("</dimension>");
			}
		}
		buf.append("</dimensions><iterations>");
		for (int i = 1; i <= iterations; i++) {
			Xml.attribute(buf.append("<iteration"), "id", i).append("><runtimeParameters>");
			for (Element parameter : parameters) {
				double value = number(Xml.property(parameter, "initvalue"))
						+ (i - 1) * number(Xml.property(parameter, "incrvalue"));
				Xml.attribute(buf.append("<runtimeParameter"), "name", parameter.getAttribute("name"));
				Xml.attribute(buf, "value", value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value))
						.append("/>");
			}
			buf.append("</runtimeParameters><simulationrules>");
			List<String> launched = new ArrayList<String>();
			int message = 1;
			for (Element simulationRule : rules) {
				long start = System.nanoTime();
				String name = simulationRule.getAttribute("name");
				Element rule = rule(application, name);
				String error = rule == null ? name + " is not deployed to " + application.name
						: check(new StringBuilder(), application, rule, planType);
				if (error == null) {
					launched.add(name);
				}
				Xml.attribute(buf.append("<simulationrule"), "name", name).append('>');
				Xml.property(buf, "exectime", (System.nanoTime() - start) / 1000000.0);
				Xml.attribute(Xml.attribute(buf.append("<logmessages><logMessage"), "id", message++), "msgLevel",
						error == null ? 2 : 4);
				buf.append('>').append(Xml.escape(error == null ? name + " ran on " + application.name + "." + planType : error))
						.append("</logMessage></logmessages></simulationrule>");
			}
			application.launches.add(new String[] { task, planType, String.join(",", launched) });
			buf.append("</simulationrules><runtimeStatistics>");
			for (Map.Entry<String, Long> entry : statistics(application, planType).entrySet()) {
				Xml.attribute(Xml.attribute(buf.append("<runtimeParameter"), "name", entry.getKey()), "value", entry.getValue())
						.append("/>");
			}
			buf.append("</runtimeStatistics></iteration>");
		}
		return Answer.xml(buf.append("</iterations></simulation>"));
	}

	private static double number(String text) {
		try {
			return text == null ? 0 : Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw new Failure(400, "Not a number: " + text);
		}
	}
}
