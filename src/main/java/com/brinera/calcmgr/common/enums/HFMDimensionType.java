/*
 * HFM dimensions, each with a name and a fixed order from 1 to 9, looked up by case-insensitive
 * name.
 */
package com.brinera.calcmgr.common.enums;

import java.util.EnumSet;

public enum HFMDimensionType {
  // DONOT change order
	SCENARIO("Scenario", 1),
	YEAR("Year", 2),
	PERIOD("Period", 3),
	ENTITY("Entity", 4),
	VALUE("Value", 5),
	VIEW("View", 6),
	ACCOUNT("Account", 7),
	ICP("ICP", 8),
	GENERIC("Generic", 9);	
	
	private String name;
	private int order = Integer.MAX_VALUE;
	
	private HFMDimensionType(String name, int order) {
		this.name = name;
		this.order = order;
	}
	
	public int getOrder() {
		return order;
	}
	
	/**
	 * A null or unknown type returns null, since equalsIgnoreCase(null) is false.
	 */
	public static HFMDimensionType getEnumFromName(String type) {
		for (HFMDimensionType s : EnumSet.allOf(HFMDimensionType.class)) {
			if (s.name.equalsIgnoreCase(type)) {
				return s;
			}
		}
		return null;
	}
}
