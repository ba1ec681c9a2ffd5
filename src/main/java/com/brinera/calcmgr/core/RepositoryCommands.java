package com.brinera.calcmgr.core;

/**
 * The commands of the program for the repository and XML jobs (1-19).
 */
public class RepositoryCommands {

	private RepositoryCommands() {
	}

	public static void register(CalcMgrShell shell) {
	}
}
