/*
 * Collects one name and value pair: setAttributes takes the name from the element's attributes,
 * and the close of tag id 50 stores the element's collected text as the value; the parent handler
 * reuses one instance and calls reset before each element.
 */
package com.brinera.calcmgr.xml.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ASOFunctionArgumentTagHandler extends XmlDefaultHandler {
	private String name;
	private String value;

	public ASOFunctionArgumentTagHandler()
	{
		// Passes tag id 50 to the base handler, the same id on which the parent delegates to this
		// handler.
		super(50);
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);
		super.startTagElement(localName, tagid, attributes);
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException
	{
		int tagid = this.getTagID(localName);

		switch (tagid)
		{
			case 50:
				// Text is read only when tag id 50 closes; every other closing tag goes to the
				// base handler.
				value = this.getStringForNode();
				break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public void setAttributes(Attributes attributes)
	{
		name = getName(attributes);
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public void reset()
	{
		// Both fields are cleared so a reused instance never carries one argument's name or value
		// into the next.
		name = null;
		value = null;
	}
}
