package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Expression;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XMLHandler responsible for handling EXPRESSION tag
 * 
 *
 */
public class ExpressionTagHandler extends XmlDefaultHandler {

    /**
     * Holds whichever child result closed last: the result of a binary, unary or source child.
     */
    private Object expression = null;
    private int seq = -1;
    private String user_input = null;
    
    /**
     * constructs a new instance of this class
     */
    public ExpressionTagHandler() {
        super(49);
    }
    
   /**
    * returns the expression object at the end of this tag
    * the default is that if this xml does not contain a valid expression
    * It defaults to Expression object
    * @return expression
    */
    public Object getExpression() {
    	// With no child expression, an empty Expression is created and cached, so later calls
    	// return the same instance.
    	if(expression == null)
    		expression = new Expression();
		// Only an Expression receives the user input, and it is overwritten even with null. Other
		// results are returned without it.
		if(expression instanceof Expression){
			((Expression)expression).setUserInput(user_input);
		}
    	return expression;
    }
    
    /**
     * returns the value of <USER_INPUT> tag, if found
     * 
     * @return string
     */
    public String getUserInput() {
    	return user_input;
    }
	

	/**
	 * Similar to getExpression, but returns an object of type Expression
	 */
	public Expression getExpressionObject() {
    	if(expression == null)
    		expression = new Expression();

    	// Unlike getExpression, an existing user input on the Expression is kept and only a null
    	// is filled in.
    	if(expression instanceof Expression) {
			Expression exp = (Expression)expression;
			if (exp.getUserInput() == null)
    			exp.setUserInput(user_input);
			return (Expression)expression;
		} else if (expression != null) {
			// A non-Expression result is wrapped in a new Expression on every call, so repeated
			// calls return different objects.
			Expression exp = new Expression(expression);
			exp.setUserInput(user_input);
			return exp;
		} else
			return null;
	}
	
	/**
	 * Gets the sequence number for this expression
	 */
	public int getSeq() {
		return seq;
	}

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        switch (tagid) {
            case 1:
            case 2:
            case 6:
            case 41:
                setHandler(localName, attributes);
                break;
                
            default:
                super.startTagElement(localName, tagid, attributes);
        }
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#endTagElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endTagElement(String uri, String localName, String qName) throws SAXException {
    	int tagid = getTagID(localName);
        switch (tagid) {
            // Binary, unary and source children each replace expression, so the last one closed
            // wins.
            case 1:
            {
                BiopTagHandler h = (BiopTagHandler)getHandler();
				expression = h.getExpression();
			}
                break;
                
            case 2:
			{
                UnopTagHandler unop = (UnopTagHandler)getHandler();
                expression = unop.getExpression();
			}
                break;
                
            case 6:
            {
                SourceTagHandler source = (SourceTagHandler)getHandler();
                expression = source.getSource();
                break;
            }
                
            // User input is kept apart from the expression and attached only when the expression
            // is read.
            case 41:
            {
                UserInputTagHandler input = (UserInputTagHandler)getHandler();
                user_input = input.getValue();
                break;
            }
            default:
                super.endTagElement(tagid);
        }
    }

	public void setAttributes(Attributes attributes) {
		// Only the sequence number is taken from this tag's attributes.
		seq = getSeq(attributes);
	}
	
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#resetHandler()
     */
    protected void resetHandler() {
    	// All three fields are cleared so nothing leaks into the next EXPRESSION element; dispose
    	// leaves seq as it is.
    	user_input = null;
        expression = null;
		seq = -1;
        super.resetHandler();
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
     */
    public void dispose() {
    	user_input = null;
        expression = null;
        super.dispose();
    }
}
