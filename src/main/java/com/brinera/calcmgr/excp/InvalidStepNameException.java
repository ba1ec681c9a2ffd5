package com.brinera.calcmgr.excp;

public class InvalidStepNameException extends ValidationException {

    private static final long serialVersionUID = -3059138467121856672L;

    public InvalidStepNameException(String templateName, String stepName) {
        super(2292, new Object[] { templateName, stepName });
    }
}
