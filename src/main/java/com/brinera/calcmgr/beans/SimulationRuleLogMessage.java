/*
 * Holds one simulation rule log entry: sequence number, level, message number and text. isError,
 * isWarning and isInfo test level codes 4, 3 and 2, the same codes SimulationRuleLogs uses.
 */
package com.brinera.calcmgr.beans;

public class SimulationRuleLogMessage {

	private int seq;
	private int messageLevel;
	private String messageNum;
	private String messageText;

	public SimulationRuleLogMessage() {
		// Do nothing
	}

	public SimulationRuleLogMessage(String messageNum, int messageLevel, String messageText, int seq) {
		this.messageNum = messageNum;
		this.messageLevel = messageLevel;
		this.messageText = messageText;
		this.seq = seq;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getMessageLevel() {
		return messageLevel;
	}

	public void setMessageLevel(int messageLevel) {
		this.messageLevel = messageLevel;
	}

	public String getMessageNum() {
		return messageNum;
	}

	public void setMessageNum(String messageNum) {
		this.messageNum = messageNum;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/**
	 * At most one of the three checks is true, and a level outside 2 to 4 makes all three false.
	 */
	public boolean isError() {
		return messageLevel == 4;
	}

	public boolean isWarning() {
		return messageLevel == 3;
	}

	public boolean isInfo() {
		return messageLevel == 2;
	}

}
