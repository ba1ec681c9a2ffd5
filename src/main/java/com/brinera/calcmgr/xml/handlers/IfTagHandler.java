/*
 * Builds a ConditionComponentBean from an if element. Test, then and else children each go to a
 * sub-handler. On their end tags the code reads the condition and each branch's object list back
 * onto the bean. The if element's own end tag finishes the bean by setting its object size and
 * calling ComponentTagHandler.createDTPCondition. Children close before their parent, so both
 * branches and the condition are in place by then.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.ConditionComponentBean;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IfTagHandler extends XmlDefaultHandler {

	ConditionComponentBean bean;

	public IfTagHandler() {
		this(BeanFactory.createConditionalComponentBean());
	}

	public IfTagHandler(ConditionComponentBean bean) {
		// if tag
		super(26);
		this.bean = bean;
	}

	public ConditionComponentBean getBean() {
		return bean;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 46: // test
		case 9: // then
		case 10: // else
			setHandler(localName, attributes);
			break;
		default:
			super.startTagElement(localName, tagid, attributes);
			break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 10: // else
			XmlDefaultHandler handler = super.getHandler();
			// Unlike a plain cast, the instanceof test skips a null or differently typed handler,
			// leaving that branch unset.
			if (handler instanceof ElseTagHandler) {
				ElseTagHandler h = (ElseTagHandler) handler;
				bean.setElseObjects(h.getObjects());
			}
			break;
		case 9: // then
			handler = super.getHandler();
			if (handler instanceof ThenTagHandler) {
				ThenTagHandler h = (ThenTagHandler) handler;
				bean.setThenObjects(h.getObjects());
			}
			break;
		case 46: // test
			handler = super.getHandler();
			if (handler instanceof TestTagHandler) {
				TestTagHandler h = (TestTagHandler) handler;
				bean.setCondition(h.getCondition());
			}
			break;
		case 26: // if
			// Runs at the if element's own end tag, after all test, then and else children have
			// closed.
			bean.setObjectSize();
			ComponentTagHandler.createDTPCondition(bean);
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
		// Product type is read from the if element's attributes into the bean.
		XmlUtil.setProductType(bean, attributes);
	}

	public void dispose() {
		super.dispose();
		bean = null;
	}

}
