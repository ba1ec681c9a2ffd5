/*
 * Collects the plan types inside a plantypes element. Each plantype child gets its own
 * PlanTypeHandler bound to this handler's application. When that child closes, its plan type, if
 * not null, is appended to a list borrowed from ArrayListCache. getPlanTypes copies the list into
 * an array in document order. dispose hands the list back to the cache, so getPlanTypes must be
 * called first.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An aggregator for PLN_PLAN_TYPE_ATTR_ID
 */
public class PlanTypesHandler extends PlanningXmlDefaultHandler {

	/* collection of databases matching an applications plantypes */
	private ArrayList<IDatabase> planTypes = ArrayListCache.getArrayList();
	/* Parent application which these plantypes will be added to */
	private IApplication application;

	public PlanTypesHandler() {
		// Without an application, each plan type starts as a CMDatabase with no application.
		this(null);
	}
	
	public PlanTypesHandler(final IApplication application) {
		super(PLANTYPES_NODE_TAG_ID);
		this.application = application;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		final int tagid = getTagsID(localName);
		if (tagid == PLN_PLAN_TYPE_ATTR_ID) {
			super.setHandler(localName, new PlanTypeHandler(this.application), attributes);
		} else {
			super.startTagElement(localName, tagid, attributes);
		}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		final int tagid = getTagsID(localName);
		if (tagid == PLN_PLAN_TYPE_ATTR_ID) {
			final PlanTypeHandler h = (PlanTypeHandler) super.getHandler();
			if (h.getPlanType() != null) {
				this.planTypes.add(h.getPlanType());
			}
		} else {
			super.endTagElement(tagid);
		}
	}

	public IDatabase[] getPlanTypes() {
		// Builds a new array on each call; a plantypes element with no plantype children gives a
		// zero-length array.
		return this.planTypes.toArray(new IDatabase[this.planTypes.size()]);
	}

	@Override
	public void dispose() {
		this.application = null;
		if (this.planTypes != null) {
			ArrayListCache.releaseList(this.planTypes);
			this.planTypes = null;
		}
		super.dispose();
	} 
}
