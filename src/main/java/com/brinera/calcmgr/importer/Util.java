package com.brinera.calcmgr.importer;

import com.brinera.calcmgr.xml.XmlUtil;

/**
 * Escaping of the text that the importer writes into the XML of the rules.
 */
public final class Util {

	/**
	 * Private constructor, instances not created.
	 */
	private Util() {
	}

	/**
	 * Escapes text that goes inside an element: &amp;, &lt; and &gt;. Null gives "".
	 */
	public static String escapePCDATA(String text) {
		// This is for element text only; quotes pass through unescaped, so it does not suit an
		// attribute value.
		return XmlUtil.escapeXMLString(text, false, false);
	}

	/**
	 * Escapes an attribute value: the element text escapes and the quotes.
	 */
	public static String escapeCDATA(String text) {
		// Use this for attribute values, where an unescaped quote would end the value.
		return XmlUtil.escapeXml(text);
	}
}
