/*
 * A string-list limit that carries an optional name and serializes as a smartlist limits element.
 * The element holds a name property when a name is set, then one value property per entry of the
 * inherited list, in order, each written through toString; clone keeps the name on the copy.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SmartListLimit extends StringListLimit
{
    static final long serialVersionUID = 2185404364716405149L;

    private String name;

    public SmartListLimit()
    {
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Example: name Regions with entries East and West gives a limits element of type smartlist
     * holding a name property Regions, then value properties East and West.
     */
    public Element generateXML(Document document) throws Exception
    {
        Element ele = XmlUtil.createNode(document, null, "limits");
        XmlUtil.setAttribute(ele, "type", "smartlist");
        if (name != null)
        {
        	XmlUtil.createPropertyNode(document, ele, "name", name);
        }

		for (int i=0; i < list.size(); i++)
			XmlUtil.createPropertyNode(document, ele, "value", list.get(i).toString());
		
		return ele;
    }

    public Object clone()
    {
        SmartListLimit smartList = (SmartListLimit)super.clone();
        smartList.setName(name);
        return smartList;
    }
}
