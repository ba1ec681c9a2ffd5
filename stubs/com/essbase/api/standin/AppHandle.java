// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.EssOlapApplication;
import com.essbase.api.datasource.IEssCube;

/**
 * An application seen through a connection.
 */
public class AppHandle extends EssOlapApplication
{
	private final OlapServer handle;

	private final Application app;

	AppHandle(OlapServer handle, Application app)
	{
		this.handle = handle;
		this.app = app;
	}

	public String getName()
	{
		return app.name;
	}

	public String getDescription()
	{
		return app.comment;
	}

	public String getType()
	{
		return app.type;
	}

	public EEssDataStorageType getDataStorageType()
	{
		return app.aso ? EEssDataStorageType.ASO : EEssDataStorageType.MULTIDIMENSIONAL;
	}

	public EEssLoadStatus getAppLoadStatus()
	{
		return app.loaded ? EEssLoadStatus.LOADED : EEssLoadStatus.NOT_LOADED;
	}

	public EEssOlapApplicationAccess getUserOrGroupAccess(String user) throws EssException
	{
		Server.User found = user == null ? null : handle.server.users.get(user.toLowerCase());
		return EEssOlapApplicationAccess.values()[found == null ? 0 : handle.server.applicationAccess(found, app)];
	}

	public IEssIterator getCubes() throws EssException
	{
		handle.check();
		List<IEssBaseObject> cubes = new ArrayList<IEssBaseObject>();
		for (Database db : app.databases.values())
			cubes.add(new Cube(handle, db));
		return new Iter(cubes);
	}

	public IEssCube getCube(String name) throws EssException
	{
		handle.check();
		Database db = app.database(name);
		return db == null ? null : new Cube(handle, db);
	}

	public String[][] getSubstitutionVariables() throws EssException
	{
		handle.check();
		return OlapServer.rows(app.variables, 4);
	}

	public void createSubstitutionVariable(String name, String value) throws EssException
	{
		handle.check();
		synchronized (handle.server)
		{
			Server.setVariable(app.variables, name, value, app.name, "");
		}
	}

	public String[][] getCDM_CDF() throws EssException
	{
		handle.check();
		return OlapServer.rows(app.functions, 4);
	}

	public void deleteCDF(String name) throws EssException
	{
		handle.check();
		synchronized (handle.server)
		{
			OlapServer.deleteFunction(app.functions, name);
		}
	}

	/**
	 * Only sets the in-memory loaded flag of the application, and its databases keep their own
	 * loaded flags; the real API asks the Essbase server to start the application.
	 */
	public void start() throws EssException
	{
		handle.check();
		app.loaded = true;
	}

	public void stop() throws EssException
	{
		handle.check();
		app.loaded = false;
		for (Database db : app.databases.values())
			db.loaded = false;
	}

	public int getApplicationFrontEndAppType()
	{
		return app.frontEnd;
	}
}
