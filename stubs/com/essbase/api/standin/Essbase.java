// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssbase;

/**
 * Root object of a session with the in-process stand-in.
 */
public class Essbase implements IEssbase
{
	private final String version;

	private boolean signedOn;

	/** the connections made in this session, which signOff() ends */
	final List<OlapServer> connections = new ArrayList<OlapServer>();

	public Essbase(String version)
	{
		this.version = version;
	}

	public IEssDomain signOn(String user, String password, boolean isToken, String url, String provider) throws EssException
	{
		if (user == null || user.length() == 0)
			throw new EssException("Login fails: no user name (API " + version + ")", Server.ERR_LOGIN);
		signedOn = true;
		return new Domain(this, user, password, isToken);
	}

	public boolean isSignedOn()
	{
		return signedOn;
	}

	public void signOff()
	{
		signedOn = false;
		for (OlapServer connection : new ArrayList<OlapServer>(connections))
			connection.disconnect();
	}

	void check() throws EssException
	{
		if (!signedOn)
			throw new EssException("Not signed on", Server.ERR_NOT_CONNECTED);
	}
}
