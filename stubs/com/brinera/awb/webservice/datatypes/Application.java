package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for an EPMA application as the dimension server lists it (provider/epma/DimensionServerService).
 */
public class Application {
	private final String name;
	private final int applicationID;
	private final int libraryID;
	private final boolean isMaster;
	private final String applicationClass;
	private final int lastDeployedTransactionID;

	public Application(String name, int applicationID, int libraryID, boolean isMaster, String applicationClass, int lastDeployedTransactionID) {
		this.name = name;
		this.applicationID = applicationID;
		this.libraryID = libraryID;
		this.isMaster = isMaster;
		this.applicationClass = applicationClass;
		this.lastDeployedTransactionID = lastDeployedTransactionID;
	}

	public String getName() {
		return name;
	}

	public int getApplicationID() {
		return applicationID;
	}

	public int getLibraryID() {
		return libraryID;
	}

	public boolean isIsMaster() {
		return isMaster;
	}

	public String getApplicationClass() {
		return applicationClass;
	}

	/**
	 * Non-zero when the application has been deployed.
	 */
	public int getLastDeployedTransactionID() {
		return lastDeployedTransactionID;
	}
}
