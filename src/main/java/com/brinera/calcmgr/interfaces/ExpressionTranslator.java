/*
 * Declares one operation that maps an expression string to a translated string.
 */
package com.brinera.calcmgr.interfaces;

public interface ExpressionTranslator {
	public String translateExpression(String expression);
}
