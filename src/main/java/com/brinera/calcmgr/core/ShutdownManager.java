package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.interfaces.IShutdown;

import java.util.ArrayList;

/**
 * This class allows us to track the different beans that need to be
 * destroyed when the application exits the JVM.
 * 
 */
public class ShutdownManager {
	
	private static ArrayList<IShutdown> list = new ArrayList<IShutdown>();
	
	private ShutdownManager() {

	}

 	public static void add(IShutdown object) {
 		synchronized (list) {
 			list.add(object);
 		}
 	}
 	/**
 	 * Tasks run in registration order under the lock, so add() blocks until they finish. A failing
 	 * task never stops the rest.
 	 */
 	public static void shutDown() {
 	    CalcManagerTraceMessages.trace(78);
 		synchronized (list) {
 			for (IShutdown shutDownTask : list) {
 				try {
 	 				shutDownTask.shutDown();
 				}catch (Throwable t) {
 					//do nothing
 				}
 			}
		}
	}
}
