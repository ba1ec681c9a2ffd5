/*
 * Reads the condition of a TEST element from one of three sources. A value attribute stores a
 * plain String, and a nested EXPRESSION element stores the Expression built by its handler. If
 * neither left a value, the trimmed text of the TEST element becomes the user input of a new
 * Expression. getCondition therefore returns a String, an Expression or null, and callers must
 * tell these apart.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.expressions.Expression;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TestTagHandler extends XmlDefaultHandler
{
	/**
	 * Holds either a String or an Expression, so callers test it with instanceof before use.
	 */
	protected Object condition = null;

    public TestTagHandler() 
	{
        super(46); // TEST
    }
    
    public Object getCondition()
    {
    	return condition;
    }
    
    @Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) 
    {
        int tagid=getTagID(localName);
        switch(tagid) 
        {
            case 49: // EXPRESSION
            {
                setHandler(localName,attributes);            
                break;
            }
            default: 
                super.resetText();
                super.startTagElement(localName, tagid, attributes);
                break;           
        }
    }
    
    @Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException 
	{
        String text;
        
        int tagid=getTagID(localName);            
        switch (tagid) 
        {
        	// plain text content of the TEST tag is taken as user input
            case 46: // TEST
            {
                // This runs only when nothing else set the condition. Even empty text yields an
                // Expression here, one whose user input is empty.
                if (condition==null)
                {
                    text = super.getStringForNode().trim();
                    Expression exp = new Expression();
                    exp.setUserInput(text);
                    condition = exp;                    
                }
                break;
            }
            case 49: // EXPRESSION
            {
                ExpressionTagHandler h=(ExpressionTagHandler)getHandler();
                Expression exp=h.getExpressionObject();
                if (exp!=null) {
                	// An expression with no operands and no user input counts as absent. Setting
                	// condition to null here lets the closing TEST tag fall back to the element's
                	// own text.
                	if (exp.getOperand1()==null && exp.getOperand2()==null && Util.isEmpty(exp.getUserInput())) {
                		exp = null;
                	} 
                	if (exp != null) {
                		exp.trim();	
                	}
                }
                condition=exp;
                break;
            }
            default: 
                super.endTagElement(tagid);
                break;
        }        
    }
    
    @Override
	public void setAttributes(Attributes attributes) 
	{
        // A nested EXPRESSION that closes later replaces this String with its Expression.
        String text = attributes.getValue("value");
        if (text!=null)
        	condition = text;
    }
    
    @Override
	protected void resetHandler()
    {
    	// Clearing the condition matters because the closing TEST tag only reads text when
    	// condition is null.
    	condition = null;
        super.resetHandler();
    }
    
    @Override
    public void dispose()
    {
    	super.dispose();
    	condition = null;
    }
}
