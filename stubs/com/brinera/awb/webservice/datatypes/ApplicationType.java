package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the EPMA application classes: the class attribute of an application in the EPMA data file.
 */
public class ApplicationType {
	public static final String _Consolidation = "Consolidation";
	public static final String _Planning = "Planning";
}
