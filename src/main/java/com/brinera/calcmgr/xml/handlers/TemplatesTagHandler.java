package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the <TEMPLATES> tag
 */
public class TemplatesTagHandler extends XmlDefaultHandler
{
    /**
     * Pooled list of parsed templates in document order. It is released in dispose and is null
     * afterwards, so getTemplates then fails.
     */
    ArrayList<TemplateBean> list=ArrayListCache.getArrayList();
    
    public TemplatesTagHandler()
    {
        super(64); // TEMPLATES
    }
    
    /**
     * @return the list of templates
     */
    public TemplateBean[] getTemplates()
    {
        // An empty TEMPLATES tag yields a zero-length array.
        return list.toArray(new TemplateBean[list.size()]);
    }
    
    /**
     *  Required by the xml parser to set which handlers to delegate to
     */
    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) 
	{
        int tagid=getTagID(localName);
        switch(tagid)
        {
            case 37: // TEMPLATE
                setHandler(localName,attributes);
            break;
            default: 
                super.startTagElement(localName, tagid, attributes);
            break;
        }
    }
    
    /**
     *  Required by the xml parser to retrieve the values from the handlers
     */
    @Override
    public void endTagElement(String uri, String localName, String qName)  throws SAXException
    {

        int tagid=getTagID(localName);
        
        switch (tagid) 
        {
            case 37: // TEMPLATE
            {
                TemplateTagHandler h=(TemplateTagHandler)getHandler();
                // The bean is taken when its TEMPLATE closes, after TemplateTagHandler has added
                // its sorted children and set its product.
                list.add(h.getBean());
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
