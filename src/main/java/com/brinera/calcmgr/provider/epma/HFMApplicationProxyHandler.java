package com.brinera.calcmgr.provider.epma;

import com.brinera.calcmgr.metadata.IApplication;

import java.lang.reflect.InvocationHandler;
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
    return method.invoke(this.application, args);
  }
  

  private int getFunctionID(String name)
  {
    return 0;
  }
}
