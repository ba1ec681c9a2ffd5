package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.excp.XMLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML utility methods
 * 
 * This interface is for defining methods handling the XML Data One method is
 * for the import XML to import data from an XML. And the second one is for
 * generate the XML for packaging operation.
 * 
 * 
 */
public interface XMLTransfer {

	/**
	 * Generate XML and update the XML doc supplied.
	 * 
	 * @param doc
	 *            Document which the generated XML supposed to pack in
	 * @return The XML element created
	 * @throws java.lang.Exception
	 *             on error
	 */
	public Element generateXML(Document doc) throws Exception;

	/**
	 * Unpack and import data from element
	 * 
	 * @param elem
	 *            from which data to be imported
	 * @throws XMLException
	 *             on error
	 */
	public void importXML(Element elem) throws XMLException;

	/**
	 * Append to your existing document
	 * 
	 * @param ruleset
	 *            ruleset element
	 * @throws java.lang.Exception
	 */
	public Element generateXML(Element ruleset) throws Exception;

}
