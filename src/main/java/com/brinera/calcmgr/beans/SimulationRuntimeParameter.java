package com.brinera.calcmgr.beans;

/**
 * A runtime parameter or a runtime statistic of one simulation iteration.
 */
public class SimulationRuntimeParameter {
	private String name = null;
	private String value = null;

	public SimulationRuntimeParameter() {
		// Do nothing
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
