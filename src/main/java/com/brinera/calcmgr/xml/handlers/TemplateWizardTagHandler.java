package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.TemplateWizardStep;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is the SAX handler for the <TEMPLATE_WIZARD> tag.
 *
 */
public class TemplateWizardTagHandler extends XmlDefaultHandler
{
	/**
	 * Pooled list that collects steps in document order and is released to ArrayListCache in
	 * dispose.
	 */
	ArrayList<TemplateWizardStep>  wizardSteps=ArrayListCache.getArrayList();
	
	/**
	 * Constructor
	 */
	public TemplateWizardTagHandler() 
	{
		super(62); // TEMPLATE_WIZARD
	}
	
	/**
	 * Returns an array of TemplateWizardStep object instances
	 * corresponding to the TEMPLATE_WIZARD_STEP tags in the XML
	 */
	public TemplateWizardStep[] getWizardSteps() 
	{
		// Returns a new array, so callers keep their steps after the list is cleared or released.
		return wizardSteps.toArray(new TemplateWizardStep[wizardSteps.size()]);
	}
	
    /**
     * Required by the xml parser to set which handlers to delegate to
     */
	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) 
	{
		int tagid = getTagID(localName);
		switch(tagid)
		{
			case 38: // TEMPLATE_WIZARD_STEP
				setHandler(localName, attributes);
			break;
			default:
				super.startTagElement(localName, tagid, attributes);
			break;
		}
	}
	
    /**
     * Required by the xml parser to retrieve the values from the handlers
     */
	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException 
	{
		int tagid=getTagID(localName);
		switch(tagid)
		{
			case 38: // TEMPLATE_WIZARD_STEP
				TemplateWizardStepTagHandler h = (TemplateWizardStepTagHandler)super.getHandler();
				wizardSteps.add(h.getWizardStep());
			break;
			default:
				super.endTagElement(tagid);
			break;
		}
	}
	
	@Override
	protected void resetHandler()
	{
		// After dispose the list is null, so a fresh pooled list is taken. Otherwise the previous
		// steps are cleared.
		if (this.wizardSteps==null)
			this.wizardSteps=ArrayListCache.getArrayList();
		else
			this.wizardSteps.clear();
		super.resetHandler();
	}
	
	@Override
	public void dispose()
	{
		ArrayListCache.releaseList(wizardSteps);
		wizardSteps = null;
	}
}
