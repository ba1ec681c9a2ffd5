package com.brinera.calcmgr.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Special input stream implementation for Epm
 * Only difference between the stream and a simple
 * stream is that this stream strips all characters
 * before '<', so that BOM is not read. 
 *   
 */
public class XMLInputStream extends InputStream{
	/**
	 * Flag to indiciate if beginning of xml tag has been found.
	 */
	private boolean startTagFound = false;
	/**
	 * underlying xml stream
	 */
	private InputStream stream;
	/**
	 * Creates an XMLInputStream and saves its argument,
	 * <code>inputStream</code>, for later use.
	 * 
	 * @param inputStream the underlying input stream.
	 */
	public XMLInputStream(InputStream inputStream) {
		stream = inputStream;
	}

	/**
	 * Bulk reads inherited from InputStream go through this method, so they skip the prefix too.
	 */
	@Override
	public int read() throws IOException {
		int charRead 	= 0;
		if(!startTagFound){
			// 60 is '<'. Bytes before the first '<' are dropped and the '<' itself is returned. A
			// stream with no '<' returns -1.
			while((charRead=stream.read())!=60 && charRead != -1){//search for <
				
			}
			startTagFound=true;
			return charRead;
		}
		else{
			return stream.read();
		}
	}
}
