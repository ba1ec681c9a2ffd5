/*
 * Gathers the shortcut from each shortcut child of a shortcuts element, in document order. A child
 * whose handler produced no shortcut, such as one for a non-rule object type, is skipped. Other
 * tags go to the base handler.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.interfaces.IShortcut;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ShortcutsTagHandler extends XmlDefaultHandler {
	/**
	 * Borrowed from ArrayListCache and handed back in dispose, after which it is null, so
	 * getShortcuts must be called first; it returns a separate array copy.
	 */
	ArrayList<IShortcut> list = ArrayListCache.getArrayList();
	
	public ShortcutsTagHandler() {
		super(71);	// shortcuts
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 22:	// shortcut
			setHandler(localName,attributes);
    		break;
    	default:
    		super.startTagElement(localName, tagid, attributes);
    	}	
	}
	
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid=getTagID(localName);

		switch (tagid) {
			case 22:	// shortcut
				ShortcutTagHandler h = (ShortcutTagHandler)getHandler();
				if (h.getShortcut()!=null)
					list.add(h.getShortcut());
				break;
			default:
				super.endTagElement(tagid);
		}
	}
	
	public IShortcut[] getShortcuts() {
		return list.toArray(new IShortcut[list.size()]);
	}
	@Override
	public void dispose() {
		if (list!=null)
			ArrayListCache.releaseList(list);
		list=null;
	
		super.dispose();
	}

}
