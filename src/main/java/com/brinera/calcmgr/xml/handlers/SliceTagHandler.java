/*
 * Builds a Slice from dimension child elements. Each dimension child is parsed by its own handler,
 * and a non-null dimension from it is added to the slice in document order. Properties set on this
 * handler are stored on the slice. resetHandler readies a pooled instance for reuse by clearing
 * the slice or creating a new one.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Slice;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SliceTagHandler extends XmlDefaultHandler{
	protected Slice slice=null;
	
	public SliceTagHandler() {
		this(new Slice());
	}

	public SliceTagHandler(Slice slice) {
		super(23);	// slice
		this.slice=slice;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
    	case 36:	// dimension
    		setHandler(localName,attributes);
    		break;
    	default:
    		super.startTagElement(localName, tagid, attributes);
    	}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid=getTagID(localName);
		
		switch (tagid) {
			case 36:	// dimension
				DimensionTagHandler h = (DimensionTagHandler)getHandler();
				if (h.getDimension()!=null)
					slice.addDimension(h.getDimension());
				break;
			default:
				// The slice's own closing tag is consumed here rather than passed to the base
				// class; rootTag holds the tag ID this handler was opened for.
				if (rootTag == tagid) {
					break;
				}
				super.endTagElement(tagid);
		}
	}
	
	protected void setProperty(String key, String value) {
		slice.setProperty(key, value);
	}
	public Slice getSlice() {
		return slice;
	}
	/**
	 * After dispose, slice is null, so reuse creates a new Slice; otherwise the existing object is
	 * cleared and reused.
	 */
	protected void resetHandler() {
		if (slice==null)
			slice=new Slice();
		else slice.clear();
		super.resetHandler();
	}
	
	@Override
	public void dispose() {
		slice=null;
		super.dispose();
	}
	
}
