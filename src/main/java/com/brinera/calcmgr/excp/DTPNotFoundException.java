/*
 * Extends RuntimeException directly, so handlers for CalcRuntimeException do not catch it; its
 * text is trace message 300 with the given name.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;

public class DTPNotFoundException extends RuntimeException {
	static final long serialVersionUID = -3567948663059244326L;

	public DTPNotFoundException(String name) {
		super(CalcManagerTraceMessages.getMessage(300, name));
	}
}
