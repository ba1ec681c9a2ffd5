/*
 * Reads a limits element into one of four limit objects chosen by its type attribute.
 * setAttributes picks the kind and creates the object, and later setProperty calls route each key
 * and value into it by that kind. So setAttributes must run before any setProperty. With a missing
 * or unknown type, type stays 0, every property is ignored and getLimits returns null.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ExpressionLimit;
import com.brinera.calcmgr.beans.NumberLimit;
import com.brinera.calcmgr.beans.SmartListLimit;
import com.brinera.calcmgr.beans.StringListLimit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Tag Handler that reads a limits element into a number, string list, smart list or expression limit.
 */
public class LimitsTagHandler extends XmlDefaultHandler {
	private static final int MINMAX = 1;
	private static final int LIST = 2;
	private static final int SMARTLIST = 3;
	private static final int EXPRESSION = 4;
	/**
	 * 0 means no kind was chosen; the setProperty switch has no case for it, so properties are
	 * dropped.
	 */
	private int type = 0;
	private Object limits = null;

	public LimitsTagHandler() {
		// limits tag
		super(44);
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		super.startTagElement(localName, tagid, attributes);
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		super.endTagElement(tagid);
	}

	protected void setProperty(String key, String value) {

		switch (type) {
		case MINMAX:
			NumberLimit list = (NumberLimit) limits;
			// Number limits use property ids from the base class: id 9 sets min, id 10 sets max,
			// and any other key is dropped.
			int keyID = XmlDefaultHandler.getPropertyID(key);
			if (keyID == 9) { // min
				list.setMin(value);
			} else if (keyID == 10) { // max
				list.setMax(value);
			}
			break;
		case LIST:
			// Only the keys "value" and "exclude" are used; each value is passed to add, so
			// several value keys give several entries.
			if (key.equals("value")) {
				((StringListLimit) limits).add(value);
			} else if (key.equals("exclude")) {
				((StringListLimit) limits).exclude(value);
			}
			break;
		case SMARTLIST:
			SmartListLimit list2 = (SmartListLimit) limits;
			// Here id 11 sets the name and every other key, whatever it is, is added as an entry,
			// unlike the list case, which checks the key.
			keyID = XmlDefaultHandler.getPropertyID(key);
			if (keyID == 11) { // name
				list2.setName(value);
			} else {
				list2.add(value);
			}
			break;
		case EXPRESSION:
			// set is called once for each value key, and exclude for each exclude key; other keys
			// are ignored.
			if (key.equals("value")) {
				((ExpressionLimit) limits).set(value);
			} else if (key.equals("exclude")) {
				((ExpressionLimit) limits).exclude(value);
			}
			break;
		}

	}

	public void setAttributes(Attributes attributes) {
		// Matching is exact and case-sensitive: "MinMax" matches no kind and leaves type at 0.
		String type = getType(attributes);
		if (type != null) {
			if (type.equals("minmax")) {
				this.type = MINMAX;
				limits = new NumberLimit();
			} else if (type.equals("list")) {
				this.type = LIST;
				limits = new StringListLimit();
			} else if (type.equals("smartlist")) {
				this.type = SMARTLIST;
				limits = new SmartListLimit();
			} else if (type.equals("expression")) {
				this.type = EXPRESSION;
				limits = new ExpressionLimit();
			}
		}
	}

	public Object getLimits() {
		return limits;
	}

	protected void resetHandler() {
		// Returns to no kind, so a reused handler does not route properties into the previous
		// element's limits.
		type = 0;
		limits = null;
		super.resetHandler();
	}

	public void dispose() {
		limits = null;
		super.dispose();
	}

}
