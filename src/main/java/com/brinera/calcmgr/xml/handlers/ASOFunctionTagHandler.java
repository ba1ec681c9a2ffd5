/*
 * Builds an ASOFunctionBean from a function element. setAttributes chooses the concrete bean from
 * the type attribute, and properties are put into it. A nested tag id 27 goes to a new
 * ASOFunctionArgumentsTagHandler that writes arguments into that same bean. setAttributes has to
 * run before setProperty or the nested tag, or both see the constructor's bean, which may be null.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ASOAllocFunctionBean;
import com.brinera.calcmgr.beans.ASOCustomCalcFunctionBean;
import com.brinera.calcmgr.beans.ASOFunctionBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ASOFunctionTagHandler extends XmlDefaultHandler {
	ASOFunctionBean function;

	public ASOFunctionTagHandler()
	{
		this(null);
	}

	public ASOFunctionTagHandler(ASOFunctionBean function)
	{
		super(24);
		this.function = function;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 27:
				// The child is given the current bean reference, so arguments land in whatever
				// bean setAttributes created.
				setHandler(localName, new ASOFunctionArgumentsTagHandler(function), attributes);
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
			// Nothing is collected on close because the child already wrote into the shared bean.
			case 27:
				break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public void setAttributes(Attributes attributes)
	{
		String type = super.getType(attributes);
		// The match ignores case, so "CustomCalc" gives the custom calc bean; any other type, or
		// none, gives the alloc bean.
		if ("customcalc".equalsIgnoreCase(type))
		{
			function = new ASOCustomCalcFunctionBean();
		} else
		{
			function = new ASOAllocFunctionBean();
		}
	}

	protected void setProperty(String key, String value)
	{
		// Throws NullPointerException if no bean exists yet.
		function.put(key, value);
	}

	public ASOFunctionBean getFunction()
	{
		return function;
	}

	public void dispose()
	{
		function = null;
		super.dispose();
	}
}
