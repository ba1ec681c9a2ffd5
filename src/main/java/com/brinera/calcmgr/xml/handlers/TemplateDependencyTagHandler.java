/*
 * Fills a TemplateDependency from property key/value pairs; only two property ids are used and
 * every other key is ignored.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.TemplateDependency;

public class TemplateDependencyTagHandler extends XmlDefaultHandler {

    TemplateDependency dependency = null;

    public TemplateDependencyTagHandler() {
        this(new TemplateDependency());
    }

    public TemplateDependencyTagHandler(TemplateDependency dependancy) {
        // The number passed up matches tag id 35, which the prompt handlers switch on before
        // casting to this class.
        super(35);
        this.dependency = dependancy;
    }

    public TemplateDependency getDependency() {
        return dependency;
    }

    protected void setProperty(String key, String value) {
        int keyID = XmlDefaultHandler.getPropertyID(key);
        // dependency dtp name and dependency type
        switch (keyID) {
        case 11:
            dependency.setDtpName(value);
            break;
        case 13:
            dependency.setType(value);
            break;
        }

    }

    protected void resetHandler() {
        // A dependency is created anew only after dispose has cleared the field.
        if (dependency == null) {
            dependency = new TemplateDependency();
        }
        super.resetHandler();
    }

    public void dispose() {
        dependency = null;
        super.dispose();
    }

}
