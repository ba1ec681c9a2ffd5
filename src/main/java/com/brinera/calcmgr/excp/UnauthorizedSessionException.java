package com.brinera.calcmgr.excp;

/**
 * Thrown when the user session has not been authenticated.
 */
public class UnauthorizedSessionException extends CalcRuntimeException {

    static final long serialVersionUID = -753845131875276797L;
    
    /**
     * Carries no arguments, and every instance uses the same message key.
     */
    public UnauthorizedSessionException() {
        super(2117);
    }


}
