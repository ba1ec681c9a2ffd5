/*
 * Subtype of EPMAEssbaseApplication declaring only a serialVersionUID constant.
 */
package com.brinera.calcmgr.provider.epma;

public class EPMAEssbaseBSOApplication extends EPMAEssbaseApplication
{

	static final long serialVersionUID = -8716589362013347653L;
	
}
