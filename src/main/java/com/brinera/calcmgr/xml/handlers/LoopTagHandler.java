/*
 * Builds a LoopComponentBean from a loop element. Test, variable and statement children each go to
 * a sub-handler. When a test child ends, its condition is set on the bean, and each statement
 * child with a non-null object is appended as a child. Variable end tags fall through to the base
 * class. The loop's own end tag sets the object size after all children are in.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.LoopComponentBean;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LoopTagHandler extends XmlDefaultHandler {

	LoopComponentBean bean;

	public LoopTagHandler() {
		this(BeanFactory.createLoopComponentBean());
	}

	public LoopTagHandler(LoopComponentBean bean) {
		// loop tag
		super(27);
		this.bean = bean;
	}

	public LoopComponentBean getBean() {
		return bean;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 46: // test
		case 52: // variable
		case 40: // statement
			setHandler(localName, attributes);
			break;
		default:
			super.startTagElement(localName, tagid, attributes);
			break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {

		XmlDefaultHandler handler;
		int tagid = getTagID(localName);
		switch (tagid) {
		case 46: // test
			handler = super.getHandler();
			// The cast requires the registered handler to be a TestTagHandler.
			TestTagHandler h1 = (TestTagHandler) handler;
			bean.setCondition(h1.getCondition());
			break;
		case 40: // statement
			handler = super.getHandler();
			StatementTagHandler h3 = (StatementTagHandler) handler;
			// A statement whose handler produced no object is skipped, so the child count can be
			// lower than the number of statement tags.
			if (h3.getObject() != null) {
				bean.addChild(h3.getObject());
			}
			break;
		case 27: // loop
			bean.setObjectSize();
			break;
		default:
			super.endTagElement(tagid);
			break;
		}
	}

	protected void setProperty(String key, String value) {
		bean.setProperty(key, value);
	}

	public void setAttributes(Attributes attributes) {
		// Loop type maps "metadata" to 0, "data" to 1 and "fixed" to 2; any other value, or none,
		// leaves the loop type unchanged.
		XmlUtil.setProductType(bean, attributes);
		String text = super.getType(attributes);
		if (text != null) {
			if (text.equals("metadata")) {
				bean.setLoopType(0);
			} else if (text.equals("data")) {
				bean.setLoopType(1);
			} else if (text.equals("fixed")) {
				bean.setLoopType(2);
			}
		}
	}

	public void dispose() {
		bean = null;
		super.dispose();
	}

}
