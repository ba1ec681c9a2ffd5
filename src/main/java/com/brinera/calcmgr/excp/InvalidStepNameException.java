/*
 * Validation error whose message comes from the CalcManagerStrings step-name entry, with the
 * template name and the step name as its arguments, in that order.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.common.CalcManagerStrings;

public class InvalidStepNameException extends ValidationException {

    private static final long serialVersionUID = -3059138467121856672L;

    public InvalidStepNameException(String templateName, String stepName) {
        super(CalcManagerStrings.INVCHARS_IN_STEPNAME, new Object[] { templateName, stepName });
    }
}
