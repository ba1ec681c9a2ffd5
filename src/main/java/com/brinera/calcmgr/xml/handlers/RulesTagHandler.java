/*
 * Collects the rule beans built from each rule element nested inside a rules element. A rule start
 * tag passes parsing to a child handler through setHandler. When the matching end tag arrives, the
 * bean from that RuleTagHandler is appended to list, so getRules returns rules in document order.
 * Any other tag goes to the base handler.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RulesTagHandler extends XmlDefaultHandler{
	/**
	 * Borrowed from ArrayListCache and handed back in dispose, after which it is null, so getRules
	 * must be called before dispose; the returned array is a separate copy.
	 */
	ArrayList<RuleBean> list=ArrayListCache.getArrayList();
	public RulesTagHandler () {
		super(66);	// rules
	}

	public RuleBean[] getRules() {
		return list.toArray(new RuleBean[list.size()]);
	}
	
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
    	case 20:	// rule
    		setHandler(localName,attributes);
    		break;
    	default:
    		super.startTagElement(localName, tagid, attributes);
    	}	
	}

	@SuppressWarnings("deprecation")
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
    	int tagid=getTagID(localName);

		switch (tagid) {
			case 20:	// rule
				RuleTagHandler h = (RuleTagHandler)getHandler();
				list.add(h.getBean());
				break;
			default:
				super.endTagElement(tagid);
		}
    }
	
	@Override
	public void dispose() {
		if (list!=null)
			ArrayListCache.releaseList(list);
		list=null;

		super.dispose();
	}

	
}
