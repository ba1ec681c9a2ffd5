/*
 * Checks member names against the plan type passed to the constructor by sending them to that plan
 * type's provider. The single-name checks build a one-element array and read what comes back; the
 * array form returns the provider's result unchanged.
 */
package com.brinera.calcmgr.provider.planning;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IValidateMember;
import com.brinera.calcmgr.metadata.IDatabase;

public class MemberValidator implements IValidateMember {

    private IDatabase planType;

    public MemberValidator(IDatabase planType) {
        this.planType = planType;
    }

    /**
     * A name counts as valid when the provider returns an empty array or leaves a null in slot 0,
     * so a non-null entry there means the name did not validate.
     */
    public boolean isMemberValid(String memberName) throws Exception {
	String[] members = { memberName };
	members = planType.getProvider().validateMembers(planType, null, members);
	return Util.isEmpty(members) || members[0] == null;
    }

    public String[] validateMembers(String[] dimNames, String[] memNames) throws Exception {
	return planType.getProvider().validateMembers(planType, dimNames, memNames);
    }

    /**
     * The dimension name is ignored; the check runs against the whole plan type with no dimension
     * filter.
     */
    public boolean validateMember(String dimName, String memName) throws Exception {
	return isMemberValid(memName);
    }
}
