package com.brinera.awb.web.dimeditor;

/**
 * Stand-in for a plan type of an EPMA Planning application: id (as Plan1) and caption.
 */
public class PlanTypeInfo {
	private final String id;
	private final String caption;

	public PlanTypeInfo(String id, String caption) {
		this.id = id;
		this.caption = caption;
	}

	public String getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}
}
