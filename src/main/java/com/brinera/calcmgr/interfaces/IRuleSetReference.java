/*
 * Specializes the reference for rule sets: constructors fix object type 2, which isRuleSet tests,
 * launch application and plan type fall back to the ordinary application and plan type when their
 * properties are absent, and getCoreBean resolves through the subclass's getSequenceBean.
 */
package com.brinera.calcmgr.interfaces;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.common.PropertyUtil;

public abstract class IRuleSetReference extends IReference {
    
    private static final long serialVersionUID = -7297938454607580132L;

    public IRuleSetReference() {
        setObjectType(2);
    }

    public IRuleSetReference(int id) {
        super(id, "");
        setObjectType(2);
    }

    public IRuleSetReference(int id, String name) {
        super(id, name);
        setObjectType(2);
    }
    
    public String getLaunchLocation() {
        return PropertyUtil.getProperty(this, "launch_application", getApplication());
    }
    
    public void setLaunchLocation(String location) {
        PropertyUtil.setProperty(this, "launch_application", location);
    }
    
    public String getLaunchPlanType() {
        // Unlike the rule variant, this calls getPlanType through normal dispatch, so a subclass
        // override applies.
        return PropertyUtil.getProperty(this, "launch_plantype", getPlanType());
    }

    public void setLaunchPlanType(String planType) {
        PropertyUtil.setProperty(this, "launch_plantype", planType);
    }

    public abstract SequenceBean getSequenceBean(IUserContext userContext);

    /**
     * @see com.brinera.calcmgr.interfaces.IReference#getCoreBean(com.brinera.calcmgr.interfaces.IUserContext)
     */
    @Override
    public CoreBean getCoreBean(IUserContext userContext) {
        return getSequenceBean(userContext);
    }
}
