package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

/**
 * Filters dimensions.
 */
public class DimensionFilter {
	
	/**
	 * Filters dimensions by the specified type.
	 * @param dims Dimensions of an outline.
	 * @param dimType The type of the dimension. The case is not sensitive.
	 * @return Filtered dimensions.
	 */
	public static IDimension[] filterDimensions(IDimension[] dims, String dimType) {
		
		// The pooled list goes back to the cache only after toArray has copied it.
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		try {
			for (int i = 0; i < dims.length; i++) {
				IDimension dimension = dims[i];
				// A null dimType matches nothing here, whereas filterExcludedDimensions treats
				// null as any type.
				if (dimension.getDimensionClass().equalsIgnoreCase(dimType)) {
					list.add(dimension);
				}
			}
			return list.toArray(new IDimension[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}
	}
	
	/**
	 * Filters excluded dimensions.
	 * @param dims Dimensions of an outline.
	 * @return Filtered dimensions.
	 */
	public static IDimension[] filterExcludedDimensions(IDimension[] dims) {
		return filterExcludedDimensions(dims, null);
	}
	
	/**
	 * Filters excluded dimensions by the specified type.
	 * @param dims Dimensions of an outline.
	 * @param dimType The type of the dimension, or {@code null} for any type. The case is not sensitive.
	 * @return Filtered dimensions.
	 */
	public static IDimension[] filterExcludedDimensions(IDimension[] dims, String dimType) {
		
		ArrayList<IDimension> list = ArrayListCache.getArrayList();
		
		try {
		
			for (IDimension dimension : dims) {
				if (!dimension.isExcluded()) {
					// Excluded dimensions are always dropped. A dimension with a null class never
					// matches a non-null type.
					if (dimType != null && !dimType.equalsIgnoreCase(dimension.getDimensionClass())) {
						continue;
					}
					list.add(dimension);
				}
			}
			
			return list.toArray(new IDimension[list.size()]);
		} finally {
			ArrayListCache.releaseList(list);
		}
	}
}
