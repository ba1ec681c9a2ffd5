/*
 * Folder reference: every constructor sets object type 13 after the parent call, overriding any
 * type IReference set.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FolderBean;

public abstract class IFolderReference
  extends IReference
{
  private static final long serialVersionUID = -4612288769246178620L;
  
  public IFolderReference()
  {
    setObjectType(13);
  }
  
  /**
   * Passes an empty name to the two-argument parent constructor rather than using a one-argument
   * form.
   */
  public IFolderReference(int objectID)
  {
    super(objectID, "");
    setObjectType(13);
  }
  
  public IFolderReference(int objectID, String name)
  {
    super(objectID, name);
    setObjectType(13);
  }
  
  /**
   * Returns null here. getCoreBean delegates to it, so an override changes both results.
   */
  public FolderBean getFolderBean(IUserContext userContext)
  {
    return null;
  }
  
  public CoreBean getCoreBean(IUserContext userContext)
  {
    return getFolderBean(userContext);
  }
}
