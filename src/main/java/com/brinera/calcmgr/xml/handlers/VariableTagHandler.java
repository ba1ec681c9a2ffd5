/*
 * Builds one VariableBean from SAX parse events. Attributes and properties are copied onto the
 * bean by setAttributes and setProperty, element text becomes its value, and nested elements go to
 * child handlers whose results are read back through getHandler() when each one closes.
 * getVariable hands out the bean, dispose drops it, and resetHandler makes a new one only if it
 * was dropped.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VariableTagHandler extends XmlDefaultHandler {
	VariableBean variable;

	public VariableTagHandler() {
		this(null);
	}

	/**
	 * Anything that is not a VariableBean, null included, gets a fresh bean from BeanFactory, so
	 * the field is set once construction ends.
	 */
	public VariableTagHandler(Object object) {
		super(52);
		if (object instanceof VariableBean) {
			this.variable = (VariableBean) object;
		} else {
			this.variable = BeanFactory.createVariableBean();
		}
	}

	public VariableBean getVariable() {
		return this.variable;
	}

	@Override
	public void startTagElement(String path, String nodeName,
			String qName, Attributes attrs) {
		int tagid = this.getTagID(nodeName);
		switch (tagid) {
		// Clears buffered text so that getStringForNode at the matching end tag returns only this
		// element's text.
		case 43:
			super.resetText(); // reset text
			break;
		case 44:
		case 45:
		case 46:
		case 47:
			// Each of tags 44 to 47 goes to a child handler, and endTagElement casts getHandler()
			// to a specific class per tag, so what is set up here must match those casts.
			this.setHandler(nodeName, attrs);
			break;
		default:
			super.startTagElement(nodeName, tagid, attrs);
		}
	}

	@Override
	public void endTagElement(String path, String nodeName, String qName)
			throws SAXException {
		int tagid = this.getTagID(nodeName);
		switch (tagid) {
		case 43:
			String value = super.getStringForNode();
			this.variable.setValue(value);
			break;
		case 44:
			LimitsTagHandler handler = (LimitsTagHandler) super.getHandler();
			this.variable.setLimit(handler.getLimits());
			break;
		case 45:
			CellrefPromptsTagHandler handler1 = (CellrefPromptsTagHandler) this
					.getHandler();
			this.variable.setCellReference(handler1.getPrompt());
			break;
		case 46:
			TestTagHandler h = (TestTagHandler) this.getHandler();
			this.variable.setRange(h.getCondition());
			break;
		case 47:
			LogInfoTagHandler h1 = (LogInfoTagHandler) this.getHandler();
			// Log info is copied only when getHandler() returns a handler; a null leaves the
			// bean's log info unset.
			if (h1 != null)
				this.variable.setLogInfo(h1.getLogInfo());
			break;
		// Tag 52 is the ID this handler gives its superclass constructor; only HFM variables get
		// the rule-set scope fallback.
		case 52:
			// set var scope as the ruleset scope if default scope is empty
			if (this.variable.isHFM()) {
				if (Util.isEmpty(this.variable.getScope())) {
					this.variable.setRuleSetScope();
				}
			}
			break;
		default:
			super.endTagElement(tagid);
		}
	}

	@Override
	protected void setProperty(String propertyName, String value) {
		// IDs 19, 14 and 29 are parsed or filtered here, and every other name goes unchanged to
		// the bean; value must be non-null because its length is read first.
		int keyID = XmlDefaultHandler.getPropertyID(propertyName);
		switch (keyID) {
		case 19:
			if (value.length() > 0) {
				try {
					int ruleID = Integer.parseInt(value);
					// Only a positive integer is stored: "12" sets rule ID 12, while "0" or "abc"
					// leave the earlier rule ID in place, the parse error being swallowed.
					if (ruleID > 0) {
						this.variable.setRuleId(ruleID);
					}
				} catch (Exception e) {
				}
			}
			break;
		case 14:
			if (value.length() > 0) {
				this.variable.setRuleName(value);
			}
			break;
		case 29:
			if (value.length() > 0) {
				try {
					int compID = Integer.parseInt(value);
					if (compID > 0) {
						// Same rule as the rule ID: only a positive number is kept, stored as the
						// component ID at index 0.
						this.variable.setComponentId(0, compID);
					}
				} catch (Exception e) {
				}
			}
			break;
		default:
			this.variable.setProperty(propertyName, value);
			break;
		}
	}

	@Override
	public void setAttributes(Attributes attributes) {
		// set bean property from attributes
		String name = super.getName(attributes);
		this.variable.setName(name);
		this.variable.resetParent();

		// set id
		int id = super.getId(attributes);
		this.variable.setId(id);

		// value type
		name = super.getType(attributes);
		if (name != null) {
			this.variable.setValueType(name);
		}

		// usage
		name = attributes.getValue("usage");
		if (name != null) {
			this.variable.setVariableType(name);
		}

		// component
		name = attributes.getValue("component");
		if (name != null && name.length() > 0) {
			// Here a non-numeric value is not caught, so NumberFormatException leaves the method
			// with the later attributes unapplied, and zero or negative numbers are stored as
			// given.
			this.variable.setComponentId(0, Integer.parseInt(name));
		}

		// app
		name = attributes.getValue("app");
		if (name != null) {
			this.variable.setLocation(name);
		}

		// plantype
		name = attributes.getValue("plantype");
		if (name != null) {
			this.variable.setPlanType(name);
		}

		// rule id
		name = attributes.getValue("rule");
		if (name != null && name.length() > 0) {
			this.variable.setRuleId(Integer.parseInt(name));
		}

		// write the product type
		XmlUtil.setProductType(this.variable, attributes);

		// calc type
		name = attributes.getValue("calctype");
		if (name != null) {
			this.variable.setCalcType(name);
		}
	}

	@Override
	public void setObject(Object object) {
		// Objects of any other type are ignored and the current bean stays.
		if (object instanceof VariableBean) {
			this.variable = (VariableBean) object;
		}
	}

	@Override
	protected void resetHandler() {
		if (this.variable == null) {
			this.variable = BeanFactory.createVariableBean();
		}
		super.resetHandler();
	}

	@Override
	public void dispose() {
		// getVariable returns null from here until resetHandler runs.
		this.variable = null;
		super.dispose();
	}
}
