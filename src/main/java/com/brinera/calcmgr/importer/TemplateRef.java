package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemplateRef extends Core{
	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	 static {
		 	 reqAttr=new String[][] {
				{"name",		"label"}
										};
			 optAttr=new String[][] {
						{"id",		"id"}
			 										};	
	 }
	private TemplatePrompts templatePrompts=new TemplatePrompts(null) ;
	
	private String promtsAsXML=null;
	
	/**
     * Creates a template reference from the properties of the given object;
     * its "template_ref" property becomes the "id" attribute
     * @param core source object
     */
	public TemplateRef(Core core){
		
		// "template_ref" is removed from the source object's own properties before they are
		// copied, so it does not carry over under its own name. This changes the object passed in.
		String refID = (String)core.removeProperty("template_ref");
		init(core.getProperties());
		// The "id" attribute is only set when the source had a "template_ref" property.
		if (refID != null)
			setProperty("id", refID);
		removeProperty("objtype");
		removeProperty("seq");
		removeProperty("seq");
	}

	
	public String getTag() {
		return "template_ref";
	}
	
	public String[][] getReqAttr() {
		return reqAttr;
	}
	
	public String[][] getOptAttr() {
		return optAttr;
	}
	
	/**
	 * Stored prompt XML that contains "template_ref" is written out first, ahead of this element's
	 * own output.
	 */
	@Override
	 public void  writeAsXML(PrintWriter out, int level){
			if(promtsAsXML != null && promtsAsXML.indexOf("template_ref") != -1){
			out.write(promtsAsXML);
			super.writeAsXML(out, level,false);
		}
		else
			super.writeAsXML(out, level);
			
		}	

	
	@Override
	public void writeInnerXML(PrintWriter out, int level) {
		// Stored prompt XML takes precedence over the prompt list and is written verbatim, without
		// indent.
		if(promtsAsXML !=null){
			out.write(promtsAsXML);
		}
		else if(templatePrompts!=null){
			// Prompts are written one level deeper than this element's inner content.
			templatePrompts.writeAsXML(out, level+1);
		}
	}

	public void AddPrompt(Core prompt){
		templatePrompts.AddPrompt(prompt);
	}
	
	/**
     * Copies the "isprompt" and "type" properties of the template's prompts
     * onto the prompts of this reference with the same label
     * @param core the referenced Template
     */
	public void updateTemplatePrompts(Core core){
		// Throws ClassCastException unless the object passed in is a Template.
		Template template=(Template)core;
		TemplatePrompts tempTP=template.getTemplatePrompts();
		// A template without prompts gives an empty map, so no prompt here is changed.
		Map<String, TemplatePrompt> prompts=(tempTP!=null)?tempTP.getPromptsasMap():new HashMap<String, TemplatePrompt>();
		ArrayList<TemplatePrompt> myPrompts=templatePrompts.getPrompts();
		for(int i=0;i<myPrompts.size();i++){
			TemplatePrompt prompt=myPrompts.get(i);
			TemplatePrompt refPrompt=prompts.get(prompt.getProperty("label"));
			// Prompts whose label has no match in the template keep their own "isprompt" and
			// "type".
			if(refPrompt!=null){
				prompt.setProperty("isprompt", refPrompt.getProperty("isprompt"));
				prompt.setProperty("type", refPrompt.getProperty("type"));
			}
		}
	}


	/**
	 * Passing null clears the stored XML, and writeInnerXML then falls back to the prompt list.
	 */
	public void setPromptsAsXML(String tpromptXML) {
		promtsAsXML=tpromptXML;
		
	}
}
