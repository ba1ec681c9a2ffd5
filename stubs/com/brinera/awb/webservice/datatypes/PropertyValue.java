package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for the value of a named property of an application, dimension or member; the value is null when the
 * property has none.
 */
public class PropertyValue {
	private final String name;
	private final String stringValue;

	public PropertyValue(String name, String stringValue) {
		this.name = name;
		this.stringValue = stringValue;
	}

	public String getName() {
		return name;
	}

	public String getStringValue() {
		return stringValue;
	}
}
