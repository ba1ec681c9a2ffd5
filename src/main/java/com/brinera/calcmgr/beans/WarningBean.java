/*
 * Every constructor passes its arguments to ValidationMessageBean and then replaces msgType with
 * CalcManagerStrings entry 119.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CalcManagerStrings;

public class WarningBean extends ValidationMessageBean {
	public WarningBean(int lineNumber, String line, String message) {
		super(lineNumber, line, message);
		msgType = CalcManagerStrings.getString(119);
	}

	public WarningBean(String message) {
		super(message);
		msgType = CalcManagerStrings.getString(119);
	}
	
	public WarningBean(String message, String detailMessage) {
		super(message, detailMessage);
		msgType = CalcManagerStrings.getString(119);
	}
}
