package com.brinera.calcmgr.excp;

/**
 * Exception thrown when a user calls a method that requires a Dimension object but the Dimension cannot be found.
 * 
 */
public class DimensionNotFoundException extends CalcRuntimeException {
	static final long serialVersionUID = 19670464093946546L;

	public DimensionNotFoundException(String dimension) {
		super(2154, dimension);
	}
}
