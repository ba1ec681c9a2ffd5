/*
 * Orders VariableBeans by getUpperName() with String.compareTo, or by getName() when ignoreCase is
 * false.
 */
package com.brinera.calcmgr.beans;

import java.util.Comparator;

/**
 * Compare Variable Beans for name
 */
public class VariableNameComparator implements Comparator<VariableBean>
{
	/**
	 * Defaults to true, so the no-argument constructor ignores case.
	 */
	boolean ignoreCase = true;

	/** Constructor */
	public VariableNameComparator()
	{
	}
	
	/** Constructor */
	public VariableNameComparator(boolean ignoreCase)
	{
		this.ignoreCase = ignoreCase;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(VariableBean p1, VariableBean p2)
	{
		if ( ignoreCase )
			return p1.getUpperName().compareTo(p2.getUpperName());
		
		return p1.getName().compareTo(p2.getName());
	}
}
