/*
 * Collects the IMember built for each child tag with id 1006. It gives each such element to a
 * fresh MemberHandler and adds that handler's member when the element closes; every other tag goes
 * to the superclass.
 */
package com.brinera.calcmgr.provider.hfm.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.IMember;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MembersHandler extends HFMXmlDefaultHandler 
{
	private ArrayList<IMember> members; 
	
	public MembersHandler()
	{
		super(1005);
		this.members = ArrayListCache.getArrayList();
	}

	public void startTagElement(final String uri, final String localName, final String qName, final Attributes attributes)
	{
		int tagid = getTagsID(localName);

		switch(tagid)
		{
			case 1006:
				super.setHandler(localName, new MemberHandler(), attributes);
				break;
			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	// END ELEMENT
	public void endTagElement(final String uri, final String localName, final String qName) throws SAXException 
	{
		int tagid = this.getTagsID(localName);
		switch(tagid)
		{
			case 1006:
				MemberHandler handler = (MemberHandler)super.getHandler();
				if(handler.getMember() != null)
					this.members.add(handler.getMember());
				break;
			default:
				super.endTagElement(tagid);
				break;
		}
	}

	/**
	 * Copies the members into a new array; call this before dispose, which releases and nulls the
	 * list.
	 */
	public IMember[] getMembers()
	{
		return this.members.toArray(new IMember[this.members.size()]);
	}


	public void dispose()
	{
		if(this.members != null)
		{
			ArrayListCache.releaseList(this.members);
			this.members = null;
		}
		super.dispose();
	}

}
