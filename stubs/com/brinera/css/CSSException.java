package com.brinera.css;

/**
 * Stand-in for the checked exception of the CSS (Shared Services) security API: a failed sign-in, an unknown token or
 * a look-up without a signed-on user.
 */
public class CSSException extends Exception {
	private static final long serialVersionUID = 1L;

	public CSSException(String message) {
		super(message);
	}
}
