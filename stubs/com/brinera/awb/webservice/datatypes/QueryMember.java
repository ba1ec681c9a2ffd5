package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for a member in the result of a dimension-server query; it carries the same fields as a Member.
 */
public class QueryMember extends Member {
}
