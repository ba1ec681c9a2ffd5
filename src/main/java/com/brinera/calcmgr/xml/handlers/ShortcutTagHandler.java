/*
 * Builds an IShortcut wrapping a rule reference from the attributes of a shortcut element. Any
 * object type that is not a rule leaves shortCut null, which getShortcut returns and
 * ShortcutsTagHandler then skips. setProperty can later override the source application (property
 * ID 6) or source plan type (7), but only once a shortcut exists.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IShortcut;

import org.xml.sax.Attributes;

public class ShortcutTagHandler extends XmlDefaultHandler {
	IShortcut shortCut = null;
	public ShortcutTagHandler () {
		super(22);	// shortcut
	}
	protected void setProperty(String key, String value) {
		if (shortCut!=null) {
			int keyID = XmlDefaultHandler.getPropertyID(key);
			switch (keyID) {
				case 6:	// source application
					shortCut.setSourceApplication(value);
					break;
				case 7:	// source plan type
					shortCut.setSourcePlanType(value);
					break;
				default:
			}
		}
	}
	public void setAttributes(Attributes attributes) {
		int productID = super.getInteger(attributes,"product");
		String appName = attributes.getValue("application");
		String planType = attributes.getValue("plantype");
		int objectType = getObjectType(attributes.getValue("obj_type"));
		int objectID = super.getInteger(attributes,"obj_id");
		String name = super.getName(attributes);
		String srcApp = attributes.getValue("source_application");
		String srcPlan = attributes.getValue("source_plan_type");

		IReference component = null;

		// only rule shortcuts are supported
		if (!RepoObjTypes.isRule(objectType))
			return;
		component = BeanFactory.createRuleReference(objectID, name,productID);
		
		shortCut = new IShortcut(component);
		// Product, application, plan type and name are set on the reference after
		// createRuleReference, which already received objectID, name and productID.
		component.setProductType(productID);
		component.setApplication(appName);
		component.setPlanType(planType);
		component.setName(name);

		// The source plan type is copied only together with a non-empty source application.
		if (!Util.isEmpty(srcApp)) {
			shortCut.setSourceApplication(srcApp);
			shortCut.setSourcePlanType(srcPlan);
		}
	}
	public IShortcut getShortcut() {
		return shortCut;
	}
	@Override
	public void dispose() {
		shortCut = null;
		super.dispose();
	}

}
