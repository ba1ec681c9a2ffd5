/*
 * Builds a single-operand Expression from a UNOP element. The type attribute becomes the operator,
 * and the Expression returned by the nested EXPRESSION handler becomes operand 1. Operand 2 is
 * never set here.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Expression;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the <UNOP> tag
 */
public class UnopTagHandler extends XmlDefaultHandler
{
	Expression exp;
	
	public UnopTagHandler() 
	{
		this(new Expression());
	}
	
	public UnopTagHandler(Expression exp) 
    {
        super(1); // UNOP
        this.exp=exp;
    }
	
	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid=getTagID(localName);
			
		switch(tagid)
		{
			case 49: // EXPRESSION
				setHandler(localName,attributes);
			break;
			default:
				super.startTagElement(localName, tagid, attributes);
			break;
		}
	}
	
	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid=getTagID(localName);
	    
	    switch (tagid) 
	    {
	        case 49: // EXPRESSION
	        {
	            ExpressionTagHandler h=(ExpressionTagHandler)getHandler();
	            // If several EXPRESSION children appear, each one overwrites operand 1, so the
	            // last one closed is kept.
	            exp.setOperand1(h.getExpression());
	            break;
	        }
	        default: 
	            super.endTagElement(tagid);
	        break;
	    }
	}
	
	@Override
	public void setAttributes(Attributes attributes) {
	    // The type attribute is passed unchanged to setOperator, without checking that it names a
	    // unary operator.
	    exp.setOperator(this.getType(attributes));
	}
	
	/**
	 * @return the contents of the <UNOP> tag
	 */
	public Expression getExpression()
	{
	    return exp;
	}
	
	@Override
	public void dispose()
	{
		exp = null;
		super.dispose();
	}

}
