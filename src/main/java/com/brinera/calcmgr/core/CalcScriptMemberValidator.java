/*
 * Filters member names found in a calc script and passes the rest to the context's member
 * validator, returning the names that validator rejects. Each constructor registers the object as
 * the base parser's member validator. An optional shared map records every submitted name as TRUE
 * and switches names reported invalid to FALSE. Hidden members of planning applications, and names
 * that match a dimension of the validation plan type, are left out of validation.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IMemberValidator;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.parser.BaseCalcScriptMemberValidator;

import java.util.ArrayList;
import java.util.Map;

public class CalcScriptMemberValidator extends BaseCalcScriptMemberValidator
		implements IMemberValidator {

	private ValidateContext context;
	
	private Map<String,Boolean> members = null;

	public CalcScriptMemberValidator(ValidateContext context) {
		this.context = context;
		super.setMemberValidator(this);
	}

	/**
	 * @param context
	 * @param members
	 */
	public CalcScriptMemberValidator(ValidateContext context,
			Map<String,Boolean> members) {
		this.context = context;
		this.members = members;
		super.setMemberValidator(this);
	}

	public CalcScriptMemberValidator(ValidateContext context,
			Map<String,Boolean> members, IStatusMonitor monitor) {
		this.context = context;
		this.members = members;
		super.setMemberValidator(this);
		super.setMonitor(monitor);
	}

	public String[] getInvalidMembers(String[] dims, String[] members)
			throws Exception {
		if (Util.isEmpty(members))
			return Util.EMPTY_STRINGS;
		
		// Pooled list, returned to ArrayListCache in the finally block even when validation
		// throws.
		ArrayList<String> list = ArrayListCache.getArrayList();
		try {
			for (int i = 0; i < members.length; i++) {
				// Names are trimmed, and the quote stripping in validationRequired applies only to
				// the checks, so a quoted name is recorded and submitted with its quotes.
				String member = members[i].trim();
				if (validationRequired(member)) {
					if (this.members != null)
						this.members.put(member, Boolean.TRUE);
	
					list.add(member);
				}
			}
	
			// For example, input " Jan" and "Year", where Year is a dimension, leaves just "Jan",
			// marked TRUE; if the validator then returns "Jan", its entry becomes FALSE.
			members = list.toArray(new String[list.size()]);
			// When every name was filtered out, the context's validator is not called at all.
			if (Util.isEmpty(members))
				return Util.EMPTY_STRINGS;
	
			String[] invMembers = context.getMemberValidator().validateMembers(
					dims, members);
			if (this.members != null && !Util.isEmpty(invMembers)) {
				for (String invMember : invMembers) {
					this.members.put(invMember, Boolean.FALSE);
				}
			}
			return invMembers;
		} finally {
			ArrayListCache.releaseList(list);
		}
	}

	private boolean isHiddenMember(String member) {
		IDatabase planType = context.getValidationPlanType();
		if (planType.getApplication().isPlanning()) {
			IPlanningApplication plnApp = planType.getApplication()
					.getInterface(IPlanningApplication.class);
			if (plnApp != null) {
				if (plnApp.isHiddenMember(member))
					return true;
			}
		}
		return false;
	}

	/**
	 * Any failure while looking up the dimension counts as not a dimension, so the name is still
	 * submitted for validation.
	 */
	private boolean isDimension(String member) {
		try {
			IDatabase planType = context.getValidationPlanType();
			if (planType == null || planType.findDimension(member) == null)
				return false;
			else
				return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Every name which can be interpreted as a member is submitted for
	 * validation. The following checks will set to exclude members from
	 * validation 1. Hidden Members 2. Dimensions
	 */
	private boolean validationRequired(String member) throws Exception {
		member = Util.removeDQuoteString(member,true);
		if (isHiddenMember(member))
			return false;
		else if(isDimension(member))
			return false;
		else 
			return true; 
	}

	@Override
	public void dispose() {
		// Every check reads the context, so the object cannot validate after this call.
		context = null;
	}

}
