package com.brinera.calcmgr.beans;

/**
 * A rule run by a simulation: the rule run before the iterations, one of the rules of each
 * iteration, or the rule run after them; with its order, execution time and log messages.
 */
public class SimulationRule {
	public static final String PRESIMULATION_TYPE = "presimulation";
	public static final String SIMULATION_TYPE = "simulation";
	public static final String POSTSIMULATION_TYPE = "postsimulation";

	private String name = null;
	private String type = null;
	private int seq = 0;
	private double execTime = 0;
	private SimulationRuleLogs logMsgsDetails = null;

	public SimulationRule() {
		// Do nothing
	}

	public SimulationRule(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public double getExecTime() {
		return execTime;
	}

	public void setExecTime(double execTime) {
		this.execTime = execTime;
	}

	public SimulationRuleLogs getLogMsgsDetails() {
		return logMsgsDetails;
	}

	public void setLogMsgsDetails(SimulationRuleLogs logMsgsDetails) {
		this.logMsgsDetails = logMsgsDetails;
	}
}
