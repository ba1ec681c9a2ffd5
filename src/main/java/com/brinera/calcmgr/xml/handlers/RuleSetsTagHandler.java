/*
 * Gathers the rule sets inside an enclosing element. Each rule set element is parsed by a
 * RuleSetTagHandler, and the SequenceBean it built is added to a pooled list when the element
 * closes. getRuleSets returns them in document order.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RuleSetsTagHandler extends XmlDefaultHandler
{
    /**
     * Taken from ArrayListCache and returned to it in dispose, so getRuleSets must be called
     * first.
     */
    ArrayList<SequenceBean> list = ArrayListCache.getArrayList();

    public RuleSetsTagHandler()
    {
        super(65);
    }

    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        case 19: // rule set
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
            // The bean is taken at the end tag, once the child handler has added the steps it
            // sorted.
            RuleSetTagHandler h = (RuleSetTagHandler) getHandler();
            list.add(h.getBean());
            break;
        default:
            super.endTagElement(tagid);
            break;
        }
    }

    public SequenceBean[] getRuleSets()
    {
        // Copies into a new array of exactly the list's size; the array is empty when no rule set
        // was read.
        return list.toArray(new SequenceBean[list.size()]);
    }

    @Override
    public void dispose()
    {
        if (list != null) ArrayListCache.releaseList(list);
        list = null;
        super.dispose();
    }
}
