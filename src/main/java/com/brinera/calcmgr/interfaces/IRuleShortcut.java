/*
 * Wraps a rule reference in a shortcut by passing it to the IShortcut constructor.
 */
package com.brinera.calcmgr.interfaces;

public class IRuleShortcut extends IShortcut {
    
    public IRuleShortcut(IRuleReference ref) {
        super(ref);
    }
}
