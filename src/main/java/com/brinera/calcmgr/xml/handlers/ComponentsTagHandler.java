/*
 * Collects ComponentBeans in document order: each nested tag id 29 is parsed by a child
 * ComponentTagHandler whose bean is appended on close, and getComponents returns them as an array.
 * The list comes from ArrayListCache and is returned to it in dispose, so call getComponents
 * first.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ComponentsTagHandler extends XmlDefaultHandler {
	ArrayList<ComponentBean> list = ArrayListCache.getArrayList();

	public ComponentsTagHandler()
	{
		super(67);
	}

	public ComponentBean[] getComponents()
	{
		// Returns a new array of the beans held at this moment; entries can be null when a
		// component had no recognized type.
		return list.toArray(new ComponentBean[list.size()]);
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 29:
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
			case 29:
			{
				ComponentTagHandler h = (ComponentTagHandler) this.getHandler();
				list.add(h.getBean());
			}
			break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public void dispose()
	{
		if (list != null)
		{
			// The list goes back to the cache once, and nulling the field stops a second dispose
			// from releasing it again.
			ArrayListCache.releaseList(list);
		}
		list = null;
		super.dispose();
	}
}
