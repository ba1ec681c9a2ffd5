/*
 * Builds a binary Expression: the type attribute becomes the operator, and each nested tag id 49,
 * parsed by an ExpressionTagHandler, becomes operand 1 or operand 2.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Expression;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class BiopTagHandler extends XmlDefaultHandler {
	Expression exp;

	public BiopTagHandler()
	{
		this(new Expression());
	}

	public BiopTagHandler(Expression exp)
	{
		super(1);
		this.exp = exp;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes)
	{
		int tagid = getTagID(localName);

		switch (tagid)
		{
			case 49:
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
			case 49:
			{
				ExpressionTagHandler h = (ExpressionTagHandler) this.getHandler();
				int seq = h.getSeq();

				// A positive seq picks the slot: 2 goes to operand 2 and any other positive value
				// to operand 1. Zero or below falls back to order: the first fills operand 1 and
				// later ones overwrite operand 2. For example, three operands without seq end as
				// first, third.
				if (seq > 0)
				{
					if (h.getSeq() != 2)
					{
						exp.setOperand1(h.getExpression());
					} else
					{
						exp.setOperand2(h.getExpression());
					}

				} else
				{
					if (exp.getOperand1() == null)
					{
						exp.setOperand1(h.getExpression());
					} else
					{
						exp.setOperand2(h.getExpression());
					}
				}

				break;
			}

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	public void setAttributes(Attributes attributes)
	{
		// The operator text is taken unchanged from the type attribute.
		exp.setOperator(getType(attributes));
	}

	public Expression getExpression()
	{
		return exp;
	}

	public void dispose()
	{
		exp = null;
		super.dispose();
	}

}
