/*
 * Fills one Argument. Its index comes from the seq attribute, and its value comes from a nested
 * tag with id 1, 2 or 6. The value is read from the matching child handler as an expression or a
 * source. If several such tags nest, the one closed last wins, because each sets the same argument
 * object.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Argument;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ArgumentTagHandler extends XmlDefaultHandler {
	Argument arg;

	public ArgumentTagHandler()
	{
		this(new Argument());
	}

	public ArgumentTagHandler(Argument arg)
	{
		super(50);
		this.arg = arg;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 1:
			case 2:
			case 6:
				// The end branch casts the child to BiopTagHandler, UnopTagHandler or
				// SourceTagHandler by id, so the base handler must supply those types for ids 1, 2
				// and 6.
				super.setHandler(localName, attributes);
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
			case 1:
			{
				BiopTagHandler h = (BiopTagHandler) this.getHandler();
				arg.setArgumentObject(h.getExpression());
				break;

			}

			case 2:
			{
				UnopTagHandler h = (UnopTagHandler) this.getHandler();
				arg.setArgumentObject(h.getExpression());
				break;

			}

			case 6:
			{
				SourceTagHandler h = (SourceTagHandler) this.getHandler();
				arg.setArgumentObject(h.getSource());
				break;

			}

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public void setAttributes(Attributes attributes)
	{
		// A missing or empty seq leaves the index unchanged; seq="3" sets index 3, and a
		// non-numeric value throws NumberFormatException.
		String index = attributes.getValue("seq");
		if (index != null && index.length() > 0)
		{
			arg.setIndex(Integer.parseInt(index));
		}
	}

	public Argument getArgument()
	{
		return arg;
	}

	public void dispose()
	{
		arg = null;
		super.dispose();
	}

}
