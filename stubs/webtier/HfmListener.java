package webtier;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
 * Stand-in for the HFM web tier as provider/hfm/MetadataProvider and HFMDeployer call it: the listener
 * ".../EIE/EIEListener.asp" (HFM_SERVER_URL) and the script URL ".../calcman/convxmltovbs.asp" (HFM_SCRIPT_URL)
 * answer the same actions. The "action" parameter names the request, "app_name" (or the "awb-header-xml" header,
 * &lt;application name appServer/&gt;) the application. Answers are the XML of provider/hfm/xml (applications,
 * application with dimensions, members); a validation answers the form xml/handlers/HFMValidationErrorsHandler
 * reads (&lt;Error Id name Type&gt; and, for each unknown member, &lt;member dimension&gt;name&lt;/member&gt;);
 * a deployment answers nothing when the rules load and their errors as text otherwise. Rules are checked by
 * finding each reference of their scripts (A#Sales, C1#Products, E#[None]) among the members of the dimension
 * with that symbol. Drillable regions are &lt;regions&gt;&lt;region name&gt;&lt;member dimension name/&gt;...
 * Any action not listed in answer() launches a task of that name (launchHFMTask).
 */
final class HfmListener extends WebApp {

	private static final Pattern REFERENCE = Pattern.compile("(?<![\\w#\\[])([A-Za-z][0-9]?)#(\\[[^\\]]*\\]|<[^>]*>|[\\w\\-]+)");

	HfmListener(Map<String, Application> applications) {
		super(applications);
	}

	@Override
	Answer answer(Request request) throws Exception {
		String action = request.required("action");
		switch (action) {
		case "calc_classic_getapplications":
			StringBuilder buf = new StringBuilder("<applications>");
			for (Application application : applications.values()) {
				application(buf, application, false);
			}
			return Answer.xml(buf.append("</applications>"));
		case "calc_classic_getapplication":
			return Answer.xml(application(new StringBuilder(), application(request), true));
		case "calc_classic_getmembers":
		case "calc_classic_getdescendants":
			return members(request, action);
		case "calc_classic_validate_members":
			return validateMembers(request);
		case "validatexml":
			return validate(request);
		case "calc_classic_deploy":
			return deploy(request);
		case "extract_drillable_regions":
			return extractRegions(request);
		case "load_drillable_regions":
			return loadRegions(request);
		case "find_members":
			return findMembers(dimension(application(request), request.required("dimensionID")), request);
		case "enum_properties":
			return enumProperties(dimension(application(request), request.required("dimensionID")));
		case "getmemberlists":
		case "get_list":
			throw new Failure(501, "The HFM stand-in does not answer " + action);
		default:
			return launch(request, action);
		}
	}

	private Application application(Request request) throws Exception {
		String name = request.parameter("app_name");
		if (name == null) {
			name = request.parameter("applicationName");
		}
		String header = request.header("awb-header-xml");
		if (name == null && header != null) {
			byte[] xml = URLDecoder.decode(header, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
			name = Xml.parse(xml).getDocumentElement().getAttribute("name");
		}
		if (name == null || name.isEmpty()) {
			throw new Failure(400, "Missing parameter app_name");
		}
		return application(name);
	}

	private static StringBuilder application(StringBuilder buf, Application application, boolean dimensions) {
		buf.append("<application");
		Xml.attribute(buf, "name", application.name);
		Xml.attribute(buf, "type", application.property("type"));
		Xml.attribute(buf, "OBP", application.property("OBP")).append('>');
		Xml.property(buf, "cluster", application.property("cluster"));
		if (dimensions) {
			buf.append("<dimensions>");
			for (Dimension dimension : application.dimensions) {
				buf.append("<dimension");
				Xml.attribute(buf, "id", dimension.root.id);
				Xml.attribute(buf, "name", dimension.name);
				Xml.attribute(buf, "type", dimension.type());
				Xml.attribute(buf, "symbol", dimension.data.getAttribute("symbol"));
				Xml.attribute(buf, "order", dimension.order(null)).append('>');
				if (dimension.data.hasAttribute("useForCurrency")) {
					Xml.property(buf, "UseForCurrency", dimension.data.getAttribute("useForCurrency"));
				}
				buf.append("</dimension>");
			}
			buf.append("</dimensions>");
		}
		return buf.append("</application>");
	}

	private static void member(StringBuilder buf, Member member) {
		buf.append("<member");
		Xml.attribute(buf, "id", member.id);
		Xml.attribute(buf, "name", member.name);
		Xml.attribute(buf, "alias", member.alias());
		Xml.attribute(buf, "dimensionid", member.dimension.root.id);
		Xml.attribute(buf, "childrenCount", member.children.size()).append("/>");
	}

	/**
	 * The top members of the dimension "dimensionID", or the children of the member "memberID" or "top_member"
	 * (calc_classic_getmembers); all descendants of the dimension or of "memberID" (calc_classic_getdescendants).
	 */
	private Answer members(Request request, String action) throws Exception {
		Application application = application(request);
		Dimension dimension = dimension(application, request.required("dimensionID"));
		Member parent = dimension.root;
		if (request.parameter("memberID") != null) {
			parent = application.member(parseId(request.parameter("memberID")));
		} else if (request.parameter("top_member") != null) {
			parent = dimension.member(request.parameter("top_member"));
		}
		if (parent == null || parent.dimension != dimension) {
			throw new Failure(404, "No such member in " + dimension.name);
		}
		List<Member> members = parent.children;
		if ("calc_classic_getdescendants".equals(action)) {
			parent.descendants(members = new ArrayList<Member>());
		}
		StringBuilder buf = new StringBuilder("<members>");
		for (Member member : members) {
			member(buf, member);
		}
		return Answer.xml(buf.append("</members>"));
	}

	/** The posted &lt;member name dimensionname/&gt; that exist; the others are left out. */
	private Answer validateMembers(Request request) throws Exception {
		Application application = application(request);
		Element root = xml(request);
		Element members = "members".equals(root.getNodeName()) ? root : Xml.child(root, "members");
		StringBuilder buf = new StringBuilder("<members>");
		for (Element element : members == null ? new ArrayList<Element>() : Xml.children(members, "member")) {
			Dimension dimension = application.dimension(element.getAttribute("dimensionname"));
			Member member = dimension == null ? application.member(element.getAttribute("name"), null)
					: dimension.member(element.getAttribute("name"));
			if (member != null) {
				member(buf, member);
			}
		}
		return Answer.xml(buf.append("</members>"));
	}

	private Answer validate(Request request) throws Exception {
		Application application = application(request);
		StringBuilder buf = new StringBuilder("<validation>");
		check(buf, application, rules(request));
		return Answer.xml(buf.append("</validation>"));
	}

	/** The posted rules, or the whole body as the script of one rule when it is not XML. */
	private static List<Element> rules(Request request) throws Exception {
		if (request.isXml()) {
			return objects(xml(request));
		}
		Element rule = Xml.newDocument().createElement("rule");
		rule.setAttribute("name", "");
		rule.appendChild(rule.getOwnerDocument().createElement("script")).setTextContent(request.text());
		return List.of(rule);
	}

	/**
	 * Appends an &lt;Error&gt; for each rule of another application and for each script reference to a dimension
	 * or member that does not exist, with a &lt;member&gt; for the unknown members; answers the messages.
	 */
	private static List<String> check(StringBuilder buf, Application application, List<Element> rules) {
		List<String> errors = new ArrayList<String>();
		for (Element rule : rules) {
			String name = rule.getAttribute("name");
			String owner = Xml.property(rule, "application");
			if (owner != null && !owner.equalsIgnoreCase(application.name)) {
				error(buf, errors, name, name + " belongs to application " + owner + ", not " + application.name);
			}
			String script = script(rule);
			Matcher matcher = REFERENCE.matcher(script == null ? "" : script);
			while (matcher.find()) {
				Dimension dimension = application.dimensionBySymbol(matcher.group(1));
				String line = "Line " + line(script, matcher.start()) + ": ";
				if (dimension == null) {
					error(buf, errors, name, line + matcher.group(1) + "# is no dimension of " + application.name);
				} else if (dimension.member(matcher.group(2)) == null) {
					error(buf, errors, name, line + matcher.group() + " is no member of " + dimension.name);
					Xml.attribute(buf.append("<member"), "dimension", dimension.name).append('>')
							.append(Xml.escape(matcher.group(2))).append("</member>");
				}
			}
		}
		return errors;
	}

	private static void error(StringBuilder buf, List<String> errors, String rule, String message) {
		errors.add(message);
		Xml.attribute(Xml.attribute(buf.append("<Error"), "Id", errors.size()), "name", rule);
		Xml.attribute(buf, "Type", "Rule").append('>').append(Xml.escape(message)).append("</Error>");
	}

	/** Loads the posted rules when they pass the validation; they replace rules of the same name. */
	private Answer deploy(Request request) throws Exception {
		Application application = application(request);
		List<Element> rules = rules(request);
		List<String> errors = check(new StringBuilder(), application, rules);
		if (!errors.isEmpty()) {
			return Answer.text(String.join("\n", errors));
		}
		for (Element rule : rules) {
			application.deployed.put(Application.key(rule.getAttribute("name")),
					(Element) application.owner.importNode(rule, true));
		}
		return Answer.text("");
	}

	/** All regions, or those with a member of the dimension the body names. */
	private Answer extractRegions(Request request) throws Exception {
		return regions(application(request), request.text().trim());
	}

	private static Answer regions(Application application, String dimension) throws Exception {
		StringBuilder buf = new StringBuilder("<regions>");
		for (Element region : application.regions) {
			boolean found = dimension.isEmpty();
			for (Element member : Xml.children(region, "member")) {
				found |= member.getAttribute("dimension").equalsIgnoreCase(dimension);
			}
			if (found) {
				buf.append(Xml.toString(region));
			}
		}
		return Answer.xml(buf.append("</regions>"));
	}

	/** Replaces the regions with the posted ones when each of their members exists, and answers them. */
	private Answer loadRegions(Request request) throws Exception {
		Application application = application(request);
		List<Element> regions = Xml.children(xml(request), "region");
		for (Element region : regions) {
			for (Element member : Xml.children(region, "member")) {
				member(application, member);
			}
		}
		application.regions.clear();
		for (Element region : regions) {
			application.regions.add((Element) application.owner.importNode(region, true));
		}
		return regions(application, "");
	}

	private static Member member(Application application, Element element) {
		Dimension dimension = application.dimension(element.getAttribute("dimension"));
		Member member = dimension == null ? null : dimension.member(element.getAttribute("name"));
		if (member == null) {
			throw new Failure(400, element.getAttribute("dimension") + "#" + element.getAttribute("name")
					+ " is no member of " + application.name);
		}
		return member;
	}

	/**
	 * A task (launchHFMTask): each &lt;member dimension name/&gt; of the posted point of view must exist; the task
	 * runs the deployed rules and is recorded.
	 */
	private Answer launch(Request request, String task) throws Exception {
		Application application = application(request);
		if (request.isXml()) {
			List<Element> elements = new ArrayList<Element>();
			Element root = xml(request);
			elements.add(root);
			for (int i = 0; i < elements.size(); i++) {
				if ("member".equals(elements.get(i).getNodeName())) {
					member(application, elements.get(i));
				}
				elements.addAll(Xml.children(elements.get(i), null));
			}
		}
		// Unlike a real task launch, nothing is calculated here. The stub only checks that each
		// posted member exists, then records the task with the names of the deployed rules.
		application.launches.add(new String[] { task, null, String.join(",", application.deployed.keySet()) });
		StringBuilder buf = new StringBuilder("<status><task");
		Xml.attribute(buf, "name", task);
		Xml.attribute(buf, "id", application.launches.size());
		Xml.attribute(buf, "application", application.name);
		Xml.attribute(buf, "type", "success").append("/>");
		for (Element rule : application.deployed.values()) {
			Xml.attribute(buf.append('<').append(rule.getNodeName()), "name", rule.getAttribute("name"));
			Xml.attribute(buf, "type", "success").append("/>");
		}
		return Answer.xml(buf.append("</status>"));
	}
}
