/*
 * Renders a bean as readable text by calling each of its public, non-static, no-argument get/is
 * methods through reflection. It writes one indented "name:value" line per getter. beanToString
 * builds the text; debugBean sends it to a logger or to standard output, and printBean writes it
 * to a stream. The printArray overloads and println/print format array values and write to any
 * Writer, StringBuilder or OutputStream target.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.ICalcMgrLogger;
import com.brinera.calcmgr.xml.SAXXmlFormatter;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class PrintBean {
    /**
     * CalcMgrLogger is checked before ICalcMgrLogger. When debug is off the text goes to standard
     * output, and any other logger type produces no output.
     */
    public static void debugBean(Object logger, Object bean, boolean allMethods) {
        if (logger instanceof CalcMgrLogger) {
            CalcMgrLogger log = (CalcMgrLogger) logger;

            if (log.isDebugEnabled()) {
                log.logDebugMsg(beanToString(bean, allMethods));
            } else {
                System.out.println(beanToString(bean, allMethods));
            }
        } else if (logger instanceof ICalcMgrLogger) {
            ICalcMgrLogger log = (ICalcMgrLogger) logger;

            if (log.isDebugEnabled()) {
                log.logDebugMsg(beanToString(bean, allMethods));
            } else {
                System.out.println(beanToString(bean, allMethods));
            }
        }
    }

    public static void printBean(Object stream, Object bean, boolean allMethods) {
        println(stream, beanToString(bean, allMethods));
    }

    /**
     * With allMethods, getMethods includes inherited public methods. Otherwise getDeclaredMethods
     * covers only the bean's own class, and its non-public methods are filtered out below.
     */
    public static String beanToString(Object bean, boolean allMethods) {
        Method[] methods = (allMethods) ? bean.getClass().getMethods()
                : bean.getClass().getDeclaredMethods();
        StringBuilder buf = new StringBuilder();
        buf.append(bean.getClass().getName());
        buf.append(":\n");

        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            int modifiers = method.getModifiers();

            // Only public instance methods are called; static getters would not describe this
            // bean.
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
                continue;
            }

            String name = method.getName();

            // The prefix test is case-sensitive, so "getFoo" and "isOpen" qualify while "Get" does
            // not.
            if (!(name.startsWith("get") || name.startsWith("is"))) {
                continue;
            }

            Class[] paramTypes = method.getParameterTypes();

            if (paramTypes.length != 0) {
                continue;
            }

            try {
                // A getter that throws is caught below and skipped, so one bad property does not
                // stop the rest.
                Object ret = method.invoke(bean, (Object[]) null);
                buf.append("    ");
                buf.append(name);
                buf.append(":");

                if (ret == null) {
                    buf.append("[NULL]");
                    buf.append("\n");
                } else if (isPrimitive(ret.getClass())) {
                    // A simple value from a getter whose name contains "xml" in any case is taken
                    // as XML text and reformatted before output. dispose runs in finally, even if
                    // formatting fails.
                    if (name.toLowerCase().indexOf("xml") >= 0) {
                        StringBuilder buffer = new StringBuilder();
                        SAXXmlFormatter formatter = new SAXXmlFormatter();

                        try {
                            formatter.format(ret.toString(), buffer);
                            ret = buffer.toString();
                        } finally {
                            formatter.dispose();
                        }
                    }

                    buf.append(ret);
                    buf.append("\n");
                } else if (ret.getClass().isArray()) {
                    // String and int, boolean, byte and long arrays use matching overloads; any
                    // other component type goes through the Object[] overload.
                    Class<?> cl = ret.getClass().getComponentType();

                    if (cl == String.class) {
                        // printArray writes into buf through println, which ends the line. The
                        // append that follows then adds an empty line after each array.
                        printArray((String[]) ret, buf);
                    } else if (cl == Integer.TYPE) {
                        printArray((int[]) ret, buf);
                    } else if (cl == Boolean.TYPE) {
                        printArray((boolean[]) ret, buf);
                    } else if (cl == Byte.TYPE) {
                        printArray((byte[]) ret, buf);
                    } else if (cl == Long.TYPE) {
                        printArray((long[]) ret, buf);
                    } else {
                        printArray((Object[]) ret, buf);
                    }

                    buf.append("\n");
                } else {
                    buf.append(ret);
                    buf.append("\n");
                }

            } catch (Exception e) {
                // Do nothing
            }
        }

        return buf.toString();
    }

    /**
     * Prints each byte as the char with that code. For example, bytes 72 and 105 become [H,i].
     */
    private static Object printArray(byte[] bytes, Object stream) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");

        if (bytes != null) {
            for (int j = 0; j < bytes.length; j++) {
                if (j != 0) {
                    buf.append(",");
                }

                buf.append((char) bytes[j]);
            }
        }

        buf.append("]");

        return println(stream, buf.toString());
    }

    private static Object printArray(boolean[] booleans, Object stream) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");

        if (booleans != null) {
            for (int j = 0; j < booleans.length; j++) {
                if (j != 0) {
                    buf.append(",");
                }

                // Booleans appear as 1 and 0. For example, {true,false} becomes [1,0].
                buf.append(booleans[j] ? '1' : '0');
            }
        }

        buf.append("]");

        return println(stream, buf.toString());
    }

    private static Object printArray(int[] values, Object stream) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");

        if (values != null) {
            for (int j = 0; j < values.length; j++) {
                if (j != 0) {
                    buf.append(",");
                }

                buf.append(values[j]);
            }
        }

        buf.append("]");

        return println(stream, buf.toString());
    }

    private static Object printArray(long[] values, Object stream) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");

        if (values != null) {
            for (int j = 0; j < values.length; j++) {
                if (j != 0) {
                    buf.append(",");
                }

                buf.append(values[j]);
            }
        }

        buf.append("]");

        return println(stream, buf.toString());
    }

    private static Object printArray(String[] values, Object stream) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");

        if (values != null) {
            for (int j = 0; j < values.length; j++) {
                if (j != 0) {
                    buf.append(",");
                }

                // Single quotes show string boundaries, so an element that is null prints as
                // 'null'.
                buf.append("'");
                buf.append(values[j]);
                buf.append("'");
            }
        }

        buf.append("]");

        return println(stream, buf.toString());
    }

    private static Object printArray(Object[] values, Object stream) {
        StringBuilder buf = new StringBuilder();
        buf.append("[");

        if (values != null) {
            for (int j = 0; j < values.length; j++) {
                if (j != 0) {
                    buf.append(",");
                }

                buf.append(values[j]);
            }
        }

        buf.append("]");

        return println(stream, buf.toString());
    }

    /**
     * True for primitive classes, for String, and for the eight boxed types. Values that pass are
     * printed with toString or reformatted as XML.
     */
    private static boolean isPrimitive(Class<?> cl) {
        if (cl.isPrimitive()) {
            return true;
        } else {
            String name = cl.getName();
            String[] types = {
                    "java.lang.String", "java.lang.Integer", "java.lang.Boolean", "java.lang.Long",
                    "java.lang.Short", "java.lang.Character", "java.lang.Byte", "java.lang.Float",
                    "java.lang.Double"
            };

            for (int i = 0; i < types.length; i++) {
                if (name.equals(types[i])) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Writes text to a Writer, StringBuilder or OutputStream (as UTF-8). It ignores other targets
     * and null text, swallows write errors, and returns the stream for chaining.
     */
    private static Object print(Object stream, String text) {
        try {
            if (text == null) {
                return stream;
            }

            if (stream instanceof Writer) {
                ((Writer) stream).write(text);
            } else if (stream instanceof StringBuilder) {
                ((StringBuilder) stream).append(text);
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).write(text.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            ;
        }

        return stream;
    }

    /**
     * Writes text, then a newline, to the same target.
     */
    private static Object println(Object stream, String text) {
        print(stream, text);
        print(stream, "\n");
        return stream;
    }

}
