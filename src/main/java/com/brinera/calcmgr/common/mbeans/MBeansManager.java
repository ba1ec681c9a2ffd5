/*
 * Tracks the beans it registers on the platform MBean server so that shutDown can remove them all.
 * Each name is BASE_TYPE_NAME plus an object type. registerMBean first removes any bean with that
 * name, then records the new name in registerdNames; unRegisterMBean drops the record again.
 * getState reads each tracked bean's State attribute and appends class-loading and memory figures
 * taken from the JVM's management beans.
 */
package com.brinera.calcmgr.common.mbeans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.core.ShutdownManager;
import com.brinera.calcmgr.interfaces.IShutdown;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class MBeansManager implements IShutdown
{
	/**
	 * Created when the class loads, and its constructor passes it to ShutdownManager.add. getState
	 * reads this field directly rather than going through getInstance.
	 */
	private static MBeansManager manager = new MBeansManager();
	/**
	 * Appending an object type completes the name: CalcConfig.MBEAN_NAME gives BASE_TYPE_NAME +
	 * "CalcConfig".
	 */
	public static final String BASE_TYPE_NAME = "com.oracle.calcmgr:type=";

	/**
	 * Holds full object-name strings, not object types; unRegisterMBean removes one matching
	 * entry.
	 */
	private ArrayList<String> registerdNames = new ArrayList<String>();

	private MBeansManager()
	{
		ShutdownManager.add(this);
	}

	public synchronized static MBeansManager getInstance()
	{
		// A fresh instance is created only when none exists yet
		if (manager == null)
			manager = new MBeansManager();
		return manager;
	}

	public static ObjectName getObjectName(String objectType)
	{
		try
		{
			String objectName = BASE_TYPE_NAME + objectType;
			ObjectName mbeanName = new ObjectName(objectName);
			return mbeanName;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	// By Default if the instance is already registered we will get exception
	public void registerMBean(String objectType, Object object)
	{

		try
		{

			// Removing any bean that already has this name lets a second registration replace the
			// first; if no bean has the name, nothing happens.
			unRegisterMBean(objectType);
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			String objectName = BASE_TYPE_NAME + objectType;
			ObjectName mbeanName = new ObjectName(objectName);
			mbs.registerMBean(object, mbeanName);
			registerdNames.add(objectName);
		}
		catch (InstanceAlreadyExistsException aex)
		{

		}
		catch (Throwable t)
		{
			GenericLogger.logStackTrace(t);
		}
	}

	public void unRegisterMBean(String objectType)
	{
		try
		{
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			String objectName = BASE_TYPE_NAME + objectType;
			ObjectName mbeanName = new ObjectName(objectName);
			mbs.unregisterMBean(mbeanName);
			// This runs only after a successful unregister; a name that was never registered lands
			// in the empty InstanceNotFoundException handler, and the list stays unchanged.
			registerdNames.remove(objectName);
		}
		catch (InstanceNotFoundException iex)
		{

		}
		catch (Throwable t)
		{
			GenericLogger.logStackTrace(t);
		}

	}

	public void shutDown()
	{
		try
		{
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// The loop sits inside one try, so a single failure ends it: later names stay
			// registered, the list is not cleared, and the Throwable is dropped without logging.
			for (String objectName : registerdNames)
			{
				ObjectName mbeanName = new ObjectName(objectName);
				mbs.unregisterMBean(mbeanName);
				GenericLogger.println("Unregistered MBean:" + objectName);
			}
			registerdNames.clear();

		}
		catch (Throwable t)
		{

		}
	}

	public String[] getRegisteredNames()
	{
		return registerdNames.toArray(new String[registerdNames.size()]);
	}

	public static String getState()
	{
		StringBuilder b = new StringBuilder();
		try
		{
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			Iterator<String> it = manager.registerdNames.iterator();
			while (it.hasNext())
			{
				String name = it.next();
				try
				{
					ObjectName mxbeanName = new ObjectName(name);
					// A bean with no String State attribute throws here and is skipped; the states
					// of the other beans are joined with no separator.
					b.append((String) mbs.getAttribute(mxbeanName, "State"));
				}
				catch (Throwable t)
				{
				}
			}

			ClassLoadingMXBean clb = ManagementFactory.getClassLoadingMXBean();
			b.append("\n\nClass Loader:\n\n");
			b.append(" LoadedClassCount: " + clb.getLoadedClassCount());
			b.append(" TotalLoadedClassCount: " + clb.getTotalLoadedClassCount());
			b.append(" UnloadedClassCount: " + clb.getUnloadedClassCount());

			MemoryMXBean mmx = ManagementFactory.getMemoryMXBean();
			b.append("\n\nMemory:\n\n");
			b.append(" Committed Heap: " + getMemory(mmx.getHeapMemoryUsage().getCommitted()));
			b
				.append(" Committed Non-Heap: "
													+ getMemory(mmx.getNonHeapMemoryUsage().getCommitted()));
			b.append(" Pending Final Count:" + mmx.getObjectPendingFinalizationCount());
		}
		catch (Throwable t)
		{
			GenericLogger.logStackTrace(t);
		}
		return b.toString();
	}

	public static String getMemory(long value)
	{
		if (value < 1024)
			return String.valueOf(value) + " Bytes";
		// Adding one whole unit before integer division gives value/1024 + 1: 1536 becomes
		// (1536+1024)/1024 = 2 KB, and exactly 3 MB becomes 4 MB.
		if (value < 1024 * 1024)
			return String.valueOf((value + 1024) / 1024) + " KB";
		else
			return String.valueOf((value + 1024 * 1024) / (1024 * 1024)) + " MB";
	}

}
