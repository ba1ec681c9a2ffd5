/*
 * Collects the usages of nested elements with tag 48 into one array ordered by each usage's
 * getOrder value. Each child element is handled by a VariableUsageHandler; when it closes, its
 * usage is wrapped in a TagItem keyed by that order, and when the enclosing tag 31 closes the
 * items are sorted with TagItem.sort and copied into usageList, which getUsages returns. Both
 * lists come from ArrayListCache and are handed back to it in dispose.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.VariableUsage;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VariableUsagesHandler extends XmlDefaultHandler {
	/**
	 * TagItem wrappers pairing each usage with its order key, filled as child elements close.
	 */
	ArrayList<TagItem> list = ArrayListCache.getArrayList();
	/**
	 * Sorted usages; this stays empty until the closing tag 31 has been processed.
	 */
	ArrayList<VariableUsage> usageList = ArrayListCache.getArrayList();

	// constructor
	public VariableUsagesHandler() {
		super(31);
	}

	@Override
	public void startTagElement(String path, String tagName,
			String qName, Attributes attrs) {
		int tagid = this.getTagID(tagName);
		switch (tagid) {
		case 48:
			this.setHandler(tagName, attrs);
			break;
		default:
			super.startTagElement(tagName, tagid, attrs);
		}
	}

	@Override
	public void endTagElement(String path, String tagName, String qName)
			throws SAXException {
		int tagid = this.getTagID(tagName);
		switch (tagid) {
		case 31:
			// collect the usages in their sorted order
			if (this.list.size() > 0) {
				TagItem[] item = TagItem.sort(this.list);
				for (int i = 0; i < item.length; i++) {
					usageList.add((VariableUsage) item[i].object);
				}
			}
			break;
		case 48:
			VariableUsageHandler h = (VariableUsageHandler) this.getHandler();
			VariableUsage usage = h.getUsage();
			if (usage != null) {
				// A null usage is skipped, so it never enters the sorted result.
				list.add(new TagItem(usage.getOrder(), usage));
			}
			break;
		default:
			super.endTagElement(tagid);
		}
	}

	// get variable usages list
	public VariableUsage[] getUsages() {
		return this.usageList.toArray(new VariableUsage[this.list.size()]);
	}

	@Override
	protected void resetHandler() {
		if (this.list == null) {
			this.list = ArrayListCache.getArrayList();
		} else {
			this.list.clear();
		}
		if (this.usageList == null) {
			this.usageList = ArrayListCache.getArrayList();
		} else {
			this.usageList.clear();
		}
		super.resetHandler();
	}

	@Override
	public void dispose() {
		if (this.list != null)
			ArrayListCache.releaseList(this.list);
		if (this.usageList != null)
			ArrayListCache.releaseList(this.usageList);
		this.list = null;
		this.usageList = null;
		super.dispose();
	}
}
