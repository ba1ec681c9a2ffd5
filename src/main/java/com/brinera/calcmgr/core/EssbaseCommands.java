package com.brinera.calcmgr.core;

/**
 * The commands of the program for the Essbase administration and metadata jobs (41-49).
 */
public class EssbaseCommands {

	private EssbaseCommands() {
	}

	public static void register(CalcMgrShell shell) {
	}
}
