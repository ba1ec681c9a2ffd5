/*
 * Framework error for connection failures that logs itself when built. The plain-message
 * constructors keep the text as the error code untranslated and log it with logWarnMsg. The keyed
 * constructors translate the code with its arguments and log a warning. The four-argument one also
 * keeps the cause with SEVERE severity.
 */
package com.brinera.calcmgr.excp;

public class ConnectionException extends FrameworkException {
	static final long serialVersionUID = -7769046770058572788L;
	
	public ConnectionException(String errorMessage) {
		super(errorMessage);
		logger.logWarnMsg(errorMessage);
	}
	
	public ConnectionException(String errorMessage, Throwable cause) {
		super(errorMessage);
		logger.logWarnMsg(errorMessage);
		logger.severe(cause);
	}
	
	public ConnectionException(String errorCode, Object errorArgs) {
		super(errorCode, errorArgs);
		logger.warning(errorCode, errorArgs);
	}
	
	public ConnectionException(String errorCode, Object errorArgs, Throwable cause) {
		super(errorCode, errorArgs, ExceptionSeverity.SEVERE, cause);		
		logger.warning(errorCode, errorArgs);
		logger.severe(cause);
	}	
}
