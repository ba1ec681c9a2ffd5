/*
 * Runtime error built from an integer message id resolved through CalcManagerStrings;
 * throwException wraps free text as the single argument of message 2159 and always throws.
 */
package com.brinera.calcmgr.excp;

public class DeploymentException extends CalcRuntimeException {
	static final long serialVersionUID = 330489547468902824L;

	public DeploymentException(int messageId) {
		super(messageId);
	}
	
	public DeploymentException(int messageId, Object arg) {
		super(messageId, arg);
	}

	public static void throwException(String message) throws DeploymentException {
		throw new DeploymentException(2159, new Object[] { message });
	}
}
