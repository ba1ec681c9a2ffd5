package com.brinera.calcmgr.excp;

/**
 * Exception thrown when a Dimension (or Member) is not associated with a Dimension
 * Type Preference
 */
public class NoDTPAssociatedException extends CalcRuntimeException {

    static final long serialVersionUID = 3081822547118031668L;
    
    /**
     * The name is the single argument to a fixed message key.
     */
    public NoDTPAssociatedException(String name) {
        super(2246, name);
    }



}
