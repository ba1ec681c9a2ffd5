/*
 * Imports objects from an array of XML sources, reporting progress to a status monitor and
 * returning an import status.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.xml.XmlImportStatus;

public abstract interface XMLInterface
{
  /**
   * Named codes for the int mode argument of importXML.
   */
  public static final int OVER_WRITE_EXISTING = 1;
  public static final int SKIP_EXISTING = 2;
  public static final int ERROR_EXISTING = 3;
  
  public abstract XmlImportStatus importXML(IUserContext userContext, IApplicationService appService, Object[] sources, int mode, IStatusMonitor statusMonitor)
    throws Exception;
}
