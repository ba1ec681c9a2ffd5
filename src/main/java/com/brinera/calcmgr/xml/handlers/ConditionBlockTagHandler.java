/*
 * Builds a ConditionFormulae from a condition block. Nested tag id 4 yields a formula, which is
 * added unless it is null or empty, and nested tag id 46 yields the block's condition. Properties
 * are set on the bean. The bean is passed in, set later through setObject, or created here, and
 * resetHandler creates one only when none exists.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ConditionFormulae;
import com.brinera.calcmgr.beans.FormulaBean;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConditionBlockTagHandler extends XmlDefaultHandler {
	protected ConditionFormulae bean = null;

	public ConditionBlockTagHandler()
	{
		this(null);
	}

	public ConditionBlockTagHandler(Object bean)
	{
		super(8);

		// Any argument that is not a ConditionFormulae, null included, gets a fresh bean, so bean
		// is non-null after construction.
		if (bean instanceof ConditionFormulae)
		{
			this.bean = (ConditionFormulae) bean;
		} else
		{
			this.bean = new ConditionFormulae();
		}
	}

	/**
	 * A XML start tag element is encountered
	 */
	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 4:
			case 46:
				setHandler(localName, attributes);
				break;

			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	/**
	 * A XML end tag element is encountered
	 */
	public void endTagElement(String uri, String localName, String qName) throws SAXException
	{
		int tagid = this.getTagID(localName);

		switch (tagid)
		{
			case 4:
			{
				XmlDefaultHandler handler = super.getHandler();
				// If the child is not the expected type, nothing is recorded; return and break end
				// alike here because nothing follows the switch.
				if (handler instanceof FormulaTagHandler)
				{
					FormulaBean formula = ((FormulaTagHandler) handler).getBean();
					if (formula != null && !formula.isEmptyFormula())
					{
						bean.addFormula(formula);
					}
					return;
				}
			}
			break;

			case 46:
			{
				XmlDefaultHandler handler = super.getHandler();
				if (handler instanceof TestTagHandler)
				{
					TestTagHandler h = (TestTagHandler) handler;
					bean.setCondition(h.getCondition());
					return;
				}
			}
			break;
			// The block's own closing tag is consumed here and not passed to the base handler.
			case 8:
				return;
			default:
				
				super.endTagElement(tagid);
				break;
		}
	}

	/**
	 * Configure condition block specific properties
	 */
	protected void setProperty(String key, String value)
	{
		bean.setProperty(key, value);
	}

	public ConditionFormulae getCondFormule()
	{
		return bean;
	}

	public void setObject(Object object)
	{
		// Any other object is ignored and the current bean is kept.
		if (object instanceof ConditionFormulae)
		{
			this.bean = (ConditionFormulae) object;
		}
	}

	/**
	 * Make sure a bean exists before resetting
	 */
	protected void resetHandler()
	{
		if (bean == null)
		{
			bean = new ConditionFormulae();
		}
		super.resetHandler();
	}

	public void dispose()
	{
		// The base cleanup runs before the bean reference is cleared.
		super.dispose();
		bean = null;
	}
}
