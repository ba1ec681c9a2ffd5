/*
 * Sorts dimensions by an index it first assigns. Known HFM dimension classes take their enum
 * order, unrecognised ones get Integer.MAX_VALUE, and custom ones are numbered after the highest
 * known order. The constructor's array is sorted in place; the no-argument constructor leaves it
 * null.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.calcmgr.common.enums.HFMDimensionType;
import com.brinera.calcmgr.metadata.IDimension;

import java.util.Arrays;
import java.util.Comparator;

public class HFMDimensionSorter
  implements Comparator<IDimension>
{
  IDimension[] dims = null;
  
  public HFMDimensionSorter(IDimension[] dims) {
    this.dims = dims;
  }
  
  public HFMDimensionSorter() {}
  
  public int compare(IDimension o1, IDimension o2)
  {
    return o1.getOrderIndex() - o2.getOrderIndex();
  }
  
  public IDimension[] sort()
  {
    int maxOrder = 0;
    for (IDimension dim : this.dims) {
      HFMDimensionType dimType = HFMDimensionType.getEnumFromName(dim.getDimensionClass());
      if (dimType != null) {
        int dimensionOrder = dimType.getOrder();
        dim.setOrderIndex(dimensionOrder);
        if (maxOrder < dimensionOrder) {
          maxOrder = dimensionOrder;
        }
      } else {
        dim.setOrderIndex(Integer.MAX_VALUE);
      }
    }
    
    // Known orders up to 3 plus two custom dimensions give those 4 and 5, overriding the first
    // loop's value.
    for (IDimension dim : this.dims) {
      if (dim.isCustom()) {
        maxOrder++;
        dim.setOrderIndex(maxOrder);
      }
    }
    
    Arrays.sort(this.dims, this);
    return this.dims;
  }
}
