/*
 * Builds one IMember from a member element, together with its attributes, properties, UDAs,
 * attribute-dimension references and nested child members. The field count tracks nesting depth.
 * It is 0 before this handler's own element, 1 while inside it, and 2 while a child member handler
 * is active. Children are collected as their end tags arrive and are set on the member when the
 * handler's own end tag brings count back to 0.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.CMMember;
import com.brinera.calcmgr.metadata.IMember;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MemberHandler extends PlanningXmlDefaultHandler {

    private final static String DIMID = "dimId";
    private final static String PARENTID = "parentId";
    private final static String PARENT_NAME = "parentName";
    private final static String CHILDREN_COUNT = "childrenCount";

    private final static String SMARTLIST = "smartlist";

    private final static String ATTRIBUTE_NAME = "AttributeName";
    private final static String ATTRIBUTE_DIMENSION = "AttributeDimension";

    private long count = 0;
    private IMember member;
    /**
     * This pooled list of child members is filled only for nested member elements and is released
     * in dispose.
     */
    private List<IMember> members = ArrayListCache.getArrayList();

    public MemberHandler() {
        this(new CMMember());
    }

    public MemberHandler(IMember member) {
        super(1012);
        this.member = member;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        switch(tagid) {
        case 1012: {
            // The first member tag is this handler's own element: with count 0 it goes to
            // setAttributes, which sets count to 1. A later member tag starts a child handler, and
            // count rises to 2.
            if(count == 0) {
                setAttributes(attributes);
            }
            else {
                super.setHandler(localName, new MemberHandler(), attributes);
                count++;
            }
            break;
        }
        case 1015: {
            super.setHandler(localName, new UDASHandler(), attributes);
            break;
        }
        case 1024: {
            super.setHandler(localName, new AttributeMemberHandler(), attributes);
            break;
        }
        default: {
            super.startTagElement(localName, tagid, attributes);
            break;
        }
        }
    }

    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagsID(localName);
        switch(tagid) {
        case 1012: {
            // For one child, count drops from 2 to 1 at the child's end tag, and the child's
            // member is collected. The handler's own end tag then takes count from 1 to 0, and
            // members are set only if at least one child was collected.
            count--;
            if(count == 1) {
                MemberHandler handler = (MemberHandler) super.getHandler();
                if(handler.getMember() != null) {
                    members.add(handler.getMember());
                }
            }
            else if (count == 0 && members.size() > 0) {
                // The array is typed CMMember, so every collected child must be a CMMember or
                // toArray throws ArrayStoreException; children built by the no-argument
                // constructor are.
                member.setMembers(members.toArray(new CMMember[members.size()]));
            }
            break;
        }
        case 1015: {
            UDASHandler handler = (UDASHandler) super.getHandler();
            member.setUDAs(handler.getUDAs());
            break;
        }
        case 1024: {
            AttributeMemberHandler handler = (AttributeMemberHandler) super.getHandler();
            // Either value may be null if the attribute element did not supply it.
            member.put(ATTRIBUTE_NAME, handler.getAttributeName());
            member.put(ATTRIBUTE_DIMENSION, handler.getAttributeDimension());
            break;
        }
        default:
            super.endTagElement(tagid);
            break;
        }
    }

    protected void setProperty(String key, String value) {
        // The key value is parsed as an integer smart-list value, and a non-numeric one throws
        // NumberFormatException. Every other key is stored as given through put.
        if ("value".equalsIgnoreCase(key)) {
            member.setSmartListValue(Integer.parseInt(value));
        }
        else {
            member.put(key, value);
        }
    }

    public void setAttributes(Attributes attributes) {
        // Setting count to 1 marks that this handler's own element has started. Empty attributes
        // are skipped. dimId and childrenCount must be numeric when present, while a non-numeric
        // parentId is ignored.
        count = 1;
        String text = attributes.getValue("id");
        if(!Util.isEmpty(text)) member.setId(text);
        text = attributes.getValue("name");
        if(!Util.isEmpty(text)) member.setName(text);
        text = attributes.getValue("alias");
        if(!Util.isEmpty(text)) member.setAlias(text);
        text = attributes.getValue(DIMID);
        if(!Util.isEmpty(text)) member.setDimensionId(Integer.parseInt(text));
        text = attributes.getValue(PARENTID);
        if(!Util.isEmpty(text)) {
            try {
                member.setParentId(Integer.parseInt(text));
            }
            catch(NumberFormatException nfe) {
                // a non-numeric parent id is ignored
            }
        }
        text = attributes.getValue(PARENT_NAME);
        if(!Util.isEmpty(text)) member.setParentName(text);
        text = attributes.getValue(CHILDREN_COUNT);
        if(!Util.isEmpty(text)) member.setChildrenCount(Integer.parseInt(text));
        text = attributes.getValue(SMARTLIST);
        if(!Util.isEmpty(text)) member.put(SMARTLIST, text);
    }

    public IMember getMember() {
        return member;
    }

    public void dispose() {
        if(members != null) {
            ArrayListCache.releaseList(members);
            members = null;
        }
        member = null;
        super.dispose();
    }
}
