/*
 * Collects the beans of datacopy elements in a pooled list. Each datacopy element is parsed by a
 * DataCopyTagHandler, and its bean is added to the list when the element closes. Every other
 * element goes to the base class.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PrePostProcessingTagHandler extends XmlDefaultHandler
{
    /**
     * Taken from ArrayListCache and returned to it in dispose.
     */
    ArrayList<Object> list = ArrayListCache.getArrayList();

    public PrePostProcessingTagHandler()
    {
    }

    public Object[] getObjects()
    {
        // toArray returns a new array, so the result stays valid after the list goes back to the
        // cache; call this before dispose.
        return list.toArray();
    }

    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        // The match is exact and case-sensitive on the local name.
        if (localName.equals("datacopy"))
        {
            super.setHandler(localName, new DataCopyTagHandler(), attributes);
        }
        else
        {
            super.startTagElement(uri, localName, qName, attributes);
        }
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException
    {
        if (localName.equals("datacopy"))
        {
            DataCopyTagHandler h = (DataCopyTagHandler) super.getHandler();
            list.add(h.getBean());
        }
        else
        {
            super.endTagElement(uri, localName, qName);
        }
    }

    @Override
    public void dispose()
    {
        if (list != null) ArrayListCache.releaseList(list);
        list = null;
        super.dispose();
    }
}
