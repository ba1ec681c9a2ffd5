package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Processing the contents of the <THEN> tag
 */
public class ThenTagHandler extends XmlDefaultHandler
{
    /**
     * Pooled list of statement objects in document order, released to ArrayListCache in dispose.
     */
    ArrayList<Object> list = ArrayListCache.getArrayList();
    public ThenTagHandler() 
    {
        super(9); // THEN
    }
    
    /**
     * Returns the list of objects specified under the <THEN> tag.
     */
    public Object[] getObjects() 
    {
        // Returns a new array, so the result stays valid after dispose releases the list.
        return list.toArray();
    }
    
    /**
     * Required by the xml parser to set which handlers to delegate to
     * for processing the contents of the <THEN></THEN> tag.
     */
    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) 
    {
        
        int tagid=getTagID(localName);        
        switch(tagid) 
        {
            case 40: // STATEMENT
                setHandler(localName,attributes);
            break;
            default: 
                super.startTagElement(localName, tagid, attributes);
            break;
        }
    }
    
    /**
     * Required by the xml parser to retrieve the values from the handlers
     * after work for the <THEN></THEN> tag is over.
     */
    @Override
    public void endTagElement(String uri, String localName, String qName) throws SAXException 
    {
        
        int tagid=getTagID(localName);        
        switch (tagid) 
        {
            case 40: // STATEMENT
            {
                StatementTagHandler h=(StatementTagHandler)getHandler();
                // Statements that built no object are skipped. Unlike TEMPLATE, no component
                // reference is made from their id.
                if (h.getObject() != null)
                    list.add(h.getObject());
                break;
            }
            default: 
                super.endTagElement(tagid);
            break;
        }
    }    
    
    @Override
    public void dispose()
    {
    	if (list!=null)
    		ArrayListCache.releaseList(list);
    	list = null;
    	super.dispose();
    }
}
