/*
 * Builds one plan type, an IDatabase, from a plantype element. setAttributes copies the element's
 * attributes onto it. The nested dimensions element is parsed by a DimensionsHandler, and its
 * dimensions are stored on the plan type when that element closes, after any dimension whose class
 * is in CMDimensions.getPlanningExludedDimensions() is flagged as excluded. The constructors
 * either wrap a given application in a new CMDatabase, use no application, or fill a database
 * supplied by the caller. dispose drops the reference, so getPlanType must be read before
 * disposing.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.CMDatabase;
import com.brinera.calcmgr.metadata.CMDimensions;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.provider.planning.PlanningApplication;

import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This Handler aggregates 
 *  - the dimensions node
 */
public class PlanTypeHandler extends PlanningXmlDefaultHandler {

	private static final String MODEL_ATTR = "model";
	private static final String INIT_PROP = "initialized";
	
	private static final String OUTLINE_PROP = "OUTLINE";
	private static final String ASO = "ASO";
	private static final String ASO_CUBE_ESSBASE_APP_NAME = "ASO_CUBE_ESSBASE_APP_NAME";
	private static final String CUBE_NAME = "cubeName";


	/**
	 * for migration - we dont have a reference to the 
	 * Planning application
	 */
	private IDatabase planType;

	public PlanTypeHandler() {
		// The cast selects the CMDatabase(IApplication) constructor for the null argument.
		this(new CMDatabase((IApplication) null));
	}
	
	public PlanTypeHandler(IApplication application) {
		this(new CMDatabase(application));
	}
	
	// constructor for migration
	public PlanTypeHandler(final IDatabase planType) {
		super(PLN_PLAN_TYPE_ATTR_ID);
		this.planType = planType;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		final int tagid = getTagsID(localName);
		if (tagid == DIMENSIONS_NODE_TAG_ID) {
			super.setHandler(localName, new DimensionsHandler(), attributes);
		} else {
			super.startTagElement(localName, tagid, attributes);
		}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		final int tagid = getTagsID(localName);
		if (tagid == DIMENSIONS_NODE_TAG_ID) {
			final DimensionsHandler h = (DimensionsHandler) super.getHandler();
			// Runs once per dimensions element, so a second dimensions element replaces the
			// dimensions set by the first.
			this.planType.setDimensions(setExcluded(h.getDimensions(), CMDimensions.getPlanningExludedDimensions()));
		} else {
			super.endTagElement(tagid);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.brinera.calcmgr.xml.handlers.XmlDefaultHandler#setAttributes(org.xml.sax.Attributes)
	 */
	@Override
	public void setAttributes(Attributes attributes) {
		String text = attributes.getValue("name");
		// Name and type are only applied when non-empty, so a blank attribute keeps any earlier
		// value.
		if (!Util.isEmpty(text)) {
			this.planType.setName(text);
		}
		text = attributes.getValue("type");
		if (!Util.isEmpty(text)) {
			this.planType.setId(text);
		}
		text = attributes.getValue(MODEL_ATTR);
		// Unlike name, model is stored even when empty; only a missing attribute is skipped.
		if (text != null) {
			this.planType.put(PlanningApplication.MODEL_KEY, text);
		}
		text = attributes.getValue(INIT_PROP);
		if (text != null) {
			// Only the text true in any letter case gives TRUE: "TRUE" gives TRUE, while "yes" or
			// an empty value gives FALSE.
			this.planType.put(IPlanningApplication.INIT_KEY, "true".equalsIgnoreCase(text) ? Boolean.TRUE : Boolean.FALSE);
		}
		text = attributes.getValue(OUTLINE_PROP);
		// 2 = ASO cube, 1 = default source type
		if (ASO.equalsIgnoreCase(text)) {
			this.planType.setSourceType(2);
		} else {
			this.planType.setSourceType(1);
		}
		text = attributes.getValue(ASO_CUBE_ESSBASE_APP_NAME);
		if (!Util.isEmpty(text)) {
			this.planType.put(CMDatabase.APP_NAME, text);
		}
		
		text = attributes.getValue(CUBE_NAME);
		if (!Util.isEmpty(text)) {
			this.planType.put(CMDatabase.CUBE_NAME, text);
		}
		
	}

	public IDatabase getPlanType() {
		return this.planType;
	}
	
	private IDimension[] setExcluded(final IDimension[] dimensions, final String[] ignoreClasses) {
		// With nothing to exclude, or no dimensions, the input is returned untouched.
		if (Util.isEmpty(ignoreClasses ) || Util.isEmpty(dimensions))
			return dimensions;
		// Only a non-null lookup matters. For example, with excluded class X, a dimension of class
		// X is flagged, while others keep whatever flag they already had, since nothing is ever
		// set back to false.
		final Map<String, String> map = Util.createMap(ignoreClasses, new CHashMap<String, String>());
		try {
			for(int i = 0; i < dimensions.length; i++) {
				if (map.get(dimensions[i].getDimensionClass()) != null)
					dimensions[i].setExcluded(true);
			}
			// The same array is returned after being changed in place.
			return dimensions;
		} finally {
			// The temporary map is emptied whether the loop completes or throws.
			map.clear();
		}
	}

	@Override
	public void dispose() {
		this.planType = null;
		super.dispose();
	}
}
