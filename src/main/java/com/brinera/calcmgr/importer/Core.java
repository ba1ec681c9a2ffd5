/*
 * Base for imported objects: it holds a property bag, a key built from app and label, and the
 * shared XML writer. writeAsXML prints the tag from getTag, then the attributes named by
 * getReqAttr and getOptAttr, then every remaining property, then the subclass's writeInnerXML.
 * Attribute values are removed from the properties while writing, so they are not repeated as
 * property elements, and are put back afterwards.
 */
package com.brinera.calcmgr.importer;

import com.brinera.calcmgr.common.StringBufferCache;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

public class Core {
	
	String						key			 = "";
	String						name		 = "";
	Properties 					properties   = new Properties();
	static String 				tag          = "core";
	static Properties 			propertyMap  = new Properties();
	static {
		// what data point names within a Rule/Component/Variable/etc map to what XML attribute names
		// for instance: seq → sequential
		propertyMap.setProperty("app",         "application");
		// Keys are data point names and values are the XML property names written by
		// writeProperties.
		propertyMap.setProperty("calctype",    "calctype");
		propertyMap.setProperty("validate",    "validate_status");
		propertyMap.setProperty("timestamp",   "validate_timestamp");
		propertyMap.setProperty("deployed",    "deploy_status");
		propertyMap.setProperty("security",    "security_class");
		propertyMap.setProperty("time",        "timer");
		propertyMap.setProperty("log",         "logging");
		propertyMap.setProperty("comment",     "comment");
		propertyMap.setProperty("logtext",     "log_text");
		propertyMap.setProperty("logcellinfo", "log_cell_ref");
		propertyMap.setProperty("rounding",    "rounding");
		propertyMap.setProperty("desc",        "description");
		propertyMap.setProperty("seq",         "sequential");
		// This later entry replaces the earlier "time" mapping, so "time" is written as "active".
		propertyMap.setProperty("time",        "active");
		propertyMap.setProperty("caption",     "caption");
	}
	
	/** init methods */
	
	public void init(Properties props) {
		if ( props != null ) {
			properties.putAll(props);
		}
		// For app "Plan1" and label "Sales" the key is "plan1/sales". A missing value joins in as
		// the text "null".
		String key = makeKey (properties);
		setKey (key);
	}
	
	public static String makeKey (Properties props) {
		return ( props.getProperty("app") + "/" +
				      props.getProperty("label") ).toLowerCase();
	}
	
	
	public void init(String[] fields, int lineNumber) {
		this.init (Import.getProps(fields, lineNumber));
	}
	
	
	/** getters and setters */
	
	public String getKey () {
		return key;
	}
	
	public void setKey (String key) {
		this.key = key;
	}
	
	
	/** XML methods */
	
	public void writeAsXML(PrintWriter output, int nesting) {
		writeAsXML(output, nesting, true);
	}
	/**
	 * With writeOutput false nothing is printed, and the properties end with the same entries.
	 */
	public void writeAsXML(PrintWriter output, int nesting, boolean writeOutput) {
		String indent         = getIndent(nesting);
		String childIndent = getIndent(nesting + 1);
		String value;
		if (writeOutput) 
			output.print(indent + "<" + getTag());
		// Each pair is the XML attribute name followed by the property key it is read from.
		String[][] attr = getReqAttr();   // {"name",      "label"}  
		Properties saveProps = new Properties();
		boolean valueMissing;
		if (attr != null)
			for (int i=0; i<attr.length; i++) {
				if (writeOutput) {
					output.print(" " + attr[i][0] + "=\"");
				}
				value = properties.getProperty(attr[i][1]);
				valueMissing = false;
				// A missing required attribute is still written, with the placeholder text, and is
				// not added back afterwards.
				if (value == null) {
					valueMissing = true;
					value = "missing attribute";
				}
				if (writeOutput)
					output.print( Util.escapeCDATA(value) + "\" ");
				properties.remove(attr[i][1]);
				if (!valueMissing)
					saveProps.put(attr[i][1], value);				
			}	
		attr = getOptAttr();   // {"name",      "label"}  
		if (attr != null) 
			for (int i=0; i<attr.length; i++) {
				value = properties.getProperty(attr[i][1]);
				if (value != null) {
					if (writeOutput) {
						output.print(" " + attr[i][0] + "=\"" );
						output.print( Util.escapeCDATA(value) + "\" ");
					}
					properties.remove(attr[i][1]);
					saveProps.put(attr[i][1], value);
				}				
			}				
		if (writeOutput) {
			output.println(">");	
			writeProperties(output, childIndent);
			writeInnerXML(output, nesting + 1);
			output.println(indent + "</" + getTag() + ">");
		}
		// Restoring the attribute properties lets the object be written again with the same
		// result.
		properties.putAll(saveProps);
		saveProps.clear();			
	}
	
	
	public void writeProperties(PrintWriter output, String childIndent) {
		Enumeration<?> en = properties.propertyNames();
		String name;
		while (en.hasMoreElements()) {
			name = en.nextElement().toString();
			// For example, property "seq" becomes a property element named "sequential". Unmapped
			// names are written as they are.
			String xmlName = ( propertyMap.getProperty(name) != null ) ?
					propertyMap.getProperty(name)  :  name;
			output.print( childIndent + "<property name=\"" + 
					Util.escapeCDATA(xmlName) + "\">" );
			output.print( Util.escapePCDATA(properties.getProperty(name)) );
			output.println( "</property>" );
		}				
	}
	
	public void writeInnerXML(PrintWriter output, int nesting) {
		return;
	}
		
	
	/** 
	 * gets an appropriate number of tabs to indent - uses/builds a cache to avoid object creation
	 *   for speed.
	 */
	
	static String indents[] = new String[15];
	static {
		StringBuilder temp = StringBufferCache.getBuffer();
		// indents[i] holds i+1 tabs.
		for (int i=0; i<indents.length; i++) {
			temp.append("\t");
			indents[i] = temp.toString();
		}
		StringBufferCache.releaseBuffer(temp);
	}
	
	public static String getIndent(int depth) {
		if (depth <= 0) return ("");
		// Depths 1 to 14 come from the cache. For example, depth 3 returns indents[2], which is
		// three tabs.
		if (depth < indents.length )
			return indents[depth-1];
		StringBuilder temp = StringBufferCache.getBuffer();
		try {
			for (int i=indents.length; i<depth; i++) {
				temp.append("\t");
			}
			return temp.toString();
		} finally {
			StringBufferCache.releaseBuffer(temp);
		}
	}
	
	
	/** stubs that will be overridden - mostly here to support lower level (non-component) 
	 *    writing from high level components */

	public String getTag() {return tag;}
	public String[][] getReqAttr() {return null;}
	public String[][] getOptAttr() {return null;}
	
	
	/** property manipulation */
	
	public Object setProperty(String key, String value) {
		return properties.setProperty(key, value);		
	}
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
	public Object removeProperty(String s) {
		return properties.remove(s);
	}

	public Properties getProperties() {
		return properties;
	}
	
	//  property lister
	public String toString() {
		// Each property becomes "key=value;" in the Properties iteration order.
		StringBuilder retval = StringBufferCache.getBuffer();
		try {
			Iterator<?> iter = properties.keySet().iterator();
			String key;
			while ( iter.hasNext() ) {
				key = iter.next().toString();
				retval.append(key);
				retval.append("=");
				retval.append(properties.getProperty(key));
				retval.append(";");				
			}
			return retval.toString();
		} finally {
			StringBufferCache.releaseBuffer(retval);
		}
	}
	
	
}
