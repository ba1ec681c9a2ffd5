/*
 * Counts blocks from a map of each dimension to its member set and the dense dimension list, given
 * a long maxCount.
 */
package com.brinera.calcmgr.interfaces;

import java.util.HashMap;
import java.util.HashSet;

public abstract interface IDryRunExporter
{
  public abstract long countBlocks(HashMap<String, HashSet<String>> dimensionMembers, String[] denseDimensions, long maxCount);
}
