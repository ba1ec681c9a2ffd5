package webtier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the stand-in for the Planning and HFM web tiers (see WebTierServer): reading the XML that
 * provider/planning and provider/hfm post and the data files, and writing the XML they parse back.
 */
final class Xml {

	private Xml() {
	}

	static Document parse(byte[] bytes) throws Exception {
		return builder().parse(new ByteArrayInputStream(bytes));
	}

	static Document parse(File file) throws Exception {
		return builder().parse(file);
	}

	static Document newDocument() throws Exception {
		return builder().newDocument();
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setCoalescing(true);
		return factory.newDocumentBuilder();
	}

	/** The child elements of the element with the given tag, all of them for a null tag. */
	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
				list.add((Element) node);
			}
		}
		return list;
	}

	static Element child(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The text of a &lt;property name="..."&gt; child, the form every bean property is exported in. */
	static String property(Element parent, String name) {
		for (Element property : children(parent, "property")) {
			if (name.equalsIgnoreCase(property.getAttribute("name"))) {
				return property.getTextContent().trim();
			}
		}
		return null;
	}

	static void setProperty(Element parent, String name, String value) {
		for (Element property : children(parent, "property")) {
			if (name.equalsIgnoreCase(property.getAttribute("name"))) {
				property.setTextContent(value);
				return;
			}
		}
		Element property = parent.getOwnerDocument().createElement("property");
		property.setAttribute("name", name);
		property.setTextContent(value);
		parent.insertBefore(property, parent.getFirstChild());
	}

	static String toString(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder buf = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '&':
				buf.append("&amp;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			default:
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/** Appends name="value" with a leading blank, nothing for a null value. */
	static StringBuilder attribute(StringBuilder buf, String name, Object value) {
		if (value != null) {
			buf.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
		}
		return buf;
	}

	static StringBuilder property(StringBuilder buf, String name, Object value) {
		if (value != null) {
			buf.append("<property name=\"").append(escape(name)).append("\">").append(escape(value.toString()))
					.append("</property>");
		}
		return buf;
	}

	static String json(String text) {
		StringBuilder buf = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') {
				buf.append('\\').append(c);
			} else if (c < ' ') {
				buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf.append(c);
			}
		}
		return buf.append('"').toString();
	}
}
