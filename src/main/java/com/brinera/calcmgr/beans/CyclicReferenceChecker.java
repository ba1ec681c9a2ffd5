package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CyclicReferenceException;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;

public class CyclicReferenceChecker {

	private CyclicReferenceChecker() {
	}

	/**
	 * The supplied children are checked instead of refBean's own. refBean is both the top bean and
	 * the first parent.
	 */
	public static void check(IUserContext userContext,
			IApplicationService appService, CoreBean refBean, Object[] children)
			throws CyclicReferenceException {
		checkCyclicDependancy(userContext, appService, refBean, refBean,
				children);
	}

	/**
	 * This method is used to check for a cyclic dependency within a formula
	 * block. The cyclic check is only done for sequences, rules and templates;
	 * other beans are not checked. A CyclicReferenceException is thrown when a
	 * cyclic dependency is found.
	 * 
	 * @param refBean
	 * @throws CyclicReferenceException
	 */
	public static void check(IUserContext userContext,
			IApplicationService appService, CoreBean refBean)
			throws CyclicReferenceException {
		// Sequences are checked through their direct children, and rules and templates through
		// BeanUtils.getDescendants. Any other bean type returns without a check.
		if (refBean instanceof SequenceBean) {
			checkCyclicDependancy(userContext, appService, refBean, refBean,
					refBean.getChildren());
		} else if (refBean instanceof RuleBean) {
			checkCyclicDependancy(userContext, appService, refBean, refBean,
					BeanUtils.getDescendants(userContext, appService, refBean,
							true));
		} else if (refBean instanceof TemplateBean) {
			checkCyclicDependancy(userContext, appService, refBean, refBean,
					BeanUtils.getDescendants(userContext, appService, refBean,
							true));
		}
	}

	/**
	 * This method is used to check for a cyclic dependency within our
	 * application. The current implementation here is just a brute force
	 * search for top to bottom and back to top.
	 * 
	 * @param topBean
	 *            - initial top bean that we are testing for a cyclic dependancy
	 * @param descandants
	 *            - list of children to check for cyclic dependancy
	 * @throws CyclicReferenceException
	 * 
	 */
	public static void checkCyclicDependancy(IUserContext userContext,
			IApplicationService appService, CoreBean topBean, CoreBean parent,
			Object[] descandants) {

		if (Util.isEmpty(descandants))
			return;

		for (int i = 0; i < descandants.length; i++) {

			CoreBean bn = null;
			// References are resolved to their bean through the user context. Entries that are
			// neither references nor beans are skipped.
			if (descandants[i] instanceof IReference) {
				IReference ref = (IReference) descandants[i];
				bn = ref.getCoreBean(userContext);
			} else if (descandants[i] instanceof CoreBean) {
				bn = (CoreBean) descandants[i];
			} else {
				continue;
			}

			// A cycle exists when any descendant is the top bean. The exception names the parent
			// that holds the reference. The only exception is an HFM rule whose direct parent has
			// the same id.
			if (topBean.equals(bn)) {
				if (topBean.isRule() && parent.isRule() && parent.isHFM()
						&& parent.getId() == bn.getId()) {
					// an HFM rule referencing itself is allowed
				} else {
					throw new CyclicReferenceException(parent, topBean);
				}
			} else if (bn instanceof SequenceBean) {
				// Depth-first descent. Each level passes the same topBean, and the bean just
				// reached becomes the parent.
				checkCyclicDependancy(userContext, appService, topBean, bn, bn
						.getChildren());
			} else if (bn instanceof RuleBean) {
				checkCyclicDependancy(userContext, appService, topBean, bn,
						BeanUtils.getDescendants(userContext, appService, bn,
								topBean, true));
			} else if (bn instanceof TemplateBean) {
				checkCyclicDependancy(userContext, appService, topBean, bn,
						BeanUtils.getDescendants(userContext, appService, bn,
								topBean, true));
			}
		}
	}
}
