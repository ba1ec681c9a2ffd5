/*
 * Builds one reference object from a single element's attributes. The object type chooses which
 * BeanFactory method creates it, using the id and name attributes, and a positive product ID is
 * then applied. Nested tags get no handlers of their own and go straight to the superclass.
 * setProperty forwards only the product and parent keys, and only once a reference exists, so it
 * does nothing before setAttributes has run.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.interfaces.IReference;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles the folder item tag, which is usually an xml containing
 * basic information of a object, without any implementable definition
 * 
 *
 */
public class FolderItemTagHandler extends XmlDefaultHandler {

    /**
     * Stays null until setAttributes succeeds; FolderTagHandler skips a null result when adding
     * folder children.
     */
    Object refObject = null;
    
    /**
     * constructs a handler for this xml
     */
    public FolderItemTagHandler() {
        super(7);
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        super.startTagElement(localName, tagid, attributes);
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#endTagElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endTagElement(String uri, String localName, String qName) throws SAXException {
        int tagid = getTagID(localName);
        super.endTagElement(tagid);
    }
        
    /**
     * returns the reference object that this xml contains
     * 
     * @return reference object
     */
    public Object getObject(){
        return refObject;
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setProperty(java.lang.String, java.lang.String)
     */
    public void setProperty(String key, String value) {
		// Other keys are dropped, and so is every key when refObject is not an IReference.
		if ("product".equals(key) || "parent".equals(key)) {
        	if (refObject instanceof IReference)
			((IReference)refObject).setProperty(key, value);
		}
    }
    
	/* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
     */
    public void setAttributes(Attributes attributes) {
        String name = attributes.getValue("name");
		int type = getObjectType(getType(attributes));
		int id = getId(attributes);
		int prodID = getProductId(attributes);
        
        // Six object type IDs are handled; any other value throws IllegalArgumentException with no
        // message and leaves refObject unchanged.
        switch(type){
        	case 1:
        		refObject = BeanFactory.createRuleReference(id, name);
        		break;
        	
        	case 2:
        		refObject = BeanFactory.createRuleSetReference(id, name);
        		break;
        
        	case 13:
        		refObject = BeanFactory.createFolderReference(id, name);
        		break;
        
        	case 19:
        		refObject = BeanFactory.createTemplateReference(id, name);
        		break;
        
        	case 11:
        		refObject = BeanFactory.createFormulaComponentReference(id, name);
        		break;
        
        	case 8:
        		refObject = BeanFactory.createScriptComponentReference(id, name);
        		break;
        	
        	default:
        		throw new IllegalArgumentException();
        }
        
        // A product ID of 0 or less is treated as none and not applied.
        if (prodID > 0 && refObject instanceof IReference)
        	((IReference)refObject).setProductType(prodID);
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
     */
    public void dispose() {
        refObject = null;
        super.dispose();
    }

}
