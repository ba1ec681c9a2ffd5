package com.brinera.calcmgr.core;

/**
 * The commands of the program for the deploy and launch jobs (33-40).
 */
public class DeployCommands {

	private DeployCommands() {
	}

	public static void register(CalcMgrShell shell) {
	}
}
