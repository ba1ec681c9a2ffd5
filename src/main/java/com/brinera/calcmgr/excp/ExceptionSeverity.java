/*
 * Closed set of three severity values. The private constructor allows no other instances, so
 * values can be compared with ==, and toString returns the name.
 */
package com.brinera.calcmgr.excp;

public class ExceptionSeverity {
	public static final ExceptionSeverity INFORMATIONAL = new ExceptionSeverity("INFORMATIONAL");
	public static final ExceptionSeverity WARNING = new ExceptionSeverity("WARNING");
	public static final ExceptionSeverity SEVERE = new ExceptionSeverity("SEVERE");

	private final String myName;
	
	private ExceptionSeverity(String name) {
		myName = name;
	}
	
	public String toString() {
		return myName;
	}
}
