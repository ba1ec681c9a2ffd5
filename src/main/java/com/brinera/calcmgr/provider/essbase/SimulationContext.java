/*
 * Carries the settings for one calculation simulation run: target product, application and
 * database, iteration count, flags, message level, parameters, dimensions, iterations and scripts.
 * The full constructor turns the pre-run, simulation and post-run rule names into both a flat name
 * array and a list of typed SimulationRule objects; every other field changes only through
 * setters. Static helpers test a message level string against WARN and ERROR.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.beans.SimulationIteration;
import com.brinera.calcmgr.beans.SimulationParameter;
import com.brinera.calcmgr.beans.SimulationRule;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SimulationContext is a java bean which holds all the values required for calculation simulation.
 * 
 */
public class SimulationContext {
	
	private int productId;
	private String applicationName;
	private String databaseName;
	private int numberOfIterations;
	private boolean isSourcePlanning;
	private boolean createSimulationDatabase = false;
	private boolean runUserSimulation = false;
	/**
	 * Filled only by the full constructor, so it is null after the no-arg constructor and is not
	 * changed by setSimulationRules.
	 */
	private String[] ruleNames;
	private String messageLevel;
	/**
	 * Pre-run, simulation and post-run rules in run order; it may hold fewer entries than
	 * ruleNames has slots.
	 */
	private List<SimulationRule> simulationRules = new ArrayList<SimulationRule>();
	
	//simulation parameters associated to the database.
	private List<SimulationParameter> simulationParams;
	private List<IDimension> dimensions;
	private List<SimulationIteration> iterations;
	
	private String preRunScript = null;
	/**
	 * Null until set; nothing in this class fills the script fields.
	 */
	private Map<String, String> simulationScripts = null;
	private String postRunScript = null;
	
	/**
	 * Matched exactly and case-sensitively by the static helpers, so a null or lower-case level
	 * matches neither.
	 */
	private static String MSG_LEVEL_WARN = "WARN";
	private static String MSG_LEVEL_ERROR = "ERROR";
	
	public SimulationContext() {
		
	}
	
	public SimulationContext(int productId, String applicationName, String databaseName, boolean isSourcePlanning, int numberOfIterations, List<SimulationParameter> simParams,
			String preRunRuleName, String[] simulationRuleNames, String postRunRuleName, 
			boolean createSimulationDatabase, boolean runUserSimulation, 
			String messageLevel) {
		this.productId = productId;
		this.applicationName = applicationName;
		this.databaseName = databaseName;
		this.isSourcePlanning = isSourcePlanning;
		this.numberOfIterations = numberOfIterations;
		this.simulationParams = simParams;
		
		// Two extra slots leave room for the optional pre-run and post-run rules, and unused slots
		// stay null at the end: three rules with neither give five slots with the last two null,
		// and with both the array is pre, r1, r2, r3, post.
		this.ruleNames = new String[simulationRuleNames.length+2];
		this.createSimulationDatabase = createSimulationDatabase;
		this.runUserSimulation = runUserSimulation;
		this.messageLevel = messageLevel;
		int j = 0;
		// A pre-run or post-run name is added only when Util.isEmpty rejects it, and it is typed
		// by its position.
		if(!Util.isEmpty(preRunRuleName)){
			ruleNames[j++] = preRunRuleName;
			SimulationRule preSimRule = new SimulationRule(preRunRuleName, SimulationRule.PRESIMULATION_TYPE);
			simulationRules.add(preSimRule);
		}
		int i=0;
		// Only simulation-type rules get a sequence number, counted from 0 in the given order; a
		// null simulationRuleNames has already thrown NullPointerException while sizing the array.
		for(String ruleName : simulationRuleNames){
			ruleNames[j++] = ruleName;
			SimulationRule simRule = new SimulationRule(ruleName, SimulationRule.SIMULATION_TYPE);
			simRule.setSeq(i++);
			simulationRules.add(simRule);
		}
		if(!Util.isEmpty(postRunRuleName)){
			ruleNames[j++] = postRunRuleName;
			SimulationRule postSimRule = new SimulationRule(postRunRuleName, SimulationRule.POSTSIMULATION_TYPE);
			simulationRules.add(postSimRule);
		}
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public boolean isSourcePlanning() {
		return isSourcePlanning;
	}

	public void setSourcePlanning(boolean isSourcePlanning) {
		this.isSourcePlanning = isSourcePlanning;
	}
	
	public int getNumberOfIterations() {
		return numberOfIterations;
	}
	
	public void setNumberOfIterations(int numberOfIterations) {
		this.numberOfIterations = numberOfIterations;
	}

	public List<SimulationRule> getSimulationRules() {
		return simulationRules;
	}
	
	/**
	 * Counts rule objects rather than ruleNames slots, so it is 3 in the five-slot example above.
	 */
	public int getSimulationRulesCount() {
		return simulationRules.size();
	}

	/**
	 * Replaces the list only; getAllRuleNames keeps returning the names set by the constructor.
	 */
	public void setSimulationRules(List<SimulationRule> simulationRules) {
		this.simulationRules = simulationRules;
	}

	public boolean isCreateSimulationDatabase() {
		return createSimulationDatabase;
	}

	public void setCreateSimulationDatabase(boolean createSimulationDatabase) {
		this.createSimulationDatabase = createSimulationDatabase;
	}
	
	public String getMessageLevel() {
		return messageLevel;
	}

	public void setMessageLevel(String messageLevel) {
		this.messageLevel = messageLevel;
	}
	
	public static boolean isMessageLevelWarning(String msgLevel){
		return MSG_LEVEL_WARN.equals(msgLevel);
	}
	
	public static boolean isMessageLevelError(String msgLevel){
		return MSG_LEVEL_ERROR.equals(msgLevel);
	}
	
	public List<SimulationParameter> getSimulationParams() {
		return simulationParams;
	}

	public void setSimulationParams(List<SimulationParameter> simulationParams) {
		this.simulationParams = simulationParams;
	}

	public List<IDimension> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<IDimension> dimensions) {
		this.dimensions = dimensions;
	}

	public List<SimulationIteration> getIterations() {
		return iterations;
	}

	public void setIterations(List<SimulationIteration> iterations) {
		this.iterations = iterations;
	}
	
	public String getPreRunScript() {
		return preRunScript;
	}
	
	public void setPreRunScript(String preRunScript){
		this.preRunScript = preRunScript;
	}
	
	public String getPostRunScript() {
		return postRunScript;
	}
	
	public void setPostRunScript(String postRunScript) {
		this.postRunScript = postRunScript;
	}

	public Map<String, String> getSimulationScripts() {
		return simulationScripts;
	}

	public void setSimulationScripts(Map<String, String> simulationScripts) {
		this.simulationScripts = simulationScripts;
	}
	
	/**
	 * Returns the internal array, including any trailing null slots.
	 */
	public String[] getAllRuleNames() {
		return ruleNames;
	}

	public boolean isRunUserSimulation() {
		return runUserSimulation;
	}

	public void setRunUserSimulation(boolean runUserSimulation) {
		this.runUserSimulation = runUserSimulation;
	}
	
}
