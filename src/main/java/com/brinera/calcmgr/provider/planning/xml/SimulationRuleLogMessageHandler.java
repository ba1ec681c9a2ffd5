/*
 * Turns one logMessage element into an ErrorMessage: setAttributes creates it from the id and
 * msgLevel attributes with empty text and clears the collected text, and endTagElement then stores
 * the element's text into it.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SimulationRuleLogMessageHandler.java
 * This handles one simulation rule log message tag and its values
 */
public class SimulationRuleLogMessageHandler extends SimulationReportHandler {

	private CustomCalcMessageHandler.ErrorMessage logMessage;

	public SimulationRuleLogMessageHandler() {
		super(LOG_MSG_NODE_ID);
	}

	public CustomCalcMessageHandler.ErrorMessage getLogMessage() {
		return logMessage;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		// Nothing to do.
	}


	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		// Relies on setAttributes having run first, because until then logMessage is still null.
		this.logMessage.setMessageString(super.getStringForNode());
	}


	@Override
	public void setAttributes(Attributes attributes) {
		String num = attributes.getValue("id");
		String lvl = attributes.getValue("msgLevel");
		// Both attributes must be present and numeric, or Integer.parseInt throws.
		logMessage = new CustomCalcMessageHandler.ErrorMessage(Integer.parseInt(num), Integer.parseInt(lvl), "");
		// Reset Text contents of xml node
		super.resetText();
	}
}
