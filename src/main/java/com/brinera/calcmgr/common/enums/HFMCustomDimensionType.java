/*
 * Four custom dimensions, each with a name and a fixed order from 1 to 4. A case-insensitive name
 * lookup returns null for null or unknown names.
 */
package com.brinera.calcmgr.common.enums;

import java.util.EnumSet;

public enum HFMCustomDimensionType {
	  // DONOT change order
	CUSTOM1("Custom1", 1), 
	CUSTOM2("Custom2", 2), 
	CUSTOM3("Custom3", 3), 
	CUSTOM4("Custom4", 4),
	;
	
	
	private String name;
	/**
	 * The MAX_VALUE default is always overwritten by the constructor.
	 */
	private int order = Integer.MAX_VALUE;
	
	private HFMCustomDimensionType(String name, int order) {
		this.name = name;
		this.order = order;
	}
	
	public int getOrder() {
		return order;
	}
	
	public static HFMCustomDimensionType getEnumFromName(String name) {
		if(name == null) {
			return null;
		}
		
		for(HFMCustomDimensionType dim : EnumSet.allOf(HFMCustomDimensionType.class)) {
			if(dim.name.equalsIgnoreCase(name)) {
				return dim;
			}
		}
		
		return null;
	}
}
