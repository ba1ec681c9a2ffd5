/*
 * Pages through simulation log messages by level. It keeps the full message list plus three lists
 * of positions into it, for info (2), warning (3) and error (4). getLogs turns a page of one
 * level's positions into messages, or slices the full list for other levels. The count methods
 * treat a null list as zero. Static helpers map level codes to labels and back and format one
 * message as a line.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.FileArrayList;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler.ErrorMessage;

import java.util.ArrayList;
import java.util.List;

public class SimulationRuleLogs {

	private List<ErrorMessage> logMsgs;
	/**
	 * These start as empty lists with the one-argument constructor; the four-argument constructor
	 * may leave them null, which the count methods treat as zero.
	 */
	private List<Integer> infoIndexes = new ArrayList<Integer>();
	private List<Integer> errorIndexes = new ArrayList<Integer>();
	private List<Integer> warningIndexes = new ArrayList<Integer>();
	
	/**
	 * Untranslated level names returned by getMessageType(int, false) and recognized by
	 * getMessageType(String).
	 */
	public static String MSG_INFO = "INFO";
	public static String MSG_WARNING = "WARNING";
	public static String MSG_ERROR = "ERROR";
	
	public SimulationRuleLogs(List<ErrorMessage> logMsgs) {
		this.logMsgs = logMsgs;
}

	public SimulationRuleLogs(List<ErrorMessage> logMsgs, List<Integer> infoIndexes, List<Integer> warningIndexes, List<Integer> errorIndexes) {
		this.logMsgs = logMsgs;
		this.infoIndexes = infoIndexes;
		this.warningIndexes = warningIndexes;
		this.errorIndexes = errorIndexes;
	}

	public List<ErrorMessage> getLogMsgs() {
		return logMsgs;
	}

	public void setLogMsgs(List<ErrorMessage> logMsgs) {
		this.logMsgs = logMsgs;
	}

	public List<Integer> getInfoIndexes() {
		return infoIndexes;
	}

	public void setInfoIndexes(List<Integer> infoIndexes) {
		this.infoIndexes = infoIndexes;
	}

	public List<Integer> getErrorIndexes() {
		return errorIndexes;
	}

	public void setErrorIndexes(List<Integer> errorIndexes) {
		this.errorIndexes = errorIndexes;
	}

	public List<Integer> getWarningIndexes() {
		return warningIndexes;
	}

	public void setWarningIndexes(List<Integer> warningIndexes) {
		this.warningIndexes = warningIndexes;
	}

	/**
	 * For levels 2 to 4, positions startIndex up to endIndex are read from that level's index list
	 * and each is resolved to its message; e.g. warningIndexes [1, 4, 7] with range 1 to 3 gives
	 * messages 4 and 7. toArray copies into a new array before the pooled lists are released.
	 */
	public ErrorMessage[] getLogs(int messageLevel, int startIndex, int endIndex){
		ErrorMessage[] msgArray = null;
		List<Integer> msgIndexes = null;
		List<ErrorMessage> msgList = ArrayListCache.getArrayList();
		List<Integer> pageMsgIndexes = ArrayListCache.getArrayList();
		try {
			switch (messageLevel) {
			case 2:
				msgIndexes = this.infoIndexes;
				break;
			case 3:
				msgIndexes = this.warningIndexes;
				break;
			case 4:
				msgIndexes = this.errorIndexes;
				break;
			default:
			}

			// Caps endIndex at the total message count; the loop also stops at the end of the
			// level's index list.
			if (endIndex >= logMsgs.size())
				endIndex = logMsgs.size();
			if (msgIndexes != null) {
				for (int i = startIndex; i < endIndex && i < msgIndexes.size(); i++) {
					pageMsgIndexes.add(msgIndexes.get(i));
				}
				if (!Util.isEmpty(pageMsgIndexes))
					for (Integer msgIndex : pageMsgIndexes) {
						msgList.add(this.logMsgs.get(msgIndex));
					}
				msgArray = msgList.toArray(new ErrorMessage[msgList.size()]);
			} else {
				// Any other level returns a slice of endIndex minus startIndex messages only when
				// the list is a FileArrayList; otherwise the result is null.
				if (this.logMsgs instanceof FileArrayList)
					msgArray = (ErrorMessage[])((FileArrayList)this.logMsgs).toArray(startIndex, (endIndex - startIndex));
			}
		}  finally{
			ArrayListCache.releaseList(msgList);
			ArrayListCache.releaseList(pageMsgIndexes);
		}
		return msgArray;
	}

	public int getInfoLogCount() {
		if (infoIndexes != null)
			return infoIndexes.size();
		else
			return 0;
	}

	public int getWarningLogCount() {
		if (warningIndexes != null)
			return warningIndexes.size();
		else
			return 0;
	}

	public int getErrorLogCount() {
		if (errorIndexes != null)
			return errorIndexes.size();
		else
			return 0;
	}

	public int getTotalLogCount() {
		if (logMsgs != null)
			return logMsgs.size();
		else
			return 0;
	}
	
	/**
	 * Levels outside 2 to 4 give null.
	 */
	public static String getMessageType(int msgLevel, boolean translated) {
		String messageType = null;
		switch (msgLevel) {
    	case 2:
			messageType = translated ? CalcManagerStrings.getString(2384) : MSG_INFO;
			break;
    	case 3:
    		messageType = translated ? CalcManagerStrings.getString(119) : MSG_WARNING;
    		break;
    	case 4:
    		messageType = translated ? CalcManagerStrings.getString(120) : MSG_ERROR;
    		break;
		}
		return messageType;
	}
	
	/**
	 * Unknown names and null give -1, since equals is called on the constants.
	 */
	public static int getMessageType(String msgLevel) {
		int messageType = -1;
		if (MSG_INFO.equals(msgLevel)) 
			messageType = 2;
		else if (MSG_WARNING.equals(msgLevel))
			messageType = 3;
		else if (MSG_ERROR.equals(msgLevel))
			messageType = 4;
		return messageType;
	}
	
	/**
	 * Example: a warning numbered 1012 with text Done yields the translated warning label, then "
	 * (1012) Done" and a newline. A level outside 2 to 4 gives a null label, which StringBuilder
	 * appends as the text null.
	 */
	public static String getCompleteInfo(ErrorMessage msg) {
		String info = null;
		StringBuilder bldr = StringBufferCache.getBuffer();
		try {
			bldr.append(getMessageType(msg.getMessageLevel(), true))
				.append(" ").append("(").append(msg.getMessageNumber()).append(")")
				.append(" ").append(msg.getMessageString()).append("\n");
			info = bldr.toString();
		} finally {
			StringBufferCache.releaseBuffer(bldr);
		}
		return info;
	}
}
