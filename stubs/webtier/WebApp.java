package webtier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import webtier.Application.Dimension;
import webtier.Application.Member;
import webtier.WebTierServer.Answer;
import webtier.WebTierServer.Failure;
import webtier.WebTierServer.Request;

/**
 * Part of the stand-in for the Planning and HFM web tiers (see WebTierServer): what the Planning servlet and the HFM
 * listener share, the member search (find_members, enum_properties, read by common/MemberJSONConverter and
 * common/EnumPropJSONConverter) and the reading of the business rules that validations, deployments and launches
 * post in the product's export form (&lt;rule&gt;, &lt;ruleset&gt;, &lt;variable&gt; with &lt;property&gt; children).
 */
abstract class WebApp {

	final Map<String, Application> applications;

	WebApp(Map<String, Application> applications) {
		this.applications = applications;
	}

	abstract Answer answer(Request request) throws Exception;

	Application application(String name) {
		Application application = applications.get(Application.key(name));
		if (application == null) {
			throw new Failure(404, "Application " + name + " does not exist");
		}
		return application;
	}

	static Dimension dimension(Application application, String id) {
		Member member = id == null ? null : application.member(parseId(id));
		if (member == null || member.parent != null) {
			throw new Failure(404, "No dimension with id " + id + " in " + application.name);
		}
		return member.dimension;
	}

	static int parseId(String id) {
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			throw new Failure(400, "Not an id: " + id);
		}
	}

	static Element xml(Request request) {
		try {
			return Xml.parse(request.body).getDocumentElement();
		} catch (Exception e) {
			throw new Failure(400, "The body is not XML: " + e.getMessage());
		}
	}

	/**
	 * The members of a dimension whose name, alias or UDA ("searchProperty", by default the name) matches
	 * "propertyValue", where * stands for any text; all of them without a value.
	 */
	static Answer findMembers(Dimension dimension, Request request) {
		String property = request.parameter("searchProperty");
		String value = request.parameter("propertyValue");
		Pattern pattern = value == null ? null
				: Pattern.compile(Pattern.quote(value).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
		StringBuilder buf = new StringBuilder("{\"members\":[");
		for (Member member : dimension.all) {
			List<String> values = new ArrayList<String>();
			if ("alias".equalsIgnoreCase(property)) {
				values.add(member.alias());
			} else if ("uda".equalsIgnoreCase(property)) {
				values.addAll(member.udas());
			} else {
				values.add(member.name);
			}
			boolean found = pattern == null;
			for (int i = 0; !found && i < values.size(); i++) {
				found = values.get(i) != null && pattern.matcher(values.get(i)).matches();
			}
			if (found) {
				if (buf.charAt(buf.length() - 1) == '}') {
					buf.append(',');
				}
				buf.append("{\"text\":").append(Xml.json(member.name));
				if (member.alias() != null) {
					buf.append(",\"defaultAlias\":").append(Xml.json(member.alias()));
				}
				buf.append(",\"primaryChildCount\":").append(member.children.size()).append('}');
			}
		}
		return Answer.json(buf.append("]}"));
	}

	/** The properties findMembers searches on; UDA is hidden for a dimension whose members carry none. */
	static Answer enumProperties(Dimension dimension) {
		return Answer.json("[{\"propertyLabel\":\"Name\",\"propertyName\":\"name\",\"isHidden\":false},"
				+ "{\"propertyLabel\":\"Alias\",\"propertyName\":\"alias\",\"isHidden\":false},"
				+ "{\"propertyLabel\":\"UDA\",\"propertyName\":\"uda\",\"isHidden\":" + dimension.udas().isEmpty() + "}]");
	}

	/** The rules, rule sets and variables in a document, not those that a rule set or rule refers to. */
	static List<Element> objects(Element element) {
		List<Element> list = new ArrayList<Element>();
		if (isObject(element)) {
			list.add(element);
		} else {
			objects(element, list);
		}
		return list;
	}

	private static void objects(Element element, List<Element> list) {
		for (Element child : Xml.children(element, null)) {
			if (isObject(child)) {
				list.add(child);
			} else {
				objects(child, list);
			}
		}
	}

	private static boolean isObject(Element element) {
		String tag = element.getNodeName();
		return "rule".equals(tag) || "ruleset".equals(tag) || "variable".equals(tag);
	}

	/** The script of a rule, null for a rule built graphically. */
	static String script(Element rule) {
		Element script = Xml.child(rule, "script");
		return script == null ? null : script.getTextContent();
	}

	/** The line (from 1) of a position in a script. */
	static int line(String script, int position) {
		int line = 1;
		for (int i = 0; i < position; i++) {
			if (script.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}
}
