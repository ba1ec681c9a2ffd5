package com.brinera.calcmgr.common;

import java.awt.Dimension;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class creates a copy of the input object
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class CloneObject {

	// Values of these exact classes are assigned to the clone by reference. Lookup is by exact
	// class, so subclasses do not match.
	private static Map<Class<?>, Boolean> classMap = new HashMap<Class<?>, Boolean>();

	static {
		classMap.put(Boolean.class, Boolean.TRUE);
		classMap.put(Character.class, Boolean.TRUE);
		classMap.put(Byte.class, Boolean.TRUE);
		classMap.put(Short.class, Boolean.TRUE);
		classMap.put(Integer.class, Boolean.TRUE);
		classMap.put(Long.class, Boolean.TRUE);
		classMap.put(Float.class, Boolean.TRUE);
		classMap.put(Double.class, Boolean.TRUE);
		classMap.put(String.class, Boolean.TRUE);
		classMap.put(Timestamp.class, Boolean.TRUE);
	}

	/**
	 * Private constructor, instances not created.
	 */
	private CloneObject() {
	}

	/**
	 * This method creates a copy of the given object without copying
	 * public fields.
	 * 
	 * @param object
	 *            object to clone.
	 * @return Object the cloned object or null if error.
	 */
	public static <T> T cloneObject(T object) {
		return cloneObject(object, false);
	}

	/**
	 * This method creates a copy of the given object.
	 * 
	 * @param object
	 *            Object to clone.
	 * @param copyFields
	 *            Copies public fields also if set.
	 * @return Object the cloned object or null if error.
	 */
	public static <T> T cloneObject(T object, boolean copyFields) {
		try {
			// A no-argument constructor of any visibility is required; without one the result is
			// null. A null object throws NullPointerException, because that exception is not
			// caught.
			Constructor<?> constructor = object.getClass().getDeclaredConstructor();
			constructor.setAccessible(true);
			T o = (T) constructor.newInstance();

			// Check for Properties or ArrayList
			if (o instanceof Properties) {
				((Properties) o).putAll((Properties) object);
			}
			else if (o instanceof ArrayList) {
				// Only Properties and ArrayList contents are copied. Other collections keep only
				// what their constructor put in them.
				Util.cloneArrayList((ArrayList) object, (ArrayList) o);
			}

			if (copyFields) {
				// Get all the fields of requested object
				Field[] fields = o.getClass().getFields();

				// Set the fields after cloning complex objects
				if (fields != null) {
					for (Field field : fields) {
						int mod = field.getModifiers();
						// getFields returns public fields, inherited ones included. A value that
						// is not null, not a listed type, not Properties and not Dimension is left
						// as the constructor set it.
						if (!Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
							Object val = field.get(object);
							if (val == null || classMap.containsKey(val.getClass())) {
								field.set(o, val);
							}
							else if (val instanceof Properties) {
								field.set(o, Util.cloneProperties((Properties) val));
							}
							else if (val instanceof Dimension) {
								field.set(o, new Dimension((Dimension) val));
							}
						}
					}
				}
			}
			return o;
		}
		catch (InstantiationException ie) {
		}
		catch (IllegalAccessException iae) {
		}
		catch (ReflectiveOperationException e) {
		}
		// Any reflective failure returns null.
		return null;
	}
}
