/*
 * Deployment statuses carrying bit values 1, 2 and 4 plus a name. Lookups by exact value or
 * case-insensitive name return null, or 0 for the value forms, when nothing matches. hasStaus
 * tests a status bit inside a combined mask.
 */
package com.brinera.calcmgr.common.enums;

import com.brinera.calcmgr.common.Util;

import java.util.EnumSet;

public enum DeployStatus {
	NOTDEPLOYED(1, "NotDeployed"), 
	DEPLOYED(2, "Deployed"),
	MODIFIED(4, "Modified");	
	
	public final int value;
	public final String name;
		
	private DeployStatus(int value, String name) {
		this.value = value;
		this.name = name;		
	}
	
	/**
	 * True when this status's bit is set in the mask. For example, 6 contains DEPLOYED (2) and
	 * MODIFIED (4) but not NOTDEPLOYED (1).
	 */
	public boolean hasStaus(int value) {
		return ((value & this.value) == this.value);
	}

	/**
	 * Matches only an exact single value, so a combined mask such as 6 returns null.
	 */
	public static DeployStatus getStatus(int value) {
		for (DeployStatus s : EnumSet.allOf(DeployStatus.class)) {
			if (s.value == value) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Echoes the input when it is exactly one status value; any other input, including combined
	 * masks, gives 0.
	 */
	public static int getStatusValue(int value) {
		DeployStatus s = getStatus(value);
		if (s != null) {
			return s.value;
		}
		return 0;
	}

	public static DeployStatus getStatus(String value) {
		for (DeployStatus s : EnumSet.allOf(DeployStatus.class)) {
			if (s.name.equalsIgnoreCase(value)) {
				return s;
			}
		}
		return null;
	}

	public static int getStatusValue(String value) {
		DeployStatus s = getStatus(value);
		if (s != null) {
			return s.value;
		}
		return 0;
	}
	
	public static DeployStatus getEnumFromOrdinal(int value) {
		return Util.getEnumFromOrdinal(DeployStatus.class, value);
	}

	public static DeployStatus getEnumFromName(String value) {
		for (DeployStatus s : EnumSet.allOf(DeployStatus.class)) {
			if (s.name.equalsIgnoreCase(value)) {
				return s;
			}
		}
		return null;
	}
	
	public static DeployStatus getEnumFromValue(int value) {
		for (DeployStatus s : EnumSet.allOf(DeployStatus.class)) {
			if (s.value == value) {
				return s;
			}
		}
		return null;
	}

}
