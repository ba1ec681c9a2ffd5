/*
 * Products with an optional name and alias; UNKNOWN and EPMA have neither. Lookups go by ordinal
 * or by case-insensitive match on name or alias, returning null when nothing matches.
 */
package com.brinera.calcmgr.common.enums;

import com.brinera.calcmgr.common.Util;

import java.util.EnumSet;

public enum Products {
	UNKNOWN, 
	HFM("Consolidation", "HFM"), 
	PLANNING("Planning", "HP"),
	ESSBASE("Essbase"), 
	EPMA;

	public final String name;
	public final String alias;

	private Products() {
		this.name = null;
		this.alias = null;
	}

	private Products(String name) {
		this.name = name;
		this.alias = null;
	}

	private Products(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}
	
	/**
	 * Matches by ordinal, for example 2 gives PLANNING; values out of range return null.
	 */
	public static Products getTarget(int value) {
		for (Products s : EnumSet.allOf(Products.class)) {
			if (s.ordinal() == value) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Checks the name and then the alias of each constant, skipping null ones, so "hp" and
	 * "planning" both give PLANNING. UNKNOWN and EPMA can never match.
	 */
	public static Products getProducts(String type) {
		for (Products s : EnumSet.allOf(Products.class)) {
			if (s.name != null && s.name.equalsIgnoreCase(type)) {
				return s;
			}
			if (s.alias != null && s.alias.equalsIgnoreCase(type)) {
				return s;
			}
		}
		return null;
	}
	
	public static Products getEnumFromOrdinal(int value) {
		return Util.getEnumFromOrdinal(Products.class, value);
	}

	public static Products getEnumFromName(String value) {
		for (Products s : EnumSet.allOf(Products.class)) {
			if (s.name != null && s.name.equalsIgnoreCase(value)) {
				return s;
			}
			if (s.alias != null && s.alias.equalsIgnoreCase(value)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Despite its name, this resolves by ordinal, the same as getEnumFromOrdinal.
	 */
	public static Products getEnumFromValue(int value) {
		return Util.getEnumFromOrdinal(Products.class, value);
	}
}
