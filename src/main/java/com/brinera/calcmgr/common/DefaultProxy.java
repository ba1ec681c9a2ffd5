/*
 * Acts as a dynamic proxy handler that routes each interface call to a same-named public method,
 * first on the handler's own runtime class and then on an optional delegate in proxyObject. invoke
 * tries four steps in order: exact signature on the handler, then on the delegate, then a looser
 * match by name and argument count with argument conversion, on the handler and then on the
 * delegate. If nothing matches, invoke logs and throws IllegalArgumentException.
 */
package com.brinera.calcmgr.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DefaultProxy<T> implements InvocationHandler {
    enum classType {String, Integer, Boolean, Long};
    /**
     * Each primitive and its wrapper share one converter instance; only these seven classes have
     * converters.
     */
    static Map<Class<?>, Converter> converterMap = new HashMap<Class<?>, Converter>();
    static {
        converterMap.put(int.class, new IntegerConverter());
        converterMap.put(Integer.class, converterMap.get(int.class));
        converterMap.put(boolean.class, new BooleanConverter());
        converterMap.put(Boolean.class, converterMap.get(boolean.class));
        converterMap.put(long.class, new LongConverter());
        converterMap.put(Long.class, converterMap.get(long.class));
        converterMap.put(String.class, new StringConverter());
    }

    protected T proxyObject;

    public DefaultProxy() {
    }

    public DefaultProxy(T defObject) {
        proxyObject = defObject;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object obj;
        try {
            // getClass is the runtime subclass, and getMethod also finds inherited public methods,
            // so toString, equals and hashCode on the proxy reach the handler's own versions here.
            Method m = this.getClass().getMethod(method.getName(), method.getParameterTypes());
            obj = m.invoke(this, args);
            return obj;
        }
        catch (NoSuchMethodException ignored) {
        }
        catch (SecurityException ignored) {
        }
        catch (IllegalAccessException ignored) {
        }
        catch (IllegalArgumentException ignored) {
        }
        catch (InvocationTargetException e) {
            // Unwrapping rethrows the exception the target method threw, so proxy callers see it
            // rather than a reflection wrapper; reflection failures instead fall through to the
            // next step.
            throw e.getTargetException();
        }

        if (proxyObject != null) {
            try {
                Method m = proxyObject.getClass().getMethod(method.getName(), method.getParameterTypes());
                obj = m.invoke(proxyObject, args);
                return obj;
            }
            catch (NoSuchMethodException ignored) {
            }
            catch (SecurityException ignored) {
            }
            catch (IllegalAccessException ignored) {
            }
            catch (IllegalArgumentException ignored) {
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
        try {
            // callMethod also throws IllegalArgumentException from Method.invoke when an
            // unconverted argument does not fit, which ends the search in that object and moves to
            // the next step.
            obj = callMethod(method, args, this);
            return obj;
        }
        catch (NoSuchMethodException ignored) {
        }
        catch (SecurityException ignored) {
        }
        catch (IllegalAccessException ignored) {
        }
        catch (IllegalArgumentException ignored) {
        }
        catch (InvocationTargetException e) {
            throw e.getTargetException();
        }

        if (proxyObject != null) {
            try {
                obj = callMethod(method, args, proxyObject);
                return obj;
            }
            catch (NoSuchMethodException ignored) {
            }
            catch (SecurityException ignored) {
            }
            catch (IllegalAccessException ignored) {
            }
            catch (IllegalArgumentException ignored) {
            }
            catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        Throwable t = new IllegalArgumentException("No method:" + method.getName() + " found. Args:" + Arrays.toString(args));
        GenericLogger.logStackTrace(t);
        throw t;
    }

    /**
     * Picks the first public method, in getMethods order, with the wanted name and the same
     * argument count whose arguments all convert, and invokes it with converted copies; args
     * itself is left unchanged.
     */
    protected Object callMethod(Method method, Object[] args, Object object) throws Exception {
        Method[] methods = object.getClass().getMethods();

        methodLoop:
        for (Method m : methods) {
            if (m.getName().equals(method.getName())) {
                Class<?>[] types = m.getParameterTypes();

                if ((types == null || types.length == 0) && (args == null || args.length == 0)
                    || (types != null && types.length > 0) && (args != null && args.length > 0)) {
                    if (types.length == args.length) {
                        Object newArg;
                        Object[] newArgs = new Object[args.length];

                        for (int i = 0; i < types.length; i++) {
                            Class<?> type = types[i];
                            newArg = newArgs[i] = args[i];
                            // Conversion runs only for a non-null argument whose class differs
                            // from a parameter type that isPrimitive accepts. Example: an Integer
                            // for an int parameter differs from int.class, passes through
                            // IntegerConverter unchanged and is unboxed by Method.invoke; the
                            // String "42" becomes Integer 42.
                            if (newArg != null && !type.equals(newArg.getClass()) && isPrimitive(type)) {
                                Converter converter = converterMap.get(type);
                                if (converter == null) {
                                    // Parameters of short, byte, char, float, double or their
                                    // wrappers have no converter, so such a candidate is skipped
                                    // whenever the argument's class differs.
                                    continue methodLoop;//method invocation
                                }
                                try {
                                    newArgs[i] = converter.convert(newArg);
                                }
                                catch (IllegalArgumentException e) {
                                    // NumberFormatException from a string like "abc" is an
                                    // IllegalArgumentException, so it also skips this candidate
                                    // and the search moves to the next method.
                                    continue methodLoop;//method invocation
                                }
                            }
                        }
                        return m.invoke(object, newArgs);
                    }
                }
            }
        }
        throw new NoSuchMethodException();
    }

    /**
     * True for Java primitives, String and the eight wrapper classes listed below, compared by
     * class name.
     */
    private static boolean isPrimitive(Class<?> cl) {
        if (cl.isPrimitive()) {
            return true;
        }
        final String name = cl.getName();
        final String string[] = {"java.lang.String",
                                 "java.lang.Integer",
                                 "java.lang.Boolean",
                                 "java.lang.Long",
                                 "java.lang.Short",
                                 "java.lang.Character",
                                 "java.lang.Byte",
                                 "java.lang.Float",
                                 "java.lang.Double"};

        for (String aString : string) {
            if (name.equals(aString)) {
                return true;
            }
        }
        return false;
    }

    abstract static class Converter {
        public abstract Object convert(Object obj);
    }

    static class StringConverter extends Converter {
        public Object convert(Object object) {
            if (object != null && !(object instanceof String)) {
                return String.valueOf(object);
            }
            return object;
        }
    }

    static class IntegerConverter extends Converter {
        public Object convert(Object object) {
            if (object != null && !(object instanceof Integer)) {
                if (object instanceof String) {
                    return Integer.valueOf((String) object);
                }
                else {
                    throw new IllegalArgumentException();
                }
            }
            return object;
        }
    }

    static class BooleanConverter extends Converter {
        public Object convert(Object object) {
            if (object != null && !(object instanceof Boolean)) {
                if (object instanceof String) {
                    // Boolean.valueOf gives true only for "true" in any case, so any other string,
                    // such as "yes", becomes false rather than failing.
                    return Boolean.valueOf((String) object);
                }
                else {
                    throw new IllegalArgumentException();
                }
            }
            return object;
        }
    }

    static class LongConverter extends Converter {
        public Object convert(Object object) {
            if (object != null && !(object instanceof Long)) {
                if (object instanceof String) {
                    return Long.valueOf((String) object);
                }
                else if (object instanceof Integer) {
                    // An Integer is widened to Long, so an int value can fill a long parameter;
                    // other numeric types are refused.
                    return Long.valueOf(((Integer) object).intValue());
                }
                else {
                    throw new IllegalArgumentException();
                }
            }
            return object;
        }
    }
}
