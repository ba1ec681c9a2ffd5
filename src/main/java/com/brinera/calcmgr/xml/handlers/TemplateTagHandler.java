/*
 * Builds a TemplateBean from a TEMPLATE element during SAX parsing. Nested PROMPTS, STATEMENT and
 * TEMPLATE_WIZARD elements are handed to child handlers, and their results are read back when each
 * element closes. Prompts and wizard steps go straight into the bean, while statements are held
 * back and attached only at the closing TEMPLATE tag. That closing step also fills in steps if no
 * wizard supplied them, adds product defaults and assigns the product. Other tags fall through to
 * XmlDefaultHandler, which reaches this class through setProperty and setAttributes.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the <TEMPLATE> tag
 */
public class TemplateTagHandler extends XmlDefaultHandler
{
    TemplateBean bean;
    
    /**
     * Holds each statement child, paired with its seq, until TEMPLATE closes. The list comes from
     * ArrayListCache and is handed back in dispose.
     */
    ArrayList<TagItem> list = ArrayListCache.getArrayList();
    
    /**
     * Set once a TEMPLATE_WIZARD element closes, so steps read from the XML are not replaced by
     * generated ones at the end of the template.
     */
    boolean wizardSteps = false;
    
    public TemplateTagHandler() 
    {
    	this(BeanFactory.createTemplateBean());
    }
    
    public TemplateTagHandler(TemplateBean bean) 
    {
        // The id passed up is the TEMPLATE tag id, which endTagElement matches as its final case.
        super(37); // TEMPLATE
        this.bean=bean;
    }
    
    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) 
	{        
        int tagid=getTagID(localName);          
        switch(tagid) 
        {
            case 39: // PROMPTS
            case 40: // STATEMENT
            case 62: // TEMPLATE_WIZARD
                // The child handler registered here is the one getHandler returns when the
                // matching end tag arrives, which is why the casts in endTagElement line up with
                // these cases.
                setHandler(localName,attributes);
            break;
            default:
                super.startTagElement(localName, tagid, attributes);
            break;
        }
    }       
    
    @Override
    public void endTagElement(String uri, String localName, String qName) throws SAXException 
    {        
        int tagid=getTagID(localName);
        
        switch (tagid) 
        {
        	case 40: // STATEMENT
            {
                StatementTagHandler h=(StatementTagHandler)getHandler();
                // A statement that produced an object is kept as is. Otherwise only its id is
                // kept, wrapped in a component reference, and an id of 0 or below drops the
                // statement.
                if (h.getObject() != null)
                {
                	list.add(new TagItem(h.seq, h.getObject()));
                    return;                  
                }
                
                int id=h.getId();
                if (id<=0)
                    return;
                
                IReference ref = BeanFactory.createComponentReference();
                ref.setID(id);
                list.add(new TagItem(h.seq, ref));
                
                break;
            }
            
            // for processing the contents of the <PROMPTS> tag and adding it to the bean object
            case 39: // PROMPTS
            {
                TemplatePromptsTagHandler h = (TemplatePromptsTagHandler) getHandler();
                bean.addPrompts(h.getPrompts());
                break;
            }
            
            case 62: // TEMPLATE_WIZARD
            {
                TemplateWizardTagHandler h = (TemplateWizardTagHandler) getHandler();
                bean.addWizardSteps(h.getWizardSteps());
                this.wizardSteps = true;
                break;
            }

            case 37: // TEMPLATE
            {
            	// Children are attached in the order TagItem.sort returns, not the order in which
            	// they were collected.
            	TagItem item[] = TagItem.sort(list);
            	for(int i=0; i<item.length; i++)
            		bean.addChild(item[i].object);
                
                if (!wizardSteps)
                	bean.generateSteps();
            	
                // Default DTPS are added only when a product is found for the bean.
                Product product = Product.getProduct(bean);
                if (product!=null)
                	Product.getProduct(bean).addDefaultDTPS(bean);
                
                // System templates get their product with a null location and plan type. Other
                // templates pass their own location and plan type.
                if (bean.isSystem()) {
                	//system template
                	BeanUtils.setProduct(InternalUserContext.getContext(), bean, bean.getProductID(), null, null, false);
                } else {
                    BeanUtils.setProduct(InternalUserContext.getContext(), bean, bean.getProductID(), bean.getLocation(), bean.getPlanType(), false);                	
                }
                break;
            }
            
            default: 
                super.endTagElement(tagid);
            break;
        }
    }
    
    /**
     * Sets the input property in the bean object
     */
    @Override
    protected void setProperty(String key, String value) 
    {
        bean.setProperty(key, value);
    }

    /**
     * Initializes the bean object with the attribute values
     */
    @Override
    public void setAttributes(Attributes attributes) 
    {
        XmlUtil.getBasicProperties(bean, attributes);   
    }
    
    public TemplateBean getBean() 
    {
        return bean;
    }
    
    @Override
    public void dispose()
    {
    	// After this the list and bean are gone, so the handler must not be used to parse again.
    	if (list!=null)
    		ArrayListCache.releaseList(list);
    	list = null;
    	bean = null;
    	super.dispose();
    }
}
