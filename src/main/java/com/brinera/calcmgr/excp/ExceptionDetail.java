/*
 * Fixed pair of severity and cause made by the four-argument FrameworkException constructors; the
 * chain walks in FrameworkException and ExceptionAdapter follow this cause.
 */
package com.brinera.calcmgr.excp;

public class ExceptionDetail {
	private ExceptionSeverity severity;
	private Throwable cause;
	
	public ExceptionDetail(ExceptionSeverity severity, Throwable cause) {
		this.severity = severity;
		this.cause = cause;
	}

	public ExceptionSeverity getSeverity() {
		return severity;
	}

	public Throwable getCause() {
		return cause;
	}
}
