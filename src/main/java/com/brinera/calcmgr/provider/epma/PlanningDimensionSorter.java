/*
 * Places zero and negative performance indexes before positive ones, each group ascending, which
 * is plain ascending order: 3, 0, 1, -2 sort to -2, 0, 1, 3.
 */
package com.brinera.calcmgr.provider.epma;

import com.brinera.calcmgr.metadata.IDimension;

import java.util.Comparator;

public class PlanningDimensionSorter
  implements Comparator<IDimension>
{
  public int compare(IDimension o1, IDimension o2)
  {
    int perfIndex1 = o1.getPerfIndex();
    int perfIndex2 = o2.getPerfIndex();
    
    if (perfIndex1 == perfIndex2) {
      return 0;
    }
    
    if ((perfIndex1 > 0) && (perfIndex2 > 0))
      return perfIndex1 - perfIndex2;
    if (perfIndex1 <= 0) {
      return perfIndex2 <= 0 ? Integer.compare(perfIndex1, perfIndex2) : -1;
    }
    return 1;
  }
}
