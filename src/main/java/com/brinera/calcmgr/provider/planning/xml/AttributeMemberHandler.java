/*
 * Records the name and dimension properties of one attribute element through setProperty, while
 * every tag goes through the base handler's generic processing. MemberHandler reads the two values
 * when this element ends and stores them on its member.
 */
package com.brinera.calcmgr.provider.planning.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AttributeMemberHandler extends PlanningXmlDefaultHandler {

    private String attrName = null;
    private String attrDim = null;

    public AttributeMemberHandler() {
        super(1024);
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        super.startTagElement(localName, tagid, attributes);
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException {
        int tagid = getTagsID(localName);
        super.endTagElement(tagid);
    }

    protected void setProperty(String key, String value) {
        // Keys match case-insensitively and any other key is ignored, so a property that never
        // arrives reads back as null.
        if ("name".equalsIgnoreCase(key)) {
            attrName = value;
        }
        else if ("dimension".equalsIgnoreCase(key)) {
            attrDim = value;
        }
    }

    public String getAttributeName() {
        return attrName;
    }

    public String getAttributeDimension() {
        return attrDim;
    }

}
