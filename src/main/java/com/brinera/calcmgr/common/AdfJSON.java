package com.brinera.calcmgr.common;

public class AdfJSON extends JSON {	
	/**
	 * String type
	 * @param name  name
	 * @param value value. If is null, '' is used.
	 */
	public void addKeyValue(String key, String value) {
		// Writes no separator; use the three-argument overload when one is needed.
		addKeyValue(key, value, "''", false);	
	}
	
	/**
	 * The addKeyValue used by CalcManager
	 * @param key
	 * @param value
	 * @param nullValue
	 * @param separator
	 */
	private void addKeyValue(String key, String value, String nullValue, boolean separator) {
		addKeyValue(key, value, nullValue, separator, false);
	}
	
	public void addKeyValue(String key, String value, boolean separator) {
		addKeyValue(key, value, "''", separator, false);
	}
	
	/**
	 * The separator is written in finally, so it follows the key even if writing the value throws.
	 * A null value is written as nullValue, which is '' from the public overloads.
	 */
	private void addKeyValue(String key, String value, String nullValue, boolean separator, boolean addSingleQuoteKey) {
		try {
			addKey(key, addSingleQuoteKey);
			if (value == null)
				append(nullValue);
			else 
				 quoteText(value);				
		} finally {
			if(separator) valueSeparator();
		}
	}

}
