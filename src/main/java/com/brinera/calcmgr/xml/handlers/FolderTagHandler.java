package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handlers the FOLDER tag, and returns a object of type FolderBean
 * 
 *
 */
public class FolderTagHandler extends XmlDefaultHandler {

    /**
     * Null after dispose, so getBean returns null from then on.
     */
    FolderBean bean;
    
    /**
     * constructs a new instance of this class
     */
    public FolderTagHandler(){
        this(BeanFactory.createFolderBean());
    }
    
    /**
     * constructs a new instance with the specified bean object
     * 
     * @param bean The FolderBean to be parsed
     */
    public FolderTagHandler(FolderBean bean){
        super(53);
        this.bean = bean;
    }

    /**
     * @return FolderBean
     */
    public FolderBean getBean(){
        return bean;
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        switch (tagid) {
            // Each folder item is parsed by its own handler and collected in endTagElement.
            case 7:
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
        switch (tagid) {
            case 7:
            {
                FolderItemTagHandler h = (FolderItemTagHandler)getHandler();
                // An item whose reference was never created is skipped, not added as null.
                if(h.getObject() != null)
                    bean.addChild(h.getObject());
            }
                return;
                
            default:
                super.endTagElement(tagid);
        }
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setProperty(java.lang.String, java.lang.String)
     */
    protected void setProperty(String key, String value) {
        // Every key is passed to the bean without filtering.
        bean.setProperty(key, value);
    }
    
	/* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
     */
    public void setAttributes(Attributes attributes) {
        XmlUtil.getBasicProperties(bean, attributes);
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
     */
    public void dispose() {
        bean = null;
        super.dispose();
    }
}
