/*
 * Turns a step element into a rule or ruleset reference. setAttributes builds the reference from
 * the type attribute and fills in the id and name, plus product, application and plan type when
 * they are non-empty. When a variable-usages child ends, its usages are attached if the reference
 * is a rule reference. Properties are forwarded to the reference once it exists, and callers read
 * the result through getReference and the sequence number through getSeq.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StepTagHandler extends XmlDefaultHandler {

    protected IReference reference = null;
    /**
     * Stays 0 until setAttributes reads the seq attribute.
     */
    protected int seq = 0;

    public StepTagHandler() {
        super(30);
    }


    public void startTagElement(String uri, String localName, String qName,
            Attributes attributes) {

        int tagid = getTagID(localName);

        // variable usages child
        switch (tagid) {
        case 31:
            setHandler(localName, attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
        }
    }


    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagID(localName);

        switch (tagid) {
        case 31:
            {
                VariableUsagesHandler h = (VariableUsagesHandler)getHandler();
                if (reference instanceof IRuleReference) {
                    IRuleReference ruleRef = (IRuleReference)reference;
                    ruleRef.setVariableUsages( h.getUsages() );
                }
            }
            break;
        default:
            super.endTagElement(tagid);
        }
    }

    public void setAttributes(Attributes attributes) {

        String type = getType(attributes);
        int id = getId(attributes);
        String name = getName(attributes);
        String appName = super.getApplication(attributes);
        String planType = super.getPlanType(attributes);
        String product = super.getProductName(attributes);
        seq = getSeq( attributes );
        // Any type other than rule or ruleset creates nothing, so reference keeps its previous
        // value, which is null for a new handler.
        if (type.equals( "rule" )) {
            reference = BeanFactory.createRuleReference();
        } else if (type.equals( "ruleset" )) {
            reference = BeanFactory.createRuleSetReference();
        }

        if (reference != null) {
            reference.setID(id);
            reference.setName(name);
            
            // Empty product, application and plan type attributes are skipped, leaving whatever
            // the factory set.
            if (!Util.isEmpty(product)) {
                reference.setProductType(product);
            }
            if (!Util.isEmpty(appName)) {
                reference.setApplication(appName);
            }
            if (!Util.isEmpty(planType)) {
                reference.setPlanType(planType);
            }
        }
    }


    /*
     * 从属性标签取得参数信息
     */
    public void setProperty(String key, String value) {
        // Properties that arrive while no reference exists are discarded.
        if (reference != null) {
            reference.setProperty(key, value);
        }
    }

    public IReference getReference()
    {
        return reference;
    }

    public int getSeq(){
        return seq;
    }

    public void dispose() {
        reference = null;
        super.dispose();
    }
}
