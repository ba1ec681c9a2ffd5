package com.brinera.calcmgr.importer;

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
		return (text == null) ? "" : com.brinera.calcmgr.common.Util.normalize(text); //$NON-NLS-1$
	}

	/**
	 * Escapes an attribute value: the element text escapes and the quotes.
	 */
	public static String escapeCDATA(String text) {
		return escapePCDATA(text).replace("\"", "&quot;").replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
