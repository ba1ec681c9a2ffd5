package com.brinera.css.common.configuration;

/**
 * Stand-in for the checked exception of the CSS configuration: the CSS data cannot be read.
 */
public class CSSConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	public CSSConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
