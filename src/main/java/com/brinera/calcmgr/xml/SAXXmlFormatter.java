package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.common.CHashMapCache;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parser based Xml formatter. This clas can be used to pretty print
 * configuration files for better readability.
 *
 */
public class SAXXmlFormatter extends XmlDefaultHandler {

	/**
	 * Stream to write to. 
	 */
	protected Object outStream;
	
	/**
	 * String used for indentation. 
	 */
	protected String indent = "  ";
	
	/**
	 * Current indentation level. 
	 */
	protected int formatLevel = -1;
	
	/**
	 * Stack used to track the number of child nodes. 
	 */
	protected ListStack<Integer> nodes = ListStack.getList();
	
	/**
	 * Map used to associate level with its respective indentation string. 
	 */
	protected Map<Integer,String> indents = CHashMapCache.getMap(true);
	
	/**
	 * Line buffer used while printing text data of tags. 
	 */
	protected StringBuilder formatBuf = StringBufferCache.getBuffer();
	
	/**
	 * File character encoding. 
	 */
	protected String charEncoding = null;
	
	/**
	 * Default Constructor 
	 */
	public SAXXmlFormatter(){
		this("UTF-8");
	}
	
	/**
	 * Constructor.
	 * @param charEncoding	the output file character encoding.
	 * 
	 */
	public SAXXmlFormatter(String charEncoding){
		this.charEncoding = charEncoding;	
	}
	
	/**
	 * Format the specified input file and write out the formatted XML to the specified output stream.
	 * @param inpStream	the input file name or stream.
	 * @param outStream	the output file name or stream.
	 * @throws SAXException			in case of a SAX parser error.
	 * @throws IOException			in case of a native i/o error occurs.
	 */
	public void format(Object inpStream, Object outStream) throws SAXException, IOException{
		this.format(inpStream, outStream, true);
	}
	
	/**
	 * Format the specified input file and write out the formatted XML to the specified output stream.
	 * @param inpStream		the input file name or stream.
	 * @param outStream		the output file name or stream.
	 * @param closeInpStream	flag to indicate if the input stream should be closed after formatting.
	 * @throws SAXException the SAXException
	 * @throws IOException	the IOException.
	 */
	public void format(Object inpStream, Object outStream, boolean closeInpStream) throws SAXException, IOException{
		this.format(inpStream, outStream, closeInpStream, false);
	}
	
	/**
	 * Format the specified input file and write out the formatted XML to the specified output stream.
	 * @param inpStream		the input file name or stream.
	 * @param outStream		the output file name or stream.
	 * @param closeInpStream	flag to indicate if the input stream should be closed after formatting.
	 * @param closeOutStream  flag to indicate if the output stream should be closed after formatting.
	 * @throws SAXException and IO Exception.
	 */
	public void format(Object inpStream, Object outStream, boolean closeInpStream, boolean closeOutStream) throws SAXException, IOException{
		// Kept in a field because the print helpers write to it without a stream argument. A null
		// argument falls back to System.out.
		this.outStream = outStream;
		
		if(this.outStream == null)
			this.outStream = System.out;
		
		try{
			// A null encoding, set through the one-argument constructor, skips the header and
			// writes only the parsed content.
			if(charEncoding != null)
				XmlUtil.writeXMLHeader(this.outStream,charEncoding,true);
			XmlUtil.parse(this,inpStream);
		}
		finally{
			if(closeInpStream)
				FileUtils.closeStream(inpStream);
			// Closes the argument as passed, so a System.out fallback chosen above is not the
			// object handed over here.
			if(closeOutStream)
				FileUtils.closeStream(outStream);
			// Releases the pooled stack, map and buffer and nulls the fields, so an instance
			// formats only one document.
			this.dispose();
		}
	}

	/**
	 * Method that is called for every Xml tag start.
	 * @param uri		uri
	 * @param localName	the local name of the tag
	 * @param qName		the qualified name.
	 * @param attributes	the attributes of the tag.
	 */
	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		// The parent's child count is updated before the start tag is printed and the text reset,
		// so endTagElement later pops this element's own count.
		updateChildrenCount();	
		printAttributes(localName, attributes);
		super.resetText();
	}
	
	/**
	 * Method that is called for every Xml tag start.
	 * @param uri		uri
	 * @param localName	the local name of the tag
	 * @param qName		the qualified name.
	 * @param attributes	the attributes of the tag.
	 */
	public void startTagElement(String uri, String localName, String qName, Properties attributes) {
		updateChildrenCount();		
		printAttributes(localName, attributes);
		super.resetText();
	}
	
	/**
	 * Increment the children count of the current tag and create a new node
	 * for the new current tag.
	 */
	protected void updateChildrenCount(){
		// The stack top holds the child count of the innermost open element. The parent is bumped
		// before this element's zero is pushed. For <a><b/><c/></a> the stack goes [0], [1,0],
		// [1], [2,0], [2], and the end of a pops 2.
		if(!nodes.isEmpty()){
			int lastIndex 		= nodes.size() - 1;
			int childCount 		= nodes.get(lastIndex).intValue();
			nodes.set(lastIndex, new Integer(childCount + 1));
		}
		nodes.push(new Integer(0));
	}
	
	/**
	 * Method that is called for every Xml close tag.
	 * @param uri		uri
	 * @param localName	the local name of the tag
	 * @param qName		the qualified name.
	 */
	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		try{
			String text = super.getStringForNode();
			int childCount = getChildCount();
			boolean requiresCDATA = false;
			// Text is trimmed unless the tag needs CDATA, whose content is kept exactly as parsed,
			// surrounding whitespace included.
			if(text.length() > 0){
				requiresCDATA = requiresCDATATag(localName);
				if(!requiresCDATA)
					text = text.trim();
			}
			
			if(text.length() > 0){
				if(!requiresCDATA)
					print(escapeXMLString(formatBuf,text,false));
				else{
					print("<![CDATA["); 
					printCData(text);
					print("]]>");
				}
				printEndTag(localName);
			}
			else{
				// An element that had child elements closes on its own indented line. One with no
				// text and no children closes right after its start tag, as in <x></x>.
				if(childCount > 0){
					println("");
					printLevel();
				}
				printEndTag(localName);
			}
		}
		finally{
			// Runs even when printing fails, so the level stays in step with the nesting depth.
			super.resetText();
			decrementLevel();
		}
	}
	
	/**
	 * Returns the children count of the current ending tag.
	 * @return the children count of the current ending tag.
	 */
	protected int getChildCount(){
		// Returns -1 when the stack is empty, which is never greater than zero and so counts as
		// having no children.
		return !nodes.isEmpty() ? nodes.pop().intValue() : -1;
	}
	
	/**
	 * Method to print character data of CDATA section.
	 * @param text	the data to print.
	 */
	protected void printCData(String text){
		print(text);
	}
	
	/**
	 * Shortcut method to print an Xml end tag.
	 * @param tag The tag to print
	 */
	protected void printEndTag(String tag){
		try{
			// Write errors are dropped, so a failing stream yields truncated output without an
			// exception.
			XmlUtil.writeEndTag(outStream,tag,false);
		}
		catch(IOException ex){}
	}
	
	/**
	 * Helper method to print an Xml start tag with its attributes.
	 * @param localName		the tag
	 * @param attributes	the attributes.
	 */
	protected void printAttributes(String localName, Attributes attributes) {
		// formatLevel starts at -1, so the root element reaches level 0 and is written without a
		// leading line break. Every deeper start tag begins on a new line.
		if(this.incrementLevel() > 0)
			println("");
		
		printLevel();
		
		print("<");
		print(localName);
		
		int count = attributes.getLength();
		String attrName;
		
		for(int i = 0; i < count; i++){
			attrName = attributes.getLocalName(i);
			// SAX parsers that are not namespace-aware may report an empty local name, so the
			// qualified name is used instead.
			if(attrName == null || attrName.isEmpty())
				attrName = attributes.getQName(i);
			print(" ");
			print(attrName);
			print("=");
			print("\"");
			print(escapeXMLString(formatBuf,attributes.getValue(i),true));
			print("\"");
		}
		
		print(">");
	}
	
	/**
	 * Helper method to print an Xml start tag with its attributes.
	 * @param localName		the tag
	 * @param attributes	the attributes.
	 */
	protected void printAttributes(String localName, Properties attributes) {
		if(this.incrementLevel() > 0)
			println("");
		
		printLevel();
		
		print("<");
		print(localName);
		
		// Properties iterates in hash order, so attributes may come out in a different order than
		// they were put in.
		Iterator<Object> it = attributes.keySet().iterator();
		String key;
		
		while(it.hasNext()){
			key = it.next().toString();
			print(" ");
			print(key);
			print("=");
			print("\"");
			print(escapeXMLString(formatBuf,attributes.getProperty(key),true));
			print("\"");
		}
		
		print(">");
	}
	
	/**
	 * Helper method to print an Properties tag.
	 * @param key	the property name.
	 * @param value	the property value.
	 */
	protected void printProperty(String key, String value){
		if(this.incrementLevel() > 0)
			println("");
		
		printLevel();
			
		print("<");
		print("property");
		print(" ");
		print("name");
		print("=");
		print("\"");
		print(escapeXMLString(formatBuf,key,true));
		print("\"");
		print(">");
		
		print(escapeXMLString(formatBuf,value,false));
		
		printEndTag("property");
	}
	
	/**
	 * Helper method to return the Xml tag attributes as a properties set object.
	 * @param prop			the Properties set object to fill.
	 * @param attributes	the attributes.
	 * @return				the Xml tag attributes as a properties set object.
	 */
	protected Properties getProperties(Properties prop,Attributes attributes) {
		int count = attributes.getLength();
		String key;
		
		for(int i = 0; i < count; i++){
			key = attributes.getLocalName(i);
			if(key == null || key.isEmpty()){
				key = attributes.getQName(i);
			}
			prop.setProperty(key,attributes.getValue(i));
		}	
		return prop;
	}
	
	/**
	 * Increments the format level.
	 * @return the new format level.
	 */
	protected int incrementLevel(){
		return ++formatLevel;
	}
	
	/**
	 * Decrements the format level.
	 * @return the new format level.
	 */
	protected int decrementLevel(){
		return --formatLevel;
	}
	
	/**
	 * Prints the specified line
	 * @param text the line to print.
	 */
	protected void print(String text){
		print(text,false);
	}
	
	/**
	 * Prints the specified line with a line feed.
	 * @param text the line to print.
	 */
	protected void println(String text){
		print(text,true);
	}
	
	/**
	 * Prints the specified line.
	 * @param text the line to print.
	 * @param lf whether or not to also include a line feed.
	 */
	protected void print(String text, boolean lf){
		try{
			if(lf)
				StreamWriter.writeln(outStream, text);
			else
				StreamWriter.write(outStream, text);
		}
		catch(IOException ex){}
	}
	
	/**
	 * Prints the current indentation level padding.
	 */
	protected void printLevel(){
		// Indentation strings are built once per level and cached. With the default two-space
		// indent, level 2 gives four spaces, and levels 0 and below give an empty string.
		Integer key = new Integer(formatLevel);
		String indent = indents.get(key);
		if(indent == null){
			StringBuffer buf = new StringBuffer();
			for(int j = formatLevel; j > 0;j--){
				buf.append(this.indent);
			}
			indents.put(key,indent = buf.toString());
		}
		print(indent,false);
	}
	
	/**
	 * Helper method to escape a string to be XML safe by
	 * converting certain characters into their XML escape equivalents.
	 * @param text	The text to be escaped.
	 * @param attribute	Flag indicating whether the text is an attribute value.
	 * @return the escaped string
	 * @see XmlUtil#escapeXMLString(StringBuilder,String,boolean,boolean)
	 */
	public static String escapeXMLString(String text, boolean attribute){
	    // The pooled buffer is handed back even when escaping fails.
	    StringBuilder b = StringBufferCache.getBuffer();
	    try{
	        return escapeXMLString(b,text,attribute);
	    }
	    finally{
	    	StringBufferCache.releaseBuffer(b);
	    }
	}
	
	/**
	 * Helper method to escape a string to be XML safe by
	 * converting certain characters into their XML escape equivalents.
	 * @param buf	The text buffer to use.
	 * @param text	The text to be escaped.
	 * @param attribute	Flag indicating whether the text is an attribute value.
	 * @return the escaped string
	 * @see XmlUtil#escapeXMLString(StringBuilder,String,boolean,boolean)
	 */
	public static String escapeXMLString(StringBuilder buf, String text, boolean attribute){
		// Null or empty text is returned as is, without touching the buffer. If escaping throws,
		// whatever the buffer holds by then is returned.
		if(Util.isEmpty(text))
			return text;
        
		buf.setLength(0);
		try{
			XmlUtil.escapeXMLString(buf,text,attribute,false);
		}
		catch(Exception ex){}
		return buf.toString();
	}
	
	/**
	 * Check if the specified tag requires its content to be enclosed in a CDATA section.
	 * @param localName 	The local tag name that is being processed.
	 * @return true if the tag requires its content to be enclosed in a CDATA section.
	 */
	protected boolean requiresCDATATag(String localName){
		// Only content of tags named exactly "script" is wrapped in CDATA, and the comparison is
		// case-sensitive.
		return localName.equals("script");
	}
	
	@Override
	public void dispose(){
		if(nodes != null){
			ListStack.releaseList(nodes);
			nodes = null;
		}
		
		if(indents != null)
			CHashMapCache.releaseMap(indents);
		StringBufferCache.releaseBuffer(formatBuf);
		outStream 	= null;
		formatBuf	= null;
		indents		= null;
		charEncoding= null;
	}
}
