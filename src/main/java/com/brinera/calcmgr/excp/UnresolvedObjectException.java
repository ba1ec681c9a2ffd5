package com.brinera.calcmgr.excp;

/**
 * Exception thrown when an object ref does not point to a valid object in the
 * repository
 */

public class UnresolvedObjectException extends CalcRuntimeException {

    private static final long serialVersionUID = -8872256517818922371L;

    public UnresolvedObjectException(int msgKey, int objectID) {
        // The caller chooses the key, and the object id is passed as text.
        super(msgKey, String.valueOf(objectID));
    }

}
