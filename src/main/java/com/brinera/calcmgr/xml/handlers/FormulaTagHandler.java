/*
 * Builds a FormulaBean from a formula element. When an expression, destination or log info child
 * starts, a sub-handler is registered with setHandler. When that child ends, the code reads the
 * sub-handler's result back through getHandler() and stores it on the bean. Every other tag goes
 * to the base class by tag id. Source and destination can also come from attributes; because a
 * child element is read at its end tag, it overwrites the attribute value set at the start.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.FormulaBean;
import com.brinera.calcmgr.expressions.Destination;
import com.brinera.calcmgr.expressions.Expression;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FormulaTagHandler extends XmlDefaultHandler {

	/**
	 * Bean that every setter writes into; dispose sets it to null and resetHandler creates a fresh
	 * one only in that case.
	 */
	FormulaBean bean = null;

	public FormulaTagHandler() {
		this(BeanFactory.createFormualaBean());
	}

	public FormulaTagHandler(FormulaBean bean) {
		// formula tag
		super(4);
		this.bean = bean;
	}

	public FormulaBean getBean() {
		return this.bean;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 49: // expression
		case 54: // destination
		case 47: // log info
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
		case 49: // expression
			// The cast requires the registered sub-handler to be an ExpressionTagHandler; a null
			// handler leaves the source as it was.
			ExpressionTagHandler h1 = (ExpressionTagHandler) getHandler();
			if (h1 != null) {
				Expression exp = h1.getExpressionObject().trim();
				// A trimmed-empty expression is stored as null, so a blank expression element also
				// clears a source set from the source attribute.
				if (!exp.isEmpty()) {
					bean.setSource(exp);
				} else {
					bean.setSource(null);
				}
			}
			break;
		case 54: // destination
			DestinationTagHandler h2 = (DestinationTagHandler) getHandler();
			if (h2 != null) {
				Destination destination = h2.getDestination().trim();
				// Same rule as the expression: a blank destination after trimming becomes null and
				// clears any attribute value.
				if (!destination.isEmpty()) {
					bean.setDestination(destination);
				} else {
					bean.setDestination(null);
				}
			}
			break;
		case 47: // log info
			LogInfoTagHandler h3 = (LogInfoTagHandler) getHandler();
			if (h3 != null) {
				bean.setLogInfo(h3.getLogInfo());
			}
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
		// Attribute values are stored as raw strings and only when present; a missing attribute
		// keeps the current value.
		String text = attributes.getValue("source");
		if (text != null) {
			bean.setSource(text);
		}
		text = attributes.getValue("destination");
		if (text != null) {
			bean.setDestination(text);
		}
	}

	protected void resetHandler() {
		// A bean passed to the constructor is kept across resets; a new one is made only after
		// dispose has cleared it.
		if (bean == null) {
			bean = BeanFactory.createFormualaBean();
		}
		super.resetHandler();
	}

	public void dispose() {
		bean = null;
		super.dispose();
	}

}
