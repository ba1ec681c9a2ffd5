package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for one dimension of a MultiMemberLocatorByName request.
 */
public class MultiMemberLocatorByNameItem {
	private int dimensionID;

	public int getDimensionID() {
		return dimensionID;
	}

	public void setDimensionID(int dimensionID) {
		this.dimensionID = dimensionID;
	}
}
