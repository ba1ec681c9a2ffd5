/*
 * Builds a RestrictedPrompt from its element. Name, prompt flag and type come from attributes.
 * Each nested value element is read by a child RestrictedPromptValueTagHandler and added only when
 * non-empty. The text of tag 43 becomes the prompt's value. Other properties are forwarded to the
 * prompt.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.RestrictedPrompt;
import com.brinera.calcmgr.beans.RestrictedPromptValue;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RestrictedPromptTagHandler extends XmlDefaultHandler
{
    /**
     * Filled during parsing and returned by getPrompt; becomes null after dispose.
     */
    RestrictedPrompt value;

    public RestrictedPromptTagHandler()
    {
        this(new RestrictedPrompt());
    }

    public RestrictedPromptTagHandler(RestrictedPrompt value)
    {
        super(33);
        this.value = value;
    }

    public RestrictedPrompt getPrompt()
    {
        return value;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        case 18: // restricted prompt value
            setHandler(localName, attributes);
            break;
        case 43:
            // Clears buffered text at the start of tag 43, so its end tag reads only its own
            // content.
            super.resetText();
            break;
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
        case 18:
            RestrictedPromptValueTagHandler h = (RestrictedPromptValueTagHandler) super.getHandler();
            RestrictedPromptValue rpValue = h.getValue();
            // Empty values are dropped, so the prompt's list holds only values that have content.
            if (!rpValue.isEmpty()) this.value.addValue(h.getValue());
            break;
        case 43:
            // This local variable hides the field, so the prompt is reached through this.value
            // below.
            String value = super.getStringForNode();

            // Every occurrence of this fixed character sequence in the text is replaced with an
            // apostrophe before the value is stored.
            value = value.replaceAll("\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2", "'");

            this.value.setValue(value);
            break;
        default:
            super.endTagElement(tagid);
            break;
        }
    }

    protected void setProperty(String key, String value)
    {
        this.value.setProperty(key, value);
    }

    public void setAttributes(Attributes attributes)
    {
        value.setName(attributes.getValue("name"));
        value.setPrompt(attributes.getValue("isPrompt"));
        value.setType(attributes.getValue("type"));
    }

    @Override
    protected void resetHandler()
    {
        // Recreates the prompt when value is null, as after dispose, so the handler can be reset
        // and used again.
        if (value == null) value = new RestrictedPrompt();
        super.resetHandler();
    }

    @Override
    public void dispose()
    {
        value = null;
        super.dispose();
    }
}
