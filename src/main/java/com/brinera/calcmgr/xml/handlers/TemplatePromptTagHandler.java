/*
 * Builds one TemplatePrompt. setAttributes copies the name, type and isPrompt attributes.
 * Dependency and dimension children are handed to nested handlers and added to the prompt when
 * they end. The text of a value child becomes the prompt's value, and remaining properties go to
 * the prompt itself.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.TemplatePrompt;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplatePromptTagHandler extends XmlDefaultHandler {

    TemplatePrompt prompt = null;

    public TemplatePromptTagHandler() {
        this(new TemplatePrompt());
    }

    public TemplatePromptTagHandler(final TemplatePrompt bean) {
        super(32);
        prompt = bean;
    }

    public TemplatePrompt getPrompt() {
        return prompt;
    }

    public void startTagElement(final String uri, final String localName, final String qName,
                                final Attributes attributes) {
        int tagid = getTagID(localName);
        // dependency and dimension children get handlers; the value node collects text
        switch (tagid) {
        case 35:
        case 36:
            setHandler(localName, attributes);
            break;
        // Clearing the text buffer here keeps text from earlier elements out of the value read at
        // the matching end tag.
        case 43:
            super.resetText();
            break;
        default:
            super.startTagElement(localName, tagid, attributes);
        }
    }

    public void endTagElement(final String uri, final String localName, final String qName) throws SAXException {
        int tagid = getTagID(localName);

        switch (tagid) {
        case 35:
            TemplateDependencyTagHandler h = (TemplateDependencyTagHandler)getHandler();
            prompt.addDependency(h.getDependency());
            break;
        case 36:
            DimensionTagHandler dh = (DimensionTagHandler)getHandler();
            Dimension dm = dh.getDimension();
            // A null dimension, or one with an empty name, is not added.
            if(dm!=null && !Util.isEmpty(dm.getName())){
                prompt.addDimension(dh.getDimension());
            }            
            break;
        case 43:
            String value =  super.getStringForNode();
            prompt.setValue(value);
            break;
        default:
            super.endTagElement(tagid);
        }
    }

    protected void setProperty(final String key, final String value) {
        prompt.setProperty(key, value);
    }

    public void setAttributes(final Attributes attributes) {
        // Attribute values are passed through raw, so an absent attribute sets null.
        prompt.setName(attributes.getValue("name"));
        prompt.setType(attributes.getValue("type"));
        prompt.setPrompt(attributes.getValue("isPrompt"));
    }

    protected void resetHandler() {
        // A prompt still held is reused on reset; only a disposed handler gets a new one.
        if (prompt == null) {
            prompt = new TemplatePrompt();
        }
        super.resetHandler();
    }

    public void dispose() {
        prompt = null;
        super.dispose();
    }

}


 /* end of file TemplatePromptTagHandler.java */
