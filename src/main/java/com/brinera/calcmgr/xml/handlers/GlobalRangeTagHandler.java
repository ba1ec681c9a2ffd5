/*
 * Builds a Slice for a global range element, either by collecting dimension children into a new
 * slice or by taking a whole slice child. Every start tag goes to the base class by tag id.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Slice;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GlobalRangeTagHandler extends XmlDefaultHandler {

	protected Slice slice = null;

	public GlobalRangeTagHandler() {
		// global range tag
		super(61);
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		super.startTagElement(localName, tagid, attributes);
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 36: // dimension
			DimensionTagHandler handler = (DimensionTagHandler) getHandler();
			// The slice is created at the first dimension, so getSlice stays null if no dimension
			// or slice child appeared.
			if (slice == null) {
				slice = new Slice();
			}
			slice.addDimension(handler.getDimension());
			break;
		case 23: // slice
			SliceTagHandler h = (SliceTagHandler) getHandler();
			// A slice child replaces the current slice, so earlier dimensions are dropped and
			// later ones are added to the replacement.
			slice = h.getSlice();
			break;
		default:
			super.endTagElement(tagid);
			break;
		}

	}

	public Slice getSlice() {
		return this.slice;
	}

	public void dispose() {
		slice = null;
		super.dispose();
	}

}
