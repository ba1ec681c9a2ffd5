/*
 * Runtime error that is logged as soon as it is built. String keys are translated by
 * CalcRuntimeException and reported with GenericLogger.logErrorMessage using key and arguments.
 * Integer keys are resolved through CalcManagerStrings, and the finished message is printed with
 * GenericLogger.println.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.GenericLogger;

public class CalcLogRuntimeException extends CalcRuntimeException {
	static final long serialVersionUID = -5471324516441940413L;

	public CalcLogRuntimeException(String msgKey) {
		super(msgKey);
		GenericLogger.logErrorMessage(msgKey, null);
	}
	
	public CalcLogRuntimeException(String msgKey, Object args) {
		super(msgKey, args);
		GenericLogger.logErrorMessage(msgKey, args);
	}

	public CalcLogRuntimeException(int msgKey) {
		this(msgKey, null);
	}

	public CalcLogRuntimeException(int msgKey, Object args) {
		super(msgKey, args);
		GenericLogger.println(super.getMessage());
	}
}
