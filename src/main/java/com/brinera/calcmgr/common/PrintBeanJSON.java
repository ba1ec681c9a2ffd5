/*
 * Serializes a bean to JSON by calling its public, non-static, no-argument get/is methods through
 * reflection. Each property name is the method name without its prefix. beanToJSON turns simple
 * values, arrays, Properties and nested beans from the application's own packages into JSON
 * entries using the JSON builder. The debugBean overloads send one or more beans to a logger, to
 * standard output or to a stream. An optional comma-separated list of method names limits which
 * getters are called.
 */
package com.brinera.calcmgr.common;

import com.brinera.calcmgr.interfaces.ICalcMgrLogger;

import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Properties;

public class PrintBeanJSON {
 public static void debugBean(Object logger, Object[] beans, boolean allMethods) {
   debugBean(logger, beans, null, allMethods);
 }
 
 /**
  * A null or empty array writes nothing; null elements are skipped by the single-bean overload.
  */
 public static void debugBean(Object logger, Object[] beans, String names, boolean allMethods) {
   if (Util.isEmpty(beans)) return;
   for (int i=0; i<beans.length; i++) {
     debugBean(logger, beans[i], names,  allMethods);
   }
 }
 
  public static void debugBean(Object logger, Object bean, boolean allMethods) {
    debugBean(logger, bean, null, allMethods);
  }
  
  /**
   * Each logger kind uses its own path. A logger with debug off prints to standard output, and any
   * other object is written through StreamWriter, defaulting to System.out when null. Every error
   * is swallowed.
   */
  public static void debugBean(Object logger, Object bean, String names, boolean allMethods) {
    String text;
    try {
      if (bean == null) return;
      text = beanToJSON(bean, names, allMethods);
      if (logger instanceof CalcMgrLogger) {
        CalcMgrLogger log = (CalcMgrLogger) logger;          
        if (log.isDebugEnabled()) {
          log.logDebugMsg(text);
        } else {
          System.out.println(text);
        }
      } else if (logger instanceof ICalcMgrLogger) {
        ICalcMgrLogger log = (ICalcMgrLogger) logger;
        if (log.isDebugEnabled()) {
          log.logDebugMsg(text);
        } else {
          System.out.println(text);
        }
      } else {
        if (logger == null) {
          logger = System.out;
        }
        StreamWriter.write(logger, text);
      }      
    } catch (Throwable ignoreErrors) {     
    }
  }

  public static void printBean(Object stream, Object bean, boolean allMethods) {
    print(stream, beanToJSON(bean, (String)null, allMethods));
  }
  
  // comma separated names of the methods
  public static String beanToJSON(Object object, String names, boolean allMethods) {
    if (object == null) {
      return "";
    }

    Method[] methods = null;
    
    // Without names, method discovery follows allMethods as in PrintBean. With names, only the
    // listed public no-argument methods are used, and allMethods then only affects nested beans.
    if (names == null) {
      methods = (allMethods) ? object.getClass().getMethods() : object.getClass().getDeclaredMethods();
    } else {
      try {
        // Names are not trimmed, so "getA, getB" looks up " getB". Any name that getMethod cannot
        // find makes the whole result an empty string.
        String[] methodNames = names.split(",");
        Class<?> cl = object.getClass();
        methods = new Method[methodNames.length];
        for (int i=0; i< methods.length; i++) {
          methods[i] = cl.getMethod(methodNames[i], (Class[])null);
        }
      } catch (Throwable ignoreErrors) {
        return "";
      }
    }
    
    return beanToJSON(object, methods, allMethods);
    
  }
// using methods
  public static String beanToJSON(Object object, Method[] methods, boolean allMethods) {
    if (object == null) {
      return "";
    }
    
    JSON json = new JSON();
    boolean first = true;
    
    String className = object.getClass().getName();    
    json.startObject(className);
    
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      int modifiers = method.getModifiers();

      if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
        continue;
      }

      String name = method.getName();

      // The prefix is stripped to form the key, so getTotal becomes "Total" and isOpen becomes
      // "Open".
      if (name.startsWith("get")) {
        name = name.substring(3);
      } else if (name.startsWith("is")) {
        name = name.substring(2);
      } else {
        continue;
      }

      Class[] paramTypes = method.getParameterTypes();

      if (paramTypes.length != 0) {
        continue;
      }

      try {
        Object retObject = method.invoke(object, (Object[]) null);
        Class<? extends Object> retClass = (retObject != null) ? retObject.getClass() : null; 

        // The separator comes before every entry except the first, so entries are comma-joined
        // without a trailing one.
        if (first) {
          first = false;
        } else {
          json.valueSeparator();
        }
        
        if (retObject == null) {
          json.addKeyValue(name, "NULL", false);          
        } else if (Util.isPrimitive(retClass)) {
          if (Util.isInstanceof(retObject, String.class)) {
            json.addKeyValue(name, retObject.toString(), false);
          } else if (Util.isInstanceof(retObject, Number.class)) {
            Number num = (Number)retObject;
            // A number is written as an int only if its long, double and int values agree. For
            // example, 7L and 7.0 become 7, while 7.5 and 5000000000L are written as strings.
            if (num.longValue() == num.intValue() && num.doubleValue() == num.intValue()) {
              json.addKeyValue(name, num.intValue(), false);
            } else {
              json.addKeyValue(name, retObject.toString(), false);
            }
          } else if (Util.isInstanceof(retObject, Boolean.class)) {
            json.addKeyValue(name, ((Boolean)retObject).booleanValue(), false);
          } else {
            json.addKeyValue(name, retObject.toString(), false);          
          }
        } else if (retClass.isArray()) {
          Class<?> cl = retClass.getComponentType();

          // int arrays have their own JSON overload; other arrays take the Object[] path.
          if (cl == int.class) {
            json.addArray(name, (int[])retObject);            
          } else {
            json.addArray(name, (Object[])retObject);            
          } 
        } else if (Util.isInstanceof(retObject, Properties.class)) {
          json.addKeyValue(name, (Properties)retObject, false);
        } else if (retClass.getName().startsWith("com.brinera")) {
          json.addKeyValue(name, beanToJSON(retObject, (String)null, allMethods));          
        }
      } catch (Exception e) {
        // Do nothing
      }
    }
    
    // A bean that is itself a Properties or Map also has its entries written under "properties" or
    // "map", after its getter values.
    if (object instanceof Properties) {
      json.valueSeparator();
      json.addKeyValue("properties", (Properties)object, false);      
    } else if  (object instanceof Map) {
      json.valueSeparator();
      json.addKeyValue("map", (Map)object, false);      
    }
    
    json.endObject();
    String text = json.getString(true);
    json.dispose();
    return text;
  }

  /**
   * Writes text to a Writer, StringBuffer or OutputStream (as UTF-8). It ignores other targets and
   * null text, swallows write errors, and returns the stream.
   */
  private static Object print(Object stream, String text) {
    try {
      if (text == null) {
        return stream;
      }

      if (stream instanceof Writer) {
        ((Writer) stream).write(text);
      } else if (stream instanceof StringBuffer) {
        ((StringBuffer) stream).append(text);
      } else if (stream instanceof OutputStream) {
        ((OutputStream) stream).write(text.getBytes("UTF-8"));
      }
    } catch (Exception e) {
      ;
    }

    return stream;
  }
}
