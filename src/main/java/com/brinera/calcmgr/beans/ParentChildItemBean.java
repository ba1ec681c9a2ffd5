/*
 * Describes one link from a parent object to a child object, given by id and type codes plus the
 * child's position and a property value. The LINK constants are the codes the isParent checks
 * compare parentType against, while the child checks test a separate set of numeric codes on
 * childType. compareTo orders links by parent and position, and equals and hashCode add the
 * child's id and type so that distinct children at the same position stay distinct.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CloneObject;
import com.brinera.calcmgr.common.Util;

import java.io.Serializable;

public class ParentChildItemBean implements Comparable<Object>, Serializable, Cloneable {
	static final long serialVersionUID = -7007748749872813398L;

	public static final int RULESET_CHILDREN_LINK = 1;
	public static final int RULESET_VARIABLES_LINK = 2;
	public static final int RULE_CHILDREN_LINK = 3;
	public static final int RULE_VARIABLES_LINK = 4;
	public static final int COMPONENT_CHILDREN_LINK = 7;
	public static final int COMPONENT_VARIABLES_LINK = 8;
	public static final int FOLDER_CHILDREN_LINK = 9;
	public static final int VARIABLE_LINK = 10;
	public static final int TEMPLATE_CHILDREN_LINK = 11;

	public int parentID;
	public int parentType;
	public int childID;
	public int childType;
	/**
	 * Default construction leaves index and property at 0, while the four-argument constructor
	 * sets both to -1.
	 */
	public int childIndex = 0;
	public int property = 0;

	public ParentChildItemBean() {
	}

	public ParentChildItemBean(int parentID, int parentType, int childID, int childType) {
		this.parentID = parentID;
		this.parentType = parentType;
		this.childID = childID;
		this.childType = childType;
		childIndex = -1;
		property = -1;
	}

	public ParentChildItemBean(ParentChildItemBean parentChild) {
		parentID = parentChild.parentID;
		parentType = parentChild.parentType;
		childID = parentChild.childID;
		childType = parentChild.childType;
		childIndex = parentChild.childIndex;
		property = parentChild.property;
	}

	public int getParentID() {
		return parentID;
	}

	public int getParentType() {
		return parentType;
	}

	public int getChildID() {
		return childID;
	}

	public int getChildType() {
		return childType;
	}

	public int getChildIndex() {
		return childIndex;
	}

	public int getProperty() {
		return property;
	}

	public void setParentID(int ParentID) {
		parentID = ParentID;
	}

	public void setParentType(int ParentType) {
		parentType = ParentType;
	}

	public void setChildID(int ChildID) {
		childID = ChildID;
	}

	public void setChildType(int ChildType) {
		childType = ChildType;
	}

	public void setChildIndex(int ChildIndex) {
		childIndex = ChildIndex;
	}

	public void setProperty(int Prp) {
		property = Prp;
	}

	public String toString() {
		return Util.objectToString(this);
	}

	/**
	 * 1 and 2 are the codes isRule and isSequence test for.
	 */
	public void setRuleType() {
		childType = 1;
	}

	public void setSequenceType() {
		childType = 2;
	}

	public boolean isRule() {
		return childType == 1;
	}

	public static boolean isRule(int type) {
		return type == 1;
	}

	public boolean isFolder() {
		return childType == 13;
	}

	public static boolean isFolder(int type) {
		return type == 13;
	}

	public boolean isParentRule() {
		// 3 and 4 are RULE_CHILDREN_LINK and RULE_VARIABLES_LINK.
		return parentType == 3 || parentType == 4;
	}

	public boolean isSequence() {
		return childType == 2;
	}

	public static boolean isSequence(int type) {
		return type == 2;
	}

	public boolean isParentSequence() {
		// 1 and 2 are the two RULESET link codes.
		return parentType == 1 || parentType == 2;
	}

	public boolean isVariable() {
		return childType == 3;
	}

	public static boolean isVariable(int type) {
		return type == 3;
	}

	public boolean isParentComponent() {
		return parentType == 7 || parentType == 8;
	}

	public boolean isParentFolder() {
		return parentType == 9;
	}

	public boolean isParentTemplate() {
		return parentType == 11;
	}

	public boolean isScript() {
		return isScript(childType);
	}

	public static boolean isScript(int type) {
		return type == 8;
	}

	public boolean isFormula() {
		return isFormula(childType);
	}

	public static boolean isFormula(int type) {
		return type == 11;
	}

	public boolean isLoop() {
		return childType == 10;
	}

	public boolean isCondition() {
		return childType == 9;
	}

	@Override
	public int compareTo(Object o) {
		if (o == this)
			return 0;

		// Any other kind of object compares as greater than this bean.
		if (!(o instanceof ParentChildItemBean))
			return -1;

		ParentChildItemBean item = (ParentChildItemBean) o;

		// Order is parentType, then parentID, then childIndex; childID, childType and property are
		// ignored, so a sorted set keeps only one link per parent and index.
		if (this.parentType < item.parentType) {
			return -1;
		} else if (this.parentType > item.parentType) {
			return 1;
		} else // parentType is same
		{
			if (this.parentID < item.parentID) {
				return -1;
			} else if (this.parentID > item.parentID) {
				return 1;
			} else // parentID is same
			{
				if (this.childIndex < item.childIndex) {
					return -1;
				} else if (this.childIndex > item.childIndex) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	public Object clone() {
		try {
			// Any failure in CloneObject.cloneObject falls back to the copy constructor.
			Object objClone = CloneObject.cloneObject(this, true);

			return objClone;
		} catch (java.lang.Exception ex) {
			// fall back to the copy constructor
		}

		return new ParentChildItemBean(this);
	}

	@Override
	public int hashCode() {
		// Covers the same fields equals compares and leaves out property; parentID 1, parentType
		// 2, childID 3, childType 4, childIndex 0 gives 986110. The fields are public, so changing
		// them while the bean sits in a hash set breaks lookups.
		int result = 0;
		result = parentID;
		result = 31 * result + parentType;
		result = 31 * result + childID;
		result = 31 * result + childType;
		result = 31 * result + childIndex;
		return result;
	}

	@Override
	public boolean equals(Object ih_other) {
		if (ih_other == this)
			return true;
		if (!(ih_other instanceof ParentChildItemBean))
			return false;
		ParentChildItemBean item = (ParentChildItemBean) ih_other;
		// compareTo already matches parentType, parentID and childIndex; childID and childType are
		// checked here as well.
		return compareTo(item) == 0 && childID == item.childID && childType == item.childType;
	}
}
