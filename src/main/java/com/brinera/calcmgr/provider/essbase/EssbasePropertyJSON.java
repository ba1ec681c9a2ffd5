/*
 * Produces a fixed JSON array describing two visible properties, Name and Alias, each as an object
 * with isHidden false and with its label and name set to the same text. toString appends these
 * tokens through the JSON base builder and returns the base class's accumulated text.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.JSON;

public class EssbasePropertyJSON extends JSON {

	private static final String IS_HIDDEN = "isHidden";
	private static final String PROP_LABEL = "propertyLabel";
	private static final String PROP_NAME = "propertyName";

    private static final String NAME = "Name";
    private static final String ALIAS = "Alias";

	public EssbasePropertyJSON() {
		super();
	}
	
	@Override
	public String toString() {
		startArray();
		
		startObject();
			addKeyValue(IS_HIDDEN, false, true);
			addKeyValue(PROP_LABEL, NAME, true);
			addKeyValue(PROP_NAME, NAME, false);
		endObject();

		valueSeparator();

		startObject();
			addKeyValue(IS_HIDDEN, false, true);
			addKeyValue(PROP_LABEL, ALIAS, true);
			addKeyValue(PROP_NAME, ALIAS, false);
		endObject();
		
		endArray();
		return super.toString();
	}
}
