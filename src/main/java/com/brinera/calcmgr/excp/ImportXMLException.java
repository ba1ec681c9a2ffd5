/*
 * Runtime error for failed XML imports. The String constructor passes its argument up as a message
 * key and logs it as a warning. The integer constructors resolve key and arguments with
 * CalcManagerStrings and pass the text up without logging.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;

/**
 * thrown when an XML import fails.
 * 
 */
public class ImportXMLException extends CalcRuntimeException {
	static final long serialVersionUID = 8016568347974491976L;

	public ImportXMLException(String msg) {
		super(msg);
		GenericLogger.getLogger().warning(msg, null);
	}

	public ImportXMLException(int msg) {
		this(msg, null);
	}	
	
	public ImportXMLException(int msg, Object arguments) {
		super(CalcManagerStrings.getString(msg, arguments));
	}
}
