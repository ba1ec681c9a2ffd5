package com.brinera.calcmgr.core;

/**
 * The commands of the program for the calc-script jobs (20-28).
 */
public class ScriptCommands {

	private ScriptCommands() {
	}

	public static void register(CalcMgrShell shell) {
	}
}
