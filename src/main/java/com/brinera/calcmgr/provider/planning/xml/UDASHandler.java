/*
 * Collects UDA definitions: tag ids 1014 and 1022 each start a fresh UDAHandler, and when that
 * element closes, its UDA is appended unless the child reports it as null.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.UDA;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * handler for UDAS definition
 */
@SuppressWarnings("nls")
public class UDASHandler extends PlanningXmlDefaultHandler {
	private ArrayList<UDA> udas = ArrayListCache.getArrayList();

	public UDASHandler() {
		super(1013);
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		// Any other start tag is ignored here, with no call to the base class.
		switch (tagid) {
			case 1014 :
			case 1022 :
				super.setHandler(localName, new UDAHandler(), attributes);
				break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException{
		int tagid = getTagsID(localName);
		switch (tagid) {
			case 1014 :
			case 1022 :
				UDAHandler handler = (UDAHandler)super.getHandler();
				if ( handler.getUDA() != null ) {
					udas.add(handler.getUDA());
				}
				break;
			default :
				super.endTagElement(tagid);
		}
	} 

	public UDA[] getUDAs() {
		// Copies into a new array sized to the list; call this before dispose, which sets udas to
		// null.
		return udas.toArray(new UDA[udas.size()]);
	}

	@Override
	public void dispose() {
		if ( udas != null ) {
			ArrayListCache.releaseList(udas);
			udas = null;
		}
		super.dispose();
	}
}
