/*
 * Adds argument name and value pairs to an ASOFunctionBean. On each start of tag id 50 it resets
 * one shared ASOFunctionArgumentTagHandler and delegates the element to it. On the matching end it
 * copies that handler's name and value into the bean. With no bean, each pair is parsed and then
 * dropped.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ASOFunctionBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ASOFunctionArgumentsTagHandler extends XmlDefaultHandler {
	private ASOFunctionBean function;
	/**
	 * One child handler is reused for every argument, so it must be reset before each one.
	 */
	private ASOFunctionArgumentTagHandler handler = new ASOFunctionArgumentTagHandler();

	public ASOFunctionArgumentsTagHandler()
	{
		this(null);
	}

	public ASOFunctionArgumentsTagHandler(ASOFunctionBean function)
	{
		this.function = function;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 50:
				handler.reset();
				super.setHandler(localName, handler, attributes);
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
			case 50:
				// With the no-argument constructor function is null, so the parsed pair is not
				// stored anywhere.
				if(function != null)
				{
					function.put( handler.getName(), handler.getValue() );
				}
				break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public void dispose()
	{
		function = null;
		super.dispose();
	}
}
