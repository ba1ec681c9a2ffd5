/*
 * Unchecked error whose text is message 2269, resolved with the application name as its argument.
 */
package com.brinera.calcmgr.excp;

public class ApplicationNotDeployedException extends CalcRuntimeException {
	private static final long serialVersionUID = 9135676258080988139L;

	public ApplicationNotDeployedException(String application) {
		super(2269, application);
	}
}
