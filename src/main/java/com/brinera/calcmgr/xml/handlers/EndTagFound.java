package com.brinera.calcmgr.xml.handlers;

/**
 * Exception signalling that an end tag was found
 * 
 *
 */
public class EndTagFound extends RuntimeException {

    /**
     * Unchecked, so it can pass through SAX callbacks that declare only SAXException.
     */
    static final long serialVersionUID = -7484665401088855541L;
    String tag;
        
    /**
     * Constructs a new <code>EndTagFound</code> exception with the specified tag.
     * 
     * @param   tag   the end tag name.
     */
    public EndTagFound(String tag) {
        this.tag = tag;
    }
    
    /**
     * getter for the tag 
     * 
     * @return tag
     */
    public String getTag(){
        return tag;
    }    
}
