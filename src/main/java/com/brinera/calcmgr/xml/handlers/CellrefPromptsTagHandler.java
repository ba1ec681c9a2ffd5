/*
 * Gathers prompts into one CellRefPrompt: each nested tag id 3 is parsed by a child handler whose
 * VariablePrompt is added on close, while this element's own properties are set on the
 * CellRefPrompt itself.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.CellRefPrompt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CellrefPromptsTagHandler extends XmlDefaultHandler {
	/**
	 * Created along with the handler, so getPrompt returns non-null until dispose.
	 */
	CellRefPrompt prompt = new CellRefPrompt();

	public CellrefPromptsTagHandler()
	{
		super(45);
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 3:
				super.setHandler(qName, attributes);
				break;

			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	protected void setProperty(String key, String value)
	{
		prompt.setProperty(key, value);
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException
	{
		int tagid = this.getTagID(localName);

		switch (tagid)
		{
			case 3:
			{
				CellrefPromptTagHandler handler = (CellrefPromptTagHandler) super.getHandler();
				// Prompts are added in document order as each child closes.
				prompt.addPrompt(handler.getPrompt());
			}
			break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public CellRefPrompt getPrompt()
	{
		return prompt;
	}

	public void dispose()
	{
		prompt = null;
		super.dispose();
	}
}
