/*
 * Reads a single name/value property: the name attribute gives the key and the element's text
 * gives the value.
 */
package com.brinera.calcmgr.xml.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PropertyTagHandler extends XmlDefaultHandler
{
    private String key = "";
    private String value = "";

    public PropertyTagHandler()
    {
        super(17);
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public void endTagElement(String uri, String localName, String qName) throws SAXException
    {
        // Any closing tag seen by this handler sets the value to the text collected so far.
        this.value = super.getStringForNode();
    }

    @Override
    public void setAttributes(Attributes attributes)
    {
        this.key = attributes.getValue("name");
    }

    @Override
    protected void resetHandler()
    {
        // Restores the empty defaults so a reused handler does not carry over the previous
        // property.
        key = "";
        value = "";
        super.resetHandler();
    }

    @Override
    public void dispose()
    {
        key = null;
        value = null;
        super.dispose();
    }
}
