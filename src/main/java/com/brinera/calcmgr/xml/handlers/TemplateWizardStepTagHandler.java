/*
 * Builds one TemplateWizardStep from a TEMPLATE_WIZARD_STEP element. The name and seq attributes
 * set the step's identity, and other properties pass through setProperty. Nested PROMPTS and TEST
 * elements go to child handlers, whose results are copied into the step when each element closes.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.TemplateWizardStep;
import com.brinera.calcmgr.expressions.Expression;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplateWizardStepTagHandler extends XmlDefaultHandler
{
	TemplateWizardStep wizardStep;
	
	public TemplateWizardStepTagHandler() 
	{
		this(new TemplateWizardStep());
	}
	
	public TemplateWizardStepTagHandler(TemplateWizardStep bean) 
    {
        super(38); // TEMPLATE_WIZARD_STEP
        wizardStep=bean;
    }
	
	public TemplateWizardStep getWizardStep()
	{
		return wizardStep;
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		
		switch(tagid)
		{
			case 39: // PROMPTS
			case 46: // TEST
				// Children registered here are read back with getHandler in endTagElement, cast to
				// the handler type matching the tag.
				setHandler(localName, attributes);
				break;
			default: 
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#endTagElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid=getTagID(localName);
	    
	    switch (tagid)
	    {
	    	case 39: // PROMPTS
	        {
	            TemplatePromptsTagHandler h = (TemplatePromptsTagHandler) getHandler();
	            wizardStep.addPrompts(h.getPrompts());
	            break;
	        }
	    	// processing the contents of the TEST tag for the wizard step.
	    	case 46: // TEST
	    	{
	    		TestTagHandler h=(TestTagHandler)getHandler();
	    		// TestTagHandler yields an Expression, a String or null. A String, such as the
	    		// text from value="x>1", is wrapped as a new Expression with that text as its user
	    		// input. Any other type leaves exp null.
	    		Expression exp = h.getCondition() instanceof Expression ? (Expression) h.getCondition() : null;
	    		if (h.getCondition() instanceof String) {
	    			exp = new Expression();
	    			exp.setUserInput((String) h.getCondition());
	    		}
	    		// Null or empty conditions are skipped, which leaves any condition already on the
	    		// step unchanged.
	    		if(exp != null && !exp.isEmpty())
	    			wizardStep.setCondition(exp);
	    		break;
	    	}
	        default: 
	            super.endTagElement(tagid);
	        break;
	    }
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
	 */
	@Override
	public void setAttributes(Attributes attributes) {
		wizardStep.setName(getName(attributes));
		wizardStep.setSeq(getSeq(attributes));
	}
	
	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	protected void setProperty(String key, String value) {
		wizardStep.setProperty(key, value);
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#resetHandler()
	 */
	@Override
	protected void resetHandler() {
		// A fresh step is created only when none exists, for instance after dispose has nulled it.
		// An existing step is reused as is, not cleared.
		if(wizardStep==null)
			wizardStep=new TemplateWizardStep();
		super.resetHandler();
	}
	
	@Override
	public void dispose()
	{
		wizardStep = null;
		super.dispose();
	}
}
