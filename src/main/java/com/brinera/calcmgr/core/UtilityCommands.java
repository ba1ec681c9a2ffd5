package com.brinera.calcmgr.core;

/**
 * The commands of the program for the custom-defined functions and utility jobs (50-58).
 */
public class UtilityCommands {

	private UtilityCommands() {
	}

	public static void register(CalcMgrShell shell) {
	}
}
