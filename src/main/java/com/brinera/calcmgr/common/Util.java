package com.brinera.calcmgr.common;

import com.brinera.calcmgr.core.CalcMgrConstants;
import com.brinera.calcmgr.xml.XmlUtil;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Common static helpers: emptiness tests, null safe comparison, calc script
 * text (quotes, brackets, comments), arrays, cloning and reflection.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Util {

	public static final String[] EMPTY_STRINGS = new String[0];
	public static final Object[] EMPTY_OBJECTS = new Object[0];
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final int[] EMPTY_INTS = new int[0];

	private static final String DQUOTE = "\""; //$NON-NLS-1$
	private static final String DEFAULT_SEPARATOR = ", "; //$NON-NLS-1$
	private static final String OPEN_GROUPS = "([{"; //$NON-NLS-1$
	private static final String CLOSE_GROUPS = ")]}"; //$NON-NLS-1$

	// value types: primitives, their wrappers, String and Timestamp (as in CloneObject)
	private static final Set<Class<?>> primitiveClasses = new HashSet<Class<?>>(Arrays.asList(new Class<?>[] {
			Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
			Double.class, String.class, Timestamp.class }));

	/**
	 * Private constructor, instances not created.
	 */
	private Util() {
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// emptiness
	// //////////////////////////////////////////////////////////////////////////////////

	public static boolean isEmpty(String text) {
		return StringUtils.isEmpty(text);
	}

	public static boolean isEmpty(StringBuilder buf) {
		return buf == null || buf.length() == 0;
	}

	public static boolean isEmpty(Object[] array) {
		return ArrayUtils.isEmpty(array);
	}

	public static boolean isEmpty(int[] array) {
		return ArrayUtils.isEmpty(array);
	}

	public static boolean isEmpty(Collection<?> list) {
		return list == null || list.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	/**
	 * Tests a value of any type: null, an empty character sequence, an empty
	 * array, collection or map.
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		if (value instanceof Collection) {
			return ((Collection) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map) value).isEmpty();
		}
		return false;
	}

	/**
	 * Tests an operand (a String, an Expression, a Slice, ...): a String is
	 * empty when it has no characters (no non blank characters when
	 * <code>trim</code> is set), other objects answer through their own
	 * <code>isEmpty()</code> method when they have one.
	 */
	public static boolean isEmpty(Object value, boolean trim) {
		if (value instanceof String) {
			return trim ? isBlank((String) value) : isEmpty((String) value);
		}
		if (value == null || isEmpty(value)) {
			return true;
		}
		Method method = findMethod(value.getClass(), "isEmpty"); //$NON-NLS-1$
		if (method != null && method.getReturnType() == boolean.class) {
			return ((Boolean) invoke(method, value)).booleanValue();
		}
		return false;
	}

	public static boolean isBlank(String text) {
		return StringUtils.isBlank(text);
	}

	public static boolean isNotBlank(String text) {
		return StringUtils.isNotBlank(text);
	}

	/**
	 * Tests an input given as Object (String, stream, reader, bytes): true for
	 * null, an empty character sequence or an empty byte array.
	 */
	public static boolean isObjectEmpty(Object input) {
		if (input == null) {
			return true;
		}
		if (input instanceof CharSequence) {
			return ((CharSequence) input).length() == 0;
		}
		if (input instanceof byte[]) {
			return ((byte[]) input).length == 0;
		}
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// comparison
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Null safe string equality; null is equal to the empty string.
	 */
	public static boolean compare(String text1, String text2, boolean ignoreCase) {
		return compareTo(text1, text2, ignoreCase) == 0;
	}

	/**
	 * Null safe string ordering; null sorts as the empty string.
	 */
	public static int compareTo(String text1, String text2, boolean ignoreCase) {
		if (text1 == null) {
			text1 = ""; //$NON-NLS-1$
		}
		if (text2 == null) {
			text2 = ""; //$NON-NLS-1$
		}
		return ignoreCase ? text1.compareToIgnoreCase(text2) : text1.compareTo(text2);
	}

	/**
	 * Returns true when <code>sub</code> is found in <code>text</code> at
	 * <code>offset</code>.
	 */
	public static boolean subcompare(String text, int offset, String sub, boolean ignoreCase) {
		if (text == null || sub == null) {
			return false;
		}
		return text.regionMatches(ignoreCase, offset, sub, 0, sub.length());
	}

	public static boolean equals(Object o1, Object o2) {
		return ObjectUtils.equals(o1, o2);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// conversion and building
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Null safe toString: "" for null.
	 */
	public static String toString(Object value) {
		return ObjectUtils.toString(value);
	}

	public static String trim(String text) {
		return StringUtils.trim(text);
	}

	/**
	 * Trims a String, or an object through its own <code>trim()</code>
	 * method; other objects are returned as they are.
	 */
	public static Object trim(Object value) {
		if (value instanceof String) {
			return ((String) value).trim();
		}
		if (value != null) {
			Method method = findMethod(value.getClass(), "trim"); //$NON-NLS-1$
			if (method != null) {
				invoke(method, value);
			}
		}
		return value;
	}

	/**
	 * Appends text to a buffer, creating the buffer when null; the separator
	 * goes before the text when the buffer already holds text. Empty text is
	 * not appended.
	 */
	public static StringBuilder append(StringBuilder buf, CharSequence text, String separator) {
		if (text == null || text.length() == 0) {
			return buf;
		}
		if (buf == null) {
			buf = new StringBuilder();
		} else if (buf.length() > 0 && separator != null) {
			buf.append(separator);
		}
		buf.append(text);
		return buf;
	}

	/**
	 * Splits the text at any of the delimiter characters; the parts are
	 * trimmed and empty parts dropped.
	 */
	public static String[] split(String text, String delimiters) {
		if (isEmpty(text)) {
			return EMPTY_STRINGS;
		}
		StringTokenizer tokens = new StringTokenizer(text, delimiters);
		List<String> list = new ArrayList<String>();
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken().trim();
			if (token.length() > 0) {
				list.add(token);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public static String arryToString(Object[] array) {
		return arryToString(array, null);
	}

	/**
	 * Joins the elements of the array; a null separator means ", ".
	 */
	public static String arryToString(Object[] array, String separator) {
		if (isEmpty(array)) {
			return ""; //$NON-NLS-1$
		}
		return StringUtils.join(array, (separator == null) ? DEFAULT_SEPARATOR : separator);
	}

	public static String getStackTrace(Throwable t) {
		return ExceptionUtils.getStackTrace(t);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// calc script text
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Wraps the text in double quotes unless it is already quoted.
	 */
	public static String dQuoteString(String text) {
		if (text == null || isEnclosedIn(text, DQUOTE, DQUOTE)) {
			return text;
		}
		return DQUOTE + text + DQUOTE;
	}

	public static String removeDQuoteString(String text) {
		return removeDQuoteString(text, false);
	}

	/**
	 * Removes the surrounding double quotes, after trimming the text when
	 * <code>trim</code> is set.
	 */
	public static String removeDQuoteString(String text, boolean trim) {
		return removeEnclosedString(text, DQUOTE, DQUOTE, trim);
	}

	public static String[] removeDQuoteString(String[] texts, boolean trim) {
		if (texts == null) {
			return null;
		}
		String[] result = new String[texts.length];
		for (int i = 0; i < texts.length; i++) {
			result[i] = removeDQuoteString(texts[i], trim);
		}
		return result;
	}

	public static boolean isEnclosedIn(String text, String open, String close) {
		return text != null && text.length() >= open.length() + close.length() && text.startsWith(open)
				&& text.endsWith(close);
	}

	/**
	 * True when the whole text is inside one pair of parentheses, as in
	 * "(a AND b)" but not "(a) AND (b)".
	 */
	public static boolean isEnclosedInBrackets(String text) {
		if (text == null) {
			return false;
		}
		text = text.trim();
		if (!text.startsWith("(")) { //$NON-NLS-1$
			return false;
		}
		int depth = 0;
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (ch == '"') {
				i = text.indexOf('"', i + 1);
				if (i < 0) {
					return false;
				}
			} else if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
				if (depth == 0) {
					return i == len - 1;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the outer pair of parentheses when the whole text is enclosed in
	 * it; otherwise returns the text unchanged.
	 */
	public static String removeEnclosedInBrackets(String text) {
		if (!isEnclosedInBrackets(text)) {
			return text;
		}
		text = text.trim();
		return text.substring(1, text.length() - 1);
	}

	/**
	 * Removes a leading <code>open</code> and trailing <code>close</code>,
	 * after trimming the text when <code>trim</code> is set.
	 */
	public static String removeEnclosedString(String text, String open, String close, boolean trim) {
		if (text == null) {
			return null;
		}
		if (trim) {
			text = text.trim();
		}
		if (isEnclosedIn(text, open, close)) {
			return text.substring(open.length(), text.length() - close.length());
		}
		return text;
	}

	/**
	 * Returns the condition in parentheses, unless it is enclosed already.
	 */
	public static String paranthesisString(String text) {
		if (isEnclosedInBrackets(text)) {
			return text;
		}
		return "(" + text + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The comments of a script as points (x = start, y = end offset); VB
	 * comments for HFM, calc script comments for the other products.
	 */
	public static Point[] getComments(String script, int productId) {
		if (isEmpty(script)) {
			return new Point[0];
		}
		List<Point> list = new ArrayList<Point>();
		CommentsMatcher matcher = new CommentsMatcher(script, getCommentType(productId));
		while (matcher.find()) {
			list.add(new Point(matcher.start(), matcher.end()));
		}
		return list.toArray(new Point[list.size()]);
	}

	/**
	 * The script with its comments blanked out; line breaks and the offsets of
	 * the remaining text are kept.
	 */
	public static String removeComments(String script, int productId) {
		if (isEmpty(script)) {
			return script;
		}
		StringBuilder buf = new StringBuilder(script);
		CommentsMatcher matcher = new CommentsMatcher(script, getCommentType(productId));
		while (matcher.find()) {
			for (int i = matcher.start(); i < matcher.end(); i++) {
				char ch = buf.charAt(i);
				if (ch != '\r' && ch != '\n') {
					buf.setCharAt(i, ' ');
				}
			}
		}
		return buf.toString();
	}

	private static CommentsMatcher.CommentType getCommentType(int productId) {
		return (productId == CalcMgrConstants.PRODUCT_TYPE_HFM) ? CommentsMatcher.CommentType.VB
				: CommentsMatcher.CommentType.CALC;
	}

	/**
	 * Offsets of the brackets (), [], {} and quotes that have no partner,
	 * outside comments and quoted text, in script order; null when all match.
	 */
	public static int[] getUnmatchedGroups(String script) {
		if (isEmpty(script)) {
			return null;
		}
		String text = removeComments(script, CalcMgrConstants.PRODUCT_TYPE_Essbase);
		List<Integer> opens = new ArrayList<Integer>();
		List<Integer> unmatched = new ArrayList<Integer>();
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			if (ch == '"' || ch == '\'') {
				int end = text.indexOf(ch, i + 1);
				if (end < 0) {
					unmatched.add(Integer.valueOf(i));
					break;
				}
				i = end;
			} else if (OPEN_GROUPS.indexOf(ch) >= 0) {
				opens.add(Integer.valueOf(i));
			} else if (CLOSE_GROUPS.indexOf(ch) >= 0) {
				int last = opens.size() - 1;
				if (last >= 0 && OPEN_GROUPS.indexOf(text.charAt(opens.get(last).intValue())) == CLOSE_GROUPS.indexOf(ch)) {
					opens.remove(last);
				} else {
					unmatched.add(Integer.valueOf(i));
				}
			}
		}
		unmatched.addAll(opens);
		if (unmatched.isEmpty()) {
			return null;
		}
		int[] offsets = new int[unmatched.size()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = unmatched.get(i).intValue();
		}
		Arrays.sort(offsets);
		return offsets;
	}

	/**
	 * Describes the unmatched tokens, e.g. <code>( at 12, ] at 40</code>.
	 */
	public static String getUnmatchedGroupsString(String script, int[] offsets) {
		StringBuilder buf = null;
		if (offsets != null) {
			for (int offset : offsets) {
				buf = append(buf, script.charAt(offset) + " at " + offset, DEFAULT_SEPARATOR); //$NON-NLS-1$
			}
		}
		return toString(buf);
	}

	/**
	 * Scope name of an object: <code>location.name</code>, or
	 * <code>location.planType.name.caption</code> when there is a plan type
	 * (the caption defaults to the name).
	 */
	public static String getScopeName(int productType, String location, String planType, String name,
			String caption) {
		if (isEmpty(caption)) {
			caption = name;
		}
		if (!isEmpty(planType)) {
			return toString(location) + "." + planType + "." + name + "." + caption; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (!isEmpty(location)) {
			return location + "." + name; //$NON-NLS-1$
		}
		return name;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// XML
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Escapes the XML markup characters &amp;, &lt; and &gt; of element text.
	 */
	public static String normalize(String text) {
		return XmlUtil.escapeXMLString(text, false, false);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// arrays and lists
	// //////////////////////////////////////////////////////////////////////////////////

	public static String[] toStringArray(Object[] array) {
		if (array == null) {
			return EMPTY_STRINGS;
		}
		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = toString(array[i]);
		}
		return result;
	}

	public static String[] listToStringArray(List<?> list) {
		if (list == null) {
			return EMPTY_STRINGS;
		}
		return toStringArray(list.toArray());
	}

	/**
	 * The values of the map.
	 */
	public static String[] mapToStringArray(Map<String, String> map) {
		if (map == null) {
			return EMPTY_STRINGS;
		}
		return map.values().toArray(new String[map.size()]);
	}

	public static Object[] mapToArray(Map<?, ?> map, Object[] array) {
		return mapToArray(map, array, false);
	}

	/**
	 * The values (the keys when <code>keys</code> is set) of the map, in the
	 * given array when it is large enough.
	 */
	public static Object[] mapToArray(Map<?, ?> map, Object[] array, boolean keys) {
		if (map == null) {
			return array;
		}
		return keys ? map.keySet().toArray(array) : map.values().toArray(array);
	}

	public static <T> T[] toArray(Map<?, ? extends T> map, Class<T> cls) {
		T[] array = (T[]) Array.newInstance(cls, (map == null) ? 0 : map.size());
		return (map == null) ? array : map.values().toArray(array);
	}

	/**
	 * The elements of both arrays in one array of the first array's type;
	 * with <code>unique</code> set, elements of the second array that the
	 * first holds already are left out.
	 */
	public static Object[] merge(Object[] array1, Object[] array2, boolean unique) {
		if (!unique || isEmpty(array1) || isEmpty(array2)) {
			return add(array1, array2);
		}
		List<Object> list = new ArrayList<Object>(Arrays.asList(array1));
		for (Object o : array2) {
			if (!list.contains(o)) {
				list.add(o);
			}
		}
		return list.toArray((Object[]) Array.newInstance(array1.getClass().getComponentType(), list.size()));
	}

	/**
	 * The elements of both arrays in a new array of the first array's type (of
	 * the second array's type when the first is null).
	 */
	public static Object[] add(Object[] array1, Object[] array2) {
		return ArrayUtils.addAll(array1, array2);
	}

	public static boolean exists(int[] array, int value) {
		return ArrayUtils.contains(array, value);
	}

	/**
	 * The element of the array that equals the key, or null.
	 */
	public static Object findObject(Object[] array, Object key) {
		if (array != null) {
			for (Object o : array) {
				if (o != null && o.equals(key)) {
					return o;
				}
			}
		}
		return null;
	}

	public static <T> void addToList(List<? super T> list, T[] array) {
		if (array != null) {
			list.addAll(Arrays.asList(array));
		}
	}

	public static void addToList(List<Object> list, Collection<?> items) {
		if (items != null) {
			list.addAll(items);
		}
	}

	public static <T> void addToArrayList(ArrayList<? super T> list, T[] array) {
		if (array != null) {
			list.ensureCapacity(list.size() + array.length);
			list.addAll(Arrays.asList(array));
		}
	}

	/**
	 * Adds the elements of an array (or collection) given as an Object.
	 */
	public static void addArrayToList(List<Object> list, Object array) {
		addItemsToList(list, array);
	}

	/**
	 * Adds the elements of an array or collection one by one, any other
	 * object as one item; null adds nothing.
	 */
	public static void addItemsToList(List<Object> list, Object items) {
		if (items == null) {
			return;
		}
		if (items.getClass().isArray()) {
			int n = Array.getLength(items);
			for (int i = 0; i < n; i++) {
				list.add(Array.get(items, i));
			}
		} else if (items instanceof Collection) {
			list.addAll((Collection<?>) items);
		} else {
			list.add(items);
		}
	}

	/**
	 * Adds the object unless it is null or in the list already.
	 */
	public static void addObject(List<Object> list, Object o) {
		if (o != null && !list.contains(o)) {
			list.add(o);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// maps
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Puts each key into the map with itself as value, and returns the map.
	 */
	public static <K> Map<K, K> createMap(K[] keys, Map<K, K> map) {
		if (map == null) {
			map = new HashMap<K, K>();
		}
		if (keys != null) {
			for (K key : keys) {
				map.put(key, key);
			}
		}
		return map;
	}

	public static void copyMap(Map<?, ?> from, Map<?, ?> to) {
		if (from != null && to != null) {
			((Map) to).putAll(from);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// cloning
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Copy of a value: immutable values are returned as they are, arrays are
	 * copied element by element, other objects through their public
	 * <code>clone()</code> method; objects without one are returned as they
	 * are.
	 */
	public static Object cloneObject(Object o) {
		if (o == null || isImmutable(o)) {
			return o;
		}
		if (o instanceof Object[]) {
			return cloneArray((Object[]) o);
		}
		Class<?> cls = o.getClass();
		if (cls.isArray()) {
			int n = Array.getLength(o);
			Object copy = Array.newInstance(cls.getComponentType(), n);
			System.arraycopy(o, 0, copy, 0, n);
			return copy;
		}
		if (o instanceof Cloneable) {
			try {
				return invoke(cls.getMethod("clone"), o); //$NON-NLS-1$
			} catch (NoSuchMethodException e) {
			}
		}
		return o;
	}

	public static <T> T cloneTypedObject(T o) {
		return (T) cloneObject(o);
	}

	/**
	 * Copy of the array with the same component type; each element is copied
	 * with {@link #cloneObject(Object)}.
	 */
	public static Object[] cloneArray(Object[] array) {
		return cloneTypedArray(array);
	}

	public static <T> T[] cloneTypedArray(T[] array) {
		if (array == null) {
			return null;
		}
		T[] copy = array.clone();
		for (int i = 0; i < copy.length; i++) {
			copy[i] = (T) cloneObject(copy[i]);
		}
		return copy;
	}

	/**
	 * Copy of the list with a clone of each element, as cloneTypedArray copies an array: a bean's clone holds clones
	 * of its children (CoreBean.clone), which the ASO rules change on their own (CustomCalcBean).
	 */
	public static <T> ArrayList<T> cloneArrayList(ArrayList<T> list) {
		if (list == null) {
			return null;
		}
		ArrayList<T> copy = new ArrayList<T>(list.size());
		cloneArrayList(list, copy);
		return copy;
	}

	/**
	 * Adds a clone of each element of <code>src</code> to <code>dest</code>.
	 */
	public static void cloneArrayList(ArrayList src, ArrayList dest) {
		if (src != null && dest != null) {
			for (Object element : src) {
				dest.add(cloneObject(element));
			}
		}
	}

	public static Properties cloneProperties(Properties properties) {
		if (properties == null) {
			return null;
		}
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	private static boolean isImmutable(Object o) {
		return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character
				|| o instanceof Enum || o instanceof Class;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// reflection and enums
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Calls a public method without arguments and returns its result; when the
	 * target is a Class the static method of that class is called. Failures
	 * are thrown as unchecked exceptions.
	 */
	public static Object invokeMethod(Object target, String methodName) {
		Class<?> cls = (target instanceof Class) ? (Class<?>) target : target.getClass();
		Method method = findMethod(cls, methodName);
		if (method == null) {
			throw new IllegalArgumentException(cls.getName() + "." + methodName + "()"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return invoke(method, Modifier.isStatic(method.getModifiers()) ? null : target);
	}

	public static String invokeMethodString(Object target, String methodName) throws Exception {
		return toString(invokeMethod(target, methodName));
	}

	/**
	 * The public getters (get... and is... without arguments) that return a
	 * primitive value, a wrapper, a String or a Timestamp.
	 */
	public static Method[] getPrimitiveMethods(Method[] methods) {
		List<Method> list = new ArrayList<Method>();
		if (methods != null) {
			for (Method method : methods) {
				int mod = method.getModifiers();
				String name = method.getName();
				if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && method.getParameterTypes().length == 0
						&& ((name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2)) //$NON-NLS-1$ //$NON-NLS-2$
						&& isPrimitive(method.getReturnType())) {
					list.add(method);
				}
			}
		}
		return list.toArray(new Method[list.size()]);
	}

	/**
	 * True for primitive types, their wrappers, String and Timestamp.
	 */
	public static boolean isPrimitive(Class<?> cls) {
		return cls != null && ((cls.isPrimitive() && cls != void.class) || primitiveClasses.contains(cls));
	}

	public static boolean isInstanceof(Object o, Class<?> cls) {
		return cls != null && cls.isInstance(o);
	}

	/**
	 * Text dump of the object's fields.
	 */
	public static String objectToString(Object o) {
		return (o == null) ? "" : ReflectionToStringBuilder.toString(o); //$NON-NLS-1$
	}

	/**
	 * The constant of the enum with the given ordinal, or null.
	 */
	public static <E extends Enum<E>> E getEnumFromOrdinal(Class<E> cls, int ordinal) {
		E[] values = cls.getEnumConstants();
		return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : null;
	}

	// finds a method without arguments: a public one, or one declared by a class of this code
	private static Method findMethod(Class<?> cls, String name) {
		try {
			return cls.getMethod(name);
		} catch (NoSuchMethodException e) {
		}
		for (Class<?> c = cls; c != null && c.getModule() == Util.class.getModule(); c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name);
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}

	private static Object invoke(Method method, Object target) {
		try {
			if (!method.canAccess(Modifier.isStatic(method.getModifiers()) ? null : target)) {
				method.setAccessible(true);
			}
			return method.invoke(target);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException(t);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// numbers and hashing
	// //////////////////////////////////////////////////////////////////////////////////

	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean isLong(String text) {
		try {
			Long.parseLong(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Packs two ints into one long (high word, low word).
	 */
	public static long getLong(int high, int low) {
		return ((long) high << 32) | (low & 0xffffffffL);
	}

	/**
	 * Adds the hash code of the value to the hash code accumulated so far.
	 */
	public static int getObjectHashCode(Object value, int hashCode) {
		return 31 * hashCode + ((value == null) ? 0 : value.hashCode());
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// streams
	// //////////////////////////////////////////////////////////////////////////////////

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return bytes.toByteArray();
	}

	public static void decompressStream(InputStream in, OutputStream out) throws IOException {
		FileUtils.writeBytes(new GZIPInputStream(in), out);
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// lifecycle
	// //////////////////////////////////////////////////////////////////////////////////

	/**
	 * Calls the <code>dispose()</code> method of the object, or of each
	 * element of a collection or array; objects without one are left alone.
	 * With <code>clear</code> set, a collection is emptied afterwards.
	 */
	public static void dispose(Object o, boolean clear) {
		if (o == null) {
			return;
		}
		if (o instanceof Collection) {
			for (Object item : (Collection<?>) o) {
				dispose(item, false);
			}
			if (clear) {
				((Collection<?>) o).clear();
			}
		} else if (o instanceof Object[]) {
			for (Object item : (Object[]) o) {
				dispose(item, false);
			}
		} else {
			Method method = findMethod(o.getClass(), "dispose"); //$NON-NLS-1$
			if (method != null) {
				invoke(method, o);
			}
		}
	}

	/**
	 * Replaces the matches of the context's filter in the text with the context's replacement text (all of them or
	 * the first, as the context says) and counts the replacement.
	 */
	public static String replaceText(String text, ReplacementContext context) {
		TextFilter filter = context.getFilter();
		if (isEmpty(text) || filter == null) {
			return text;
		}
		String replaced = filter.replaceText(text, context.getReplacementText(), context.isReplaceAll());
		if (!replaced.equals(text)) {
			context.addReplacementCount(1);
		}
		return replaced;
	}
}
