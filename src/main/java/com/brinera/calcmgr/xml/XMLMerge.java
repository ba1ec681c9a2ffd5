/*
 * Combines several XML strings into the first one: for each start and end tag pair, in order, the
 * trimmed inner text of that section in every later string is inserted just before the matching
 * closing tag of the first string. Each pass consumes the strings from the front, so sections must
 * appear in the tags order. Call merge once before reading toString.
 */
package com.brinera.calcmgr.xml;

/**
 * This class can be used to merge one or more xml files (string format) in to one
 * Please note currently its written for CalcMgr specific xml, but can be extended.
 *
 */
public class XMLMerge{
	
	private static final String VARS_START = "<variables>";
	private static final String VARS_END = "</variables>";
	
	private static final String RS_START = "<rulesets>";
	private static final String RS_END = "</rulesets>";
	
	private static final String RULES_START = "<rules>";
	private static final String RULES_END = "</rules>";
	
	private static final String COMP_START = "<components>";
	private static final String COMP_END = "</components>";
	
	private static final String TEMP_START = "<templates>";
	private static final String TEMP_END = "</templates>";
	
	private static final String DEPL_START = "<deployobjects>";
	private static final String DEPL_END = "</deployobjects>";
	
	private static final String SHORT_START = "<shortcuts>";
	private static final String SHORT_END = "</shortcuts>";
	
	private static final String FLDR_START = "<folders>";
	private static final String FLDR_END = "</folders>";
	
	private static final String FUNC_START = "<functions>";
	private static final String FUNC_END = "</functions>";
	
	/**
	 * Sections are searched in this sequence. A section whose closing tag lies before text already
	 * consumed is skipped unless another copy follows.
	 */
	private static final String[][] defaultTags = new String[][] {{VARS_START,VARS_END},{RS_START,RS_END},{RULES_START,RULES_END},{COMP_START,COMP_END},{TEMP_START,TEMP_END},{DEPL_START,DEPL_END},{SHORT_START,SHORT_END},{FLDR_START,FLDR_END},{FUNC_START,FUNC_END}};
	/**
	 * The caller's array elements are replaced as merging consumes them, so the array passed in is
	 * changed.
	 */
	private String[] xml;
	private StringBuilder builder = null;
	private String[][] tags;
	
	public XMLMerge(String[] xml){
		this(xml, defaultTags);
	}
	
	public XMLMerge(String[] xml, String[][] tags){
		this.xml = xml;
		this.tags = tags;
		int len = 0;
		for(String x: xml){
			len += x.length();
		}
		builder = new StringBuilder(len);
	}
	
	public void merge(){
		for (int i=0; i<tags.length; i++){
			merge(tags[i][0], tags[i][1]);
		}
		// Everything after the last matched closing tag of the first string is appended last. An
		// empty array fails with an index error.
		this.builder.append(xml[0]);
	}
	
	public String toString(){
		return builder.toString();
	}
	
	private void merge(String tagStart, String tagEnd){
		int startIndex2, endIndex1, endIndex2;
		//first file is for initial builder
		endIndex1 = xml[0].indexOf(tagEnd);
		if (endIndex1 < 0){
			return;
		}
		builder.append(xml[0].substring(0, endIndex1));
		// Keeps the closing tag in the remainder so it is written after the inserted text. For
		// example, '<r><rules>X</rules></r>' plus '<rules> Y </rules>' gives
		// '<r><rules>XY</rules></r>'.
		xml[0] = xml[0].substring(endIndex1);
		
		for (int i=1; i<xml.length; i++){
			startIndex2 = xml[i].indexOf(tagStart);
			endIndex2 = xml[i].indexOf(tagEnd);
			if (startIndex2 < 0 || endIndex2 < 0){
				continue;
			}
			String text = xml[i].substring(startIndex2+tagStart.length(),endIndex2).trim();
			if (text.length() > 0){
				builder.append(text);
			}
			// Drops the text through this closing tag so the next tag pair is searched only after
			// it.
			xml[i] = xml[i].substring(endIndex2+tagEnd.length());
		}
	}
}
