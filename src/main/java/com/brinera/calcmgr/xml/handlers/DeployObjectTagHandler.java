/*
 * Fills one DeployObjectBean from a single element. setAttributes reads the element's attributes,
 * and setProperty takes key/value pairs whose keys are resolved to numeric IDs by getPropertyID.
 * Both paths call the same bean setters. The product type accepts either a number or a product
 * name looked up through Product.getProductId. The bean is either supplied by the caller or
 * created by the no-argument constructor, and getObject returns that same instance until dispose
 * clears it.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.Product;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles the deploy object xml tag
 * 
 *
 */
public class DeployObjectTagHandler extends XmlDefaultHandler {
    
    /**
     * The bean being populated; getObject returns null once dispose has run.
     */
    DeployObjectBean bean = null;
    
    /**
     * contructor
     */
    public DeployObjectTagHandler(){
        this(new DeployObjectBean());
    }
    
    /**
     * constructs a handler with the specified bean
     * @param db the bean to be populated
     */
    public DeployObjectTagHandler(DeployObjectBean db){
        // The number 5 is also the tag ID for which DeployObjectsTagHandler casts its child
        // handler to this class and collects the bean through getObject.
        super(5);
        this.bean = db;
    }
    
    /**
     *  returns the deploy object
     * @return bean
     */
    public DeployObjectBean getObject(){
        return bean;
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        // No child element gets its own handler here; every tag goes to the superclass with its
        // resolved ID.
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
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setProperty(java.lang.String, java.lang.String)
     */
    protected void setProperty(String key, String value) {
        int keyID = getPropertyID(key);
        
        switch (keyID) {
            case 1:
            {
                // A numeric value is stored directly, so "12" sets product type 12, and any parsed
                // integer, even 0 or negative, is stored as is. Other text is looked up as a
                // product name, and a lookup result of 0 is skipped so the earlier product type
                // stays. Empty values change nothing.
                if (!Util.isEmpty(value)) {
                    int prodID = 0;
                    try {
                        prodID = Integer.parseInt(value);
                        bean.setProductType(prodID);
                    } catch (NumberFormatException e) {
                        prodID = Product.getProductId(value);
                        if (prodID != 0) {
                            bean.setProductType(prodID);
                        }
                    }
                }
            }
                break;
                
            // The remaining keys copy the value as given, including empty strings; key IDs not
            // listed fall through the switch and are ignored.
            case 4:
            {
                bean.setPlanType(value);
                break;
            }
            
            case 5:
            {
                bean.setCalcType(value);
                break;
            }
            case 2:
            {
                bean.setApplicationName(value);
                break;
            }
            case 6:
            {
                bean.setSourceApplication(value);
                break;
            }
            case 7:
            {
                bean.setSourcePlanType(value);
                break;
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
     */
    public void setAttributes(Attributes attributes) {
        String text;
        // Same number-or-name rule as key 1 in setProperty; an absent or empty product attribute
        // leaves the product type alone.
        if((text = attributes.getValue("product")) != null && !Util.isEmpty(text)){
            int prodID = 0;
            try {
                prodID = Integer.parseInt(text);
                bean.setProductType(prodID);
            } catch (NumberFormatException e) {
                prodID = Product.getProductId(text);
                if (prodID != 0) {
                    bean.setProductType(prodID);
                }
            }
        }
        // These attributes are copied only when present, but an empty value is still copied.
        if((text = attributes.getValue("application")) != null){
            bean.setApplicationName(text);
        }
        if((text = attributes.getValue("plantype")) != null){
            bean.setPlanType(text);
        }
        if((text = attributes.getValue("calctype")) != null){
            bean.setCalcType(text);
        }
        if((text = attributes.getValue("source_application")) != null){
            bean.setSourceApplication(text);
        }
        if((text = attributes.getValue("source_plan_type")) != null){
            bean.setSourcePlanType(text);
        }
        // Unlike the others, name is set every time, so a missing name attribute overwrites any
        // earlier name with null.
        bean.setName(attributes.getValue("name"));
        // obj_id takes priority; when it yields less than 1, id is tried instead, so obj_id="0"
        // with id="17" gives 17. Only a positive result is stored, otherwise the bean keeps its
        // previous object ID.
        int objId = super.getInteger(attributes, "obj_id");
        if (objId < 1) {
            objId = super.getInteger(attributes, "id");
        }
        if (objId > 0) {
            bean.setObjectID(objId);
        }
        // The object type is set unconditionally from obj_type through getObjectType, even when
        // that attribute is absent.
        bean.setObjectType(getObjectType(attributes.getValue("obj_type")));
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
     */
    public void dispose(){
        bean = null;
        super.dispose();
    }
}
