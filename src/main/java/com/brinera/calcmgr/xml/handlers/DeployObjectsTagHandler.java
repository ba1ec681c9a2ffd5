/*
 * Collects the DeployObjectBean produced by each nested tag with ID 5 into a list borrowed from
 * ArrayListCache, and returns the beans as an array in the order their elements close. dispose
 * hands the list back to the cache, so getObjects must run before dispose.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DeployObjectsTagHandler extends XmlDefaultHandler {

    /**
     * Borrowed from the shared cache when the handler is constructed, and set to null once dispose
     * releases it.
     */
    ArrayList<DeployObjectBean> list = ArrayListCache.getArrayList();
    
    public DeployObjectsTagHandler() {
        super(68);
    }
    
    public DeployObjectBean[] getObjects(){
    	return list.toArray(new DeployObjectBean[list.size()]);
    }
    
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        switch (tagid) {
            case 5:
                setHandler(localName, attributes);
                break;                                                                
            default:
                super.startTagElement(localName, tagid, attributes);
        }
    }
    
    public void endTagElement(String uri, String localName, String qName) throws SAXException {
    	DeployObjectTagHandler h;
        int tagid = getTagID(localName);
        switch (tagid) {
            case 5:
                // The child handler for tag 5 must be a DeployObjectTagHandler, or the cast throws
                // ClassCastException.
                h = (DeployObjectTagHandler)getHandler();
                list.add(h.getObject());
                break;                    
            default:
			    super.endTagElement(tagid);
        }
    }

    public void dispose() {
    	if (list != null)
    		ArrayListCache.releaseList(list);
    	list = null;
        super.dispose();
    }

}
