/*
 * Holds one simulation iteration: an id, its runtime parameter and statistic lists, and the rules
 * it runs. All lists start null; the two parameter lists exist only once set, and getters return
 * the held lists themselves, so a caller's changes show up in this object.
 */
package com.brinera.calcmgr.beans;

import java.util.ArrayList;
import java.util.List;

public class SimulationIteration {

	private int id;
	private List<SimulationRuntimeParameter> runTimeParams = null;
	private List<SimulationRuntimeParameter> runTimeStats = null;
	private List<SimulationRule> simulationRules = null;

	public SimulationIteration() {
		// Do nothing
	}

	public SimulationIteration(int id) {
		setId(id);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
	
	/**
	 * Creates the rule list on the first call, so getSimulationRules returns null until a rule is
	 * added or a list is set.
	 */
	public void addSimulationRule(SimulationRule rule){
		if (simulationRules == null)
			simulationRules = new ArrayList<SimulationRule>();
		simulationRules.add(rule);
	}

	public List<SimulationRuntimeParameter> getRunTimeParams() {
		return runTimeParams;
	}

	public void setRunTimeParams(List<SimulationRuntimeParameter> runTimeParams) {
		this.runTimeParams = runTimeParams;
	}

	public List<SimulationRuntimeParameter> getRunTimeStats() {
		return runTimeStats;
	}

	public void setRunTimeStats(List<SimulationRuntimeParameter> runTimeStats) {
		this.runTimeStats = runTimeStats;
	}

	public List<SimulationRule> getSimulationRules() {
		return simulationRules;
	}

	public void setSimulationRules(List<SimulationRule> simulationRules) {
		this.simulationRules = simulationRules;
	}

}
