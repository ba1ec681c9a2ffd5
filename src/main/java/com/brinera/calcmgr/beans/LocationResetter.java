/*
 * Pushes a product ID, application and plan type onto a bean tree and its references. `reset`
 * applies `compareBeanTo` to the root, then runs the inherited `iterate` over it with all children
 * enabled. The `force` flag decides whether existing non-empty values are overwritten or only
 * empty ones are filled. A `productID` of -1 leaves product IDs unchanged, and a null application
 * skips every location and plan-type change.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;

public class LocationResetter extends BeanChildrenIterator {

	private int productID;

	private String application;

	private String planType;

	private boolean force = false;

	public LocationResetter(IUserContext userContext, int productID,
			String application, String planType) {
		super(userContext);
		this.productID = productID;
		this.application = application;
		this.planType = planType;
	}

	public void reset(CoreBean rootBean, boolean force) {
		if (rootBean == null)
			return;

		// `force` must be stored before any compare call, because both compare methods read it.
		this.force = force;
		compareBeanTo(rootBean);
		try {
			setAllChildren(true);
			iterate(rootBean);
		} catch (Exception e) {
		}
	}

	protected int compareBeanTo(CoreBean bean) {
		if (productID != -1)
			bean.setProductID(productID);
		if (application == null) {
			return 0;
		}

		String curApp = bean.getLocation();
		// A `VariableBean` or `FolderBean` with an empty location returns here, so it also keeps
		// an empty plan type.
		if (Util.isEmpty(curApp)) {
			if (canHaveEmptyLocation(bean))
				return 0;
			bean.setLocation(application);
		} else {
			if (force)
				bean.setLocation(application);
		}

		if (planType != null && !bean.isRuleSet()) {
			// This local shadows the field; `this.planType` is the value being applied.
			String planType = bean.getPlanType();
			if (Util.isEmpty(planType)) {
				if (!canHaveEmptyLocation(bean))
					bean.setPlanType(this.planType);
			} else {
				if (force)
					bean.setPlanType(this.planType);
			}
		}
		return 0;
	}

	protected int compareReferenceTo(IReference reference) {
		if (productID != -1)
			reference.setProductType(productID);
		if (application == null) {
			return 0;
		}

		String curApp = reference.getApplication();
		if (Util.isEmpty(curApp)) {
			if (reference.isFolder())
				return 0;
			reference.setApplication(application);
		} else {
			if (force)
				reference.setApplication(application);
		}

		// Unlike beans, references get the plan type whether or not they are folders.
		if (planType != null)
			if (force || Util.isEmpty(reference.getPlanType()))
				reference.setPlanType(planType);

		return 0;

	}

	public void release() {
		super.release();
		this.application = null;
		this.planType = null;
	}

	public static boolean canHaveEmptyLocation(CoreBean bean) {
		return ((bean instanceof VariableBean) || (bean instanceof FolderBean));
	}

}
