package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.Util;

/**
 * Helper to encapsulate a token object.
 *
 */
public class ParserToken {
	public static final ParserToken[] EMPTY_ARRAY = new ParserToken[0];
	/**
	 * -1 marks a position that has not been set. The three-argument constructor leaves both end
	 * fields at -1.
	 */
	private int begLine = -1;
	private int endLine = -1;
	private int begColumn = -1;
	private int endColumn = -1;
	private Object object; // Actual token object
	
	public ParserToken() {
	}
	
	public ParserToken(Object object, int startLine, int startColumn) {
		this.begLine = startLine;
		this.begColumn = startColumn;
		this.object = object;
	}
	
	public ParserToken(Object object, 
			int startLine, int startColumn, int endLine, int endColumn) {		
		this.begLine = startLine;
		this.begColumn = startColumn;
		this.endLine = endLine;
		this.endColumn = endColumn;
		this.object = object;
	}

	/**
	 * @return the begLine
	 */
	public int getBegLine() {
		return begLine;
	}

	/**
	 * @param begLine the begLine to set
	 */
	public void setBegLine(int begLine) {
		this.begLine = begLine;
	}

	/**
	 * @return the endLine
	 */
	public int getEndLine() {
		return endLine;
	}

	/**
	 * @param endLine the endLine to set
	 */
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	/**
	 * @return the begColumn
	 */
	public int getBegColumn() {
		return begColumn;
	}

	/**
	 * @param begColumn the begColumn to set
	 */
	public void setBegColumn(int begColumn) {
		this.begColumn = begColumn;
	}

	/**
	 * @return the endColumn
	 */
	public int getEndColumn() {
		return endColumn;
	}

	/**
	 * @param endColumn the endColumn to set
	 */
	public void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	/**
	 * @return the object
	 */
	public Object getObject() {
		return object;
	}

	/**
	 * @param object the object to set
	 */
	public void setObject(Object object) {
		this.object = object;
	}
	@Override
    public String toString() {
		return object.toString();
	}
	/**
	 * Uses the wrapped object and the same four positions that equals compares, so equal tokens
	 * always hash alike. A null object contributes 0.
	 */
	@Override
    public int hashCode() {
		int result = 0;
		result = (object != null ? object.hashCode() : 0);
		result = 31 * result + begLine;
		result = 31 * result + endLine;
		result = 31 * result + begColumn;
		return 31 * result + endColumn;
	}
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof ParserToken))
			return false;
		ParserToken t = (ParserToken)o;
		// Two tokens are equal only when the objects match and all four positions match.
		if (!Util.equals(object, t.object))
			return false;
		return (begLine == t.begLine && endLine == t.endLine &&
				begColumn == t.begColumn && endColumn == t.endColumn);
	}
    /**
     * Converts each token with its toString, keeping the input order. Returns Util.EMPTY_STRINGS
     * when Util.isEmpty holds for the input.
     */
    public static String [] toStringArray(ParserToken[] tokens) {
        if (Util.isEmpty(tokens))
            return Util.EMPTY_STRINGS;
        String [] values = new String[tokens.length];
        for (int i = 0; i < values.length; i++)
            values[i] = tokens[i].toString();
        return values;
    }


}
