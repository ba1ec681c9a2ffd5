// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one application of the stand-in.
 */
public class Application
{
	final Server server;

	final String name;

	String comment = "";

	String type;

	boolean aso;

	/** 1: the application belongs to Planning */
	int frontEnd;

	boolean loaded = true;

	/** rows [name, value, application, database] */
	final List<String[]> variables = new ArrayList<String[]>();

	/** rows [name, spec, comment, kind, java] */
	final List<String[]> functions = new ArrayList<String[]>();

	final Map<String, Database> databases = new LinkedHashMap<String, Database>();

	/** user (lower case) to access level name */
	final Map<String, String> access = new HashMap<String, String>();

	Application(Server server, String name)
	{
		this.server = server;
		this.name = name;
	}

	Database database(String dbName)
	{
		return dbName == null ? null : databases.get(dbName.toLowerCase());
	}
}
