/*
 * Counters and active rule set details for one calcType, sortable by calcType through compareTo.
 * The planType and ruleCount accessors are aliases that read and write calcType and
 * activeRuleSetCount.
 */
package com.brinera.calcmgr.beans;

public class SummaryBean implements Comparable<Object>{
	
	/**
	 * Shared zero-length array, usable as a toArray argument or as an empty result.
	 */
	public static final SummaryBean[] EMPTY_ARRAY = new SummaryBean[0];
	
	private String calcType;
	private int ruleSetsCount, activeRuleSetCount, activeRuleSetID;
	private String activeRuleSetName;
	
	/**
	 * calcType stays null here; only the one-argument constructor sets it.
	 */
	public SummaryBean()
	{
		ruleSetsCount = 0;
		activeRuleSetCount = 0;
		activeRuleSetID = 0;
		activeRuleSetName = "";
	}
	
	public SummaryBean(String calcType)
	{
		this();
		this.calcType = calcType;
	}
	
	public int getActiveRuleSetCount() {
		return activeRuleSetCount;
	}
	public void setActiveRuleSetCount(int activeRuleSetCount) {
		this.activeRuleSetCount = activeRuleSetCount;
	}
	public void incrementActiveRuleSetCount() {
		this.activeRuleSetCount++;
	}
	public int getActiveRuleSetID() {
		return activeRuleSetID;
	}
	public void setActiveRuleSetID(int activeRuleSetID) {
		this.activeRuleSetID = activeRuleSetID;
	}
	public String getActiveRuleSetName() {
		return activeRuleSetName;
	}
	public void setActiveRuleSetName(String activeRuleSetName) {
		this.activeRuleSetName = activeRuleSetName;
	}
	public String getCalcType() {
		return calcType;
	}
	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}
	public String getPlanType() {
		return this.calcType;
	}
	public void setPlanType(String planType) {
		this.calcType = planType;
	}
	public int getRuleSetsCount() {
		return ruleSetsCount;
	}
	public void setRuleSetsCount(int ruleSetsCount) {
		this.ruleSetsCount = ruleSetsCount;
	}
	/**
	 * Pre-increment returns the new value, so a count of 2 becomes 3 and 3 is returned.
	 */
	public int incrementRuleSetsCount() {
		return ++ruleSetsCount;
	}
	public int getRuleCount() {
		return this.activeRuleSetCount;
	}
	public void setRuleCount(int ruleCount) {
		this.activeRuleSetCount = ruleCount;
	}
	public int incrementRuleCount() {
		return ++activeRuleSetCount;
	}
	
	public int compareTo(Object o) {
		// Null or any object that is not a SummaryBean makes this bean compare as greater.
		// Otherwise beans are ordered by the natural String order of calcType.
		if(!(o instanceof SummaryBean)) return 1;
		if(this == o) return 0;
		return(this.calcType.compareTo(((SummaryBean) o).calcType));
	}
}
