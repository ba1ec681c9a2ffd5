// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;

/**
 * A signed-on session: keeps the credentials that connecting to a server checks.
 */
public class Domain implements IEssDomain
{
	final Essbase essbase;

	final String user;

	final String password;

	final boolean isToken;

	Domain(Essbase essbase, String user, String password, boolean isToken)
	{
		this.essbase = essbase;
		this.user = user;
		this.password = password;
		this.isToken = isToken;
	}

	public IEssOlapServer getOlapServer(String serverName) throws EssException
	{
		essbase.check();
		return new OlapServer(this, serverName);
	}

	/** A view with its own connection, which close() ends. */
	public IEssCubeView openCubeView(String viewName, String server, String application, String database) throws EssException
	{
		essbase.check();
		OlapServer handle = new OlapServer(this, server);
		handle.connect();
		Cube cube = handle.cube(application, database);
		cube.setActive();
		return new CubeView(handle, cube);
	}
}
