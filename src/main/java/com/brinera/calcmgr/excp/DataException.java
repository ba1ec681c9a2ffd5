/*
 * Framework error for data problems that logs a warning when built. The int constructor boxes the
 * value as the single argument, and the three-argument form defaults to WARNING severity. The
 * four-argument form stores the cause and also passes it to the logger.
 */
package com.brinera.calcmgr.excp;

public class DataException extends FrameworkException {
	static final long serialVersionUID = 8460595157136042027L;
	
	public DataException(String errorCode, int value) {
		this(errorCode, new Integer(value));
	}

	public DataException(String errorCode, Object errorArgs) {
		super(errorCode, errorArgs);
		logger.warning(errorCode, errorArgs);
	}
	
	public DataException(String errorCode, Object errorArgs, Throwable cause) {		
		this(errorCode, errorArgs, ExceptionSeverity.WARNING, cause);
	}	
	
	public DataException(String errorCode, Object errorArgs, ExceptionSeverity severity, Throwable cause) {		
		super(errorCode, errorArgs, severity, cause);
		logger.warning(errorCode, errorArgs, cause);
	}
}
