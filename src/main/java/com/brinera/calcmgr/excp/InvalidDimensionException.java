/*
 * Uses message 2154 by default, or a message id the caller chooses, with the dimension as
 * argument. The dimension field is set only through setDimension and is null until then.
 */
package com.brinera.calcmgr.excp;

public class InvalidDimensionException extends CalcRuntimeException {
	private static final long serialVersionUID = 7310688670834042632L;
	
	private String dimension = null;
	
	public InvalidDimensionException(String dimension) {
		super(2154, dimension);
	}
	
	public InvalidDimensionException(int msgID, String dimension) {
		super(msgID, dimension);
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
}
