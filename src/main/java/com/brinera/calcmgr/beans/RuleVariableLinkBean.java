/*
 * Specializes the generic parent-child link for a rule-to-variable pairing. Every constructor
 * fixes parent type 4 and child type 3. The accessors map rule ID to parent ID, variable ID to
 * child ID, variable order to child index, and the hide flag to property.
 */
package com.brinera.calcmgr.beans;

public class RuleVariableLinkBean extends ParentChildItemBean
{
	static final long serialVersionUID = -1876422755035857517L;
	
	public RuleVariableLinkBean()
	{
		setParentType(4);
		setChildType(3);
	}

	public RuleVariableLinkBean(int ruleID, int variableID)
	{
		setParentType(4);
		setChildType(3);
		super.setParentID(ruleID);
		super.setChildID(variableID);
	}

	public RuleVariableLinkBean(int ruleID, int variableID, int varOrder,
							    boolean hideVar)
	{
		setParentType(4);
		setChildType(3);
		super.setParentID(ruleID);
		super.setChildID(variableID);
		super.setChildIndex(varOrder);
		// The hide flag is stored as 1 or 0, and isHideVar treats only 1 as hidden.
		super.setProperty(hideVar ? 1 : 0);
	}

	/**
	 * Copies the IDs, index and property, but resets the types to 4 and 3 whatever the source
	 * held.
	 */
	public RuleVariableLinkBean(ParentChildItemBean bean)
	{
		setParentType(4);
		setChildType(3);
		super.setParentID(bean.getParentID());
		super.setChildID(bean.getChildID());
		super.setChildIndex(bean.getChildIndex());
		super.setProperty(bean.getProperty());
	}
	
	public int getRuleID()
	{
		return getParentID();
	}

	public int getVariableID()
	{
		return getChildID();
	}

	public int getVarOrder()
	{
		return getChildIndex();
	}

	public boolean isHideVar()
	{
		return getProperty() == 1;
	}
	
	public void setRuleID(int ruleID)
	{
		super.setParentID(ruleID);
	}

	public void setVariableID(int variableID)
	{
		super.setChildID(variableID);
	}

	public void setVarOrder(int varOrder)
	{
		setChildIndex(varOrder);
	}

	public void setHideVar(boolean hideVar)
	{
		setProperty(hideVar ? 1 : 0);
	}
	
}
