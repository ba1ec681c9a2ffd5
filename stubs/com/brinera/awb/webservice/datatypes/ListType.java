package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the member list of a dimension-server search: the children of the given member.
 */
public enum ListType {
	Children
}
