/*
 * Parses VCR rule XML into a list of VCRule objects, using its own case-insensitive tag table
 * instead of the shared tag ids. Each Rule start tag creates a rule and makes it current. Anchor
 * and dim start tags then add attribute data to that rule, and the text of Anchor, dim and comment
 * elements is set on it when they close. Character data collects in one buffer, which is emptied
 * at every recognised end tag.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.VCRule;
import com.brinera.calcmgr.common.StringBufferCache;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VCRTagHandler extends XmlDefaultHandler {
	static final String baseTag = "VCR";
	static final String Rule_TAG = "Rule";
	static final String Anchor_TAG = "Anchor";
	static final String Dim_TAG = "dim";
	static final String comment_TAG = "comment";

	public static final String NAME_ATTR = "name";
	public static final String others_ATTR = "others";
	public static final String defines_ATTR = "defines";

	
	static final int baseTag_ID = 1;
	static final int Rule_TAG_ID = 2;
	static final int Anchor_TAG_ID = 3;
	static final int Dim_TAG_ID = 4;
	static final int comment_TAG_ID = 5;
	
	public static final int NAME_ATTR_ID = 6;
	public static final int others_ATTR_ID = 7;
	public static final int defines_ATTR_ID = 8;
	
	/**
	 * Keys are lower-cased, so lookups after toLowerCase match any letter case. The attribute
	 * names share this table, so an element named name maps to 6 and is ignored by both switches.
	 */
	static final HashMap<String, Integer> tagIds = new HashMap<String, Integer>();
	static {
		tagIds.put(baseTag.toLowerCase(), new Integer(baseTag_ID));
		tagIds.put(Rule_TAG.toLowerCase(), new Integer(Rule_TAG_ID));
		tagIds.put(Anchor_TAG.toLowerCase(), new Integer(Anchor_TAG_ID));
		tagIds.put(Dim_TAG.toLowerCase(), new Integer(Dim_TAG_ID));
		tagIds.put(comment_TAG.toLowerCase(), new Integer(comment_TAG_ID));
		
		tagIds.put(NAME_ATTR.toLowerCase(), new Integer(NAME_ATTR_ID));
		tagIds.put(others_ATTR.toLowerCase(), new Integer(others_ATTR_ID));
		tagIds.put(defines_ATTR.toLowerCase(), new Integer(defines_ATTR_ID));
	}

	private VCRule currRule;
	private ArrayList<VCRule> rules = new ArrayList<VCRule>();
	public ArrayList<VCRule> getRules() {
		return this.rules;
	}

	/**
	 * Zero-length chunks return early, so no buffer is taken from StringBufferCache until some
	 * text arrives.
	 */
	@Override
	public void handleCharacters(char[] ch, int start, int length) {
		if (length == 0) {
			return;
		}
		if (buf == null) {
			buf = StringBufferCache.getBuffer();
		}
		buf.append(ch, start, length);
	}
	@Override
	public void startTagElement
			(String uri, String localName,
					String qName, Attributes attributes) 
	{	
		// when localName is empty assign qName to localName
	   	if (localName == null || localName.isEmpty())
    		localName = qName;
    	// map the tag name to its id
    	Integer tagid = tagIds.get(localName.toLowerCase());
	    if (tagid == null)
	        return;
		
		Integer iTagId = tagid;
		switch (iTagId) {
			case baseTag_ID:
				// A new VCR element starts a fresh list, dropping any rules gathered from an
				// earlier one.
				rules = new ArrayList<VCRule>();
				break;
			case Rule_TAG_ID:
				// currRule stays set until the next Rule starts, so Anchor and dim elements apply
				// to the most recently opened rule.
				currRule = new VCRule(attributes);
				rules.add(currRule);
				break;
			case Anchor_TAG_ID:
				currRule.setAnchor(attributes);
				break;
			case Dim_TAG_ID:
				currRule.addDim(attributes);
				break;
			case comment_TAG_ID:
				break;
			default:
				break;
		}
	}
	@Override
	public void endTagElement
			(String uri, String localName, String qName) throws SAXException {

		// when localName is empty assign qName to localName
	   	if (localName == null || localName.isEmpty())
    		localName = qName;
    	// map the tag name to its id
    	Integer tagid = tagIds.get(localName.toLowerCase());
	    // Unknown end tags return before the buffer is emptied, so their text stays in it and
	    // joins the next recognised element's text.
	    if (tagid == null)
	        return;
	    // no character data has been collected yet when buf is null
	    String text = buf == null ? "" : buf.toString().trim();
		// The buffer holds everything since the last recognised end tag. For <Rule>
		// <Anchor>a</Anchor>, the buffer holds " a", and the Anchor select becomes "a" after
		// trimming. Rule and VCR end tags set nothing, but they still empty the buffer.
		switch (tagid) {
    		case Anchor_TAG_ID:
    			currRule.setAnchorSelect(text);
    			break;
    		case Dim_TAG_ID:
    			currRule.setDimSelect(text);
    			break;
    		case comment_TAG_ID:
    			currRule.setComment(text);
    			break;
    	}
    	if (buf != null)
    		buf.setLength(0);
	}

	@Override
	public void dispose() {
		// Clears the list before dropping it, so a list obtained earlier from getRules is emptied
		// as well.
		if(rules != null) {
			rules.clear();
		}
		rules = null;
	}

}
