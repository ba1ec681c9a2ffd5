/*
 * Unchecked error whose text is message 2225 with the rejected value as argument.
 */
package com.brinera.calcmgr.excp;

public class InvalidDefaultValueException extends CalcRuntimeException {
	private static final long serialVersionUID = -6788405512656288008L;

	public InvalidDefaultValueException(String value) {
		super(2225, value);
	}
}
