/*
 * Forwards every method call on a dynamic proxy to the wrapped IApplication through reflection;
 * getFunctionID always gives 0 and the switch has only a default branch, so no call is
 * intercepted.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.calcmgr.metadata.IApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HFMApplicationProxyHandler implements InvocationHandler
{
  private IApplication application = null;
  
  public HFMApplicationProxyHandler(IApplication application) {
    this.application = application;
  }
  
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    int functionID = getFunctionID(method.getName());
    switch (functionID)
    {
    default: 
      break;
    }
    try {
      return method.invoke(this.application, args);
    } catch (InvocationTargetException e) {
      // Rethrows the target's own exception, so proxy callers see it rather than the reflection
      // wrapper.
      throw e.getCause() != null ? e.getCause() : e;
    }
  }
  

  private int getFunctionID(String name)
  {
    return 0;
  }
}
