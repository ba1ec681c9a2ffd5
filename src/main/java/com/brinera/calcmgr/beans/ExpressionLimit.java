package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An expression-based limit with an optional excluded value.
 */
public class ExpressionLimit implements java.io.Serializable, Cloneable
{
  static final long      serialVersionUID = 6466463995255906815L;
  /**
   * The actual expression.
   */
  private String value = "";

  /**
   * The excluded value.
   */
  private String excludeValue = "";

  /**
   * Sets the expression of the limit.
   */
  public void set(String value)
  {
    this.value = value;
  }

  public void exclude(String value)
  {
    this.excludeValue = value;
  }
  
  /**
   * Returns the expression portion of the limit.
   * 
   * @return The expression portion of the limit.
   */
  public String getValue()
  {
    return value;
  }
  
  public String getExcludedValue()
  {
    return excludeValue;
  }

  /**
   * The value element is always written. The exclude element is written only when the excluded
   * value is non-empty.
   */
  public Element generateXML(Document document) throws Exception
  {
    Element node = XmlUtil.createNode(document, null, "limits");

    XmlUtil.setAttribute(node, "type", "expression");

    XmlUtil.createPropertyNode(document, node, "value", value);
    if (!Util.isEmpty(excludeValue))
    {
      XmlUtil.createPropertyNode(document, node, "exclude", excludeValue);
    }
    
    return node;
  }

  @Override
  public String toString()
  {
    // A null expression prints as an empty string.
    if(value != null)
    {
      return value.toString();
    }
    else
    {
      return "";
    }
  }

  @Override
  public Object clone()
  {
    // The expression string is assigned again after cloning, so the copy always carries the same
    // value as the original.
    ExpressionLimit clone =  CloneObject.cloneObject(this, false);
    clone.value = value;
    return clone;
  }
}
