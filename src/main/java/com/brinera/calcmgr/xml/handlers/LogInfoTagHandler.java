package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.LogInfoBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Tag Handler to import and export tag elements for log info.
 */
public class LogInfoTagHandler extends XmlDefaultHandler {

	LogInfoBean bean = null;

	public LogInfoTagHandler() {
		this(BeanFactory.createLogInfoBean());
	}

	public LogInfoTagHandler(LogInfoBean bean) {
		// log info tag
		super(47);
		this.bean = bean;
	}

	public LogInfoBean getLogInfo() {
		return this.bean;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		// These four children are plain text elements. Only the text buffer is reset at their
		// start, and their text is read at their end.
		case 11: // log condition
		case 13: // use variable
		case 14: // variable name
		case 12: // is std display
			super.resetText();
			break;
		default:
			super.startTagElement(localName, tagid, attributes);
			break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		// Each value is passed to the bean as the raw node string, and any conversion is left to
		// the bean.
		String text = null;
		switch (tagid) {
		case 11: // log condition
			text = super.getStringForNode();
			bean.setLogCondition(text);
			break;
		case 12: // is std display
			text = super.getStringForNode();
			bean.setIsStdDisplay(text);
			break;
		case 13: // use variable
			text = super.getStringForNode();
			bean.setUseVariable(text);
			break;
		case 14: // variable name
			text = super.getStringForNode();
			bean.setVariableName(text);
			break;
		default:
			super.endTagElement(tagid);
			break;
		}
	}

	protected void setProperty(String key, String value) {
		bean.setProperty(key, value);
	}

	public void dispose() {
		bean = null;
		super.dispose();
	}

}
