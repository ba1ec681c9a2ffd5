package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.common.CProperties;
import com.brinera.calcmgr.common.FileUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.xml.sax.SAXException;

/**
 * Localize / translate and a XML to a template. This template can be used to
 * deploy xml in different locales.
 * 
 * 
 */
public class XMLTemplatizer extends XMLLocalizer {

	/**
	 * constructor
	 * 
	 * @param properties
	 *            locale property. This property file usually be an english
	 *            version of xml property file. During templatizing and
	 *            localize, the key and value need to be inter changes to make
	 *            things work perfectly.
	 */
	public XMLTemplatizer(Properties properties) {
		// The mapping is inverted so that replace() turns quoted text back into keys: m1=Jan
		// becomes Jan=m1, so "Jan" turns into "m1". With no application, application attributes
		// and application or plan type property values are left alone.
		super(switchKeyValue(properties), null, null);
	}

	/**
	 * Swaps keys and values; duplicate values are reported and skipped.
	 */
	public static Properties switchKeyValue(Properties prop) {
		// When several keys share a value, the first key in prop's key enumeration wins. For a
		// plain Properties that order is hash order, not file order.
		Enumeration<Object> en = prop.keys();
		Properties newProp = new CProperties();
		while (en.hasMoreElements()) {
			String key = en.nextElement().toString();
			String value = prop.getProperty(key);
			if (newProp.getProperty(value) != null) {
				System.out.println("Duplicate key value:" + key + ":" + value);
				continue;
			}
			newProp.setProperty(value, key);
		}
		return newProp;
	}

	public static Properties switchKeyValue(ResourceBundle bundle) {
		// getKeys also yields keys from parent bundles. A key that fails to resolve is skipped.
		Enumeration<String> en = bundle.getKeys();
		Properties newProp = new CProperties();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			try {
				String value = bundle.getString(key);
				if (newProp.getProperty(value) != null) {
					System.out.println("Duplicate key value:" + key + ":"
							+ value);
					continue;
				}
				newProp.setProperty(value, key);
			} catch (MissingResourceException e) {
				// Ignore missing entries
			}
		}
		return newProp;
	}

	/**
	 * templatize the xml based on the mapping file
	 * 
	 * @param xmlStream
	 *            xml input stream
	 * @param outputStream
	 *            output stream
	 * @throws java.io.IOException
	 *             on IO error
	 */
	public void templatize(Object xmlStream, Object outputStream)
			throws IOException, SAXException {
		super.format(xmlStream, outputStream);
		super.dispose();
		FileUtils.closeStream(outputStream);
	}
}
