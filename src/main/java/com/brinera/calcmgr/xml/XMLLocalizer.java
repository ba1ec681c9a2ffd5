package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.common.CProperties;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Localize / change values of specific elements or attribute from the XML
 *
 */
public class XMLLocalizer extends SAXXmlFormatter {
	/**
	 * Matches one double-quoted token. A backslash escapes the next character, so "a\"b" is a
	 * single token.
	 */
	protected static final String patternString = "\"([^\"\\\\]|\\\\.)*\"";
	protected static final Pattern pattern = Pattern.compile(patternString,
			Pattern.CASE_INSENSITIVE);

	protected boolean localizeDimensionNames = false;
	protected Properties properties = null;

	protected String application;
	protected String planType;

	protected boolean appProperty = false;
	protected boolean planProperty = false;

	private boolean localizeScript = false;

	public XMLLocalizer(Properties properties, String application,
			String planType) {
		super();
		this.properties = properties;
		this.application = application;
		this.planType = planType;
	}

	/** for localization */
	public void startTagElement(String uri, String localName, String qName,
			Attributes attributes) {
		// with locale dimension name change and no application change
		if (this.localizeDimensionNames && "dimension".equals(localName)) {
			String name = super.getName(attributes);
			String newName;
			// Only mapped dimensions are renamed; an unmapped one falls through and is written
			// unchanged. While this flag is on, dimension tags skip the application rewrite below.
			if ((newName = properties.getProperty(name)) != null) {
				Properties prp = (super.getProperties(new CProperties(),
						attributes));
				prp.setProperty("name", newName.trim());
				super.startTagElement(uri, localName, qName, prp);
				return;
			}
		} else if (this.localizeScript && "script".equals(localName)) {
			// While script localization is on, script tags also skip the application attribute
			// rewrite.
			super.resetText();
		}else if (this.application != null) {
			// On every element except property, application and source_application attributes are
			// overwritten when present. The plan type attributes are overwritten only when
			// planType is not null.
			if (!"property".equals(localName)) {
				Properties prp = (super.getProperties(new CProperties(),
						attributes));
				if (prp.getProperty("application") != null)
					prp.setProperty("application",
							this.application);
				if (prp.getProperty("plantype") != null && this.planType != null)
					prp
							.setProperty("plantype",
									this.planType);
				if (prp.getProperty("source_application") != null) {
					prp.setProperty("source_application",
							this.application);
				}
				if (prp.getProperty("source_plan_type") != null && this.planType != null) {
					prp.setProperty("source_plan_type",
							this.planType);
				}
				super.startTagElement(uri, localName, qName, prp);
				return;// do not persist application / planType attribute
			} // for property tag
			else {
				// Both flags are set afresh on each property start tag: appProperty for
				// application or source_application, otherwise planProperty for plantype or
				// source_plan_type. endTagElement reads them.
				planProperty = false;
				if (!(this.appProperty = Util.compare(attributes
						.getValue("name"), "application", false))
						&& !(this.appProperty = Util.compare(attributes
								.getValue("name"), "source_application", false))
						&& !(this.planProperty = Util.compare(attributes
								.getValue("name"), "plantype",
								false))) {
					this.planProperty = Util.compare(attributes
							.getValue("name"), "source_plan_type", false);
				}
			} // while localizing property tag
		} // with application check
		super.startTagElement(uri, localName, qName, attributes);
	}

	public void endTagElement(String uri, String localName, String qName)
			throws SAXException {
		// The flags only redirect property end tags. Value and user_inp end tags inside a flagged
		// property still go through replace().
		if ((!appProperty && !planProperty) || !"property".equals(localName)) {
			if ("property".equals(localName)
					|| "value".equals(localName)
					|| "user_inp".equals(localName)) { // property value and user input
				String text = super.getStringForNode();
				if (!Util.isEmpty(text)) {
					text = replace(text, this.properties);
					super.setStringForNode(text);
				}
			}else if ("script".equals(localName)
					&& this.localizeScript) {
				String text = super.getStringForNode();
				if (!Util.isEmpty(text)) {
					text = replace(text, this.properties);
					super.setStringForNode(text);
				}
			}
			super.endTagElement(uri, localName, qName);
			return;
		}
		// updating application / plan type property tag
		String text = super.getStringForNode();
		// An empty value stays empty, and a plan type property keeps its text when planType is
		// null.
		if (!Util.isEmpty(text)) {
			if (appProperty) {
				super.setStringForNode(this.application);
				super.endTagElement(uri, localName, qName);
				return;
			} else if (planProperty && this.planType != null) {
				super.setStringForNode(this.planType);
				super.endTagElement(uri, localName, qName);
				return;
			}
		}
		super.endTagElement(uri, localName, qName);
	}

	/**
	 * Replaces every quoted token whose inner text is a key in prop with the trimmed mapped value,
	 * quoted again by dQuoteString. Other tokens are copied as they are. The inner text is looked
	 * up as written, escapes included. With Jan=Janv, in FIX("Jan","X") only "Jan" is replaced.
	 */
	protected String replace(String xml, Properties prop) {
		Matcher matcher = pattern.matcher(xml);
		if (!matcher.find()) {// this is overhead, will be data specific
			return xml;
		}

		// End of the last replaced token. -1 means nothing was replaced, so the original string is
		// returned.
		int index = -1;
		StringBuffer buf = new StringBuffer(xml.length());
		do {
			int start = matcher.start();
			int end = matcher.end();

			String member = xml.substring(start + 1, end - 1);
			String name = prop.getProperty(member);
			if (name != null) {
				if (index == -1)
					buf.append(xml.substring(0, start));
				else
					buf.append(xml.substring(index, start));
				buf.append(Util.dQuoteString(name.trim()));
				index = end;
			}
		} while (matcher.find());

		if (index == -1)
			return xml;
		else {
			buf.append(xml.substring(index));
			return buf.toString();
		}
	}

	public boolean isLocalizeDimensionNames() {
		return localizeDimensionNames;
	}

	public void setLocalizeDimensionNames(boolean localizeDimensionNames) {
		this.localizeDimensionNames = localizeDimensionNames;
	}

	/**
	 * @return the localizeScript
	 */
	public boolean isLocalizeScript() {
		return localizeScript;
	}

	/**
	 * @param localizeScript
	 *            the localizeScript to set
	 */
	public void setLocalizeScript(boolean localizeScript) {
		this.localizeScript = localizeScript;
	}

	/**
	 * Localize a xml based on the mapping file
	 *
	 * @param xmlStream
	 *            xml stream
	 * @param outputStream
	 *            output out put stream
	 * @throws java.io.IOException
	 *             on IO error
	 */
	public void localize(Object xmlStream, Object outputStream)
			throws IOException, SAXException {
		// Only the output stream is closed here, after dispose.
		super.format(xmlStream, outputStream);
		super.dispose();
		FileUtils.closeStream(outputStream);
	}

	/**
	 * merge two property files which will be used while exporting a
	 * locale-neutral templatized xml
	 *
	 * @param enProp
	 *            first property object, normally English object
	 * @param localePrp
	 *            the property file for the locale
	 * @return the merged property
	 */
	public static Properties mergeForLocalization(Properties enProp,
			Properties localePrp) {
		// The result maps English text to locale text for the same key: en m1=Jan and locale
		// m1=Janv give Jan=Janv. A key missing from the locale maps the text to the key itself
		// (Jan=m1). English text shared by several keys keeps only the first key.
		Properties prp = new CProperties();
		enProp = XMLTemplatizer.switchKeyValue(enProp);
		Enumeration<Object> en = enProp.keys();
		String key, value, v;
		while (en.hasMoreElements()) {
			key = en.nextElement().toString();
			value = enProp.getProperty(key);
			if ((v = localePrp.getProperty(value)) != null)
				prp.setProperty(key, v);
			else
				prp.setProperty(key, value);
		}
		return prp;
	}

	/**
	 * merge two property files which will be used while exporting a
	 * locale-neutral templatized xml
	 *
	 * @param enBundle
	 *            first property object, normally English object
	 * @param localeBundle
	 *            the property file for the locale
	 * @return the merged property
	 */
	public static Properties mergeForLocalization(ResourceBundle enBundle,
			ResourceBundle localeBundle) {
		Properties prp = new CProperties();
		Properties enProp = XMLTemplatizer.switchKeyValue(enBundle);
		Enumeration<Object> en = enProp.keys();
		String key, value, v;
		while (en.hasMoreElements()) {
			key = en.nextElement().toString();
			value = enProp.getProperty(key);
			try {
				if ((v = localeBundle.getString(value)) != null)
					prp.setProperty(key, v);
				else
					prp.setProperty(key, value);
			} catch (MissingResourceException ex) {
				// A key absent from the locale bundle falls back to the key itself, as in the
				// Properties version.
				prp.setProperty(key, value);
			}
		}
		return prp;
	}
}
