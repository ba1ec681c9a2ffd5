/*
 * Orders VariableUsage objects by step value, then numeric order, then application, plan type and
 * name; the last three ignore case. Both arguments must be VariableUsage or the casts throw.
 */
package com.brinera.calcmgr.beans;

import java.util.Comparator;

public class VariableUsageComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2) {
		VariableUsage usage1 = (VariableUsage)o1;
		VariableUsage usage2 = (VariableUsage)o2;
		if(usage1 == usage2) return 0;
		
		int comp = compareStep(usage1.getStepValue(), usage2.getStepValue());
		
		if(comp != 0)
			return comp;
		else if ((comp = usage1.getOrder() - usage2.getOrder()) !=0)
			return comp;
		else if ((comp = usage1.getApplication().compareToIgnoreCase(usage2.getApplication())) !=0)
			return comp;
		else if ((comp = usage1.getPlanType().compareToIgnoreCase(usage2.getPlanType())) !=0)
			return comp;
		else
			return usage1.getName().compareToIgnoreCase(usage2.getName());
			
		
	}

	/**
	 * Compares dotted step strings one segment at a time as integers. For "1.3" vs "1.10" the
	 * heads 1 and 1 tie, so the recursion compares "3" with "10" and returns -7, putting "1.3"
	 * first.
	 */
	private int compareStep(String s1, String s2)
	{
		int sp1 = s1.indexOf(".")
			,sp2 = s2.indexOf(".")
			,cmp = 0;
		try {
			if(sp1 == -1) {
				if(sp2 == -1)
					return Integer.parseInt(s1) - Integer.parseInt(s2);
				else {
					cmp = Integer.parseInt(s1) - Integer.parseInt(s2.substring(0, sp2));
					// A bare number sorts before a dotted one with the same head. For "2" vs "2.1"
					// the heads give 0, so -1 puts "2" first.
					return cmp != 0 ? cmp : -1;
				}
			} else if(sp2 == -1) {
				cmp = Integer.parseInt(s1.substring(0, sp1)) - Integer.parseInt(s2);
				return cmp != 0 ? cmp : 1;
			} else {
				cmp = Integer.parseInt(s1.substring(0, sp1)) - Integer.parseInt(s2.substring(0, sp2));
				if(cmp !=0)
					return cmp;
			}
			return compareStep(s1.substring(sp1+1), s2.substring(sp2+1));			
		} catch (NumberFormatException e) {
			// As soon as a segment is not an integer, the remaining substrings are compared as
			// plain strings.
			return s1.compareTo(s2);
		}
	}
}
