/*
 * Builds one IMember from a member element's attributes, plus the members of elements nested
 * inside it, which child MemberHandlers build. The count field tracks nesting depth. The first tag
 * with id 1006 fills this handler's member and sets depth 1, a deeper one hands parsing to a new
 * child handler, and each closing tag steps depth back. Child members gather in a pooled list that
 * is set on this member when its own element closes.
 */
package com.brinera.calcmgr.provider.hfm.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.IMember;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MemberHandler extends HFMXmlDefaultHandler 
{
	private IMember member;
	/**
	 * Nesting depth of tags with id 1006; it stays zero until this handler's own element opens.
	 */
	private long count;
	private ArrayList<IMember> members; 
	
	public MemberHandler()
	{
		this(new CMMember());
	}
	
	public MemberHandler(IMember member)
	{
		super(1006);
		count = 0;
		members = ArrayListCache.getArrayList();
		this.member = member;
	}
	
	public void startTagElement(final String uri, final String localName, final String qName, final Attributes attributes)
	{
		int tagid = getTagsID(localName);

		if(tagid == 1006)
		{
			// For example, the own tag takes depth from 0 to 1 via setAttributes, then a nested
			// tag goes to a child handler and raises depth to 2.
			if(this.count == 0)
			{
				this.setAttributes(attributes);
			}
			else
			{
				super.setHandler(localName, new MemberHandler(), attributes);
				this.count++;
			}
		}
	}
	
	public void endTagElement(final String uri, final String localName, final String qName) throws SAXException 
	{
		int tagid = getTagsID(localName);

		if(tagid == 1006)
		{
			this.count--;
			// Depth 1 means a direct child element just closed, so its member is collected; depth
			// 0 means this element itself closed.
			if(this.count == 1)
			{
				MemberHandler handler = (MemberHandler)super.getHandler();
				if(handler.getMember() != null)
					this.members.add(handler.getMember());
			}
			else if (this.count == 0 && this.members.size() > 0)
			{
				this.member.setMembers(this.members.toArray(new IMember[this.members.size()]));
			}
		}
	}

	/**
	 * Each attribute is applied only when present and non-empty; Integer.parseInt throws
	 * NumberFormatException on non-numeric text.
	 */
	public void setAttributes(final Attributes attributes) 
	{
		this.count = 1;
		String text = attributes.getValue("id");
		if (!Util.isEmpty(text))
			this.member.setId(text);

		text = attributes.getValue("name");
		if (!Util.isEmpty(text))
			this.member.setName(text);

		text = attributes.getValue("alias");
		if (!Util.isEmpty(text))
			this.member.setAlias(text);
		
		text = attributes.getValue("dimensionid");
		if (!Util.isEmpty(text))
			this.member.setDimensionId(Integer.parseInt(text));
		
		text = attributes.getValue("parentId");
		if (!Util.isEmpty(text))
		{
		}
		
		text = attributes.getValue("childrenCount");
		if (!Util.isEmpty(text))
			this.member.setChildrenCount(Integer.parseInt(text));
		
		text = attributes.getValue("parentName");
		if (!Util.isEmpty(text))
		{
		}
	}

	public IMember getMember() 
	{
		return this.member;
	}

	/**
	 * Returns the list to ArrayListCache, so the handler must not be used afterwards.
	 */
	public void dispose()
	{
		if(this.members != null)
		{
			ArrayListCache.releaseList(this.members);
			this.members = null;
		}
		this.member = null;
		super.dispose();
	}

}
