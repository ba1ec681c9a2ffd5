/*
 * Raises an error when an object cannot be edited because a named user has it locked or is editing
 * it, translating the message with that user's name. Instances come only from the two static
 * helpers, which always throw.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerStrings;

public class NotEditableException
    extends FrameworkException
{

    static final long serialVersionUID = -3836238904158072148L;

    private NotEditableException(String msg) {
        // Each new instance logs its message as a warning on the shared FrameworkException logger,
        // but only when warnings are enabled.
        super(msg);
        if (FrameworkException.logger.isWarningEnabled())
            FrameworkException.logger.logWarnMsg(msg);
    }

    public static void throwObjectLockedException(String lockedBy)
        throws NotEditableException
    {
        throw new NotEditableException(
            CalcManagerStrings.
                getString(2112,
                lockedBy));
    }

    public static void throwObjectEditedException(String editedBy)
        throws NotEditableException
    {
        throw new NotEditableException(
            CalcManagerStrings.
                getString(2113,
                editedBy));
    }

}
