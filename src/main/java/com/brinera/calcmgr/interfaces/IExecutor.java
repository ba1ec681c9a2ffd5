package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.metadata.IApplication;

import java.util.Properties;

/**
 * Single entry point that runs one named object of a given object and product type in a session,
 * reporting through a monitor and message handler.
 */
public abstract interface IExecutor
{
  public abstract void execute(CalcMgrSession session, IApplication application, String objectName, int objectType, int productType, IStatusMonitor monitor, Properties properties, IMessageHandler messageHandler)
    throws Exception;
}
