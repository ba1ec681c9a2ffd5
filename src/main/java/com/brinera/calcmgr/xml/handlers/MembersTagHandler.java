/*
 * Builds a Members collection from a SAX stream of member elements. Each member element is handed
 * to a child handler, and when that element closes the child's MemberTagHandler result is appended
 * to the collection. An optional dimension attribute on the enclosing element is copied onto the
 * collection.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Members;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MembersTagHandler extends XmlDefaultHandler
{
    /**
     * Filled during parsing and returned by getMembers; becomes null after dispose.
     */
    Members members;

    public MembersTagHandler()
    {
        this(new Members());
    }

    public MembersTagHandler(Members members)
    {
        super(15);
        this.members = members;
    }

    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        case 16: // member
            // Hands the member element and its attributes to a child handler, which the end tag
            // reads back.
            setHandler(localName, attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
            break;
        }
    }

    @Override
    public void endTagElement(String uri, String localName, String qName) throws SAXException
    {
        int tagid = getTagID(localName);
        if (tagid == 16)
        {
            // The cast requires that the child handler set up for a member element is a
            // MemberTagHandler.
            MemberTagHandler h = (MemberTagHandler) getHandler();
            this.members.addMember(h.getMember());
        }
        else
        {
            super.endTagElement(tagid);
        }
    }

    public Members getMembers()
    {
        return members;
    }

    @Override
    public void setAttributes(Attributes attributes)
    {

        String dim = attributes.getValue("dimension");
        // A missing dimension attribute leaves the collection's dimension as it was.
        if (dim != null) this.members.setDimension(dim);
    }

    @Override
    public void dispose()
    {
        members = null;
        super.dispose();
    }
}
