/*
 * Subtype of EPMAEssbaseApplication declaring only a serialVersionUID constant.
 */
package com.brinera.calcmgr.provider.epma;

public class EPMAEssbaseASOApplication extends EPMAEssbaseApplication 
{

	static final long serialVersionUID = 1547722091071445432L;
	
}
