/*
 * Product contexts with display names; only the two FUSION constants have non-empty names.
 */
package com.brinera.calcmgr.common.enums;

public enum ProductContext{
	UNKNOWN(""),
	PLANNING(""),
	HFM(""),
	ESSBASE(""),
	FUSION_GL("General Ledger Balance Cubes"),
	FUSION_SP("Operational Planning");
	
	ProductContext(String  name) {
		this.name = name;
	}

	String name = null;
	public String getName() {
		return name;
	}
	
}
