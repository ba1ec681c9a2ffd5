package com.brinera.css.common;

/**
 * Stand-in for the Fusion session preferences that core/CalcMgrSession reads in Fusion mode.
 */
public interface CssSession {
	String getLanguage();

	String getApplicationID();

	String getDateFormat();

	String getTimeZone();
}
