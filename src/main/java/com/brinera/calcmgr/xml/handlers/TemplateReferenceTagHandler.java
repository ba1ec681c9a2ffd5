/*
 * Builds a TemplateReferenceBean. setAttributes copies the template id, name, source application,
 * plan type and product id when they are present. A prompts child adds its prompts when it ends,
 * and properties go to the bean. At that point the handler also looks for a Product to initialise
 * system prompts on the bean, first from the bean itself and then from enclosing rule or template
 * handlers in childHandlers. This relies on the attributes being applied before the prompts child
 * closes.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.metadata.Product;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplateReferenceTagHandler extends XmlDefaultHandler {

    TemplateReferenceBean bean = null;

    public TemplateReferenceTagHandler() {
        this(BeanFactory.createTemplateReferenceBean());
    }

    public TemplateReferenceTagHandler(TemplateReferenceBean bean) {
        super(28);
        this.bean = bean;
    }

    public TemplateReferenceBean getBean() {
        return bean;
    }

    public void startTagElement(String uri, String localName, String qName,
            Attributes attributes)  {

        int tagid = getTagID(localName);

        // template prompts child
        switch (tagid) {
        case 39:
            setHandler(localName, attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
        }
    }



    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagID(localName);

        Product product = null;
        
        switch (tagid) {
        case 39:
            TemplatePromptsTagHandler h = (TemplatePromptsTagHandler)getHandler();
            bean.addPrompts( h.getPrompts() );
            
            // When a Product is found directly from the bean, it is used as is and no handler
            // search happens.
            product = Product.getProduct(bean);
            
            if(product != null)
            {                
	            product.initializeSystemPrompts(bean);
            }
            else
            {
            	// take the product from the nearest enclosing rule or template
            	XmlDefaultHandler tmp = null;
            	CoreBean cb;
            	
            	// Walks childHandlers from the last entry to the first and stops at the first rule
            	// or template handler that holds a bean; handlers whose bean is null are skipped.
            	// The bean takes that product id even when no Product matches it, and in that case
            	// system prompts are not initialised.
            	for (int inx = childHandlers.size() -1; 0 <= inx; inx--)
            	{
            		tmp = childHandlers.get(inx);
            		if(tmp instanceof RuleTagHandler)
            		{
            			cb = ((RuleTagHandler)tmp).getBean();
            			if(cb != null)
            			{
                			bean.setProductID(cb.getProductID());            				
        	                product = Product.getProduct(cb.getProductID());
        	                if(product != null)
        	                    product.initializeSystemPrompts(bean);
        	                
        	                break;
            			}
            		}
            		else if(tmp instanceof TemplateTagHandler)
            		{
            			cb = ((TemplateTagHandler)tmp).getBean();
            			if(cb != null)
            			{
                			bean.setProductID(cb.getProductID());            				
        	                product = Product.getProduct(cb.getProductID());
        	                if(product != null)
        	                    product.initializeSystemPrompts(bean);
        	                
        	                break;
            			}
            		}            		
            	}
                
            }
            break;
        default:
            super.endTagElement(tagid);
        }
    }

    /*
     * 从属性标签取得参数信息
     */
    protected void setProperty(String key, String value) {
        bean.setProperty( key, value );
    }

    public void setAttributes(Attributes attributes) {

        String tempId = attributes.getValue( "id" );
        // The id is set only when the attribute is present and non-empty, so a reference without
        // one keeps the id the factory gave it.
        if (tempId != null && tempId.length() > 0) {
            int id = getId(attributes); 
            bean.setTemplateId( id );
        }

        String name = getName(attributes);

        if (name != null) {
            bean.setName(name);
        }
        
        //for source location
        name = super.getApplication(attributes);
        // Empty application and plan type strings are skipped just like null ones.
        if(name!=null && name.length() >0){
            bean.setSourceLocation(name);
        }
        //for source plan type
        name = super.getPlanType(attributes);
        if(name!=null && name.length() >0){
            bean.setSourcePlanType(name);
        }
        
        // A product id of -1 is treated as absent and is not copied onto the bean.
        int productID = super.getProductId(attributes);
        if(productID != -1)
        {
        	bean.setProductID(productID);
        }
    }

    public void dispose(){
        bean = null;
        super.dispose();
    }

}
