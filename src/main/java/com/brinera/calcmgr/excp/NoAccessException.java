package com.brinera.calcmgr.excp;

/**
 * Exception thrown when user doesnt have proper access to delete or create
 * objects in an application.
 */
public class NoAccessException extends CalcRuntimeException {

    static final long serialVersionUID = -3486431293812767772L;

    /**
     * Private, so instances come only from the two throw helpers, each with its own fixed message
     * key.
     */
    private NoAccessException(int id, Object args) {
        super(id, args);
    }

    /**
     * The return type is void, so the compiler does not know this never returns.
     */
    public static void throwNoDeleteAccessException(String appName) {
        throw new NoAccessException(2223, appName);
    }

    public static void throwNoCreateAccessException(String appName) {
        throw new NoAccessException(2224, appName);
    }

}
