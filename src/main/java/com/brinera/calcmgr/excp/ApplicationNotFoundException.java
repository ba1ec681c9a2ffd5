/*
 * All three constructors build the same message 2229 from the application name, resolved through
 * the integer-key path of CalcRuntimeException.
 */
package com.brinera.calcmgr.excp;

public class ApplicationNotFoundException extends CalcRuntimeException {
	static final long serialVersionUID = 3966097820329171740L;

	public ApplicationNotFoundException(int productID, String application) {
		super(2229, application);
	}
	
	public ApplicationNotFoundException(String productID, String application) {
		super(2229, application);
	}
	
	public ApplicationNotFoundException(String application) {
		super(2229, application);
	}	
}
