package com.brinera.calcmgr.common;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * The Class MBeans Utils to get Attributes and invoke methods.
 * 
 */
public final class MBeansUtils {

	/**
	 * Instantiates a new MBeans utils.
	 */
	private MBeansUtils() {

	}

	/**
	 * Gets the attribute.
	 * 
	 * @param name
	 *            the name
	 * @param attributeName
	 *            the attribute name
	 * @return the attribute text
	 */
	public static String getAttributeText(String name, String attributeName) {
		// Any failure (a malformed name, an unregistered MBean, a missing attribute or a denied
		// access) yields null, and the caller cannot tell which one occurred.
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName(name);
			// String.valueOf turns a null attribute value into the text "null". That differs from
			// the null returned on failure.
			return String.valueOf(mbs.getAttribute(objectName, attributeName));
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Gets the attribute.
	 * 
	 * @param name
	 *            the name
	 * @param attributeName
	 *            the attribute name
	 * @return the attribute
	 */
	public static Object getAttribute(String name, String attributeName) {
		try {
			Object object = null;
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName(name);
			object = mbs.getAttribute(objectName, attributeName);
			return object;
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Gets the composite value.
	 * 
	 * @param data
	 *            the data
	 * @param key
	 *            the key
	 * @return the composite data value
	 */
	public static Object getCompositeDataValue(CompositeData data, String key) {
		// CompositeData.get throws for a null, empty or unknown key. Nothing here catches that,
		// unlike the lookups above.
		return data.get(key);
	}

	/**
	 * Gets the composite value string.
	 * 
	 * @param data
	 *            the data
	 * @param key
	 *            the key
	 * @return the composite data value string
	 */
	public static String getCompositeDataValueString(CompositeData data, String key) {
		return String.valueOf(data.get(key));
	}

	/**
	 * Gets the composite data.
	 * 
	 * @param name
	 *            the name
	 * @param attributeName
	 *            the attribute name
	 * @return the composite data
	 */
	public static CompositeData[] getCompositeData(String name, String attributeName) {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName(name);
			return getCompositeData(mbs, objectName, attributeName);

		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Gets the composite data.
	 * 
	 * @param mbs
	 *            the MB server
	 * @param objectName
	 *            the object name
	 * @param attributeName
	 *            the attribute name
	 * @return the composite data
	 */
	public static CompositeData[] getCompositeData(MBeanServer mbs, ObjectName objectName, String attributeName) {
		try {
			// Normalises the attribute's shape. An array is returned as is, a single CompositeData
			// is wrapped in a one-element array, and any other value, including null, gives an
			// empty array. Null is returned only on failure.
			Object object = mbs.getAttribute(objectName, attributeName);
			if (object instanceof CompositeData[])
				return (CompositeData[]) object;

			if (object instanceof CompositeData)
				return new CompositeData[] { (CompositeData) object };

			return new CompositeData[0];
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Invoke method on mbeans.
	 * 
	 * @param name
	 *            the name
	 * @param opName
	 *            the op name
	 * @param params
	 *            the params
	 * @param signatures
	 *            the signatures
	 * @return the object
	 */
	public static Object invokeMethod(String name, String opName, Object[] params, String[] signatures) {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName(name);
			// params and signatures pair up by position, and each signature is a fully qualified
			// type name. A void operation and a failure both return null.
			return mbs.invoke(objectName, opName, params, signatures);
		} catch (Throwable t) {
			return null;
		}
	}
}
