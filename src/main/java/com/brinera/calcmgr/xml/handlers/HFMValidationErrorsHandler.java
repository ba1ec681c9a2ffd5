/*
 * Parses validation output into a ValidationBean of errors, warnings and members. A start tag for
 * an error, global error, warning or member creates the matching object in curObject. The closing
 * tag gives that object its text from getStringForNode, adds it to the bean and clears curObject.
 * One field holds the open object, so these elements must not nest inside each other. importXML
 * runs the parse with this handler; the getters then return the collected arrays.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ErrorBean;
import com.brinera.calcmgr.beans.ValidationBean;
import com.brinera.calcmgr.beans.WarningBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.expressions.Source;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML tag handler that collects HFM validation errors, warnings and members from xml.
 */
public class HFMValidationErrorsHandler extends XmlDefaultHandler {
	protected ValidationBean validateBean;
	/**
	 * The single error, warning or member open between its start and end tag; null otherwise.
	 */
	protected Object curObject;

	public HFMValidationErrorsHandler() {
		super(-1);
		validateBean = new ValidationBean();
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		// Errors and global errors both become ErrorBean, so the collected list does not tell them
		// apart.
		case 55: // error
		case 59: // global error
			curObject = getError(attributes);
			break;
		case 56: // warning
			curObject = getWarning(attributes);
			break;
		case 16: // member
			// A member with no dimension attribute gets an empty dimension name rather than null.
			String dim = attributes.getValue("dimension");
			if (dim == null) {
				dim = "";
			}
			curObject = new Dimension(dim);
			super.resetText();
			break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 55: // error
		// The cast assumes the matching start tag put an ErrorBean in curObject.
		case 59: // global error
			((ErrorBean) curObject).setMessage(getStringForNode());
			validateBean.addError((ErrorBean) curObject);
			curObject = null;
			break;
		case 56: // warning
			((WarningBean) curObject).setMessage(getStringForNode());
			validateBean.addWarning((WarningBean) curObject);
			curObject = null;
			break;
		case 16: // member
			// When curObject is null or holds an error or warning, the member end tag is ignored
			// instead of failing a cast.
			if (curObject instanceof Dimension) {
				((Dimension) curObject).addExpression(new Expression(new Source(getStringForNode())));
				validateBean.addMember((Dimension) curObject);
				curObject = null;
			}
			break;
		default:
			super.endTagElement(tagid);
			break;
		}
	}

	protected Object getError(Attributes attributes) {
		// Attribute lookup is case-sensitive, so "Id" and "Type" must be capitalized in the input
		// while "name" is lowercase.
		int id = super.getInteger(attributes, "Id");
		String name = attributes.getValue("name");
		String type = attributes.getValue("Type");
		return new ErrorBean(id, name, type);
	}

	private Object getWarning(Attributes attributes) {
		int id = super.getInteger(attributes, "Id");
		String name = attributes.getValue("name");
		String type = attributes.getValue("Type");
		return new WarningBean(id, name, type);
	}

	public ErrorBean[] getErros() {
		return validateBean.getErros();
	}

	public WarningBean[] getWarnings() {
		return validateBean.getWarnings();
	}

	public Dimension[] getMembers() {
		return validateBean.getMembers();
	}

	public void importXML(Object xml) throws Exception {
		// Empty input is not parsed, which leaves the bean with no errors, warnings or members.
		if (!Util.isObjectEmpty(xml)) {
			XmlUtil.parse(this, xml);
		}
	}

	public String toString() {
		return validateBean.toString();
	}

	public void dispose() {
		// Guarded so a second dispose does not touch the already cleared bean.
		if (validateBean != null) {
			validateBean.dispose();
			validateBean = null;
		}
		super.dispose();
	}

}
