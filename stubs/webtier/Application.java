package webtier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Part of the stand-in for the Planning and HFM web tiers (see WebTierServer): one Planning or HFM application as
 * its data file under stubs/data describes it (properties, plan types, currencies, dimensions with their member
 * trees, business rules, drillable regions), and what the requests since the start have changed (deployed rules,
 * launches, migrated rules, dimension order and density, loaded regions).
 *
 * Data file: an &lt;application name="..."&gt; element whose other attributes are the application's properties,
 * with &lt;currency name id/&gt;, &lt;rules&gt; holding business rules in the product's export form and
 * &lt;regions&gt; holding drillable regions (HFM). An HFM application holds its &lt;dimension name type symbol
 * useForCurrency&gt; elements. A Planning application lists its &lt;plantype name type .../&gt; elements; the
 * outline of each is the &lt;database&gt; of that name in the form of the Essbase stand-in's data (dimension: name,
 * tag, storage dense or sparse, attributeType, associatedWith, sameAs; member: name, alias, uda, attributes,
 * storage; alias tables in the database's aliasTables), held in the application element itself or, when its
 * "outline" attribute names a data file (relative to stubs/data), in that file's &lt;application&gt; of the same
 * name. Member trees are nested &lt;member&gt; elements; lists in attributes are separated by commas. Ids are given
 * in the order of the file; a dimension's id is the id of its top member.
 */
final class Application {

	final String name;

	final Element data;

	final List<String> planTypes = new ArrayList<String>();

	/** the dimensions of the application: those of its plan types, the first of each name */
	final List<Dimension> dimensions = new ArrayList<Dimension>();

	/** plan type (lower case) to its dimensions, in outline order */
	private final Map<String, List<Dimension>> outlines = new HashMap<String, List<Dimension>>();

	final List<String> aliasTables = new ArrayList<String>();

	private final Map<Integer, Member> ids = new HashMap<Integer, Member>();

	/** business rules of the data file by lower-case name */
	final Map<String, Element> rules = new LinkedHashMap<String, Element>();

	/** rules, rule sets and variables deployed since the start, by lower-case name */
	final Map<String, Element> deployed = new LinkedHashMap<String, Element>();

	/** lower-case names of the data file's rules that a migration status has reported as migrated */
	final Set<String> migrated = new HashSet<String>();

	/** each launch: task (action), plan type, names of the rules launched */
	final List<String[]> launches = new ArrayList<String[]>();

	/** plan types whose dimension change has been started and not yet sent */
	final Set<String> changing = new HashSet<String>();

	/** drillable regions (HFM) */
	final List<Element> regions = new ArrayList<Element>();

	/** document that owns the deployed rules and loaded regions */
	final Document owner;

	private int nextId = 1;

	Application(File file, File folder) throws Exception {
		data = Xml.parse(file).getDocumentElement();
		owner = Xml.newDocument();
		name = data.getAttribute("name");
		Element outline = data;
		if (data.hasAttribute("outline")) {
			outline = null;
			for (Element application : Xml.children(Xml.parse(new File(folder, data.getAttribute("outline")))
					.getDocumentElement(), "application")) {
				outline = application.getAttribute("name").equals(name) ? application : outline;
			}
		}
		for (Element planType : Xml.children(data, "plantype")) {
			planTypes.add(planType.getAttribute("name"));
			outline(outline, planType.getAttribute("name"));
		}
		if (planTypes.isEmpty()) {
			for (Element dimension : Xml.children(data, "dimension")) {
				dimensions.add(new Dimension(dimension));
			}
		}
		Element element = Xml.child(data, "rules");
		if (element != null) {
			for (Element rule : Xml.children(element, null)) {
				rules.put(key(rule.getAttribute("name")), rule);
			}
		}
		element = Xml.child(data, "regions");
		if (element != null) {
			for (Element region : Xml.children(element, "region")) {
				regions.add((Element) owner.importNode(region, true));
			}
		}
	}

	/** Reads the outline of a plan type from its database; "sameAs" shares the dimension of another plan type. */
	private void outline(Element outline, String planType) {
		Element database = null;
		for (Element element : outline == null ? new ArrayList<Element>() : Xml.children(outline, "database")) {
			database = element.getAttribute("name").equals(planType) ? element : database;
		}
		if (database == null) {
			throw new IllegalArgumentException("No outline for plan type " + planType + " of " + name);
		}
		for (String aliasTable : list(database.getAttribute("aliasTables"))) {
			if (!aliasTables.contains(aliasTable)) {
				aliasTables.add(aliasTable);
			}
		}
		List<Dimension> list = new ArrayList<Dimension>();
		for (Element element : Xml.children(database, "dimension")) {
			if ("attrcalc".equals(element.getAttribute("tag"))) {
				continue;
			}
			Dimension dimension = null;
			if (element.hasAttribute("sameAs")) {
				for (Dimension other : dimensions(element.getAttribute("sameAs"))) {
					dimension = other.name.equals(element.getAttribute("name")) ? other : dimension;
				}
			} else {
				dimension = new Dimension(element);
			}
			list.add(dimension);
			if (dimension(dimension.name) == null) {
				dimensions.add(dimension);
			}
		}
		outlines.put(key(planType), list);
	}

	static String key(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}

	static List<String> list(String text) {
		List<String> list = new ArrayList<String>();
		if (text != null) {
			for (String item : text.split(",")) {
				if (item.trim().length() > 0) {
					list.add(item.trim());
				}
			}
		}
		return list;
	}

	String property(String key) {
		return data.hasAttribute(key) ? data.getAttribute(key) : null;
	}

	String planType(String planType) {
		for (String name : planTypes) {
			if (name.equalsIgnoreCase(planType)) {
				return name;
			}
		}
		return null;
	}

	/** The dimensions of a plan type, in the order its dimension settings give (Planning). */
	List<Dimension> dimensions(String planType) {
		List<Dimension> list = new ArrayList<Dimension>(outlines.getOrDefault(key(planType), new ArrayList<Dimension>()));
		list.sort((d1, d2) -> d1.order(planType) - d2.order(planType));
		return list;
	}

	Dimension dimension(String name) {
		for (Dimension dimension : dimensions) {
			if (dimension.name.equalsIgnoreCase(name)) {
				return dimension;
			}
		}
		return null;
	}

	Dimension dimensionBySymbol(String symbol) {
		for (Dimension dimension : dimensions) {
			if (dimension.data.getAttribute("symbol").equalsIgnoreCase(symbol)) {
				return dimension;
			}
		}
		return null;
	}

	Member member(int id) {
		return ids.get(id);
	}

	/** The member with this name or alias, without regard to case, in a plan type or, for null, anywhere. */
	Member member(String name, String planType) {
		for (Dimension dimension : planType == null ? dimensions : dimensions(planType)) {
			Member member = dimension.member(name);
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	int launches(String planType) {
		int count = 0;
		for (String[] launch : launches) {
			if (launch[1] != null && launch[1].equalsIgnoreCase(planType)) {
				count++;
			}
		}
		return count;
	}

	final class Dimension {

		final Element data;

		final String name;

		final Member root;

		/** the members in outline order, the top member first */
		final List<Member> all = new ArrayList<Member>();

		/** plan type (lower case) to density and order set by a dimension change */
		final Map<String, String> density = new HashMap<String, String>();

		final Map<String, Integer> order = new HashMap<String, Integer>();

		Dimension(Element data) {
			this.data = data;
			this.name = data.getAttribute("name");
			this.root = new Member(this, null, data);
		}

		/** The dimension type: HFM's "type", or Planning's from the Essbase tag and the standard names. */
		String type() {
			if (data.hasAttribute("type")) {
				return data.getAttribute("type");
			}
			switch (data.getAttribute("tag")) {
			case "accounts":
				return "Account";
			case "time":
				return "Period";
			case "attribute":
				return "Attribute";
			default:
				for (String type : new String[] { "Year", "Scenario", "Version", "Entity", "Currency" }) {
					if (type.equalsIgnoreCase(name)) {
						return type;
					}
				}
				return "Generic";
			}
		}

		boolean isAttribute() {
			return "Attribute".equals(type());
		}

		/** Text, Numeric, Boolean or Date for an attribute dimension. */
		String attributeType() {
			String type = data.getAttribute("attributeType");
			return type.isEmpty() ? type : type.substring(0, 1).toUpperCase(Locale.ROOT) + type.substring(1);
		}

		/** The attribute dimensions associated with this one. */
		List<Dimension> attributeDimensions() {
			List<Dimension> list = new ArrayList<Dimension>();
			for (Dimension dimension : dimensions) {
				if (dimension.data.getAttribute("associatedWith").equalsIgnoreCase(name)) {
					list.add(dimension);
				}
			}
			return list;
		}

		boolean inPlanType(String planType) {
			List<Dimension> list = outlines.get(key(planType));
			return list != null && list.contains(this);
		}

		/** dense or sparse, as a dimension change set it for the plan type or as the outline gives it */
		String density(String planType) {
			String value = density.get(key(planType));
			return value != null ? value : data.getAttribute("storage");
		}

		int order(String planType) {
			Integer value = order.get(key(planType));
			if (value != null) {
				return value.intValue();
			}
			List<Dimension> list = planType == null ? dimensions : outlines.get(key(planType));
			return list.indexOf(this) + 1;
		}

		Member member(String name) {
			for (Member member : all) {
				if (member.name.equalsIgnoreCase(name) || (member.alias() != null && member.alias().equalsIgnoreCase(name))) {
					return member;
				}
			}
			return null;
		}

		int storedCount() {
			int count = 0;
			for (Member member : all) {
				if (member.isStored()) {
					count++;
				}
			}
			return count;
		}

		/** The user-defined attributes its members carry, in outline order. */
		List<String> udas() {
			List<String> udas = new ArrayList<String>();
			for (Member member : all) {
				for (String uda : member.udas()) {
					if (!udas.contains(uda)) {
						udas.add(uda);
					}
				}
			}
			return udas;
		}
	}

	final class Member {

		final int id;

		final String name;

		final Element data;

		final Dimension dimension;

		final Member parent;

		final List<Member> children = new ArrayList<Member>();

		Member(Dimension dimension, Member parent, Element data) {
			this.id = nextId++;
			this.name = data.getAttribute("name");
			this.data = parent == null ? null : data;
			this.dimension = dimension;
			this.parent = parent;
			dimension.all.add(this);
			ids.put(id, this);
			for (Element child : Xml.children(data, "member")) {
				children.add(new Member(dimension, this, child));
			}
		}

		private String attribute(String name) {
			return data == null || !data.hasAttribute(name) ? null : data.getAttribute(name);
		}

		String alias() {
			return attribute("alias");
		}

		/** The storage in Planning's words, from the Essbase stand-in's. */
		String storage() {
			String storage = attribute("storage");
			switch (storage == null ? "store" : storage) {
			case "nevershare":
				return "NeverShare";
			case "label":
				return "LabelOnly";
			case "shared":
				return "ShareData";
			case "dynamicstore":
				return "DynamicCalcAndStore";
			case "dynamic":
				return "DynamicCalc";
			default:
				return "StoreData";
			}
		}

		boolean isStored() {
			String storage = storage();
			return "StoreData".equals(storage) || "NeverShare".equals(storage) || "DynamicCalcAndStore".equals(storage);
		}

		List<String> udas() {
			return list(attribute("uda"));
		}

		/** The attribute members associated with this member. */
		List<Member> attributes() {
			List<Member> list = new ArrayList<Member>();
			for (String attribute : list(attribute("attributes"))) {
				for (Dimension attributeDimension : dimension.attributeDimensions()) {
					Member member = attributeDimension.member(attribute);
					if (member != null && member.parent != null) {
						list.add(member);
					}
				}
			}
			return list;
		}

		void descendants(List<Member> list) {
			for (Member child : children) {
				list.add(child);
				child.descendants(list);
			}
		}
	}
}
