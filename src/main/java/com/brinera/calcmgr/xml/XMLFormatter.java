package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ListStack;

import java.io.OutputStream;
import java.io.Writer;

/**
 * Helper class to pretty print an XML string by placing tags on their own
 * lines with indentation. The output can be written to a {@link StringBuffer},
 * a {@link Writer} or an {@link OutputStream}.
 */
public class XMLFormatter {
	/**
	 * Constant string for XML end tag start.
	 */
	public static final String START_ENDTAG 		= "</";
	
	/**
	 * Constant string for XML empty tag end
	 */
	public static final String ENDTAG				= "/>";
	
	/**
	 * Constant string for XML <tag> start
	 */
	public static final String START_TAG			= "<";
	
	/**
	 * Constant string for XML CDATA section start
	 */
	public static final String START_CDATA			= "<![";
	
	/**
	 * Constant string for XML CDATA section end
	 */
	public static final String END_CDATA			= "]>";
	
	/**
	 * Constant string for XML Header section start
	 */
	public static final String START_XML_HEAD		= "<?";
	
	/**
	 * Constant string for XML Header section end
	 */
	public static final String END_XML_HEAD			= "?>";
	
	/**
	 * Constant string for XML COMMENT section start
	 */
	public static final String COMMENT_START		= "<!--";
	
	/**
	 * Constant string for XML COMMENT section end
	 */
	public static final String COMMENT_END			= "-->";
	
	/**
	 * Constant string for XML COMMENT section1 start
	 */
	public static final String COMMENT1_START		= "<!";
	
	/**
	 * Constant string for XML COMMENT section1 end
	 */
	public static final String COMMENT1_END			= ">";
	
	
	/**
	 * Mode indicating XML Header processing mode.
	 */
	private static final int MODE_HEADER		= 1;
	/**
	 * Mode indicating XML Comment type1 processing mode.
	 */
	private static final int MODE_COMMENT1		= 2;
	/**
	 * Mode indicating XML Comment type2 processing mode.
	 */
	private static final int MODE_COMMENT2		= 3;
	/**
	 * Mode indicating XML Tag start processing mode.
	 */
	private static final int MODE_TAGSTART		= 4;
	/**
	 * Mode indicating XMl End Tag processing mode.
	 */
	private static final int MODE_ENDTAGSTART	= 5;
	/**
	 * Mode indicating XML Data section processing mode.
	 */
	private static final int MODE_DATASTART		= 6;
	/**
	 * Mode indicating XML CDATA section processing mode.
	 */
	private static final int MODE_CDATASTART	= 7;
	/**
	 * Mode indicating that we are inside quotes for reading an attribute
	 */
	private static final int MODE_DQUOTES	= 8;
	/**
	 * Mode indicating that we are inside single quotes for reading an attribute
	 */
	private static final int MODE_QUOTES	= 9;
	
	/**
	 * Constant for < symbol
	 */
	private static final char LT    = '<';	
	/**
	 * Constant for " symbol
	 */
	private static final char DQUOTES	= '"';
	/**
	 * Constant for ' symbol
	 */
	private static final char QUOTES	= '\'';	
	/**
	 * Constant for > symbol
	 */
	private static final char GT    = '>';
	
	private static final char NULL_CHAR = 0;
	
	/**
	 * XML to format 
	 */
	private String xml;
	
	/**
	 * xml length 
	 */
	private int xlen 								= 0;        //XML length
	
	/**
	 * chars to use for indentation 
	 */
	private String indent 							= "  ";     //Indentation string
	
	/**
	 * Current XML processing mode 
	 */
	private int mode 								= -1;       //Processing mode
	
	/**
	 * Output stream. generaly a StringBuffer or String Writer 
	 */
	private Object outStream 						= new StringBuffer();
	
	/**
	 * End of line string 
	 */
	private String eol								= "\n";
	
	/**
	 * Byte representation of end of line string 
	 */
	private byte[] eolBytes = null;
	
	
	/**
	 * index in XML from where to copy the next block of bytes 
	 */
	private int prevPos=0;
	
	/**
	 * Current index of character we are processing int the XML stream 
	 */
	private int index=0;

	/**
	 * Stack to keep different XML processing modes 
	 */
	private ListStack<Integer> modes 					= ListStack.getList();
	
	/**
	 * Current XMl indentation level 
	 */
	private int level=0;
	
	/**
	 * Current character being processed 
	 */
	private char curChar=NULL_CHAR;

	/**
	 * Empty Constructor
	 */
	public XMLFormatter(){
		
	}
	
	/**
	 * Constructor
	 * @param xml the XML to format
	 * 
	 */
	public XMLFormatter(String xml){
		setXML(xml);
	}
	
	/**
	 * Constructor
	 * @param xml the string buffer containing the XML
	 * @param stream	the stream to write to
	 */
	public XMLFormatter(String xml, Object stream){
		setXML(xml);
		setOutputStream(stream);
	}	
	
	/**
	 * Constructor
	 * @param xml the string buffer containing the XML
	 * @param stream	the stream to write to
	 */
	public XMLFormatter(String xml, StringBuffer stream){
		setXML(xml);
		setOutputStream(stream);
	}	
	
	/**
	 * Constructor
	 * @param xml the string buffer containing the XML
	 * @param stream	the stream to write to
	 */
	public XMLFormatter(String xml, Writer stream){
		setXML(xml);
		setOutputStream(stream);
	}
	
	/**
	 * Constructor
	 * @param xml the string buffer containing the XML
	 * @param stream	the stream to write to
	 */
	public XMLFormatter(String xml, OutputStream stream){
		setXML(xml);
		setOutputStream(stream);
	}
	
	/** 
	 * Sets the XML to format.
	 * @param xml the XML to format
	 * */
	public void setXML(String xml){
		this.xml = xml;
		// A null xml throws NullPointerException here.
		xlen     = xml.length();
	}
	
	/**
	 * Set the stream where the formatted XMl should be written to
	 * @param stream	the stream to write to
	 */
	public void setOutputStream(Object stream){
		// Anything other than the three supported types, null included, throws.
		if(stream instanceof StringBuffer)
			this.setOutputStream((StringBuffer)stream);
		else if(stream instanceof Writer)
			this.setOutputStream((Writer)stream);
		else if(stream instanceof OutputStream)
			this.setOutputStream((OutputStream)stream);
		else
			throw new RuntimeException("Invalid stream specified");
	}
	
	/**
	 * Set the stream where the formatted XMl should be written to
	 * @param buf	the buffer to write to
	 */
	public void setOutputStream(StringBuffer buf){
		this.outStream = buf;
	}	

	/**
	 * Set the stream where the formatted XMl should be written to
	 * @param writer	the writer to write to
	 */
	public void setOutputStream(Writer writer){
		this.outStream = writer;
	}	

	/**
	 * Set the stream where the formatted XMl should be written to
	 * @param stream	the stream to write to
	 */
	public void setOutputStream(OutputStream stream){
		this.outStream = stream;
		try{
			// The end-of-line bytes are prepared only for OutputStream output, the only path that
			// writes them.
			eolBytes 	= eol.getBytes("UTF-8");
		}
		catch(Exception ex){
			GenericLogger.logStackTrace(ex);
		}
	}
	
	/**
	 * Set the indentation spaces to the the specified number of spaces
	 * @param spaces Number of indentation spaces to use
	 */
	public void setIndent(int spaces){
		// Zero or negative spaces give an empty indent.
		this.indent = "";
		while(spaces > 0){
			this.indent = this.indent.concat(" ");
			spaces--;
		}
	}
	
	/**
	 * Increment the xml indentation level
	 */
	private void incrementLevel(){
		level++;
	}
	
	/**
	 * Decrement the xml indentation level
	 */
	private void decrementLevel(){
		level--;
	}
	
	/**
	 * Checks if the specified string matches the current XML at the current parsing position.
	 * @param search	the string to search for
	 * @return true if current XML matched the specified string else false
	 */
	private boolean match(String search){
		return match(search,this.index);
	}

	/**
	 * Checks if the specified string matches the current XML at the specified parsing position.
	 * 
	 * @param search	the string to search for
	 * @param pos The parsing position to use
	 * @return true if current XML matched the specified string else false.
	 */
	private boolean match(String search, int pos){
		// Running past the end of the XML is a mismatch, not an error. An empty search string
		// always matches.
		int slen = search.length();
		int xlen = this.xml.length();
		int xpos;
		for(int i=0;i<slen;i++){
			xpos = pos + i;
			if(xpos >= xlen)
				return false;
			
			if(search.charAt(i) != this.xml.charAt(xpos)){
				return false;
			}
		}
		
		return true;		
	}
	
	/**
	 * Sets the current processing mode of the XMl
	 * @param mode the new processing mode
	 */
	private void setMode(int mode){
    	this.mode = mode;
    	modes.push(new Integer(mode));
    }

	/**
	 * Leaves the current processing mode and restores the previous one.
	 * @return the restored processing mode, or -1 if none is left
	 */
    private int popMode(){
    	// The mode field mirrors the top of the stack, and -1 means between tags. Inside a tag, a
    	// '"' pushes DQUOTES over TAGSTART, and the closing '"' pops back to TAGSTART.
    	if(!modes.isEmpty())
    		modes.pop();
    	
    	if(!modes.isEmpty()){
    		Integer i = modes.peek();
    		mode = i.intValue();
    	}
    	else
    		mode = -1;
    	
    	return mode;
    }
    
    /**
     * Gets the next character in the XML stream
     * @return the next character in the XML stream
     */
    private char getNextavailChar(){
    	if((index+1) < this.xlen){
    		return this.xml.charAt(index+1);
    	}
    	return NULL_CHAR;
    }
    
    /**
     * Gets the next character in the XML stream that is not whitespace
     * @return the next non whitespace character in the XML stream
     */
    private char getNextNonSpaceChar(){
    	int pos = index + 1;
    	// Skips spaces, tabs, CR and LF, and returns NULL_CHAR when only whitespace is left.
    	while(pos < this.xlen && (xml.charAt(pos)==' ' || xml.charAt(pos)=='\t' || xml.charAt(pos)=='\r' || xml.charAt(pos)=='\n'))
    		pos++;
    	return (pos < this.xlen) ? this.xml.charAt(pos) : NULL_CHAR;
    }
    
	/**
	 * Format the XMl using the specified stream object
	 * @param xml The XML to format
	 * @param stream	the stream to write to
	 * @return The formatted XML
	 */
	public String format(String xml, Object stream){
		// A null stream keeps the current output, which is a fresh StringBuffer unless set
		// otherwise.
		if(stream == null)
			return this.format(xml);
		else if(stream instanceof Writer)
			return this.format(xml, (Writer)stream);
		else if(stream instanceof OutputStream)
			return this.format(xml, (OutputStream)stream);		
		else if(stream instanceof StringBuffer)
			return this.format(xml, (StringBuffer)stream);		
		else
			throw new RuntimeException("Invalid stream specified");
	}
	
	/**
	 * Format the specified XML using the current stream object
	 * @param xml The XML to format
	 * @return The formatted XML
	 */
	public String format(String xml){
		this.setXML(xml);
		return this.format();
	}
	
	/**
	 * Format the XMl using the specified stream object
	 * @param xml The XML to format
	 * @param buf	the buffer to use
	 * @return The formatted XML
	 */
	public String format(String xml, StringBuffer buf){
		this.setXML(xml);
		this.setOutputStream(buf);
		return this.format();
	}

	/**
	 * Format the XMl using the specified stream object
	 * @param xml The XML to format
	 * @param writer	the writer to write to
	 * @return The formatted XML
	 */
	public String format(String xml, Writer writer){
		this.setXML(xml);
		this.setOutputStream(writer);
		return this.format();
	}

	/**
	 * Format the XMl using the specified stream object
	 * @param xml The XML to format
	 * @param stream	the stream to write to
	 * @return The formatted XML
	 */
	public String format(String xml, OutputStream stream){
		this.setXML(xml);
		this.setOutputStream(stream);
		return this.format();
	}	
	
	/**
	 * Format the current XMl using the specified stream object
	 * @param stream	the stream to write to
	 * @return The formatted XML
	 */
	public String format(StringBuffer stream){
		this.setOutputStream(stream);
		return this.format();
	}	
	
	/**
	 * Format the current XMl using the specified stream object
	 * @param stream	the stream to write to
	 * @return The formatted XML
	 */
	public String format(Writer stream){
		this.setOutputStream(stream);
		return this.format();
	}	
	
	/**
	 * Format the current XMl using the specified stream object
	 * @param stream	the stream to write to
	 * @return The formatted XML
	 */
	public String format(OutputStream stream){
		this.setOutputStream(stream);
		return this.format();
	}
	
	/**
	 * Format the current XMl using the current stream object
	 * @return The formatted XML if the output is a StringBuffer, else an empty string
	 */
	public String format(){
		char ch;
		int xlen = xml.length();
		// When output is appended to a StringBuffer that already holds text, only the part written
		// by this run is returned.
		int start = (this.outStream instanceof StringBuffer) ? ((StringBuffer)this.outStream).length() : 0;
		
		// State is reset on every call, so one instance can format several documents until dispose
		// is called.
		index = 0;
		prevPos = 0;
		level = 0;
		mode = -1;
		while(!modes.isEmpty())
			modes.pop();
		
		while(index<xlen){
			curChar = this.xml.charAt(index);
			
			switch(mode){
				case MODE_HEADER:
					if(match(END_XML_HEAD,index)){
						index += END_XML_HEAD.length();
						this.println();
                        this.popMode();
					}
					else if(curChar==DQUOTES){
						setMode(MODE_DQUOTES);
						index++;
					}
					else
						index++;
					break;
				case MODE_QUOTES:
					if(curChar==QUOTES){
                        this.popMode();
					}
					index++;
					break;
				case MODE_DQUOTES:
					// Quote modes only skip to the closing quote, so '>' or "/>" inside an
					// attribute value does not end the tag.
					if(curChar==DQUOTES){
                        this.popMode();
					}
					index++;
					break;
				case MODE_COMMENT2:
					// Declarations starting with "<!" end at the first '>' outside double quotes.
					if(curChar==DQUOTES){
						setMode(MODE_DQUOTES);
						index++;
					}
					else if(curChar==GT){
						index++;
						this.println();
                        this.popMode();
					}
					else
						index++;
					break;
				case MODE_COMMENT1:
					// A comment ends only at "-->", so a '>' inside it does not end the comment.
					if(match(COMMENT_END)){
						index += COMMENT_END.length();
						this.println();
                        this.popMode();
					}
					else
						index++;
					break;
				case MODE_DATASTART:
					if(this.match(START_ENDTAG)){
						this.print();
						index += START_ENDTAG.length();
						this.popMode();
						// A text-only element never raised the level, so the mode switches
						// straight to ENDTAGSTART without the decrement done in the default
						// branch. This keeps <a>text</a> on one line.
						this.setMode(MODE_ENDTAGSTART);
					}
					else
						index++;
					break;
				case MODE_CDATASTART:
					// Matches the last two characters of "]]>". The section is printed without a
					// line feed so the next tag follows on the same line.
					if(match(END_CDATA)){
						index += END_CDATA.length();
						this.print();
                        this.popMode();
					}
					else
						index++;
					break;
				case MODE_ENDTAGSTART:
					if(curChar==GT){
						index++;
						this.println();
                        this.popMode();
					}
					else
						index++;
					break;
				case MODE_TAGSTART:
					if(curChar==DQUOTES){
						setMode(MODE_DQUOTES);
						index++;
					}
					else if(match(ENDTAG)){
						index += ENDTAG.length();
						this.println();
                        this.popMode();
					}
					else if(curChar==GT){
						// On '>', the next non-space character decides the layout. Anything other
						// than '<' means the element holds text: the tag is printed without a line
						// break and index stays on '>', which goes out with the text chunk. A
						// following '<' means child elements, so the line ends and the level goes
						// up.
						ch = getNextNonSpaceChar();
						if(ch != LT){
							this.print();
							this.popMode();
							setMode(MODE_DATASTART);
						}
						else{
							index++;
							this.println();
							this.incrementLevel();
                            this.popMode();
						}
					}
					else
						index++;
					break;
				default:
					// The tests run from the longest prefix of '<' to the shortest. "<![" must
					// come before "<!", and all of them before a bare '<', or a CDATA section
					// would be read as a declaration or a plain tag.
					if(match(START_XML_HEAD,index)){
						setMode(MODE_HEADER);
						index += START_XML_HEAD.length();
					}
					else if(match(START_ENDTAG,index)){
						// Decremented before the indent is printed so the close tag lines up with
						// its start tag.
						this.decrementLevel();
						this.printLevel();
						setMode(MODE_ENDTAGSTART);
						index += START_ENDTAG.length();
					}
					else if(match(COMMENT_START,index)){
						this.println();
						this.printLevel();
						setMode(MODE_COMMENT1);
						index += COMMENT_START.length();
					}
					else if(match(START_CDATA,index)){
						this.printLevel();
						setMode(MODE_CDATASTART);
						index += START_CDATA.length();
					}
					else if(match(COMMENT1_START,index)){
						this.println();
						this.printLevel();
						setMode(MODE_COMMENT2);
						index += COMMENT1_START.length();
					}
					else if(curChar==' ' || curChar=='\t' || curChar=='\r' || curChar=='\n'){
						// skip whitespace between tags so it is not copied to the output
						index++;
						// Moving prevPos past the whitespace keeps it out of the next printed
						// chunk.
						prevPos = index;
					}
					else if(curChar==LT){
						this.printLevel();
						setMode(MODE_TAGSTART);
						index++;
					}
					else if(level > 0){
						// text following a child element is written on its own line
						this.printLevel();
						// Text after a child element runs up to the next '<', or to the end if
						// there is none, and gets its own line. Such text at level 0 throws
						// instead.
						index = xml.indexOf(LT, index);
						if(index < 0)
							index = xlen;
						this.println();
					}
					else
						throw new RuntimeException("Invalid xml char at found at: " + index + " char: " + curChar);
			}
		}
		
		// Writer and OutputStream output return an empty string.
		return (this.outStream instanceof StringBuffer) ? ((StringBuffer)this.outStream).substring(start) : "";
	}
	
	private void println(){
		// Writes the pending chunk from prevPos up to, but not including, index, then the line
		// end.
		this.print(this.xml.substring(prevPos,index),true);
		prevPos = index;	
	}
	
	private void print(){
		this.print(this.xml.substring(prevPos,index),false);
		prevPos = index;	
	}
	
	/**
	 * Errors are logged, not rethrown. OutputStream output is always encoded as UTF-8.
	 */
	private void print(String text,boolean lf){
		try{
			if(this.outStream instanceof java.io.Writer){
				((Writer)outStream).write(text);
				if(lf)
					((Writer)outStream).write(eol);
			}
			else if(this.outStream instanceof OutputStream){
				((OutputStream)outStream).write(text.getBytes("UTF-8"));
				if(lf)
					((OutputStream)outStream).write(this.eolBytes);
			}
			else if(this.outStream instanceof StringBuffer){
				((StringBuffer)outStream).append(text);
				if(lf)
					((StringBuffer)outStream).append(eol);
			}
		}
		catch(Exception ex){
			GenericLogger.logStackTrace(ex);
		}
	}
	
	private void printLevel(){
		for(int j=this.level;j>0;j--){
			this.print(indent,false);
		}
	}
	
	public void dispose(){
		// After this the mode stack is null, so format cannot run again on this instance.
		if(modes != null){
			ListStack.releaseList(modes);
			modes = null;
		}
	}
}
