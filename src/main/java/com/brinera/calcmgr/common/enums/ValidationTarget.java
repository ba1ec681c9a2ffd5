/*
 * Validation targets whose values 0, 1 and 2 equal their ordinals, so the value-based and
 * ordinal-based lookups agree.
 */
package com.brinera.calcmgr.common.enums;

import com.brinera.calcmgr.common.Util;

import java.util.EnumSet;

public enum ValidationTarget {
	EPMA(0), 
	CLASSIC(1),
	EPMA_AND_CLASSIC(2);
	
	public final int value;
		
	private ValidationTarget(int value) {
		this.value = value;
	}
	
	public static ValidationTarget getTarget(int value) {
		for (ValidationTarget s : EnumSet.allOf(ValidationTarget.class)) {
			if (s.value == value) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Returns 0 for an unknown value, which is also EPMA's value, so a miss looks the same as
	 * EPMA.
	 */
	public static int getTargetValue(int value) {
		ValidationTarget s = getTarget(value);
		if (s != null) {
			return s.value;
		}
		return 0;
	}
	
	public static ValidationTarget getEnumFromOrdinal(int value) {
		return Util.getEnumFromOrdinal(ValidationTarget.class, value);
	}
	
	/**
	 * Does the same lookup as getTarget and returns null when no value matches.
	 */
	public static ValidationTarget getEnumFromValue(int value) {
		for (ValidationTarget s : EnumSet.allOf(ValidationTarget.class)) {
			if (s.value == value) {
				return s;
			}
		}
		return null;
	}
}
