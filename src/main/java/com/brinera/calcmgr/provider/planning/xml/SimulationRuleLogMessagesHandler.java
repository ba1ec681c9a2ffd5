/*
 * Collects the messages of one logmessages element. Each logMessage child is parsed by its own
 * SimulationRuleLogMessageHandler. When that child's end tag arrives, its message is appended to
 * logMessages and its position goes into exactly one of three index lists, chosen by level. The
 * enclosing rule handler reads all four lists through the getters.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.FileArrayList;
import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 
 * SimulationRuleLogMessagesHandler.java Controls rule log messages file in disk array list.
 */
public class SimulationRuleLogMessagesHandler extends SimulationReportHandler {

	private FileArrayList<CustomCalcMessageHandler.ErrorMessage> logMessages = null;

	/**
	 * infoIndexes, errorIndexes and warningIndexes hold positions in logMessages, not copies of
	 * the messages.
	 */
	private List<Integer> infoIndexes = null;

	private List<Integer> errorIndexes = null;

	private List<Integer> warningIndexes = null;

	public SimulationRuleLogMessagesHandler() {
		super(LOG_MESSAGES_NODE_ID);
		try {
			logMessages = new FileArrayList<CustomCalcMessageHandler.ErrorMessage>();
			infoIndexes = new FileArrayList<Integer>();
			errorIndexes = new FileArrayList<Integer>();
			warningIndexes = new FileArrayList<Integer>();
		} catch (Exception e) {
		}
	}

	public FileArrayList<CustomCalcMessageHandler.ErrorMessage> getLogMessages() {
		return logMessages;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		switch (tagid) {
			case LOG_MSG_NODE_ID :
				super.setHandler(localName, new SimulationRuleLogMessageHandler(), attributes);
				break;
			default :
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		switch (tagid) {
			case LOG_MSG_NODE_ID :
				SimulationRuleLogMessageHandler logMsgHandler = (SimulationRuleLogMessageHandler) getHandler();
				CustomCalcMessageHandler.ErrorMessage msg = logMsgHandler.getLogMessage();
				this.logMessages.add(msg);
				// Error is checked before warning, and anything that is neither counts as info;
				// messages arriving as error, info, warning give errorIndexes [0], infoIndexes
				// [1], warningIndexes [2].
				if ( msg.isMessageError() ) {
					// size() - 1 is the index of the message just added, so the add above must
					// come first.
					errorIndexes.add(logMessages.size() - 1);
				} else if ( msg.isMessageWarning() ) {
					warningIndexes.add(logMessages.size() - 1);
				} else {
					infoIndexes.add(logMessages.size() - 1);
				}
				break;
			default :
				super.endTagElement(tagid);
				break;
		}
	}

	public List<Integer> getInfoIndexes() {
		return infoIndexes;
	}

	public List<Integer> getErrorIndexes() {
		return errorIndexes;
	}

	public List<Integer> getWarningIndexes() {
		return warningIndexes;
	}
}
