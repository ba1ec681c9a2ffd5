/*
 * Extends RuntimeException directly rather than CalcRuntimeException. String ids are resolved with
 * CalcManagerMessages and integer ids with CalcManagerStrings, each with or without arguments, and
 * the result becomes the message.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerMessages;
import com.brinera.calcmgr.common.CalcManagerStrings;

public class InvalidInsertException extends RuntimeException {
	static final long serialVersionUID = 8980614764900434054L;

	public InvalidInsertException(String msgID) {
		super(CalcManagerMessages.getMessage(msgID));
	}	
	
	public InvalidInsertException(String msgID, Object errorArgs) {
		super(CalcManagerMessages.getMessage(msgID, errorArgs));
	}
	
	public InvalidInsertException(int msgID) {
		super(CalcManagerStrings.getString(msgID));
	}	
	
	public InvalidInsertException(int msgID, Object errorArgs) {
		super(CalcManagerStrings.getString(msgID, errorArgs));
	}	
}
