/*
 * Keeps prompts in insertion order and writes each one as XML in that order. It also offers a map
 * keyed by each prompt's "label" property, which is built on first request and dropped whenever a
 * prompt is added.
 */
package com.brinera.calcmgr.importer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TemplatePrompts  extends Core{
	
	private ArrayList<TemplatePrompt> prompts=new ArrayList<TemplatePrompt>();
	private HashMap<String, TemplatePrompt> promptmap=null;
	/**
     * Creates an empty prompt list initialised from the given properties
     * @param prop properties
     */
	public TemplatePrompts(Properties prop){
		init(prop);
	}
	
	public void AddPrompt(Core prompt){	
		// Stores a new TemplatePrompt built from the source's properties rather than the source
		// object itself.
		prompts.add(new TemplatePrompt( prompt.getProperties()));
		// the cached label map is stale once a prompt is added
		if(promptmap!=null){
			promptmap.clear();
			promptmap=null;
		}
	}
	
	public String getTag() {
		return "template_prompts";
	}

	static String[][] reqAttr = null;
	static String[][] optAttr = null;
	
	
	@Override
	public void writeInnerXML(PrintWriter out, int level) {
		for(int i=0;i<prompts.size();i++){
			prompts.get(i).writeAsXML(out, level);
		}	
	}
		
	public Map<String, TemplatePrompt> getPromptsasMap(){
		
		// Returns the cached map itself, so callers see the same instance until the next
		// AddPrompt.
		if(promptmap!=null)
			return promptmap;
		
		promptmap=new HashMap<String, TemplatePrompt>();
		for(int i=0;i<prompts.size();i++){
			TemplatePrompt prompt=prompts.get(i);
			// If two prompts share a label, the later one replaces the earlier. A prompt with no
			// label is stored under a null key, which HashMap allows.
			promptmap.put(prompt.getProperty("label"), prompt);
		}	
		return promptmap;
	}

	public ArrayList<TemplatePrompt>  getPrompts(){
		return prompts;
	}
}
