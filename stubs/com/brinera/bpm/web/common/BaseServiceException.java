package com.brinera.bpm.web.common;

/**
 * Stand-in for the checked exception of the EPMA/BPM web-service clients.
 */
public class BaseServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public BaseServiceException(String message) {
		super(message);
	}
}
