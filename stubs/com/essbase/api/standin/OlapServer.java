// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.EssOlapUser;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.datasource.IEssOlapUser;
import com.essbase.api.session.IEssCustomMessageHandler;

/**
 * A connection to the in-process server of the stand-in: connect() checks the user and opens a session, which MaxL
 * can log out (later calls then fail with the session-expired error).
 */
public class OlapServer implements IEssOlapServer
{
	final Domain domain;

	final String name;

	Server server;

	Server.User user;

	Server.Session session;

	private IEssCustomMessageHandler handler;

	Cube active;

	OlapServer(Domain domain, String name)
	{
		this.domain = domain;
		this.name = name;
	}

	public void connect() throws EssException
	{
		domain.essbase.check();
		disconnect();
		server = Server.get(name);
		synchronized (server)
		{
			user = server.login(domain.user, domain.password, domain.isToken);
			session = server.openSession(user);
		}
		domain.essbase.connections.add(this);
	}

	public boolean isConnected()
	{
		return session != null && !session.loggedOut;
	}

	void check() throws EssException
	{
		if (session == null)
			throw new EssException("Not connected to the Essbase server [" + name + "]", Server.ERR_NOT_CONNECTED);
		if (session.loggedOut)
			throw new EssException("The session of user [" + user.name + "] has been logged out", Server.ERR_SESSION_EXPIRED);
	}

	void requireAdmin() throws EssException
	{
		if (!user.isAdmin())
			throw new EssException("User [" + user.name + "] is not a server administrator", Server.ERR_ACCESS);
	}

	public void disconnect()
	{
		if (session != null)
		{
			synchronized (server)
			{
				server.sessions.remove(session);
			}
		}
		session = null;
		active = null;
		domain.essbase.connections.remove(this);
	}

	public String getName()
	{
		return name;
	}

	Application application(String appName) throws EssException
	{
		check();
		Application app = server.application(appName);
		if (app == null)
			throw new EssException("Application [" + appName + "] does not exist", Server.ERR_NOT_FOUND);
		return app;
	}

	Cube cube(String appName, String dbName) throws EssException
	{
		Database db = application(appName).database(dbName);
		if (db == null)
			throw new EssException("Database [" + appName + "." + dbName + "] does not exist", Server.ERR_NOT_FOUND);
		return new Cube(this, db);
	}

	public IEssOlapApplication getApplication(String appName) throws EssException
	{
		return new AppHandle(this, application(appName));
	}

	public IEssIterator getApplications() throws EssException
	{
		check();
		List<IEssBaseObject> list = new ArrayList<IEssBaseObject>();
		for (Application app : server.applications.values())
		{
			if (server.applicationAccess(user, app) > 0)
				list.add(new AppHandle(this, app));
		}
		return new Iter(list);
	}

	public IEssOlapUser getOlapUser(String userName) throws EssException
	{
		check();
		Server.User found = userName == null ? null : server.users.get(userName.toLowerCase());
		if (found == null)
			throw new EssException("User [" + userName + "] does not exist", Server.ERR_NOT_FOUND);
		return new EssOlapUser(found.name, found.access);
	}

	public IEssIterator getOlapUsers(String appName, String dbName, String provider, boolean all) throws EssException
	{
		Application app = application(appName);
		Database db = app.database(dbName);
		List<IEssBaseObject> list = new ArrayList<IEssBaseObject>();
		for (Server.User u : server.users.values())
		{
			if ((db == null ? server.applicationAccess(u, app) : server.cubeAccess(u, db)) > 0)
				list.add(new EssOlapUser(u.name, u.access));
		}
		return new Iter(list);
	}

	public String[][] getSubstitutionVariables() throws EssException
	{
		check();
		return rows(server.variables, 4);
	}

	public String[][] getCDM_CDF() throws EssException
	{
		check();
		return rows(server.functions, 4);
	}

	public void createCDF(String name, String javaSpec, int flags, String spec, String comment) throws EssException
	{
		check();
		requireAdmin();
		synchronized (server)
		{
			server.functions.remove(Server.find(server.functions, name));
			server.functions.add(new String[] { name, spec, comment, "cdf", javaSpec });
		}
	}

	public void deleteCDF(String name) throws EssException
	{
		check();
		requireAdmin();
		deleteFunction(server.functions, name);
	}

	static void deleteFunction(List<String[]> functions, String name) throws EssException
	{
		String[] row = Server.find(functions, name);
		if (row == null)
			throw new EssException("Function [" + name + "] does not exist", Server.ERR_NOT_FOUND);
		functions.remove(row);
	}

	public IEssMaxlSession openMaxlSession(String sessionId) throws EssException
	{
		check();
		return new MaxlSession(this);
	}

	public void setMessageHandler(IEssCustomMessageHandler handler)
	{
		this.handler = handler;
	}

	/** sends a message to the handler of the following calculations, when there is one */
	void message(int number, int level, String text)
	{
		if (handler != null)
			handler.processMessage(number, level, text);
	}

	/** copies of the rows, cut to width columns */
	static String[][] rows(List<String[]> list, int width)
	{
		String[][] rows = new String[list.size()][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = java.util.Arrays.copyOf(list.get(i), width);
		return rows;
	}
}
