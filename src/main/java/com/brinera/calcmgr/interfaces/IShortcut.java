/*
 * Wraps an IReference as a shortcut that can be written out as an XML element or as a JSON string.
 * Hashing, equality and text all come from the wrapped reference. The source application and
 * source plan type are stored as properties on that same reference, so the setters here change the
 * reference itself. getShortcuts builds shortcuts from a reference array and keeps only the rule
 * references.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IShortcut
  implements IXMLGenerator, IJSON
{
  public static final IShortcut[] EMPTY_ARRAY = new IShortcut[0];
  /**
   * Every getter dereferences this field, so it must be non-null before any method other than
   * setRef is called.
   */
  protected IReference ref = null;
  
  public IShortcut(IReference ref)
  {
    this.ref = ref;
  }
  
  public IReference getReference() { return this.ref; }
  
  public Element generateXML(Document doc)
    throws Exception
  {
    Element node = XmlUtil.createNode(doc, null, "shortcut");
    
    XmlUtil.setAttribute(node, "product", this.ref.getProductType());
    XmlUtil.setAttribute(node, "application", this.ref.getApplication());
    XmlUtil.setAttribute(node, "plantype", this.ref.getPlanType());
    XmlUtil.setAttribute(node, "obj_type", this.ref.getObjectType());
    XmlUtil.setAttribute(node, "obj_id", this.ref.getID());
    XmlUtil.setAttribute(node, "name", this.ref.getName());
    // These optional child nodes are written only for non-empty values, while toJSON always writes
    // both keys.
    if (!Util.isEmpty(getSourceApplication())) {
      XmlUtil.createPropertyNode(node, "source_application", getSourceApplication());
    }
    if (!Util.isEmpty(getSourcePlanType())) {
      XmlUtil.createPropertyNode(node, "source_plan_type", getSourcePlanType());
    }
    return node;
  }
  
  public int hashCode() {
    return this.ref.hashCode();
  }
  
  public boolean equals(Object obj) {
    return this.ref.equals(obj);
  }
  
  public String toString() {
    return this.ref.toString();
  }
  
  public void setSourceApplication(String sourceApp) {
    this.ref.setProperty("source_application", sourceApp);
  }
  
  public String getSourceApplication()
  {
    // Reads the source_application property and passes the reference's own application as the
    // default argument.
    return PropertyUtil.getProperty(this.ref, "source_application", this.ref.getApplication());
  }
  
  public void setSourcePlanType(String sourcePlanType)
  {
    this.ref.setProperty("source_plan_type", sourcePlanType);
  }
  
  public String getSourcePlanType()
  {
    return PropertyUtil.getProperty(this.ref, "source_plan_type", this.ref.getPlanType());
  }
  
  public static IShortcut[] getShortcuts(IReference[] references)
  {
    if (Util.isEmpty(references)) {
      return EMPTY_ARRAY;
    }
    // The list comes from a pool and is handed back in the finally block. toArray copies its
    // elements into a new array before that release, so the returned array does not depend on the
    // pooled list.
    ArrayList<IShortcut> shortcuts = ArrayListCache.getArrayList();
    
    IShortcut shortcut = null;
    try {
      for (IReference reference : references) {
        // References that are not rule references are dropped, so the result can be shorter than
        // the input.
        if ((reference instanceof IRuleReference))
        {
          // A new rule reference is built from the input's id, name and product type. The source
          // properties set below are written on this new reference.
          IReference ref = 
            BeanFactory.createRuleReference(reference.getID(), 
            reference.getName(), 
            reference.getProductType());
          shortcut = new IShortcut(ref);
          ref.setProductType(reference.getProductType());
          ref.setApplication(reference.getApplication());
          ref.setPlanType(reference.getPlanType());
          ref.setName(reference.getName());
          shortcut.setSourceApplication(reference.getProperty("source_application"));
          shortcut.setSourcePlanType(reference.getProperty("source_plan_type"));
          
          shortcuts.add(shortcut);
        } }
      return shortcuts.toArray(new IShortcut[shortcuts.size()]);
    }
    finally {
      ArrayListCache.releaseList(shortcuts);
    }
  }
  
  public IReference getRef() {
    return this.ref;
  }
  
  public void setRef(IReference ref) {
    this.ref = ref;
  }
  
  public String getScopeName() {
    String loc = getRef().getApplication();
    String pType = getRef().getPlanType();
    String name = getRef().getName();
    if (pType.length() != 0) {
      return loc + "." + pType + "." + name + "." + name;
    }
    return loc + "." + name;
  }
  

  /**
   * Both source keys are always emitted, using the values the getters return. The string is taken
   * before dispose is called on the builder.
   */
  public String toJSON()
  {
    JSON json = new JSON();
    json.startObject();
    
    json.addKeyValue("product", this.ref.getProductType(), true);
    json.addKeyValue("application", this.ref.getApplication(), true);
    json.addKeyValue("plantype", this.ref.getPlanType(), true);
    json.addKeyValue("obj_type", this.ref.getObjectType(), true);
    json.addKeyValue("obj_id", this.ref.getID(), true);
    json.addKeyValue("name", this.ref.getName(), true);
    json.addKeyValue("source_application", getSourceApplication(), true);
    json.addKeyValue("source_plan_type", getSourcePlanType(), false);
    
    json.endObject();
    
    String returnJSON = json.toString();
    json.dispose();
    
    return returnJSON;
  }
}
