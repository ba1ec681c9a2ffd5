package com.brinera.hit.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a component of the EPM registry, as core/RegistryManager walks it: a typed node with named properties
 * and child components, read from the registry data file (see Registry). In values, ${NAME:default} stands for the
 * system property NAME, or default when it is not set; it is replaced when the value is read (the EPMA stand-in's
 * data take the same settings).
 */
public class Component {
	private static final Pattern SETTING = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");

	final ComponentType type;
	final String name;
	final Map<String, String> properties = new LinkedHashMap<String, String>();
	final List<Component> children = new ArrayList<Component>();

	Component(ComponentType type, String name) {
		this.type = type;
		this.name = name;
	}

	/**
	 * The direct children of that type.
	 */
	public List getChildren(ComponentType type) {
		List<Component> list = new ArrayList<Component>();
		synchronized (children) {
			for (Component child : children) {
				if (child.type == type) {
					list.add(child);
				}
			}
		}
		return list;
	}

	public String getPropertyValue(String name) {
		synchronized (properties) {
			return resolve(properties.get(name));
		}
	}

	public void setPropertyValue(String name, String value) {
		synchronized (properties) {
			properties.put(name, value);
		}
	}

	public static String resolve(String value) {
		if (value == null || value.indexOf("${") < 0) {
			return value;
		}
		Matcher matcher = SETTING.matcher(value);
		StringBuffer text = new StringBuffer();
		while (matcher.find()) {
			String setting = System.getProperty(matcher.group(1), matcher.group(2) == null ? "" : matcher.group(2));
			matcher.appendReplacement(text, Matcher.quoteReplacement(setting));
		}
		matcher.appendTail(text);
		return text.toString();
	}
}
