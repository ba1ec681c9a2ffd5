package com.brinera.calcmgr.excp;

/**
 * Thrown when a minimum value is not valid for its maximum.
 */
public class InvalidMinMaxException extends CalcRuntimeException {

    private static final long serialVersionUID = 4295994565613863417L;

    /**
     * Every instance uses the same fixed message key, with the given text as its argument.
     */
    public InvalidMinMaxException(String translatedMsg) {
        super(2226, translatedMsg);
    }

}
