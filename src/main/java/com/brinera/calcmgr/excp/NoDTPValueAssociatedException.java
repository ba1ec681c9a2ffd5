package com.brinera.calcmgr.excp;

/**
 * Exception thrown when a Dimension Member is not associated with a Dimension Type Preference value.
 */
public class NoDTPValueAssociatedException extends CalcRuntimeException {
    
    static final long serialVersionUID = -3969995103075229634L;
    
    /**
     * The member name is the only message argument, and the key never varies.
     */
    public NoDTPValueAssociatedException(String name) {
        super(2248, name);
    }
    

}
