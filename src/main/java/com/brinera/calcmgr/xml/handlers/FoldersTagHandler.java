/*
 * Gathers the FolderBean from each nested tag with ID 53, parsed by a FolderTagHandler, into a
 * list borrowed from ArrayListCache. getFolders returns the beans as a new array in closing order.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FoldersTagHandler extends XmlDefaultHandler {

    ArrayList<FolderBean> list = ArrayListCache.getArrayList();
    
    public FoldersTagHandler() {
        super(69);
    }

    public FolderBean[] getFolders(){
    	return list.toArray(new FolderBean[list.size()]);
    }
    
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        switch (tagid) {
            case 53:
                setHandler(localName, attributes);
                break;                                                                
            default:
                super.startTagElement(localName, tagid, attributes);
        }
    }
    
    public void endTagElement(String uri, String localName, String qName) throws SAXException {
    	FolderTagHandler h;
        int tagid = getTagID(localName);
        switch (tagid) {
            case 53:
                // Any handler other than a FolderTagHandler fails this cast; each bean is appended
                // as its element closes.
                h = (FolderTagHandler)getHandler();
                list.add(h.getBean());
                break;                    
            default:
			    super.endTagElement(tagid);
        }
    }

    public void dispose() {
    	// Returns the borrowed list to the cache; getFolders must be called before this, since
    	// list is null afterwards.
    	if (list != null)
    		ArrayListCache.releaseList(list);
    	list = null;
        super.dispose();
    }

}
