/*
 * Serialises a RuleMap into JSON text through the JSON base class's writer. toString emits an
 * outer object holding a "map" object with objectType, height, width and a "children" object.
 * addChildren is static so any JSON writer can emit the same children block. It writes one
 * seven-element array per tile key.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleMap;
import com.brinera.calcmgr.beans.RuleMapTile;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.JSON;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;

import java.util.Iterator;

public class RuleMapJSON extends JSON {
	private RuleMap map;

	public static final String CHILDREN = "children";
	public static final String MAP = "map";
	public static final String OBJECT_TYPE = "objectType";

	public static final String HEIGHT = "height";
	public static final String WIDTH = "width";
	public static final Integer ZERO = new Integer(0);
	public static final Integer ONE = new Integer(1);

	public RuleMapJSON(RuleMap map) {
		super.clear();
		this.map = map;
	}

	@Override
	public String toString() {
		// Clearing first makes each call produce the same text instead of appending to the
		// previous output.
		super.clear();
		super.startObject();
		addMap();
		super.endObject();
		return super.toString();
	}

	private void addMap() {
		super.startObject(MAP);
		super.addKeyValue(OBJECT_TYPE, RepoObjTypes.RULES, true);
		super.addKeyValue(HEIGHT, map.getHeight(), true);
		super.addKeyValue(WIDTH, map.getWidth(), true);
		addGlobalRangeDimensionality();
		addRange();
		addChildren(map, "", this);
		super.endObject();
	}

	public static void addChildren(RuleMap map, String ruleBeanKey, JSON json) {
		json.startObject(CHILDREN);
		Iterator<String> it = map.getChildrenKeys();
		boolean comma = false;
		// Reused for every tile; all seven slots are reassigned at the top of each pass, so no
		// value carries over. The slots hold image, label, key, template id, shared flag as 1/0,
		// template image and enabled flag.
		Object[] valArr = new Object[7]; // one slot per tile field

		while (it.hasNext()) {
			String key = it.next();
			RuleMapTile tile = map.get(key);
			// Writes a separator before every entry except the first.
			if (comma) {
				json.valueSeparator();
			} else {
				comma = true;
			}
			Object obj = tile.getObject();
			int type = tile.getType();
			valArr[0] = tile.getImageName();
			valArr[1] = tile.getLabel();
			valArr[2] = "";
			valArr[3] = null;
			valArr[4] = tile.isShared() ? ONE : ZERO;
			valArr[5] = "";
			valArr[6] = tile.isEnabled() ? Boolean.TRUE : Boolean.FALSE;
			if (obj == null) {
				// A tile with no object takes the caller's ruleBeanKey only when its type is 0 or
				// 1; otherwise slot 2 stays empty.
				if ((type == 0) || (type == 1)) {
					valArr[2] = ruleBeanKey;
				}
			} else if (obj instanceof CoreBean) {
				CoreBean bean = (CoreBean) obj;
				String beanKey = bean.getBeanKey();
				// An empty bean key falls back to the numeric id, so id 42 is written as "42".
				if (beanKey.length() == 0) {
					valArr[2] = String.valueOf(bean.getId());
				} else {
					valArr[2] = bean.getBeanKey();
				}
				// Handle Template Reference
				if (obj instanceof TemplateReferenceBean) {
					TemplateReferenceBean tObj = (TemplateReferenceBean) obj;
					valArr[3] = new Integer(tObj.getTemplateId());
					// If fetching the template bean fails, the error is logged and slot 5 keeps
					// its default.
					try {
						ITemplateBeanReference tb = tObj.getTemplateBean();
						if (tb.getImageName() != null) {
							valArr[5] = tb.getImageName();
						}
					} catch (Throwable t) {
						GenericLogger.logStackTrace(t);
					}
				}
			} else if (obj instanceof IReference) {
				IReference iref = (IReference) obj;
				valArr[2] = String.valueOf(iref.getID());
			}
			json.addKeyValue(key, valArr, false);
		}
		json.endObject();
	}

	private void addGlobalRangeDimensionality() {
	}

	private void addRange() {
	}

	@Override
	public void dispose() {
		super.dispose();
		map = null;
	}
}
