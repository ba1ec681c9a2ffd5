/*
 * Folder object of type 13 whose children are parsed from its XML body by FolderTagHandler and
 * written back as folderitem elements. The parent folder ID is kept as the string property
 * "parent", with -1 meaning none. resolveChildReferences remaps that ID before the base class
 * resolves the rest, and equals adds a parent-ID check to the base comparison.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.FolderTagHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a folder in the Repository view. The body of the folder describes the
 * children it contains.
 */
public class FolderBean extends CoreBean
{
  static final long serialVersionUID = 1390534812849644158L;

  public static final FolderBean[] EMPTY_ARRAY = new FolderBean[0];

  protected FolderBean()
  {
    // 13 is the folder object type
    setObjectType(13);
  }

  /**
   * Reads the child objects of the folder.
   */
  public void importXML(Object xml) throws Exception
  {
    // An empty body skips both parsing and the entry/exit logging.
    if (!Util.isObjectEmpty(xml))
    {
      GenericLogger.entering();

      try
      {
        FolderTagHandler handler = new FolderTagHandler(this);
        XmlUtil.parse(handler, xml);
        handler.dispose();
      }
      finally
      {
        GenericLogger.exiting();
      }
    }
  }

  /** {@inheritDoc} */
  public Element generateXML(Document document) throws Exception
  {
    Element node = XmlUtil.createNode(document, null, "folder");
    XmlUtil.createPropertiesNodes(this, node);

    // A folder with no children produces a node holding only its properties.
    Object[] children = getChildren();
    if (Util.isEmpty(children))
    {
      return node;
    }

    for (int i = 0; i < children.length; i++)
    {
      Object child = children[i];
      CoreBean bean = null;

      // The folderitem is appended before the type checks, so a child that is neither a CoreBean
      // nor an IReference still leaves an attribute-less item.
      Element e = XmlUtil.createNode(document, node, "folderitem");
      if (child instanceof CoreBean)
      {
        bean = (CoreBean) child;
        e.setAttribute("id", String.valueOf(bean.getId()));
        e.setAttribute("type", String.valueOf(bean.getObjectType()));
        e.setAttribute("name", bean.getName());
        e.setAttribute("product", String.valueOf(bean.getProductID()));
      }
      else if (child instanceof IReference)
      {
        IReference reference = (IReference) child;
        e.setAttribute("id", String.valueOf(reference.getID()));
        e.setAttribute("type", String.valueOf(reference.getObjectType()));
        e.setAttribute("name", reference.getName());
        e.setAttribute("product", String.valueOf(reference.getProductType()));
      }
    }

    return node;
  }

  /**
   * Reads the children from the folder body.
   */
  @Override
  protected void readChildren()
  {
    try
    {
      // Parsing errors are logged and not propagated, so a malformed body does not fail the
      // caller.
      importXML(getBody());
    }
    catch (Throwable t)
    {
      GenericLogger.getLogger().logStackTrace(t);
    }
  }

  /**
   * Returns the parent folder ID.
   */
  public int getParentFolderID()
  {
    try
    {
      // A missing or empty property gives -1. Non-numeric text raises NumberFormatException, which
      // the catch rethrows unchanged.
      String id = getProperty("parent");
      if (id != null && id.length() > 0)
      {
        return Integer.parseInt(id);
      }
      return -1;
    }
    catch (Throwable t)
    {
      throw t;
    }
  }

  /**
   * Sets the parent folder ID.
   */
  public void setParentFolderID(int parentId)
  {
    setProperty("parent", String.valueOf(parentId));
  }

  /** {@inheritDoc} */
  public void resolveChildReferences(IDResolver resolver) throws Exception
  {
    int parentId = getParentFolderID();
    if (parentId != -1)
    {
      // The parent is looked up as object type 13, so it maps to the new ID of a folder.
      parentId = resolver.getNewID(parentId, 13);
      setParentFolderID(parentId);
    }
    super.resolveChildReferences(resolver);
  }

  /** {@inheritDoc} */
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof FolderBean))
    {
      return false;
    }
    if (!super.equals(obj))
    {
      return false;
    }

    FolderBean bean = (FolderBean) obj;
    // Two folders that are equal in the base sense still differ if their parent IDs differ.
    return bean.getParentFolderID() == getParentFolderID();
  }

  /**
   * Removes the first child reference with the given object type and ID.
   */
  public boolean removeObjectReference(int objectType, int objectID)
  {
    // Only IReference children are matched. The loop returns after the first removal, so later
    // duplicates with the same type and ID stay.
    for (int i = 0; i < getChildCount(); i++)
    {
      Object o = getChild(i);
      if (o instanceof IReference)
      {
        IReference ref = (IReference) o;
        if (ref.getObjectType() == objectType && ref.getId() == objectID)
        {
          removeChild(i);
          return true;
        }
      }
    }
    return false;
  }
}
