package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for an EPMA member: a bean with the member's name, ids, child count, alias and display text.
 */
public class Member {
	private String name;
	private int memberID;
	private int parentID;
	private int libraryID;
	private int dimensionID;
	private int childCount;
	private String defaultAlias;
	private String displayByString;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMemberID() {
		return memberID;
	}

	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	public int getParentID() {
		return parentID;
	}

	public void setParentID(int parentID) {
		this.parentID = parentID;
	}

	public int getLibraryID() {
		return libraryID;
	}

	public void setLibraryID(int libraryID) {
		this.libraryID = libraryID;
	}

	public int getDimensionID() {
		return dimensionID;
	}

	public void setDimensionID(int dimensionID) {
		this.dimensionID = dimensionID;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public String getDefaultAlias() {
		return defaultAlias;
	}

	public void setDefaultAlias(String defaultAlias) {
		this.defaultAlias = defaultAlias;
	}

	public String getDisplayByString() {
		return displayByString;
	}

	public void setDisplayByString(String displayByString) {
		this.displayByString = displayByString;
	}
}
