/*
 * Fills a VariablePrompt from one prompt element. The id attribute sets its id, and properties go
 * straight to it. Nested tags with ids 36 and 44 are handed to child handlers, and their dimension
 * and limits are copied in when they close.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.VariablePrompt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CellrefPromptTagHandler extends XmlDefaultHandler {
	VariablePrompt varPrompt = null;

	public CellrefPromptTagHandler()
	{
		this(new VariablePrompt());
	}

	public CellrefPromptTagHandler(VariablePrompt prompt)
	{
		super(3);
		varPrompt = prompt;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 36:
			case 44:
				// The child is chosen by qName, while the tag id above comes from localName; the
				// two differ when the element has a namespace prefix.
				super.setHandler(qName, attributes);
				break;

			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	public void setAttributes(Attributes attributes)
	{
		varPrompt.setId(super.getId(attributes));
	}

	protected void setProperty(String key, String value)
	{
		varPrompt.setProperty(key, value);
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException
	{
		int tagid = this.getTagID(localName);

		switch (tagid)
		{
			case 36:
			{
				// The cast relies on the base handler having supplied a DimensionTagHandler for id
				// 36, and likewise a LimitsTagHandler for id 44.
				DimensionTagHandler handler = (DimensionTagHandler) super.getHandler();
				varPrompt.setDimension(handler.getDimension());
			}
			break;

			case 44:
			{
				LimitsTagHandler handler = (LimitsTagHandler) super.getHandler();
				varPrompt.setLimit(handler.getLimits());
			}
			break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public VariablePrompt getPrompt()
	{
		return varPrompt;
	}

	public void dispose()
	{
		varPrompt = null;
		super.dispose();
	}
}
