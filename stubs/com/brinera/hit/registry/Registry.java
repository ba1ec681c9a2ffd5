package com.brinera.hit.registry;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the EPM registry, the topology of the installed products that core/RegistryManager reads: products,
 * logical web apps and web apps with their URLs, Essbase clusters and servers with host names and ports, and
 * component properties. They come from the data file epm-registry.xml on the class path (stubs/data): nested
 * &lt;component type="..." name="..." [url="..."] [host="..."]&gt; elements, each with &lt;property name="..."
 * value="..."/&gt; elements; type is a ComponentType name, url belongs to a logical web app, host to an Essbase server.
 */
public class Registry {
	static final String DATA_FILE = "epm-registry.xml";

	private static Registry instance;

	private final Component root = new Component(null, "");

	private Registry() throws Exception {
		InputStream in = Registry.class.getClassLoader().getResourceAsStream(DATA_FILE);
		if (in == null) {
			throw new IllegalStateException("EPM registry data not found on the class path: " + DATA_FILE);
		}
		try {
			read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), root);
		}
		finally {
			in.close();
		}
	}

	public static synchronized Registry getInstance() throws Exception {
		if (instance == null) {
			instance = new Registry();
		}
		return instance;
	}

	/**
	 * The first component of that type, depth first, or null.
	 */
	public Component lookupComponent(ComponentType type) {
		return lookup(root, type);
	}

	/**
	 * Ends this registry; the next getInstance() reads the data file again.
	 */
	public void closeConnection() {
		synchronized (Registry.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private static Component lookup(Component parent, ComponentType type) {
		for (Component child : parent.children) {
			if (child.type == type) {
				return child;
			}
			Component found = lookup(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void read(Element element, Component parent) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			if ("property".equals(child.getTagName())) {
				parent.properties.put(child.getAttribute("name"), child.getAttribute("value"));
			}
			else if ("component".equals(child.getTagName())) {
				Component component = create(child);
				parent.children.add(component);
				read(child, component);
			}
		}
	}

	private static Component create(Element element) {
		ComponentType type = ComponentType.valueOf(element.getAttribute("type"));
		String name = element.getAttribute("name");
		switch (type) {
		case LOGICAL_WEB_APP:
			return new LogicalWebAppComponent(type, name, element.getAttribute("url"));
		case CLUSTER:
			return new Cluster(type, name);
		case ESSBASE_SERVER:
			return new ESSBaseServerComponent(type, name, element.getAttribute("host"));
		case DATABASE_CONN:
			return new DatabaseComponent(type, name);
		case DB_TYPE:
			return new DBTypeComponent(type, name);
		case SHARED_SERVICES_PRODUCT:
		case WORKSPACE:
		case CALC_MANAGER_PRODUCT:
		case EPMA_PRODUCT:
		case PLANNING_PRODUCT:
		case FINANCIAL_MANAGEMENT_PRODUCT:
		case ESSBASE_PRODUCT:
			return new ProductComponent(type, name);
		default:
			return new Component(type, name);
		}
	}
}
