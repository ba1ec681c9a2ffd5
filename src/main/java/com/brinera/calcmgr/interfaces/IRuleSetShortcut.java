/*
 * Wraps a rule set reference in a shortcut by passing it to the IShortcut constructor.
 */
package com.brinera.calcmgr.interfaces;

public class IRuleSetShortcut extends IShortcut {
    
    public IRuleSetShortcut(IRuleSetReference ref) {
        super(ref);
    }
}
