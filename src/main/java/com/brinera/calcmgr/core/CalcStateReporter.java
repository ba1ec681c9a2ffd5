/*
 * Collects diagnostic text about the running calculation manager. It either reads a State
 * attribute from a management bean on the platform MBean server, or calls getCurrentState on each
 * entry of the report list.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.RWArrayList;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class CalcStateReporter {
	
	private static RWArrayList<Object> reportList = new RWArrayList<>();
	
    public static String getReport() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer(); 
            // The bean name is fixed; if the lookup or the attribute read fails, the error is
            // logged and an empty string is returned.
            ObjectName mxbeanName = new ObjectName("com.oracle.calcmgr:type=CalcState");
            String text = (String) mbs.getAttribute(mxbeanName,"State");
            return text;
        } catch (Throwable t) { 
        	GenericLogger.logStackTrace(t);
        	return "";
        }
    }
	
	public static String getState() {
		StringBuilder builder = new StringBuilder();
		Class<?>[] parameterTypes = new Class<?>[1];
		parameterTypes[0] = Object.class;
		Object[] args = new Object[1];
		args[0] = builder;
		Object[] objects = reportList.toArray();
		for (Object o : objects) {
			// Entries that are Class objects are invoked statically with a null target, and other
			// entries on the instance. Each entry needs a public getCurrentState(Object), which
			// receives the shared builder. A failing entry prints its stack trace, and the
			// remaining entries still run.
			if (o instanceof Class<?>) {
				Class<?> cl = (Class<?>) o;
				try {
					Method m = cl.getMethod("getCurrentState", parameterTypes);
					m.invoke(null, args);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} else {
				try {
					Class<?> cl = o.getClass();
					Method m = cl.getMethod("getCurrentState", parameterTypes);
					m.invoke(o, args);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return builder.toString();
	}

}
