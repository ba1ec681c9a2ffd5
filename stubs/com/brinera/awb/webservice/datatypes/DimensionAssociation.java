package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for an association of a dimension with another (attribute) dimension.
 */
public class DimensionAssociation {
	private final Dimension associatedDimension;

	public DimensionAssociation(Dimension associatedDimension) {
		this.associatedDimension = associatedDimension;
	}

	public Dimension getAssociatedDimension() {
		return associatedDimension;
	}
}
