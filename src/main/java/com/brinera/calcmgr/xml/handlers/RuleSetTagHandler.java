/*
 * Builds a rule set SequenceBean. Script, step and variable usage elements are each handed to
 * their own child handler. Script and usages are copied onto the bean when their elements close.
 * Steps are collected as TagItems holding a sequence number and a reference. On the rule set's own
 * closing tag they are sorted and added as children. The bean therefore has no step children until
 * that closing tag.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RuleSetTagHandler extends XmlDefaultHandler
{
    SequenceBean bean;
    /**
     * Pooled list of step items waiting for the closing tag; it is returned to ArrayListCache in
     * dispose.
     */
    ArrayList<TagItem> list = ArrayListCache.getArrayList();

    public RuleSetTagHandler()
    {
        this(BeanFactory.createRuleSetBean());
    }

    public RuleSetTagHandler(SequenceBean bean)
    {
        super(19);
        this.bean = bean;
    }

    public SequenceBean getBean()
    {
        return bean;
    }

    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        case 21: // script
        case 30: // step
        case 31: // variable usages
            // Tags 21, 30 and 31 each go to a child handler; the matching end-tag case reads that
            // handler back.
            setHandler(localName, attributes);
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
            break;
        }
    }

    @Override
    public void endTagElement(String uri, String localName, String qName) throws SAXException
    {

        int tagid = getTagID(localName);
        switch (tagid)
        {
        case 19:
            // add the collected steps in sequence order
            if (list.size() > 0)
            {
                // The sorted array gives the order the children are added in, so they follow the
                // steps' sequence numbers rather than document order.
                TagItem[] item = TagItem.sort(list);
                for (int i = 0; i < item.length; i++)
                {
                    this.bean.addChild(item[i].object);
                }
            }
            break;
        case 21:
            ScriptTagHandler h = (ScriptTagHandler) getHandler();
            this.bean.setScript(h.getBean().getScript());
            break;
        case 30:
            StepTagHandler h2 = (StepTagHandler) getHandler();

            // A step that yields no reference is skipped.
            IReference child = h2.getReference();
            if (child != null)
            {

                // For rule references in either of these two bean kinds, variable usages are
                // cleared before the step is stored.
                if ((this.bean.isPlanning() || this.bean.isEssbase()) && child instanceof IRuleReference)
                {
                    ((IRuleReference) child).setVariableUsages(null);

                }
                // h2.seq is kept with the reference so the closing tag can order the steps.
                list.add(new TagItem(h2.seq, child));
            }
            break;

        case 31:
            VariableUsagesHandler h3 = (VariableUsagesHandler) getHandler();
            this.bean.setVariableUsages(h3.getUsages());
            break;
        default:
            super.endTagElement(tagid);
            break;
        }
    }

    @Override
    protected void setProperty(String key, String value)
    {
        this.bean.setProperty(key, value);
    }

    @Override
    public void setAttributes(Attributes attributes)
    {
        // Basic properties are set first; the calc type is set only when the type attribute is
        // non-empty.
        XmlUtil.getBasicProperties(this.bean, attributes);
        String type = super.getType(attributes);
        if (type != null && type.length() > 0)
        {
            this.bean.setCalcType(type);
        }
    }

    @Override
    public void dispose()
    {
        if (list != null) ArrayListCache.releaseList(list);
        list = null;
        // getBean returns null after this, so callers must take the bean before disposing the
        // handler.
        bean = null;
        super.dispose();
    }
}
