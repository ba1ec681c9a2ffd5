/*
 * Builds one RestrictedPromptValue. Start and end tags go straight to the base class by tag id,
 * and the values reach this handler only through setProperty.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.RestrictedPromptValue;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RestrictedPromptValueTagHandler extends XmlDefaultHandler
{
    RestrictedPromptValue value;

    public RestrictedPromptValueTagHandler()
    {
        this(new RestrictedPromptValue());
    }

    public RestrictedPromptValueTagHandler(RestrictedPromptValue value)
    {
        super(18);
        this.value = value;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        default:
            super.startTagElement(localName, tagid, attributes);
            break;
        }
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        default:
            super.endTagElement(tagid);
            break;
        }
    }

    public RestrictedPromptValue getValue()
    {
        return value;
    }

    protected void setProperty(String key, String value)
    {
        // Property keys are mapped to ids by the base class; only ids 12 and 22 are used here, and
        // every other key is ignored.
        int keyID = XmlDefaultHandler.getPropertyID(key);
        switch (keyID)
        {
        case 12:
            // For example, a property whose key maps to id 12 sets the name, and one mapping to 22
            // sets the value.
            this.value.setName(value);

            break;
        case 22:
            this.value.setValue(value);

            break;
        }

    }

    @Override
    protected void resetHandler()
    {
        // Creates a new value object only when the field is null, as after dispose, so a reset
        // handler can be used again.
        if (value == null) value = new RestrictedPromptValue();
        super.resetHandler();
    }

    @Override
    public void dispose()
    {
        value = null;
        super.dispose();
    }
}
