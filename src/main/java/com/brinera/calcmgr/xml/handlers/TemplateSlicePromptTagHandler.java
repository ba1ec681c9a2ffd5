/*
 * Builds one TemplateSlicePrompt the same way the plain prompt handler does. Name, isPrompt and
 * type come from the attributes, and dependency and dimension children are added when they end.
 * The text collected inside the value child becomes the prompt's value, and properties pass
 * straight to the prompt.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.TemplateSlicePrompt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplateSlicePromptTagHandler extends XmlDefaultHandler {

    TemplateSlicePrompt prompt = null;

    public TemplateSlicePromptTagHandler() {
        this(new TemplateSlicePrompt());
    }

    public TemplateSlicePromptTagHandler(TemplateSlicePrompt prompt) {
        // The number passed up is tag id 34, which the prompts handler switches on before casting
        // to this class.
        super(34);
        this.prompt = prompt;
    }

    public TemplateSlicePrompt getPrompt() {
        return prompt;
    }


    public void startTagElement(String uri, String localName, String qName,
    		Attributes attributes)  {

    	int tagid = getTagID(localName);
    	// dependency and dimension children get handlers; the value node collects text
    	switch ( tagid ) {
    	case 35:
    	case 36:
    		setHandler( localName, attributes );
    		break;
        case 43:
            super.resetText();
            break;
    	default:
    		super.startTagElement( localName,tagid,attributes );
    	}
    }


    public void endTagElement(String uri, String localName, String qName)
    		throws SAXException {

    	int tagid = getTagID(localName);
    	switch ( tagid ) {
    	case 35:
    		TemplateDependencyTagHandler h = (TemplateDependencyTagHandler)getHandler();
    		prompt.addDependency(h.getDependency());
    		break;
    	case 36:
    		DimensionTagHandler dh = (DimensionTagHandler)getHandler();
    		// Every dimension the child returns is added, with no null or empty-name check.
    		prompt.addDimension(dh.getDimension());
    		break;
        case 43:
            String value =  super.getStringForNode();
            prompt.setValue(value);
            break;
    	default:
    		super.endTagElement(tagid);
    	}
    }  

    protected void setProperty(String key, String value) {
    	prompt.setProperty(key, value);
    }

    public void setAttributes(Attributes attributes) {
    	prompt.setName(attributes.getValue("name") );
    	// Absent attributes are passed on as null.
    	prompt.setPrompt( attributes.getValue("isPrompt") );
    	prompt.setType( attributes.getValue("type") );
    }

    protected void resetHandler(){
    	// Only a disposed handler gets a fresh prompt on reset.
    	if (prompt == null ) {
    		prompt = new TemplateSlicePrompt();
    	} 
    	super.resetHandler();
    }

    public void dispose(){
    	prompt = null;
    	super.dispose();
    }


}
