package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the result of a dimension-server member query.
 */
public class QueryResultSet {
	private final QueryMember[] members;

	public QueryResultSet(QueryMember[] members) {
		this.members = members;
	}

	public QueryMember[] getMembers() {
		return members;
	}
}
