/*
 * Four scope levels from GLOBAL to RULE. toLocalizedString turns each into a display string
 * through a CalcManagerStrings id.
 */
package com.brinera.calcmgr.common.enums;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;

public enum Scope {
	GLOBAL,
	APPLICATION, 
	PLANTYPE, 
	RULE;
	
	public static Scope getEnumFromOrdinal(int value) {
		return Util.getEnumFromOrdinal(Scope.class, value);
	}

	public static Scope getEnumFromValue(int value) {
		return Util.getEnumFromOrdinal(Scope.class, value);
	}
	
	/**
	 * PLANTYPE picks a different string id when forESB is true.
	 */
	public static String toLocalizedString(Scope type, boolean forESB) {
		int stringId = -1;	
		switch (type) {
		case GLOBAL:
			stringId = 28;
			break;
		case APPLICATION:
			stringId = 560;
			break;
		case PLANTYPE:
			if (!forESB) {
				stringId = 599;
			} else {
				stringId = 624;
			}
			break;
		case RULE:
			stringId = 145;
			break;
		}
		// The -1 guard yields "" if no case assigned an id.
		return (stringId < 0)? "" : CalcManagerStrings.getString(stringId);
	} 
	

}
