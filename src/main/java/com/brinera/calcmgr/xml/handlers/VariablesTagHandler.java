/*
 * Gathers VariableBeans, one per nested element with tag 52, each built by a VariableTagHandler
 * set up in startTagElement and read back through getHandler() when that element closes;
 * getVariables returns them as an array in the order the elements closed.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VariablesTagHandler extends XmlDefaultHandler {
	/**
	 * Taken from ArrayListCache and returned to it in dispose, after which the field stays null
	 * because this class does not override resetHandler to restore it.
	 */
	ArrayList<VariableBean> list = ArrayListCache.getArrayList();

	public VariablesTagHandler() {
		super(42);
	}

	// get VariableBeans list
	public VariableBean[] getVariables() {
		return this.list.toArray(new VariableBean[this.list
				.size()]);
	}

	@Override
	public void startTagElement(String path, String tagName,
			String qName, Attributes attrs) {
		int tagid = this.getTagID(tagName);
		switch (tagid) {
		case 52:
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
		case 52:
			VariableTagHandler h = (VariableTagHandler) this.getHandler();
			this.list.add(h.getVariable());
			break;
		default:
			super.endTagElement(tagid);
		}
	}

	@Override
	public void dispose() {
		if (this.list != null)
			ArrayListCache.releaseList(this.list);
		this.list = null;
		super.dispose();
	}
}
