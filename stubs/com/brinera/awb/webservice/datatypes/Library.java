package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for an EPMA library; the master library scopes the application list.
 */
public class Library {
	private final int libraryID;

	public Library(int libraryID) {
		this.libraryID = libraryID;
	}

	public int getLibraryID() {
		return libraryID;
	}
}
