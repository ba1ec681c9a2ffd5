/*
 * Declares one validation entry point for a location, with five boolean flags named for checks;
 * failures surface as exceptions.
 */
package com.brinera.calcmgr.interfaces;

public interface IRuleValidator {

    public void validate(String location, boolean syntax, boolean semantics,
        boolean dependencies, boolean allocations,
        boolean dimensionAxes) throws Exception;
}
