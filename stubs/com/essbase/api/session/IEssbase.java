// Stand-in for the Essbase Java API, written from the calls of this code (not from the real library).
package com.essbase.api.session;

import com.essbase.api.base.EssException;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.standin.Essbase;

/**
 * Root object of an Essbase session.
 */
public interface IEssbase
{
	/**
	 * Signs on; the credentials are checked when a server is connected. isToken: the password is a single sign-on
	 * token. url: where the provider runs (unused by the in-process stand-in).
	 */
	public IEssDomain signOn(String user, String password, boolean isToken, String url, String provider) throws EssException;

	public boolean isSignedOn() throws EssException;

	public void signOff() throws EssException;

	public static class Home
	{
		public static IEssbase create(String version) throws EssException
		{
			return new Essbase(version);
		}
	}
}
