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
 * its data file under stubs/data describes it (properties, plan types, alias tables, currencies, dimensions with
 * their member trees, business rules, drillable regions), and what the requests since the start have changed
 * (deployed rules, launches, migrated rules, dimension order and density, loaded regions).
 *
 * Data file: an &lt;application name="..."&gt; element whose other attributes are the application's properties,
 * with &lt;plantype name type/&gt;, &lt;aliasTable name/&gt;, &lt;currency name id/&gt;, &lt;dimension name type
 * density plantypes attributeType attributeDims symbol useForCurrency&gt; holding nested &lt;member name alias
 * storage udas attributes/&gt; elements, &lt;rules&gt; holding business rules in the product's export form and
 * &lt;regions&gt; holding drillable regions. Lists in attributes are separated by commas. Ids are given in the
 * order of the file; a dimension's id is the id of its top member.
 */
final class Application {

	final String name;

	final Element data;

	final List<String> planTypes = new ArrayList<String>();

	final List<Dimension> dimensions = new ArrayList<Dimension>();

	private final Map<String, Member> members = new HashMap<String, Member>();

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

	Application(File file) throws Exception {
		data = Xml.parse(file).getDocumentElement();
		owner = Xml.newDocument();
		name = data.getAttribute("name");
		for (Element planType : Xml.children(data, "plantype")) {
			planTypes.add(planType.getAttribute("name"));
		}
		for (Element dimension : Xml.children(data, "dimension")) {
			dimensions.add(new Dimension(dimension));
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
		List<Dimension> list = new ArrayList<Dimension>();
		for (Dimension dimension : dimensions) {
			if (dimension.inPlanType(planType)) {
				list.add(dimension);
			}
		}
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

	/** The member with this name or alias, without regard to case. */
	Member member(String name) {
		return members.get(key(name));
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

		String type() {
			return data.getAttribute("type");
		}

		boolean isAttribute() {
			return "Attribute".equalsIgnoreCase(type());
		}

		/** A dimension without a plantypes list is in every plan type. */
		boolean inPlanType(String planType) {
			List<String> list = list(data.getAttribute("plantypes"));
			if (list.isEmpty()) {
				return true;
			}
			for (String item : list) {
				if (item.equalsIgnoreCase(planType)) {
					return true;
				}
			}
			return false;
		}

		String density(String planType) {
			String value = density.get(key(planType));
			return value != null ? value : data.getAttribute("density");
		}

		int order(String planType) {
			Integer value = order.get(key(planType));
			return value != null ? value.intValue() : dimensions.indexOf(this) + 1;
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
			this.data = data;
			this.dimension = dimension;
			this.parent = parent;
			dimension.all.add(this);
			ids.put(id, this);
			members.put(key(name), this);
			if (alias() != null) {
				members.put(key(alias()), this);
			}
			for (Element child : Xml.children(data, "member")) {
				children.add(new Member(dimension, this, child));
			}
		}

		String alias() {
			return data.hasAttribute("alias") ? data.getAttribute("alias") : null;
		}

		String storage() {
			return data.hasAttribute("storage") ? data.getAttribute("storage") : "StoreData";
		}

		boolean isStored() {
			String storage = storage();
			return "StoreData".equals(storage) || "NeverShare".equals(storage) || "DynamicCalcAndStore".equals(storage);
		}

		List<String> udas() {
			return list(data.getAttribute("udas"));
		}

		/** The attribute members associated with this member. */
		List<Member> attributes() {
			List<Member> list = new ArrayList<Member>();
			for (String attribute : list(data.getAttribute("attributes"))) {
				for (String dimensionName : list(dimension.data.getAttribute("attributeDims"))) {
					Dimension attributeDimension = dimension(dimensionName);
					for (Member member : attributeDimension == null ? new ArrayList<Member>() : attributeDimension.all) {
						if (member.parent != null && member.name.equalsIgnoreCase(attribute)) {
							list.add(member);
						}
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
