/*
 * Gathers the rules of a simulationrules element: each simulationrule child gets a fresh
 * SimulationRuleHandler, and when that child closes, its finished rule is appended to a list taken
 * from ArrayListCache. Rules are kept in document order, and the report handler sorts the returned
 * list by sequence afterwards.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationRule;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SimulationRulesHandler.java
 * Handles simulation rules xml tags.
 * i.e <simulationrules> </simulationrules>
 */
public class SimulationRulesHandler extends SimulationReportHandler {

	// To hold the rules details, which are embedded inside this tag.
	ArrayList<SimulationRule> rules = ArrayListCache.getArrayList();

	public SimulationRulesHandler() {
		super(SIMULATION_RULES_ID);
	}

	/**
	 * Returns the live list, not a copy, so a caller that sorts it also reorders this handler's
	 * list.
	 */
	public ArrayList<SimulationRule> getSimulationRules() {
		return this.rules;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		switch (tagid) {
			case SIMULATION_RULE_ID :
				super.setHandler(localName, new SimulationRuleHandler(), attributes);
				break;
			default :
				super.startTagElement(localName, tagid, attributes);
		}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);

		switch (tagid) {
			case SIMULATION_RULE_ID :

				// The cast expects getHandler to return the rule handler installed at the matching
				// start tag.
				SimulationRuleHandler ruleHandler = (SimulationRuleHandler) getHandler();
				this.rules.add(ruleHandler.getSimulationRule());
				break;
			default :
				super.endTagElement(tagid);
		}
	}


	@Override
	public void dispose() {
		super.dispose();
	}
}
