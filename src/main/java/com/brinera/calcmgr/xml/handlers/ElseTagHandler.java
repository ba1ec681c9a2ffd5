/*
 * Collects the object produced by each nested statement element, tag ID 40, into a list borrowed
 * from ArrayListCache, in the order the statements close. getObjects copies the list into a new
 * array. It must be called before dispose, which returns the list to the cache and sets it to
 * null.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An XML Handler for the ELSE tag 
 * 
 *
 */
public class ElseTagHandler extends XmlDefaultHandler {

    ArrayList<Object> list = ArrayListCache.getArrayList();
    
    public ElseTagHandler(){
        super(10);
    }
    
    /**
     * @return Objects in an array
     * 
     */
    public Object[] getObjects(){
        return list.toArray();
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        switch (tagid) {
            // Only tag 40 gets a child handler; any other child tag goes to the superclass.
            case 40:
                setHandler(localName, attributes);
                break;                                                                
            default:
                super.startTagElement(localName, tagid, attributes);
        }
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#endTagElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endTagElement(String uri, String localName, String qName) throws SAXException {
        int tagid = getTagID(localName);
    	StatementTagHandler h;
        switch (tagid) {
            case 40:
            // The handler for tag 40 must be a StatementTagHandler or the cast fails. Its object
            // is appended even when it is null.
            h = (StatementTagHandler)getHandler();
                list.add(h.getObject());
                break;                    
            default:
			    super.endTagElement(tagid);
        }
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
     */
    public void dispose() {
    	if (list != null)
    		ArrayListCache.releaseList(list);
    	list = null;
        super.dispose();
    }
}
