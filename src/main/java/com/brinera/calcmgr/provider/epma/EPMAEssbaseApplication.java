/*
 * Empty base type for the Essbase application subtypes, holding just a serialVersionUID.
 */
package com.brinera.calcmgr.provider.epma;

public class EPMAEssbaseApplication
{

	static final long serialVersionUID = 2274042422457468163L;

}
