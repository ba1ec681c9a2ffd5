package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for a category of member properties (the category attribute of a property in the EPMA data file).
 */
public class PropertyCategory {
	private final String name;

	public PropertyCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
