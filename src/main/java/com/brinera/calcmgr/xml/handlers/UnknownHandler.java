/*
 * Accepts a tag name but ignores it, keeping only inherited XmlDefaultHandler behaviour.
 */
package com.brinera.calcmgr.xml.handlers;

public class UnknownHandler extends XmlDefaultHandler
{
    public UnknownHandler(String tag) {
    }
    
}
