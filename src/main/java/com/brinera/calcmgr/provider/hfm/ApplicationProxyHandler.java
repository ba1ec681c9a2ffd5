package com.brinera.calcmgr.provider.hfm;

import com.brinera.calcmgr.metadata.IApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The java.lang.reflect.Proxy handler for an <code>IApplication</code> object
 */
public class ApplicationProxyHandler implements InvocationHandler {

	private IApplication application = null;

	/**
	 * Creates a handler with the given <code>IApplication</code> object
	 */
	public ApplicationProxyHandler(IApplication application) {
		this.application = application;
	}

	/**
	 * Intercepts the proxy method invocation
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		// getFunctionID always returns 0, so every call goes to the default branch and is
		// forwarded unchanged to the wrapped application.
		int functionID = getFunctionID(method.getName());

		switch (functionID) {
		default:
			try {
				return method.invoke(application, args);
			} catch (InvocationTargetException e) {
				// Rethrowing the cause lets callers of the proxy see the application's own
				// exception instead of the reflection wrapper.
				throw e.getCause();
			}
		}
	}

	private int getFunctionID(String name) {
		return 0;
	}
}
