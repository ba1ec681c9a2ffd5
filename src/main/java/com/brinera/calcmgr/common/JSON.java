package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.IJSON;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes JSON text in the JavaScript literal style of the designer: keys are not quoted
 * (single quotes when asked), strings are in single quotes, and "," comes from
 * valueSeparator() or from the separator flag of the add methods.
 * The text is built in a buffer that dispose() lets go.
 */
public class JSON {
	private static final String INDENT = "  ";

	private StringBuilder buffer = new StringBuilder();

	public JSON() {
	}

	/** Empties the text built so far. */
	public void clear() {
		buffer.setLength(0);
	}

	/** Lets the buffer go; the object is not used afterwards. */
	public void dispose() {
		buffer = null;
	}

	/** @return the text built so far */
	@Override
	public String toString() {
		return (buffer != null) ? buffer.toString() : "";
	}

	/**
	 * @param formatted break the text into indented lines
	 * @return the text built so far
	 */
	public String getString(boolean formatted) {
		String text = toString();
		if (!formatted) {
			return text;
		}
		StringBuilder b = new StringBuilder(text.length() * 2);
		int level = 0;
		char quote = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			b.append(ch);
			if (quote != 0) {
				if (ch == '\\' && i + 1 < text.length()) {
					b.append(text.charAt(++i));
				} else if (ch == quote) {
					quote = 0;
				}
			} else if (ch == '\'' || ch == '"') {
				quote = ch;
			} else if (ch == '{' || ch == '[' || ch == ',') {
				if (ch != ',') {
					level++;
				}
				newLine(b, level);
			} else if ((ch == '}' || ch == ']') && level > 0) {
				level--;
				b.setLength(b.length() - 1);
				newLine(b, level);
				b.append(ch);
			}
		}
		return b.toString();
	}

	private static void newLine(StringBuilder b, int level) {
		b.append('\n');
		for (int i = 0; i < level; i++) {
			b.append(INDENT);
		}
	}

	/**
	 * Writes an array with one object per bean, made of the values its getters return.
	 * 
	 * @param beans   the beans
	 * @param getters the getters (get... / is... without arguments) to call on each bean
	 * @return the text built so far
	 */
	public String toString(Object[] beans, Method[] getters) throws Exception {
		startArray();
		for (int i = 0; beans != null && i < beans.length; i++) {
			if (i > 0) {
				valueSeparator();
			}
			startObject();
			boolean first = true;
			for (Method getter : getters) {
				String name = getter.getName();
				if (name.startsWith("get")) {
					name = name.substring(3);
				} else if (name.startsWith("is")) {
					name = name.substring(2);
				}
				if (!first) {
					valueSeparator();
				}
				first = false;
				addKey(name);
				appendValue(getter.invoke(beans[i], (Object[]) null));
			}
			endObject();
		}
		endArray();
		return toString();
	}

	/** Writes [item.toJSON(),...]. */
	public void toJSON(IJSON[] items) {
		startArray();
		for (int i = 0; items != null && i < items.length; i++) {
			if (i > 0) {
				valueSeparator();
			}
			append(items[i].toJSON());
		}
		endArray();
	}

	/**
	 * @return the properties as a key:'value',... fragment (keys quoted), empty for no properties
	 */
	public static String getPropertyJSON(Properties p) {
		JSON json = new JSON();
		try {
			json.appendProperties(p);
			return json.toString();
		} finally {
			json.dispose();
		}
	}

	public void startObject() {
		buffer.append('{');
	}

	public void startObject(String key) {
		addKey(key);
		buffer.append('{');
	}

	public void endObject() {
		buffer.append('}');
	}

	public void startArray() {
		buffer.append('[');
	}

	public void startArray(String key) {
		addKey(key);
		buffer.append('[');
	}

	public void endArray() {
		buffer.append(']');
	}

	public void valueSeparator() {
		buffer.append(',');
	}

	public void doubleQuote() {
		buffer.append('"');
	}

	public void append(char ch) {
		buffer.append(ch);
	}

	public void append(String text) {
		buffer.append(text);
	}

	/** Writes the text escaped in double quotes. */
	public void appendQString(String text) {
		appendQuoted(text, '"');
	}

	/** Writes the text escaped in single quotes. */
	public void quoteText(String text) {
		appendQuoted(text, '\'');
	}

	/** Writes key: */
	public void addKey(String key) {
		addKey(key, false);
	}

	/** Writes key: or, with quoteKey, 'key': */
	public void addKey(String key, boolean quoteKey) {
		if (quoteKey) {
			quoteText(key);
		} else {
			buffer.append(key);
		}
		buffer.append(':');
	}

	/** Writes ['value',...]. */
	public void addArray(String[] values) {
		appendValue(values);
	}

	public void addArray(String key, int[] values) {
		addKey(key);
		startArray();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) {
				valueSeparator();
			}
			buffer.append(values[i]);
		}
		endArray();
	}

	public void addArray(String key, Object[] values) {
		addKeyObject(key, values, false, false);
	}

	/** Writes key:'value' with the value escaped for HTML. */
	public void addKeyHTMLValue(String key, String value, boolean separator) {
		addKeyValue(key, (value != null) ? StringEscapeUtils.escapeHtml(value) : null, separator);
	}

	public void addKeyValue(String key, String value) {
		addKeyValue(key, value, false);
	}

	public void addKeyValue(String key, String value, boolean separator) {
		addKeyValue(key, value, separator, false);
	}

	/**
	 * Writes key:'value' (null for no value)
	 * 
	 * @param separator append "," afterwards
	 * @param quoteKey  write the key in single quotes
	 */
	public void addKeyValue(String key, String value, boolean separator, boolean quoteKey) {
		addKeyObject(key, value, separator, quoteKey);
	}

	public void addKeyValue(String key, int value, boolean separator) {
		addKeyValue(key, value, separator, false);
	}

	public void addKeyValue(String key, int value, boolean separator, boolean quoteKey) {
		addKeyObject(key, Integer.valueOf(value), separator, quoteKey);
	}

	public void addKeyValue(String key, long value, boolean separator) {
		addKeyObject(key, Long.valueOf(value), separator, false);
	}

	public void addKeyValue(String key, boolean value, boolean separator) {
		addKeyValue(key, value, separator, false);
	}

	public void addKeyValue(String key, boolean value, boolean separator, boolean quoteKey) {
		addKeyObject(key, Boolean.valueOf(value), separator, quoteKey);
	}

	/** Writes key:[...]; strings are quoted, numbers and booleans are not. */
	public void addKeyValue(String key, Object[] values, boolean separator) {
		addKeyObject(key, values, separator, false);
	}

	/** Writes key:{name:'value',...}. */
	public void addKeyValue(String key, Properties p, boolean separator) {
		addKey(key);
		startObject();
		appendProperties(p);
		endObject();
		if (separator) {
			valueSeparator();
		}
	}

	/** Writes key:{'name':value,...}. */
	public void addKeyValue(String key, Map<?, ?> map, boolean separator) {
		addKey(key);
		startObject();
		if (map != null) {
			boolean first = true;
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (!first) {
					valueSeparator();
				}
				first = false;
				addKey(String.valueOf(entry.getKey()), true);
				appendValue(entry.getValue());
			}
		}
		endObject();
		if (separator) {
			valueSeparator();
		}
	}

	/** Writes key:value as appendValue writes the value, and "," afterwards with separator. */
	private void addKeyObject(String key, Object value, boolean separator, boolean quoteKey) {
		addKey(key, quoteKey);
		appendValue(value);
		if (separator) {
			valueSeparator();
		}
	}

	private void appendProperties(Properties p) {
		if (p == null) {
			return;
		}
		boolean first = true;
		for (Iterator<Object> it = p.keySet().iterator(); it.hasNext();) {
			String key = it.next().toString();
			if (!first) {
				valueSeparator();
			}
			first = false;
			addKeyValue(key, p.getProperty(key), false, true);
		}
	}

	private void appendValue(Object value) {
		if (value == null) {
			buffer.append("null");
		} else if (value instanceof Number || value instanceof Boolean) {
			buffer.append(value);
		} else if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			startArray();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					valueSeparator();
				}
				appendValue(values[i]);
			}
			endArray();
		} else {
			quoteText(value.toString());
		}
	}

	private void appendQuoted(String text, char quote) {
		buffer.append(quote);
		if (text != null) {
			buffer.append(StringEscapeUtils.escapeJavaScript(text));
		}
		buffer.append(quote);
	}
}
