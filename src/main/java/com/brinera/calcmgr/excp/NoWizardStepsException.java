/*
 * A ValidationException of type ERROR whose message takes the template name as its argument.
 */
package com.brinera.calcmgr.excp;

public class NoWizardStepsException extends ValidationException {

    private static final long serialVersionUID = 1777894319773587713L;

    public NoWizardStepsException(String templateName) {
        super(2121, templateName);
    }
}
