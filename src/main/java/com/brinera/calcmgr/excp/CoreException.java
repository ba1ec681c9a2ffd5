/*
 * Framework error that logs its code and arguments as a warning when built; the four-argument form
 * lets the caller choose the severity and keeps the cause in the exception detail.
 */
package com.brinera.calcmgr.excp;

public class CoreException extends FrameworkException {
	static final long serialVersionUID = -3554829898441338274L;	
	
	public CoreException(String errorCode, Object[] errorArgs) {
		super(errorCode, errorArgs);
		logger.warning(errorCode, errorArgs);
	}
	
	public CoreException(String errorCode, Object[] errorArgs, ExceptionSeverity severity, Throwable cause) {
		super(errorCode, errorArgs, severity, cause);		
		logger.warning(errorCode, errorArgs);
	}
}
