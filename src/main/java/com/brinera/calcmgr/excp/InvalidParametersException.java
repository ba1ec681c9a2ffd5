/*
 * Signals invalid parameters with a translated message, using message 2262 unless the caller
 * passes its own message id and optional arguments.
 */
package com.brinera.calcmgr.excp;

public class InvalidParametersException extends CalcRuntimeException {

    static final long serialVersionUID = 8552944019828542539L;

    public InvalidParametersException() {
        super(2262);
    }

    public InvalidParametersException(int msgID) {
        super(msgID);
    }

    public InvalidParametersException(int msgID, Object params) {
        super(msgID, params);
    }
}
