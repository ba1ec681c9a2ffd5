/*
 * Fills a Dimension from one element. setAttributes reads name, type, variable, seq and function.
 * Nested elements with tag ID 49 are parsed by an ExpressionTagHandler, and each expression is
 * appended when its element closes. setProperty stores only the comment. seq is kept on this
 * handler rather than on the Dimension. resetHandler sets seq back to -1 and recreates the
 * Dimension only if dispose had cleared it.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Dimension;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Class to handle the DIMENSION tag
 * 
 *
 */
public class DimensionTagHandler extends XmlDefaultHandler {
    public Dimension dimension;
    /**
     * -1 means no parseable seq attribute has been read since construction or the last reset.
     */
    public int seq = -1;

    /**
     * Creates a new instance of this class
     */
    public DimensionTagHandler() {
        this(new Dimension());
    }
    
    /**
     * Creates a new instance of this class
     * 
     * @param dimension The Dimension to be re-populated using this instance
     */
    public DimensionTagHandler(Dimension dimension) {
        super(36);
        this.dimension = dimension;
    }

    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#startTagElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        switch (tagid) {
            case 49:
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
        ExpressionTagHandler h;        
        switch (tagid) {
            case 49:
                h = (ExpressionTagHandler)getHandler();
                // Expressions are added in closing order; getExpressionObject wraps a
                // non-Expression result in a new Expression, so the added object is always an
                // Expression.
                dimension.addExpression(h.getExpressionObject());
                break;                    
            default:
			    super.endTagElement(tagid);
        }
    }

	/**
	 * @return Dimension
	 */
	public Dimension getDimension() {
		return dimension;
	}
	
	/* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setProperty(java.lang.String, java.lang.String)
     */
    public void setProperty(String key, String value) {
        int keyID = getPropertyID(key);
		
		// Only key ID 8 is used, for the comment; every other key is ignored.
		switch(keyID){
			case 8:
				dimension.setComment(value);
				break;
		}
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
     */
    public void setAttributes(Attributes attributes) {
    	String n = attributes.getValue("name");
        if (n != null && n.length() > 0) {
			// The two special names are matched in any case and stored in lower case, so "<INDEX>"
			// becomes "<index>". Other names are stored unchanged, and an absent or empty name
			// leaves the old one.
			if (n.equalsIgnoreCase("<index>"))
				n = "<index>";
			else if (n.equalsIgnoreCase("<data>"))
				n = "<data>";
					
            dimension.setName(n);
		}
			
        if ((n = attributes.getValue("type")) != null && n.length() > 0)
            dimension.setType(n);

        if ((n = attributes.getValue("variable")) != null && n.length() > 0)
    		dimension.setVariable(n);

		// A value that does not parse, such as "abc", is swallowed, and seq keeps its prior value.
		if ((n = attributes.getValue("seq")) != null && n.length() > 0) {
			try {
				seq = Integer.parseInt(n);
			} catch(Exception e) {
			}
		}
		
		if ((n = attributes.getValue("function")) != null && n.length() > 0)
		{
			// Maps the spellings IDESCANDANTS and DESCANDANTS, in any case, to IDESCENDANTS and
			// DESCENDANTS; any other function text is stored as given.
			if (("IDESCANDANTS").equalsIgnoreCase(n))
				n = "IDESCENDANTS";
			else if (("DESCANDANTS").equalsIgnoreCase(n))
				n = "DESCENDANTS";
			dimension.setFunction(n);
		}
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#resetHandler()
     */
    protected void resetHandler() {
		if (dimension == null)
			dimension = new Dimension();
			
		seq = -1;
		super.resetHandler();
    }
    
    /* (non-Javadoc)
     * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#dispose()
     */
    public void dispose() {
        dimension = null;
        super.dispose();
    }
}
