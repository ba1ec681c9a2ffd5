/*
 * Framework error for configuration problems that logs its code and arguments as a warning when
 * built. Constructors taking a cause also log that cause at severe level and store it with SEVERE
 * severity.
 */
package com.brinera.calcmgr.excp;

public class ConfigurationException extends FrameworkException {
	static final long serialVersionUID = 5577634679510453673L;
	
	public ConfigurationException(String errorCode) {
		// The cast picks the Object overload; a bare null would match the more specific Throwable
		// constructor instead.
		this(errorCode, (Object)null);
	}

	public ConfigurationException(String errorCode, Object errorArgs) {
		super(errorCode, errorArgs);
		logger.warning(errorCode, errorArgs);
	}
	
	public ConfigurationException(String errorCode, Throwable cause) {
		this(errorCode, (Object[])null, cause);
	}

	public ConfigurationException(String errorCode, Object[] errorArgs, Throwable cause) {
		super(errorCode, errorArgs, ExceptionSeverity.SEVERE, cause);		
		logger.warning(errorCode, errorArgs);
		logger.severe(cause);
	}
}
