/*
 * String keys are resolved with CalcManagerMessages.getMessage and integer keys with
 * CalcManagerStrings.getString, and the resulting text becomes the exception message.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerMessages;
import com.brinera.calcmgr.common.CalcManagerStrings;

/**
 * base class for runtime exceptions with translated messages
 * 
 */
public class CalcRuntimeException extends RuntimeException {
	static final long serialVersionUID = 6165771491599425370L;

	public CalcRuntimeException(String msgKey) {
		// The literal true selects the boolean overload rather than being boxed into the
		// Object-args constructor, so the key is translated with null arguments.
		this(msgKey, true);
	}

    public CalcRuntimeException(String msgKey, boolean translate) {
		super(translate ? CalcManagerMessages.getMessage(msgKey, null) : msgKey);
	}
	
	public CalcRuntimeException(String msgKey, Object args) {
		super(CalcManagerMessages.getMessage(msgKey, args));
	}

	public CalcRuntimeException(int msgKey) {
		this(msgKey, null);
	}

	public CalcRuntimeException(int msgKey, Object args) {
		super(CalcManagerStrings.getString(msgKey, args));
	}
}
