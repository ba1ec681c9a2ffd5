// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.datasource;

import com.essbase.api.base.EssException;

/**
 * An application of a connected server; the stand-in's server (com.essbase.api.standin) gives the instances.
 */
public abstract class EssOlapApplication implements IEssOlapApplication
{
	/** 1: the application belongs to Planning */
	public abstract int getApplicationFrontEndAppType() throws EssException;
}
