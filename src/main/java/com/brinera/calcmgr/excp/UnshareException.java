/*
 * Formats message 2131 with objName and usedName as its arguments, in that order.
 */
package com.brinera.calcmgr.excp;

public class UnshareException extends CalcRuntimeException {

    static final long serialVersionUID = 5046578567866618211L;

    public UnshareException(String objName, String usedName) {
        super(2131, new Object[] { objName, usedName });
    }
}
