/*
 * Builds a MemberBlockComponentBean from a member block element. Each statement child that yields
 * an object is appended in document order. Variable children get a sub-handler, but their end tags
 * fall through to the base class. The block's own end tag sets the object size, and product type
 * comes from the attributes.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.MemberBlockComponentBean;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MemberBlockTagHandler extends XmlDefaultHandler {

	MemberBlockComponentBean bean;

	public MemberBlockTagHandler() {
		this(BeanFactory.createMemberBlockComponentBean());
	}

	public MemberBlockTagHandler(MemberBlockComponentBean bean) {
		// member block tag
		super(74);
		this.bean = bean;
	}

	public MemberBlockComponentBean getBean() {
		return bean;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 40: // statement
		case 52: // variable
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
		case 40: // statement
			handler = super.getHandler();
			StatementTagHandler h3 = (StatementTagHandler) handler;
			// A statement with no object is skipped, so it adds no child.
			if (h3.getObject() != null) {
				bean.addChild(h3.getObject());
			}
			break;
		case 74: // member block
			// Runs after every statement child has closed, so the size counts all added children.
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
		XmlUtil.setProductType(bean, attributes);
	}

	public void dispose() {
		bean = null;
		super.dispose();
	}

}
