/*
 * Collects the name attribute of each element with tag id 1005 inside the section this handler is
 * registered for (tag id 1008) and returns the names as a string array. Any other tag goes to the
 * base handler's generic processing. ApplicationHandler creates this handler at the start of tag
 * 1008 and reads getAliasTables when that tag closes.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.CHashList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AliasTablesHandler extends PlanningXmlDefaultHandler {

    private CHashList<String, String> table;

    public AliasTablesHandler() {
        super(1008);
        table = new CHashList<String, String>();
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        if (tagid == 1005) {
            String name = attributes.getValue("name");
            // Null or empty names are skipped, so an element without a usable name adds nothing.
            if (name != null && name.length() > 0) table.add(name);
        } else super.startTagElement(localName, tagid, attributes);
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException {
        int tagid = getTagsID(localName);
        // The 1005 element is fully handled at its start tag, so its end tag needs no base-class
        // processing.
        if (tagid == 1005) return;
        super.endTagElement(tagid);
    }

    public String[] getAliasTables() {
        return table.toArray(new String[table.size()]);
    }

    public void dispose() {
        if (table != null) {
            table.clear();
            table = null;
        }
        super.dispose();
    }

}
