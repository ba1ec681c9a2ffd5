package com.brinera.awb.webservice.datatypes;

/**
 * Stand-in for an attachment of an EPMA job (a deployment log such as DeployErrorLog or DeployStatusXml).
 */
public class JobAttachment {
	private final String attachmentName;
	private final int attachmentID;

	public JobAttachment(String attachmentName, int attachmentID) {
		this.attachmentName = attachmentName;
		this.attachmentID = attachmentID;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public int getAttachmentID() {
		return attachmentID;
	}
}
