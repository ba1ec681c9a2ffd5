/*
 * Builds one SimulationRule from a simulationrule element: setAttributes takes name, seq and type
 * from the start tag, setProperty takes the execution time, and a nested logmessages element is
 * handed to a SimulationRuleLogMessagesHandler whose lists are wrapped into the rule when that
 * element closes.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationRule;
import com.brinera.calcmgr.beans.SimulationRuleLogs;
import com.brinera.calcmgr.common.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SimulationRuleHandler.java
 * This handles each simulation rule node(tag).
 */
@SuppressWarnings("nls")
public class SimulationRuleHandler extends SimulationReportHandler {

	private SimulationRule simulationRule = new SimulationRule();

	public SimulationRuleHandler() {
		super(SIMULATION_RULE_ID);
	}

	public SimulationRule getSimulationRule() {
		return simulationRule;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		switch (tagid) {
			case LOG_MESSAGES_NODE_ID :
				super.setHandler(localName, new SimulationRuleLogMessagesHandler(), attributes);
				break;
			default :
				super.startTagElement(localName, tagid, attributes);
		}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		SimulationRuleLogMessagesHandler logsHandler;
		switch (tagid) {
			case LOG_MESSAGES_NODE_ID :
				logsHandler = (SimulationRuleLogMessagesHandler) getHandler();
				// Argument order matters: the messages come first, then the info, warning and
				// error index lists, and each index points into the message list.
				SimulationRuleLogs ruleLogs = new SimulationRuleLogs(logsHandler.getLogMessages(),logsHandler.getInfoIndexes(), logsHandler.getWarningIndexes(), logsHandler.getErrorIndexes());
				this.simulationRule.setLogMsgsDetails(ruleLogs);
				break;
			default :
				super.endTagElement(tagid);
				break;
		}
	}

	@Override
	public void setAttributes(Attributes attributes) {
		String name = attributes.getValue("name");
		String seq = attributes.getValue("seq");
		String type = attributes.getValue("type");
		if (!Util.isEmpty(name)) {
			this.simulationRule.setName(name);
		}

		if (!Util.isEmpty(seq)) {
			// seq must be an integer string, so "3" becomes 3 and non-numeric text throws
			// NumberFormatException; the report handler later sorts the rules by this value.
			this.simulationRule.setSeq(Integer.parseInt(seq));
		}
		if (!Util.isEmpty(type)) {
			this.simulationRule.setType(type);
		}
	}

	@Override
	protected void setProperty(String key, String value) {
		int propId = getTagsID(key);
		// Only the exectime key is used, and every other key is ignored here rather than passed to
		// the report handler.
		switch(propId) {
			case EXEC_TIME_PROP_ID :
				// Rule execution time
				this.simulationRule.setExecTime(Double.parseDouble(value));
				break;
		}
	}
}
