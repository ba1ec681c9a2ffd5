/*
 * Signals an expression parse error, carrying either a line/column span or a character offset with
 * the message. One constructor converts a calc-script ParseException, building a translated
 * message from its current token's position, text and expected token images and copying that
 * token's span. Positions stay -1 and the offset 0 when not supplied, so a caller can tell which
 * form was used.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.plugin.essbase.calcscript.ParseException;

/**
 * Error in parsing expressions
 */
public class ParsingException extends RuntimeException {

	static final long serialVersionUID = 984179703775082033L;

	/**
	 * -1 in all four position fields means no span was given; the offset and message-only
	 * constructors leave them so.
	 */
	private int beginLine = -1;

	private int beginColumn = -1;

	private int endLine = -1;

	private int endColumn = -1;
	
	/**
	 * Stays 0 for the constructors that take a line/column span.
	 */
	private int offset = 0;
	
	private boolean showOrigMessage = false;

	/**
	 * Message is shown as it is.
	 * @param msg Error message
	 */
	public ParsingException(String msg) {
		super(msg);
		// Only this message-only constructor sets the flag to true by default; the others default
		// it to false.
		this.showOrigMessage = true;
	}
	
	public ParsingException(ParseException e) {
		// e.currentToken must be non-null, since its positions are read here and again in
		// getErrorText.
		this(getErrorText(e), e.currentToken.beginLine, e.currentToken.beginColumn, e.currentToken.endLine,
				e.currentToken.endColumn, false);
	}

	public ParsingException(String msg, int beginLine, int beginColumn, int endLine, int endColumn) {
		this(msg, beginLine, beginColumn, endLine, endColumn, false);
	}

	/**
	 * 
	 * @param msg Error message
	 * @param beginLine beginning line
	 * @param beginColumn beginning column
	 * @param endLine ending line
	 * @param endColumn ending column
	 * @param showOrigMsg If this is true msg is shown as it is.
	 */
	public ParsingException(String msg, int beginLine, int beginColumn, int endLine, int endColumn, boolean showOrigMsg) {
		super(msg);
		this.beginLine = beginLine;
		this.beginColumn = beginColumn;
		this.endLine = endLine;
		this.endColumn = endColumn;
		this.showOrigMessage = showOrigMsg;
	}
	
	public ParsingException(String message, int offset) {
		this(message, offset, false);
	}

	public ParsingException(String message, int offset, boolean showOrigMsg) {
		super(message);
		this.offset = offset;	
		this.showOrigMessage = showOrigMsg;
	}

	public int getBeginColumn() {
		return this.beginColumn;
	}

	public void setBeginColumn(int beginColumn) {
		this.beginColumn = beginColumn;
	}

	public int getBeginLine() {
		return this.beginLine;
	}

	public void setBeginLine(int beginLine) {
		this.beginLine = beginLine;
	}

	public int getEndColumn() {
		return this.endColumn;
	}

	public void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	public int getEndLine() {
		return this.endLine;
	}

	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public int getOffset() {
		return this.offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public String getErrorText() {
		if (this.showOrigMessage) {
			return super.getMessage();
		}
		return super.getMessage();
	}
	
	/**
	 * Message 2274 gets, in order, the token's begin line, begin column, end line and end column,
	 * its text, and the expected token images joined by Util.arryToString.
	 */
	private static String getErrorText(ParseException e) {
		return CalcManagerStrings.getString(2274, new Object[] {
				new Integer(e.currentToken.beginLine), new Integer(e.currentToken.beginColumn),
				new Integer(e.currentToken.endLine), new Integer(e.currentToken.endColumn),
				e.currentToken.toString(), Util.arryToString(e.tokenImage) });
	}
}
