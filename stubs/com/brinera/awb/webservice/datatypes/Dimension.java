package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for an EPMA dimension: name, ids and class ("Account", "Generic", "Attribute", "UDA", "SmartList", ...).
 */
public class Dimension {
	private final String name;
	private final int dimensionID;
	private final int libraryID;
	private final String dimensionClass;

	public Dimension(String name, int dimensionID, int libraryID, String dimensionClass) {
		this.name = name;
		this.dimensionID = dimensionID;
		this.libraryID = libraryID;
		this.dimensionClass = dimensionClass;
	}

	public String getName() {
		return name;
	}

	public int getDimensionID() {
		return dimensionID;
	}

	public int getLibraryID() {
		return libraryID;
	}

	public String getDimensionClass() {
		return dimensionClass;
	}
}
