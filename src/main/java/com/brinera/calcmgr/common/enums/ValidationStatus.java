/*
 * Validation statuses with bit values 1, 2 and 4 and a name. The lookups by exact value or
 * case-insensitive name return null, or 0 for the value forms, on no match. hasStaus tests one
 * status bit within a combined mask.
 */
package com.brinera.calcmgr.common.enums;

import com.brinera.calcmgr.common.Util;

import java.util.EnumSet;

public enum ValidationStatus {
	NOTVALIDATED(1, "NotValidated"), 
	VALID(2, "Valid"),
	INVALID(4, "Invalid");	
	
	public final int value;
	public final String name;
    
	private ValidationStatus(int value, String name) {
		this.value = value;
		this.name = name;		
	}
	
	/**
	 * True when this status's bit is set in the mask. For example, 5 contains NOTVALIDATED (1) and
	 * INVALID (4) but not VALID (2).
	 */
	public boolean hasStaus(int value) {
		return ((value & this.value) == this.value);
	}

	/**
	 * Matches only a single exact value, so a combined mask such as 5 returns null.
	 */
	public static ValidationStatus getStatus(int value) {
		for (ValidationStatus s : EnumSet.allOf(ValidationStatus.class)) {
			if (s.value == value) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns the input when it equals one status value, otherwise 0.
	 */
	public static int getStatusValue(int value) {
		ValidationStatus s = getStatus(value);
		if (s != null) {
			return s.value;
		}
		return 0;
	}

	/**
	 * Case-insensitive; a null or unknown name returns null.
	 */
	public static ValidationStatus getStatus(String value) {
		for (ValidationStatus s : EnumSet.allOf(ValidationStatus.class)) {
			if (s.name.equalsIgnoreCase(value)) {
				return s;
			}
		}
		return null;
	}	

	public static int getStatusValue(String value) {
		ValidationStatus s = getStatus(value);
		if (s != null) {
			return s.value;
		}
		return 0;
	}

	public static ValidationStatus getEnumFromOrdinal(int value) {
		return Util.getEnumFromOrdinal(ValidationStatus.class, value);
	}

	public static ValidationStatus getEnumFromName(String value) {
		for (ValidationStatus s : EnumSet.allOf(ValidationStatus.class)) {
			if (s.name.equalsIgnoreCase(value)) {
				return s;
			}
		}
		return null;
	}
	
	public static ValidationStatus getEnumFromValue(int value) {
		for (ValidationStatus s : EnumSet.allOf(ValidationStatus.class)) {
			if (s.value == value) {
				return s;
			}
		}
		return null;
	}

}
