package com.brinera.css.common;

/**
 * Stand-in for a user search filter: a pattern (* matches any text) on a user attribute; NAME, the only attribute, is
 * the login name.
 */
public class UserSearchFilter {
	private final String pattern;

	public UserSearchFilter(UserFilterAttribute attribute, String pattern) {
		this.pattern = pattern;
	}

	public String getPattern() {
		return pattern;
	}
}
