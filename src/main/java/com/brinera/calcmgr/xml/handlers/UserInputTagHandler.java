package com.brinera.calcmgr.xml.handlers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the <USERINPUT> tag
 */
public class UserInputTagHandler extends XmlDefaultHandler
{
    private String value=null;
    
    public UserInputTagHandler() 
	{
        super(41); // USERINPUT
    }
    
    /**
     * Returns the contents of the tag
     */
    public String getValue() 
    {
        return value;
    }
    
    /**
     * Required by the xml parser to extract the contents of the tag
     */
    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) 
    {
        // Every start tag clears the collected text, so value holds only text gathered since the
        // most recent start tag.
        resetText();        
    }
    
    /**
     * Required by the xml parser to extract the contents of the tag.
     */
    @Override
    public void endTagElement(String uri, String localName, String qName) throws SAXException 
    {
        
        int tagid=getTagID(localName);
        
        switch (tagid) 
        {
            case 41: // USERINPUT
            {
                // Text is kept untrimmed. value stays null until the tag closes.
                value=super.getStringForNode();
                break;
            }
            default: 
                super.endTagElement(tagid);
            break;
        }
    }
    
    /**
     * Required by the xml parser to extract the contents of the attributes of the tag.
     */
    @Override
    public void setAttributes(Attributes attributes) {
        resetText();
    }

    
    @Override
	protected void resetHandler()
    {
        this.value=null;
        super.resetHandler();
    }
}
