/*
 * Turns each child element with tag id 1010 into a Currency built from its name and id attributes.
 * The currencies go into a list pooled from ArrayListCache, and ApplicationHandler reads them as
 * an array when the currencies section ends. Any other tag goes to the base handler.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.Currency;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CurrenciesTagHandler extends PlanningXmlDefaultHandler {

    private ArrayList<Currency> currencies;

    public CurrenciesTagHandler() {
        super(1009);
        currencies = ArrayListCache.getArrayList();
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        switch (tagid) {
        case 1010:
            String name = attributes.getValue("name");
            String id = attributes.getValue("id");
            // Both attributes are required, and an element that lacks either one is skipped
            // without error.
            if (name != null && id != null) currencies.add(new Currency(name, id));
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
            break;
        }
    }

    public void endTagElement(String uri, String localName, String qName)
            throws SAXException {
        int tagid = getTagsID(localName);

        // Currency elements are complete at their start tag, so their end tag bypasses base
        // processing.
        if (tagid == 1010) return;
        super.endTagElement(tagid);
    }

    public Currency[] getCurrencies() {
        return currencies.toArray(new Currency[currencies.size()]);
    }

    /**
     * The list goes back to ArrayListCache here, so getCurrencies must be called before dispose.
     */
    public void dispose() {
        if (currencies != null) {
            ArrayListCache.releaseList(currencies);
            currencies = null;
        }
        super.dispose();
    }

}
