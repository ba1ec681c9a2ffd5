/*
 * Collects the members of a members section. It gives each child with tag id 1012 its own
 * MemberHandler and adds the built member when that child ends. DimensionHandler reads the result
 * through getMembers when the section closes, and dispose gives the pooled list back to
 * ArrayListCache.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.IMember;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MembersHandler extends PlanningXmlDefaultHandler {

    private ArrayList<IMember> members;

    public MembersHandler() {
        super(1011);
        members = ArrayListCache.getArrayList();
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        if (tagid == 1012) {
            super.setHandler(localName, new MemberHandler(), attributes);
        }
        else {
            super.startTagElement(localName, tagid, attributes);
        }
    }

    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagsID(localName);
        if (tagid == 1012) {
            MemberHandler handler = (MemberHandler) super.getHandler();
            // A handler whose member is null adds nothing.
            if(handler.getMember() != null) members.add(handler.getMember());
        }
        else {
            super.endTagElement(tagid);
        }
    }

    public IMember[] getMembers() {
        // Returns a fresh array in the order the members closed; it is empty when the section
        // holds no member elements.
        return members.toArray(new IMember[members.size()]);
    }

    public void dispose() {
        if(members != null) {
            ArrayListCache.releaseList(members);
            members = null;
        }
        super.dispose();
    }
}
