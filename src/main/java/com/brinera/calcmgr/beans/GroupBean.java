package com.brinera.calcmgr.beans;

/**
 * 
 * Bean to store information about groups 
 */
public class GroupBean extends UserBean 
{
	static final long serialVersionUID = -2939409989876855438L;
	
	
	/**
	 * Constructor
	 */
	public GroupBean()
	{
		super();
		// Set after the superclass constructor, so 5 is the type in effect once construction ends.
		setType(5);
	}
	
}
