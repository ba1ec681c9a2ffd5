package com.brinera.calcmgr.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helper class for Property objects
 */
public class PropertyUtil {
  /*************************************************************************
   * returns true if key has a given value
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param value
   *          expected value to be set
   * @return true if expected value is set
   *************************************************************************/
  public static boolean isProperty(Properties prop, String key, String value) {
    // A missing key matches only a null expected value; otherwise values compare ignoring case, so
    // "TRUE" matches "true".
    if (prop == null || key == null)
      return false;
    String val = prop.getProperty(key);
    if (val == null)
      return value == null;
    if (value == null)
      return false;
    return val.equalsIgnoreCase(value);
  }

  /*************************************************************************
   * returns long value of the given key
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param defValue
   *          default value if the value is not set
   * @return long value
   *************************************************************************/
  public static long getLongProperty(Properties prop, String key, long defValue) {
    // A missing key, an empty value or text that Long.parseLong rejects all give defValue.
    // Examples: " 5" (no trimming), "12abc", or a number beyond the long range.
    if (prop != null) {
      String s = prop.getProperty(key);
      if (s != null && s.length() > 0) {
        try {
          long d = Long.parseLong(s);
          return d;
        } catch (Throwable e) {

        }
      }
    }
    return defValue;
  }

  /*************************************************************************
   * returns boolean value of the given key, default value is false
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   *
   * @return boolean value
   *************************************************************************/
  public static boolean getBooleanProperty(Properties prop, String key) {
    // Only "true" or "yes", in any case, give true; a missing or empty value gives false.
    return getBooleanProperty(prop, key, false);
  }
  
  /*************************************************************************
   * returns boolean value of the given key
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param defValue
   *          default value if the value is not set
   * @return boolean value
   *************************************************************************/
  public static boolean getBooleanProperty(Properties prop, String key, boolean defValue) {
    // defValue applies only to a missing or empty value. Any other text, such as "1" or "on",
    // gives false, not defValue.
    if (prop != null) {
      String s = prop.getProperty(key);
      if (s != null && s.length() > 0) {
        try {
          return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
        } catch (Throwable e) {

        }
      }
    }
    return defValue;
  }

  /**
   * Same rule as the primitive overload, but this one returns defValue as given, which may be
   * null.
   */
  public static Boolean getBooleanProperty(Properties prop, String key, Boolean defValue) {
    if (prop != null) {
      String s = prop.getProperty(key);
      if (s != null && s.length() > 0) {
        try {
          if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            return Boolean.TRUE;
          } else {
            return Boolean.FALSE;
          }

        } catch (Throwable e) {

        }
      }
    }
    return defValue;
  }

  /**
   * Parses a raw string with the same rule: "true"/"yes" give true, other non-empty text gives
   * false, and null or "" gives defValue.
   */
  public static boolean getBooleanProperty(String value, boolean defValue) {
    if (value != null && value.length() > 0) {
      try {
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
      } catch (Throwable e) {

      }
    }
    return defValue;
  }

  /**
   * Only "enabled", ignoring case, gives true. "disabled" or any other non-empty text gives false;
   * null or "" gives defValue.
   */
  public static boolean getBooleanEnabledProperty(String value, boolean defValue) {
    if (value != null && value.length() > 0) {
      try {
        return value.equalsIgnoreCase("enabled");
      } catch (Throwable e) {

      }
    }
    return defValue;
  }

  public static void setBooleanProperty(Properties prop, String key, boolean val) {
    // Unlike setProperty, prop is dereferenced directly, so a null prop throws
    // NullPointerException.
    prop.setProperty(key, val ? "true" : "false");
  }

  /*************************************************************************
   * returns boolean value if the key matches with one of given string
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param trueValues
   *          true value options
   * @return true if key matches one of trueValues
   *************************************************************************/
  public static boolean getBooleanProperty(Properties prop, String key, String[] trueValues) {
    // Missing or empty values give false, not a default. Any Throwable, including one from a null
    // trueValues, also ends in false.
    if (prop != null) {
      String s = prop.getProperty(key);
      if (s != null && s.length() > 0) {
        try {
          for (int i = 0; i < trueValues.length; i++) {
            if (s.equalsIgnoreCase(trueValues[i])) {
              return true;
            }
          }
          return false;
        } catch (Throwable e) {

        }
      }
    }
    return false;
  }

  /*************************************************************************
   * returns string from properties object if the key is found, otherwise
   * default value
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param defValue
   *          default value if the value is not set
   * @return String value or default value
   *************************************************************************/
  public static String getProperty(Properties prop, String key, String defValue) {
    // An empty string is returned as stored; only a missing key, or a null prop, gives defValue.
    if (prop != null) {
      String s = prop.getProperty(key);
      if (s != null) {
        return s;
      }
    }
    return defValue;
  }

  /*************************************************************************
   * returns integer value of the given key
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param defValue
   *          default value if the value is not set
   * @return integer value
   *************************************************************************/
  public static int getIntProperty(Properties prop, String key, int defValue) {
    // Same rules as getLongProperty. Out-of-range text such as "3000000000" falls back to
    // defValue.
    if (prop != null) {
      String s = prop.getProperty(key);
      if (s != null && s.length() > 0) {
        try {
          int d = Integer.parseInt(s);
          return d;
        } catch (Throwable e) {

        }
      }
    }
    return defValue;
  }

  /*************************************************************************
   * setting value to the given key
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param value
   *          integer value to set
   *************************************************************************/
  public static void setProperty(Properties prop, String key, int value) {
    // Stored in decimal form; for example, -5 is stored as "-5".
    setProperty(prop, key, value + "");
  }

  /*************************************************************************
   * setting value to the given key
   *
   * @param prop
   *          property object
   * @param key
   *          key to check
   * @param value
   *          String value to set, null removes
   *************************************************************************/
  public static void setProperty(Properties prop, String key, String value) {
    if (prop != null) {
      // A null value removes the key instead of storing it; a null prop makes the call do nothing.
      if (value == null) {
        prop.remove(key);
      } else {
        prop.setProperty(key, value);
      }
    }
  }

  /*************************************************************************
   * loads the property file and returns properties object
   *
   * @param file
   *          File resource
   * @return property object
   * @throws FileNotFoundException
   *           No such file exception
   * @throws IOException
   *           IO exception
   *************************************************************************/
  public static Properties loadProperties(File file) throws FileNotFoundException, IOException {
    return loadProperties(new Properties(), file);
  }

  /*************************************************************************
   * loads the property file and returns properties object
   *
   * @param prp
   *          property object
   * @param file
   *          File resource
   * @return property object
   * @throws FileNotFoundException
   *           No such file exception
   * @throws IOException
   *           IO exception
   *************************************************************************/
  public static Properties loadProperties(Properties prp,
      File file) throws FileNotFoundException, IOException {
    // Entries from the file overwrite same-named keys in prp, and other keys stay. Properties.load
    // on a byte stream reads ISO 8859-1.
    FileInputStream inp = new FileInputStream(file);
    prp.load(inp);
    FileUtils.close(inp);
    return prp;
  }

  /*************************************************************************
   * loads the property file and returns properties object
   *
   * @param url
   *          URL resource
   * @return property object
   * @throws FileNotFoundException
   *           No such file exception
   * @throws IOException
   *           IO exception
   *************************************************************************/
  public static Properties loadProperties(URL url) throws FileNotFoundException, IOException {
    return loadProperties(new Properties(), url);
  }

  /*************************************************************************
   * loads the property file and returns properties object
   *
   * @param prp
   *          property object
   * @param url
   *          URL resource
   * @return property object
   * @throws FileNotFoundException
   *           No such file exception
   * @throws IOException
   *           IO exception
   *************************************************************************/
  public static Properties loadProperties(Properties prp,
      URL url) throws FileNotFoundException, IOException {
    // Loads into the given object with the same overwrite rule as the File overload.
    InputStream inp = url.openStream();
    prp.load(inp);
    FileUtils.close(inp);
    return prp;
  }

  /*************************************************************************
   * reverse the given property key values
   *
   * @param prp
   *          property object
   * @return property object with values as key and keys as values
   *************************************************************************/
  public static Properties reverseKeyValues(Properties prp) {
    // When several keys share a value, only one survives in the result, and which one follows the
    // hash table's enumeration order.
    Enumeration<?> en = prp.keys();
    Properties revPrp = new Properties();
    while (en.hasMoreElements()) {
      String key = en.nextElement().toString();
      String value = prp.getProperty(key);
      revPrp.put(value, key);
    }
    return revPrp;
  }

  /*************************************************************************
   * returns the list of properties available in oldProp but missing in new
   * properties
   *
   * @param oldProp
   *          old property
   * @param newPrp
   *          new property
   *
   * @return delta property
   *************************************************************************/
  public static Properties getMissingProperties(Properties oldProp, Properties newPrp) {
    // Uses getProperty, so a key found only in newPrp's defaults counts as present and is not
    // reported.
    Enumeration<?> en = oldProp.keys();
    Properties missing = new Properties();
    while (en.hasMoreElements()) {
      String key = en.nextElement().toString();
      String value = oldProp.getProperty(key);
      if (newPrp.getProperty(key) == null) {
        missing.setProperty(key, value);
      }
    }
    return missing;
  }

  /*************************************************************************
   * returns property object after reading JavaScript property file
   *
   *
   * @param prp
   *          property object
   * @param fileName
   *          resource file name
   *
   * @return property object
   * @exception UnsupportedEncodingException
   *              Unsupported encoding error
   * @exception FileNotFoundException
   *              File not found error
   * @exception IOException
   *              IO error
   *
   *************************************************************************/
  public static Properties readJSResourceProperty(Properties prp,
      String fileName) throws UnsupportedEncodingException, FileNotFoundException, IOException {
    String line;

    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
        fileName), "UTF-8"));
    if (prp == null) {
      prp = new Properties();
    }
    try {
      while ((line = reader.readLine()) != null) {
        // A comment line is skipped only when "//" is at column 0. Blank lines, and brace lines
        // with no colon, are skipped too.
        if (line.length() == 0 || line.startsWith("//")) {
          continue;
        }
        int index = line.indexOf(':');
        if (index < 0) {
          continue;
        }
        // The key is everything before the first colon, trimmed, and the value is the text between
        // the next two double quotes. For example, '  title: "Sum",' gives key "title" and value
        // "Sum". A value cannot contain a double quote.
        String key = line.substring(0, index).trim();
        line = line.substring(index + 1);
        index = line.indexOf('"');
        if (index < 0) {
          continue;
        }
        line = line.substring(index + 1);
        index = line.indexOf('"');
        if (index < 0) {
          continue;
        }
        line = line.substring(0, index);
        prp.setProperty(key, line);
      }
    } finally {
      // The reader is closed even when reading fails.
      FileUtils.close(reader);
    }
    return prp;
  }

  /*************************************************************************
   * write JavaScript property file
   *
   *
   * @param prp
   *          property object
   * @param fileName
   *          name of the file
   *
   * @exception UnsupportedEncodingException
   *              Unsupported encoding error
   * @exception FileNotFoundException
   *              File not found error
   * @exception IOException
   *              IO error
   *
   *************************************************************************/
  public static void writeJSResourceProperty(Properties prp,
      String fileName) throws UnsupportedEncodingException, FileNotFoundException, IOException {
    // Writes unquoted keys, one per line with CRLF endings, in hash enumeration order. For
    // example, {"a"→"x","b"→"y"} becomes {, a:"x",, b:"y", } on separate lines.
    // readJSResourceProperty reads this back when no key contains a colon and no value a quote. An
    // empty prp gives an opening brace, a blank line and a closing brace.
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
        fileName), "UTF-8"));
    writer.write("{\r\n");
    Enumeration<?> en = prp.keys();
    boolean first = true;
    while (en.hasMoreElements()) {
      if (first) {
        first = false;
      } else {
        writer.write(",\r\n");
      }
      String key = en.nextElement().toString();
      String value = prp.getProperty(key);
      writer.write(key);
      writer.write(':');
      writer.write('"');
      writer.write(value);
      writer.write('"');
    }
    writer.write("\r\n}");
    writer.close();
  }
}
