/*
 * Walks a bean's child tree depth-first and hands each child bean or reference to a Comparable
 * that acts as the visitor. A result of STOP_ITERATOR ends the whole walk, and any other result
 * lets it continue. During the walk, parents holds the container of the visited child, childIndex
 * holds its position and inTrueBranch records which branch of a condition it is in, so setChild
 * can replace that child in place. Subclasses change the behavior by overriding compareBeanTo,
 * compareReferenceTo or compareTo.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ListStack;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/*
 * becareful when use this class, especially when modified rule. For eg, there
 * are three children objects, from index 0 to 2. If you replace 1 by removing it
 * and with a new child object#4, then its next child object should be #3, not
 * #4.
 */

public class BeanChildrenIterator implements Comparable<Object> {
	public static final int STOP_ITERATOR = -1;
	public static final int CONTINUE_ITERATOR = 0;

	protected Object result = null;
	protected boolean allChildren = true;

	/**
	 * Nested walks overwrite this value, so it matches getCurrentBean only while the visitor runs
	 * for that child.
	 */
	protected int childIndex = -1;
	protected Comparable<Object> comparable;
	protected boolean translateReference = false;
	protected ListStack<Object> parents = ListStack.getList();
	protected boolean inTrueBranch = false;
	protected IUserContext userContext;
	protected boolean ignoreDisabled = false;
	protected boolean forReadOnly = false;

	public BeanChildrenIterator(IUserContext userContext) {
		this.comparable = this;
		this.userContext = userContext;
	}

	public BeanChildrenIterator(IUserContext userContext, Comparable<Object> comparable) {
		this.userContext = userContext;
		if (comparable != null)
			this.comparable = comparable;
	}

	/**
	 * The root itself is never passed to the visitor. Formula and script beans are treated as
	 * leaves, and a condition's then objects are walked before its else objects.
	 */
	public void iterate(CoreBean bean) throws Exception {
		if (bean == null)
			return;

		parents.push(bean);
		try {
			if (bean instanceof ConditionComponentBean) {
				ConditionComponentBean cb = (ConditionComponentBean) bean;
				boolean b = inTrueBranch;
				try {
					inTrueBranch = true;
					if (iterate(cb.getThenObjects()) == STOP_ITERATOR)
						return;
					inTrueBranch = false;

					// Whether or not the else branch stopped, the walk of this condition is
					// finished, so both outcomes end here.
					if (iterate(cb.getElseObjects()) != STOP_ITERATOR)
						return;

				} finally {
					inTrueBranch = b;
				}
			} else if (!(bean instanceof FormulaComponentBean) && !(bean instanceof ScriptComponentBean))
				iterate(bean.getChildren());
		} finally {
			parents.pop();
		}

	}

	protected int iterate(Object[] children) throws Exception {
		if (Util.isEmpty(children))
			return 0;

		for (int index = 0; index < children.length; index++) {
			Object child = children[index];
			this.childIndex = index;

			if (child == null)
				continue;

			if (child instanceof CoreBean) {
				CoreBean bean = (CoreBean) child;
				int ret;
				// Only STOP_ITERATOR ends the walk; any other value, for example 1, still lets
				// this child's own children be walked below.
				if ((ret = compareBeanTo(bean)) == STOP_ITERATOR)
					return ret;

				// Only loop, member-block and condition beans are descended into. Each is pushed
				// as the current parent first and popped in finally, even when the walk stops.
				if (allChildren) {
					if (child instanceof LoopComponentBean) {
						parents.push(child);
						try {
							if ((ret = iterate(bean.getChildren())) != STOP_ITERATOR)
								continue;

							return ret;
						} finally {
							parents.pop();
						}
					} else if (child instanceof MemberBlockComponentBean) {
						parents.push(child);
						try {
							if ((ret = iterate(bean.getChildren())) != STOP_ITERATOR)
								continue;

							return ret;
						} finally {
							parents.pop();
						}

					} else if (child instanceof ConditionComponentBean) {
						boolean b = this.inTrueBranch;

						parents.push(child);
						try {

							ConditionComponentBean cb = (ConditionComponentBean) child;

							this.inTrueBranch = true;
							if ((ret = iterate(cb.getThenObjects())) == STOP_ITERATOR)
								return ret;

							this.inTrueBranch = false;
							if ((ret = iterate(cb.getElseObjects())) != STOP_ITERATOR)
								continue;

							return ret;
						} finally {
							this.inTrueBranch = b;
							parents.pop();
						}
					}
				}
			} else if (child instanceof IReference) {
				int ret;
				if ((ret = compareReferenceTo((IReference) child)) == STOP_ITERATOR)
					return ret;
			}
		}

		return CONTINUE_ITERATOR;
	}

	protected int compareBeanTo(CoreBean bean) throws Exception {
		return comparable.compareTo(bean);
	}

	protected int compareReferenceTo(IReference reference) throws Exception {

		// Without translation, the visitor gets the reference itself. With translation, the
		// referenced bean is loaded (read-only when forReadOnly is set), and a reference to a
		// missing object is skipped.
		if (!translateReference)
			return comparable.compareTo(reference);

		try {

			CoreBean cb = null;
			if (this.forReadOnly)
				cb = IReference.getCoreBean(this.userContext, reference, true);
			else
				cb = reference.getCoreBean(this.userContext);

			return compareBeanTo(cb);

		} catch (ObjectNotExistsException e) {
			// ignore
			return CONTINUE_ITERATOR;
		}
	}

	/**
	 * The default visitor returns 0, so the walk visits every child.
	 */
	@Override
	public int compareTo(Object o) {
		return 0;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public boolean isAllChildren() {
		return allChildren;
	}

	public void setAllChildren(boolean allChildren) {
		this.allChildren = allChildren;
	}

	public int getChildIndex() {
		return this.childIndex;
	}

	public CoreBean getCurrentBean() {
		if (this.parents.isEmpty())
			return null;

		return (CoreBean) this.parents.peek();
	}

	public Comparable<Object> getComparable() {
		return comparable;
	}

	public void setComparable(Comparable<Object> comparable) {
		if (comparable != null)
			this.comparable = comparable;
	}

	public boolean isTranslateReference() {
		return translateReference;
	}

	public void setTranslateReference(boolean translateReference) {
		this.translateReference = translateReference;
	}

	/**
	 * Call this only from inside the visitor, while parents and childIndex still point at the
	 * visited child. For a condition parent, inTrueBranch decides whether the then or the else
	 * list is written.
	 */
	protected void setChild(Object child) {
		CoreBean parent = getCurrentBean();
		int childIndex = getChildIndex();
		if (parent instanceof ConditionComponentBean) {
			if (this.inTrueBranch)
				((ConditionComponentBean) parent).setThenChild(childIndex, child);
			else
				((ConditionComponentBean) parent).setElseChild(childIndex, child);
		} else {
			parent.setChild(childIndex, child);
		}
	}

	public void setIgnoreDisabled(boolean ignore) {
		this.ignoreDisabled = ignore;
	}

	public void setForReadOnly(boolean forReadOnly) {
		this.forReadOnly = forReadOnly;
	}

	/**
	 * Returns parents to the ListStack pool; because parents is then null, the iterator cannot
	 * walk again.
	 */
	public void release() {
		if (this.parents != null) {
			ListStack.releaseList(parents);
			parents = null;
		}
		comparable = null;
		result = null;
	}
}
