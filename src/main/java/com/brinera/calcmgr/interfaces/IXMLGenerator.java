/*
 * Implemented by objects that write themselves out as an element of a given DOM document.
 */
package com.brinera.calcmgr.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract interface IXMLGenerator
{
  public abstract Element generateXML(Document document)
    throws Exception;
}
