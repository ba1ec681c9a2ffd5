/*
 * Remembers which beans have been handled during one pass, keyed by object type and id through
 * Util.getLong. Callers ask hasProcessed before handling a bean and call setProcessed after it.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IReference;

import java.util.HashMap;
import java.util.Map;

public class ObjectProcessedHandler {
	private Map<Long, Long> processedMap = new HashMap<Long, Long>();

	public boolean hasProcessed(Object ih_bean) {
		// Null counts as already processed so callers skip it; objects that are neither CoreBean
		// nor IReference always report false.
		if (ih_bean == null)
			return true;

		if (ih_bean instanceof CoreBean)
			return exists((CoreBean) ih_bean);
		else if (ih_bean instanceof IReference)
			return exists((IReference) ih_bean);

		return false;
	}

	public void setProcessed(Object ih_bean) {
		if (ih_bean instanceof CoreBean)
			setProcessed((CoreBean) ih_bean);
		else if (ih_bean instanceof IReference)
			setProcessed((IReference) ih_bean);
	}

	public boolean exists(CoreBean ih_bean) {
		// Ids of zero or less are never recorded, so such beans always look unprocessed.
		if (ih_bean.getId() > 0) {
			Long key = getKey(ih_bean);
			return processedMap.containsKey(key);
		}
		return false;
	}

	public boolean exists(IReference ih_bean) {
		if (ih_bean.getId() > 0) {
			Long key = getKey(ih_bean);
			return processedMap.containsKey(key);
		}
		return false;
	}

	public void setProcessed(CoreBean ih_bean) {
		if (ih_bean.getId() > 0) {
			Long key = getKey(ih_bean);
			processedMap.put(key, key);
		}
	}

	public void setProcessed(IReference ih_bean) {
		if (ih_bean.getId() > 0) {
			Long key = getKey(ih_bean);
			processedMap.put(key, key);
		}
	}

	public Long getKey(CoreBean ih_bean) {
		return new Long(Util.getLong(ih_bean.getObjectType(), ih_bean.getId()));
	}

	public Long getKey(IReference ih_bean) {
		return new Long(Util.getLong(ih_bean.getObjectType(), ih_bean.getId()));
	}

	public void dispose() {
		// The map is set to null, so dispose must be the last call on this handler.
		if (processedMap != null) {
			processedMap.clear();
			processedMap = null;
		}
	}
}
