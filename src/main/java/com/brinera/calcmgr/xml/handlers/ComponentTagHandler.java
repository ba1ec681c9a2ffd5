/*
 * Builds a ComponentBean for one component element. If none is passed in, setAttributes creates a
 * script or formula bean from the type attribute and copies basic attributes into it. Properties
 * then go into that bean. Nested ids 21 and 51 get children that receive the bean, and id 46
 * supplies a condition. The closing tag id 29 may replace that condition with one built from the
 * DTP fields. resetHandler clears the bean so that the next component gets a fresh one.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.expressions.Expression;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ComponentTagHandler extends XmlDefaultHandler {
	ComponentBean bean;

	public ComponentTagHandler()
	{
		super(29);
	}

	public ComponentTagHandler(ComponentBean bean)
	{
		super(29);
		this.bean = bean;
	}

	public ComponentBean getBean()
	{
		return bean;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 21:
			case 51:
				// These children get the bean itself and write into it directly, so their close
				// needs no handling here.
				super.setHandler(localName, attributes, bean);
				break;

			case 46:
				super.setHandler(localName, attributes);
				break;

			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException
	{
		int tagid = this.getTagID(localName);

		switch (tagid)
		{
			// This runs on the component's own closing tag, after its children, so a DTP condition
			// replaces any test condition set earlier.
			case 29:
				createDTPCondition(bean);
				break;

			case 46:
			{
				TestTagHandler h = (TestTagHandler) this.getHandler();
				// The test condition is kept only for formula or script beans; a null bean here
				// throws NullPointerException.
				if (bean.isFormula() || bean.isScript())
				{
					bean.setCondition(h.getCondition());
				}
				break;
			}

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	/**
	 * Builds the condition name eq value, for example name "Region" and value "East" give
	 * Expression(Region, eq, East); if DTP is unused or either part is null, the condition is left
	 * unchanged.
	 */
	public static void createDTPCondition(ComponentBean bean)
	{
		if (bean.isDTPUsed())
		{
			String dtpName = bean.getDTPName();
			String dtpValue = bean.getDTPValue();

			if (dtpName != null && bean.getDTPValue() != null)
			{
				Expression e1 = new Expression();
				e1.setUserInput(dtpName);

				Expression e2 = new Expression();
				e2.setUserInput(dtpValue);

				Expression e = new Expression(e1, "eq", e2);
				bean.setCondition(e);
			}
		}
	}

	protected void setProperty(String key, String value)
	{
		if (bean != null)
		{
			bean.setProperty(key, value);
		}
	}

	public void setAttributes(Attributes attributes)
	{
		// An injected bean is kept. A type other than "script" or "formula", or no type, leaves
		// bean null, and setProperty then ignores every property.
		if (bean == null)
		{
			String type = attributes.getValue("type");
			if (type != null)
			{
				if ("script".equals(type))
				{
					bean = BeanFactory.createScriptComponentBean();
					XmlUtil.getBasicProperties(bean, attributes);
				} else if ("formula".equals(type))
				{
					bean = BeanFactory.createFormualaComponentBean();
					XmlUtil.getBasicProperties(bean, attributes);
				}
			}
		}
	}

	protected void resetHandler()
	{
		// A null bean lets the next setAttributes create a new bean instead of filling the
		// previous one.
		bean = null;
		super.resetHandler();
	}

	public void dispose()
	{
		bean = null;
		super.dispose();
	}
}
