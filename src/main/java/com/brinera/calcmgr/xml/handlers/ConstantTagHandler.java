/*
 * Fills a Constant from one element: the type attribute sets its kind, and the text collected
 * between the start and end of tag id 25 becomes its value.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Constant;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConstantTagHandler extends XmlDefaultHandler {
	Constant constant;

	public ConstantTagHandler()
	{
		this(new Constant());
	}

	public ConstantTagHandler(Constant constant)
	{
		super(25);
		this.constant = constant;
	}

	public Constant getConstant()
	{
		return constant;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{

			case 25:
				// Clearing text at the start keeps earlier text out, so only this element's
				// content becomes the value.
				super.resetText();
				break;

			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException
	{
		int tagid = this.getTagID(localName);

		switch (tagid)
		{
			case 25:
				constant.setValue(super.getStringForNode());
				// Cleared again so this text does not carry into later elements.
				super.resetText();
				break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public void setAttributes(Attributes attributes)
	{
		String type = super.getType(attributes);

		// Matching is case sensitive: "num" sets 1, while "number", "NUM" or a missing type leave
		// the current type unchanged.
		if (type != null)
		{
			// 0 = string, 1 = numeric, 2 = member
			if (type.equals("str"))
			{
				constant.setType(0);
			} else if (type.equals("num"))
			{
				constant.setType(1);
			} else if (type.equals("member"))
			{
				constant.setType(2);
			}
		}
	}

	public void dispose()
	{
		constant = null;
		super.dispose();
	}
}
