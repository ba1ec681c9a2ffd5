package com.brinera.css.common;

/**
 * Stand-in for the user attribute a UserSearchFilter matches.
 */
public enum UserFilterAttribute {
	NAME
}
