/*
 * Populates one Destination object. Child elements with tag IDs 23, 24, 41 and 52 are handed to
 * their own handlers when they open. When they close, the child's result is read back and stored
 * in the Destination, either as a value or as user input. Property pairs go straight to
 * Destination.setProperty.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Destination;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Handles the Destination tags
 * 
 *
 */
public class DestinationTagHandler extends XmlDefaultHandler {

    Destination dest;
    
    /**
     * Constructs a new instance of this class
     */
    public DestinationTagHandler() {
        this(new Destination());
    }
    
    /**
     * Constructs a new instance of this class
     * 
     * @param dest The destination to be used
     */
    public DestinationTagHandler(Destination dest) {
        super(54);
        this.dest = dest;
    }

    /** 
     * @return the destination being populated
     */
    public Destination getDestination() {
        return dest;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagID(localName);
        // Only these four IDs get a child handler; any other tag goes to the superclass.
        switch (tagid) {
            case 23:
            case 24:
            case 41:
            case 52:
				setHandler(localName, attributes);
                break;
    
            default:
                super.startTagElement(localName, tagid, attributes);
        }
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException {
        int tagid = getTagID(localName);
        switch (tagid) {
            // Each cast must match the handler created for that tag, else ClassCastException.
            // Slice, function and variable children all call setValue, so when several appear, the
            // one that closes last makes the last call.
            case 23:
            {
                SliceTagHandler slice = (SliceTagHandler)getHandler();
				dest.setValue(slice.getSlice());
            }				
				break;
				
            case 24:
            {
                FunctionTagHandler func = (FunctionTagHandler)getHandler();
                dest.setValue(func.getFunction());
            }
                break;
                
            case 52:
            {
                VariableTagHandler var = (VariableTagHandler)getHandler();
                dest.setValue(var.getVariable());
            }
                break;
                
            // User input goes through its own setter and does not touch the value set by the other
            // children.
            case 41:
            {
                UserInputTagHandler input = (UserInputTagHandler)getHandler();
                dest.setUserInput(input.getValue());
            }
                break;
				
            default:
                super.endTagElement(tagid);            
        }
    }
    
	protected void setProperty(String key, String value) {
		dest.setProperty(key, value);
	}
	
	protected void resetHandler() {
		// dispose nulls dest, so a reset after dispose creates a new empty Destination; a non-null
		// dest is kept, not cleared.
		if(dest == null)
			dest = new Destination();
		super.resetHandler();
	}

    public void dispose() {
		dest = null;
        super.dispose();
    }
}
