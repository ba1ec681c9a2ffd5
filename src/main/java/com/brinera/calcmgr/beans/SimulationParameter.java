/*
 * Holds a named simulation property with an initial value and an increment, all kept as strings.
 * The increment stays at its default unless the three-argument constructor or setPropIncrValue
 * supplies another.
 */
package com.brinera.calcmgr.beans;

public class SimulationParameter {
	private String propName = null;
	private String propInitValue = null;
	private String propIncrValue = "0"; // Always assume 0.

	public SimulationParameter() {
		// Do nothing
	}

	public SimulationParameter(String propName, String propInitValue) {
		this.propName = propName;
		this.propInitValue = propInitValue;
	}

	public SimulationParameter(String propName, String propInitValue, String propIncrValue) {
		this.propName = propName;
		this.propInitValue = propInitValue;
		this.propIncrValue = propIncrValue;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public String getPropInitValue() {
		return propInitValue;
	}

	public void setPropInitValue(String propInitValue) {
		this.propInitValue = propInitValue;
	}

	public String getPropIncrValue() {
		return propIncrValue;
	}

	public void setPropIncrValue(String propIncrValue) {
		this.propIncrValue = propIncrValue;
	}

}
