/*
 * Deploys selected objects of an application, or builds deploy XML for the whole application or
 * for selected objects, reporting through a status monitor. The XML methods are generic: the
 * caller passes an output of type T and gets back a value of that same type.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.metadata.IApplication;

public abstract interface IPartialDeployer
{
  public abstract void deploy(CalcMgrSession session, IApplication application, String[] objectNames, int[] objectIDs, int[] objectTypes, IStatusMonitor monitor)
    throws Exception;
  
  public abstract <T> T getApplicationDeployXML(CalcMgrSession session, IApplication application, IStatusMonitor monitor, T output)
    throws Exception;
  
  public abstract <T> T getDeployObjectXML(CalcMgrSession session, IApplication application, String[] objectNames, int[] objectIDs, int[] objectTypes, IStatusMonitor monitor, T output)
    throws Exception;
  
  /**
   * This overload takes a product type, an application name and raw objects instead of an
   * IApplication, plus a deployAll flag.
   */
  public abstract <T> T getDeployObjectXML(CalcMgrSession session, int productType, String applicationName, Object[] objects, boolean deployAll, IStatusMonitor monitor, T output)
    throws Exception;
}
