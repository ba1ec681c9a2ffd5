package com.brinera.calcmgr.core;

/**
 * The commands of the program for the import jobs (29-32).
 */
public class ImportCommands {

	private ImportCommands() {
	}

	public static void register(CalcMgrShell shell) {
	}
}
