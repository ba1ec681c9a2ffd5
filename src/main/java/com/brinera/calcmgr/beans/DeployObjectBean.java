/*
 * Holds the identity of one deployable rule or ruleset: product, application, plan type or calc
 * type, object ID and object type, plus optional body text, deploy time and source location. The
 * two createBean factories build it from a reference or a CoreBean. Both return null for objects
 * that are both a rule and HFM, and for anything that is neither a rule nor a ruleset. generateXML
 * writes the bean as a "deployobject" element. equals and compareTo compare case-insensitively on
 * product, application, plan type, calc type, object type and ID, while sort orders by object type
 * descending, then by name.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.PrintBeanJSON;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleSetReference;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeployObjectBean implements Cloneable, Serializable, IXMLGenerator
{
  static final long serialVersionUID = 4740245066422779661L;
  /**
   * Shared zero-length array; having no elements, it can be handed to any caller.
   */
  public static final DeployObjectBean[] EMPTY_ARRAY = new DeployObjectBean[0];
  public int             productId;
  public String          appName;
  public String          planType;     // not used for HFM
  public String          calcType;     // valid only for HFM
  public String          name;
  /**
   * Both identity numbers stay at -1 unless a constructor or setter supplies them.
   */
  public int             objectID      = -1;
  public int             objectType    = -1;
  public Timestamp       deployTime    = null;
  public String          body          = null;
  
  /**
   * When null, getSourceApplication falls back to appName; generateXML writes this field only when
   * it is set and differs from appName.
   */
  public String          sourceApplication;
  /**
   * When null, getSourcePlanType falls back to planType; generateXML writes this field only when
   * it is set and differs from planType.
   */
  public String          sourcePlanType;
  
  public DeployObjectBean()
  {
  }
  
  public DeployObjectBean(int objId, int objType)
  {
    this.objectID = objId;
    this.objectType = objType;
  }
  
  /** Returns the product name */
  public String getProductName()
  {
    return Product.getProductName(productId);
  }
  
  /** Sets the product type */
  public void setProductType(int type)
  {
    this.productId = type;
  }
  
  /** Returns the application name */
  public String getApplicationName()
  {
    return appName;
  }
  
  /** Sets the application name */
  public void setApplicationName(String applicationName)
  {
    this.appName = applicationName;
  }
  
  public String getCalcType()
  {
    return calcType;
  }
  
  public void setCalcType(String calcType)
  {
    this.calcType = calcType;
  }
  
  /** Returns the object ID */
  public int getObjectID()
  {
    return objectID;
  }
  
  /** Sets the object ID */
  public void setObjectID(int objectID)
  {
    this.objectID = objectID;
  }
  
  /** Returns the object type */
  public int getObjectType()
  {
    return objectType;
  }
  
  /** Sets the object type */
  public void setObjectType(int objectType)
  {
    this.objectType = objectType;
  }
  
  /** Returns the plan type */
  public String getPlanType()
  {
    return planType;
  }
  
  /** Sets the plan type */
  public void setPlanType(String planType)
  {
    this.planType = planType;
  }
  
  /** Returns the object name, or an empty string if none is set */
  public String getName()
  {
    // Substituting "" keeps generateXML, getScopeName and the name comparator free of null; a bean
    // without a name sorts as the empty string.
    if (name == null)
    {
      return "";
    }
    return name;
  }
  
  /** Sets the object name */
  public void setName(String name)
  {
    this.name = name;
  }

  /** {@inheritDoc} */
  public Element generateXML(Document document) throws Exception
  {
    GenericLogger.entering();
    try
    {
      Element node = XmlUtil.createNode(document, null, "deployobject");

      XmlUtil.setAttribute(node, "product", productId);
      XmlUtil.setAttribute(node, "application", appName);
      
      // HFM objects carry calctype in place of plantype; other products write plantype only when
      // it is non-empty.
      if (Product.isHFM(productId))
      {
        XmlUtil.setAttribute(node, "calctype", calcType);
      }
      else if (!Util.isEmpty(planType))
      {
        XmlUtil.setAttribute(node, "plantype", planType);
      }

      XmlUtil.setAttribute(node, "obj_id", getObjectID());
      XmlUtil.setAttribute(node, "obj_type", getObjectType());
      XmlUtil.setAttribute(node, "name", getName());
      
      // The property is skipped when the source matches the target ignoring case: appName "Plan1"
      // with source "PLAN1" adds nothing, but source "Plan2" adds source_application.
      if (!Util.isEmpty(sourceApplication) && !sourceApplication.equalsIgnoreCase(appName))
      {
        XmlUtil.createPropertyNode(node, "source_application", sourceApplication);
      }
      // Compared against the raw planType field: if planType is null, equalsIgnoreCase returns
      // false and any non-empty source plan type is written.
      if (!Util.isEmpty(sourcePlanType) && !sourcePlanType.equalsIgnoreCase(planType))
      {
        XmlUtil.createPropertyNode(node, "source_plan_type", sourcePlanType);
      }

      return node;
    }
    finally
    {
      GenericLogger.exiting();
    }
  }

  @Override
  public int hashCode()
  {
    int result = 0;
    result = result * 31 + productId;
    // Upper- then lower-casing folds case the same way compareTo's ignore-case checks do, so beans
    // that compare equal hash alike. appName must be non-null here.
    result = result * 31 + appName.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
    // A null plan type adds nothing to the hash. calcType, name and the source fields never
    // contribute.
    result = planType!=null ? (result * 31 + planType.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode()) : result;
    result = result * 31 + objectID;
    result = result * 31 + objectType;
    return result;
  }
  
  /**
   * Ordering is product ID, then application, plan type, calc type, object type, then object ID.
   * Any object that is not a DeployObjectBean sorts first with -1, and both appName values must be
   * non-null.
   */
  public int compareTo(Object o)
  {
    if (o == this)
    {
      return 0;
    }
    
    if (!(o instanceof DeployObjectBean))
    {
      return -1;
    }
    
    DeployObjectBean b = (DeployObjectBean)o;
    
    if (b.productId != this.productId)
    {
      // Example: this productId 2 against 5 gives -3, so this bean sorts first.
      return this.productId-b.productId;
    }
    
    if (!b.appName.equalsIgnoreCase(this.appName))
    {
      return this.appName.compareToIgnoreCase(b.appName);
    }
    
    // A null plan type sorts before a set one: -1 when only this side is null, 1 when only the
    // other side is null. Two nulls fall through to calc type.
    if (b.planType!=null)
    {
      if (this.planType==null)
      {
        return -1;
      }
      if (!b.planType.equalsIgnoreCase(this.planType))
      {
        return this.planType.compareToIgnoreCase(b.planType);
      }
    }
    else if (this.planType!=null)
    {
      return 1;
    }
    
    // Calc type follows the same null-first rule as plan type.
    if (b.calcType!=null)
    {
      if (this.calcType==null)
      {
        return -1;
      }
      if (!b.calcType.equalsIgnoreCase(this.calcType))
      {
        return this.calcType.compareToIgnoreCase(b.calcType);
      }
    }
    else if (this.calcType!=null)
    {
      return 1;
    }
    
    // Object type is compared before object ID, so for the same application and plan type all
    // beans of one type group together.
    if (b.objectType != this.objectType)
    {
      return this.objectType-b.objectType;
    }
    
    if (b.objectID != this.objectID)
    {
      return this.objectID-b.objectID;
    }
    
    return 0;
  }
  
  @Override
  public boolean equals(Object o)
  {
    // Equality follows compareTo, so name, body, deployTime and the source fields are ignored, and
    // names are matched without regard to case.
    return compareTo(o)==0;
  }

  public String getBody()
  {
    return body;
  }

  public byte[] getBodyBytes()
  {
    if (body != null)
    {
      try
      {
        // A null body, or any failure while encoding, yields an empty array rather than null.
        String utf8 = "UTF-8";
        return body.getBytes(utf8);
      }
      catch (Throwable t)
      {
      }
    }
    return new byte[0];
  }

  public void setBody(String body)
  {
    this.body = body;
  }

  public int getProductId()
  {
    return productId;
  }

  public void setProductId(int productId)
  {
    this.productId = productId;
  }

  public Timestamp getDeployTime()
  {
    return deployTime;
  }

  public void setDeployTime(Timestamp deployTime)
  {
    this.deployTime = deployTime;
  }

  public String getSourceApplication()
  {
    if (sourceApplication != null)
    {
      return sourceApplication;
    }
    // With no explicit source, the bean is treated as launched from its own application.
    return getApplicationName();
  }

  public void setSourceApplication(String sourceApplication)
  {
    this.sourceApplication = sourceApplication;
  }

  public String getSourcePlanType()
  {
    if (sourcePlanType != null)
    {
      return sourcePlanType;
    }
    // With no explicit source plan type, the bean's own plan type is returned, which may itself be
    // null.
    return getPlanType();
  }

  public void setSourcePlanType(String sourcePlanType)
  {
    this.sourcePlanType = sourcePlanType;
  }
  
  static public DeployObjectBean [] sort(DeployObjectBean [] beans)
  {
    // Sorts the given array in place and returns the same instance.
    Arrays.sort(beans, new DeployObjectBeanComparator());
    return beans;
  }
  
  static public class DeployObjectBeanComparator implements Comparator<DeployObjectBean>
  {
    public int compare(DeployObjectBean o1, DeployObjectBean o2)
    {
      // Example: o1 type 5, o2 type 13 gives 8, so o2 sorts first. Ties fall to a case-sensitive
      // name comparison.
      int cmp = o2.getObjectType() - o1.getObjectType(); // descending object type, then by name
      if (cmp == 0)
      {
        return o1.getName().compareTo(o2.getName());
      }
      return cmp;
    }
  }

  @Override
  public String toString()
  {
    StringBuilder buf = StringBufferCache.getBuffer();
    try
    {
      // Getter names that PrintBeanJSON reads to build the JSON text.
      final String PROPERTIES = "getProductName,getApplicationName,getPlanType,getName,getObjectID,getObjectType,getSourceApplication,getSourcePlanType";
      PrintBeanJSON.debugBean(buf, this, PROPERTIES, true);
      return buf.toString();
    }
    finally
    {
      // The pooled buffer is returned in finally, after its contents have been copied into the
      // result string.
      StringBufferCache.releaseBuffer(buf);
    }
  }

  public String getScopeName()
  {
    String loc = getApplicationName();
    String pType = getPlanType();
    String name = getName();
    if (!Util.isEmpty(pType))
    {
      // The name is repeated when a plan type exists: "App1", "Plan1", "RULE" gives
      // "App1.Plan1.RULE.RULE". Without a plan type the result is "App1.RULE".
      return loc+"."+pType+"."+name+"."+name;
    }
    else
    {
      return loc+"."+name;
    }
  }

  @Override
  public Object clone()
  {
    DeployObjectBean clone = CloneObject.cloneObject(this, true);
    return clone;
  }
  
  public static DeployObjectBean createBean(IReference reference)
  {
    // Only HFM rules are dropped here; HFM rulesets and non-HFM rules continue to the next check.
    if (reference.isRule() && reference.isHFM())
    {
      // skip hfm rules
      return null;
    }
    
    if (!reference.isRule() && !reference.isRuleSet())
    {
      // only support rules & rulesets
      return null;
    }
    
    DeployObjectBean depBean = new DeployObjectBean();
    depBean.setObjectID(reference.getId());
    depBean.setObjectType(reference.getObjectType());
    depBean.setProductType(reference.getProductType());
    // The name is upper-cased with the default locale.
    depBean.setName(reference.getName().toUpperCase());
    depBean.setApplicationName(reference.getApplication());
    // This is a default; the launch location from a rule or ruleset reference overwrites it below.
    depBean.setSourceApplication(reference.getApplication());
    if (reference.isHFM())
    {
      depBean.setCalcType(reference.getCalcType());
    }
    else
    {
      depBean.setPlanType(reference.getPlanType());
      // This default is replaced by the launch plan type when the reference is a rule reference.
      depBean.setSourcePlanType(reference.getPlanType());

      if (reference instanceof IRuleReference)
      {
        depBean.setSourcePlanType(((IRuleReference) reference).getLaunchPlanType());
      }
    }
    // The launch location override sits outside the HFM branch, so it applies to HFM rulesets as
    // well.
    if (reference instanceof IRuleReference)
    {
      depBean.setSourceApplication(((IRuleReference) reference).getLaunchLocation());
    }
    else if (reference instanceof IRuleSetReference)
    {
      depBean.setSourceApplication(((IRuleSetReference) reference).getLaunchLocation());
    }
    return depBean;
  }
  
  /**
   * Applies the same filter as the reference overload. Here the source application and plan type
   * always equal the bean's own location and plan type, because no launch values are read.
   */
  public static DeployObjectBean createBean(CoreBean bean)
  {
    if (bean.isRule() && bean.isHFM())
    {
      // skip hfm rules
      return null;
    }
    
    if (!bean.isRule() && !bean.isRuleSet())
    {
      // only support rules & rulesets
      return null;
    }
    
    DeployObjectBean depBean = new DeployObjectBean();
    depBean.setObjectID(bean.getId());
    depBean.setObjectType(bean.getObjectType());
    depBean.setProductType(bean.getProductID());
    depBean.setName(bean.getUpperName());
    depBean.setApplicationName(bean.getLocation());
    depBean.setSourceApplication(bean.getLocation());
    if (bean.isHFM())
    {
      depBean.setCalcType(bean.getCalcType());
    }
    else
    {
      depBean.setPlanType(bean.getPlanType());
      depBean.setSourcePlanType(bean.getPlanType());
    }
    return depBean;
  }

}
