/*
 * Calculation types, each with a display name. Name lookups are case-insensitive over a lazily
 * built set of all constants, getCalcType normalises the casing of known names, and
 * validateCalcType throws for unknown ones.
 */
package com.brinera.calcmgr.common.enums;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ValidationException;

import java.util.EnumSet;

public enum CalcType {
	ALLOCATE("Allocate"), 
	CALCULATE("Calculate"),
	CONSOLIDATE("Consolidate"), 
	DYNAMIC("Dynamic"),
	EQUITYPICKUP("EquityPickUp"), 
	INPUT("Input"),
	NOINPUT("NoInput"),
	TRANSACTIONS("Transactions"),
	TRANSLATE("Translate"),
	GENERIC("Generic"),
	GLOBAL("Global");
		
	private final String name;
	CalcType (String name){
		this.name=name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Built on first use by getCalcSet and then reused.
	 */
	private static EnumSet<CalcType> calcTypes = null;
	
	private static EnumSet<CalcType> getCalcSet() {
		if (calcTypes==null){
			calcTypes = EnumSet.allOf(CalcType.class);
		}
		return calcTypes;
	}
	
	public static CalcType getEnumFromOrdinal(int value) {
		return Util.getEnumFromOrdinal(CalcType.class, value);
	}

	public static CalcType getEnumFromName(String value) {
		for (CalcType s : getCalcSet()) {
			if (s.name.equalsIgnoreCase(value)) {
				return s;
			}
		}
		return null;
	}
	
	/**
	 * Returns the canonical casing, for example "allocate" gives "Allocate". Null, empty or
	 * unknown input is returned unchanged.
	 */
	public static String getCalcType(String type) {	
		if (type == null || type.length() == 0 ){
			return type;
		}
		for (CalcType calcType : getCalcSet()) {
			if (calcType.name.equalsIgnoreCase(type)) {
				return calcType.name;
			}
		}
		return type;			
	}
	
	/**
	 * Throws ValidationException with code 2138 and the input. A null type matches nothing, so it
	 * throws as well.
	 */
	public static void validateCalcType (String type) {
		for (CalcType calcType : getCalcSet()) {
			if (calcType.name.equalsIgnoreCase(type)) {
				return;
			}
		}
		throw new ValidationException(2138, type);
	}
	
	/**
	 * GLOBAL appears last, and only when includeGlobal is true.
	 */
	public static String [] getCalcTypes(boolean includeGlobal){
		if(includeGlobal){
			return new String [] { ALLOCATE.name, CALCULATE.name, CONSOLIDATE.name, DYNAMIC.name, EQUITYPICKUP.name, INPUT.name,
				NOINPUT.name, TRANSACTIONS.name, TRANSLATE.name, GENERIC.name, GLOBAL.name };
		} else {
			return new String [] { ALLOCATE.name, CALCULATE.name, CONSOLIDATE.name, DYNAMIC.name, EQUITYPICKUP.name, INPUT.name,
			NOINPUT.name, TRANSACTIONS.name, TRANSLATE.name, GENERIC.name };
		}
	}
}
