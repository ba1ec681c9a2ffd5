/*
 * Builds a DataCopyBean. MemberMappings and SmartListMappings elements are each parsed by a
 * GenericMapTagHandler into a map stored on the bean, and properties are set on the bean directly.
 * Elements are matched by local name rather than tag id, and all other tags go to the base
 * handler.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.DataCopyBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataCopyTagHandler extends XmlDefaultHandler {
	DataCopyBean bean = new DataCopyBean();

	public DataCopyTagHandler()
	{

	}

	public DataCopyBean getBean()
	{
		return bean;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (localName.equals("MemberMappings"))
		{
			// Both mapping kinds pass the same three names to GenericMapTagHandler; only the bean
			// setter used on close differs.
			super.setHandler(localName, new GenericMapTagHandler("member", "source", "target"),
					attributes);
		} else if (localName.equals("SmartListMappings"))
		{
			super.setHandler(localName, new GenericMapTagHandler("member", "source", "target"),
					attributes);
		} else
		{
			// Unlike the other handlers, this uses the base method that takes the raw names
			// instead of a tag id.
			super.startTagElement(uri, localName, qName, attributes);
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException
	{
		if (localName.equals("MemberMappings"))
		{
			GenericMapTagHandler h = (GenericMapTagHandler) super.getHandler();
			bean.setMemberMappings(h.getMap());
		} else if (localName.equals("SmartListMappings"))
		{
			GenericMapTagHandler h = (GenericMapTagHandler) super.getHandler();
			bean.setSmartListMappings(h.getMap());
		} else
		{
			super.endTagElement(uri, localName, qName);
		}

	}

	protected void setProperty(String key, String value)
	{
		bean.setProperty(key, value);
	}

	/**
	 * Left empty, so attributes of this element are not read.
	 */
	public void setAttributes(Attributes attributes)
	{

	}

	public void dispose()
	{
		bean = null;
		super.dispose();
	}
}
