// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.base;

/**
 * Error of an Essbase call: a message and the Essbase error number that callers test.
 */
public class EssException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int nativeCode;

	public EssException(String message, int nativeCode)
	{
		super(message);
		this.nativeCode = nativeCode;
	}

	public int getNativeCode()
	{
		return nativeCode;
	}
}
