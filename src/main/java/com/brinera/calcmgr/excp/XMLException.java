package com.brinera.calcmgr.excp;

public class XMLException extends FrameworkException {

    static final long serialVersionUID = -4554976052802849493L;

    /**
     * Takes a string error code and argument array rather than a numeric message key.
     */
    public XMLException(String errorCode, Object[] errorArgs) {
        super(errorCode, errorArgs);
    }

    /**
     * Severity and cause are passed unchanged to FrameworkException.
     */
    public XMLException(String errorCode, Object[] errorArgs, ExceptionSeverity severity, Throwable cause) {
        super(errorCode, errorArgs, severity, cause);
    }

}
