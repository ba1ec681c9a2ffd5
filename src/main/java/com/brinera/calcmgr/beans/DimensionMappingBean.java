/*
 * Wraps a dimension array and renders every dimension that is not excluded as a child of a single
 * DimensionMapping element. generateXML returns null when the array is null, or when no included
 * dimension yields a node. As a result, callers get an element only when it has at least one
 * child.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.metadata.IDimension;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DimensionMappingBean implements IXMLGenerator
{
  protected IDimension[]      dimensions = null;

  public DimensionMappingBean( IDimension[] dimensions )
  {
    setDimensions(dimensions);
  }
  
  public Element generateXML( final Document document)
  {
    if(dimensions == null)
    {
      return null;
    }
    
    Element mapNode = null;
    for(IDimension dimension : dimensions)
    {
      if(!dimension.isExcluded())
      {
        Element dimMapNode = dimension.generateXML(document);
        if(dimMapNode != null)
        {
          if(mapNode == null)
          {
            mapNode = document.createElement("DimensionMapping");
          }
          mapNode.appendChild(dimMapNode);
        }
      }
    }
    return mapNode;
  }
  
  public IDimension[] getDimensions()
  {
    return dimensions;
  }
  
  public void setDimensions(IDimension[] dimensions)
  {
    this.dimensions = dimensions;
  }
}
