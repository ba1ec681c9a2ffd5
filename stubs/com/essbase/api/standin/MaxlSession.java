// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlResultSet;
import com.essbase.api.datasource.IEssMaxlSession;

/**
 * A MaxL session on the stand-in. It understands the statements this code sends (provider/essbase, the MaxL that
 * CalcMgrCDF.toMAXL prints) and those the tests type:
 * <ul>
 * <li>display application | database [request_history: the last three requests, with the script of a calculation]
 * | variable | session | function | location alias, with all, on application 'a', on database 'a'.'d' or a
 * name</li>
 * <li>query database 'a'.'d' get dbstats dimension | get dbstats data_block | get cube_size_info | list
 * aggregate_storage runtime_info | list aggregate_storage compression_info | list aso_level_info; query application
 * 'a' list aggregate_storage storage_info</li>
 * <li>alter system kill request | logout session (id, all, on application, on database, by user ...) [force]</li>
 * <li>alter application 'a' clear logfile</li>
 * <li>alter database 'a'.'d' add | set variable 'n' ['v']; set &lt;property&gt; &lt;value&gt;; enable | disable
 * &lt;property&gt;; comment 'c'; unlock all objects; reset data; clear data in region 'mdx' [physical]; clear
 * aggregates; merge all | incremental data [remove_zero_cells]; force restructure; compact outline</li>
 * <li>execute calculation 'script' on [database] 'a'.'d'; execute aggregate process | build on database 'a'.'d' ...</li>
 * <li>create [or replace] function ['a'.]'@name' as 'java' [spec 's'] [comment 'c'] [with property runtime]</li>
 * </ul>
 * Other statements fail with a syntax error.
 */
public class MaxlSession implements IEssMaxlSession
{
	/**
	 * Each execute call handles one MaxL statement. It trims the trailing semicolons, splits the
	 * text into quoted and bare tokens, and then, while holding the shared server's lock, walks
	 * the tokens with peek, word and expect, dispatching on the first keyword. Statements change
	 * the server, application and database objects in place; display and query statements also
	 * build result rows. Tokens left over after a statement make it fail with a syntax error.
	 * getResultSet returns the rows of the last statement, or an empty set when that statement
	 * returns none.
	 */
	private final OlapServer handle;

	private MaxlResultSet resultSet = new MaxlResultSet(new ArrayList<Map<String, Object>>());

	/** tokens: [text, "q" when it was quoted] */
	private final List<String[]> tokens = new ArrayList<String[]>();

	private int pos;

	private String statement;

	MaxlSession(OlapServer handle)
	{
		this.handle = handle;
	}

	public boolean execute(String maxlStatement) throws EssException
	{
		handle.check();
		statement = maxlStatement.trim();
		while (statement.endsWith(";"))
			statement = statement.substring(0, statement.length() - 1).trim();
		tokenize();
		resultSet = new MaxlResultSet(new ArrayList<Map<String, Object>>());
		synchronized (handle.server)
		{
			List<Map<String, Object>> rows = run();
			if (pos < tokens.size())
				throw syntax();
			if (rows != null)
				resultSet = new MaxlResultSet(rows);
		}
		return true;
	}

	public IEssMaxlResultSet getResultSet()
	{
		return resultSet;
	}

	/**
	 * Does nothing here, whereas close in the Essbase API ends the MaxL session.
	 */
	public void close()
	{
	}

	// ---------------------------------------------------------------- tokens

	private void tokenize() throws EssException
	{
		tokens.clear();
		pos = 0;
		String text = statement;
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (c == '\'' || c == '"')
			{
				StringBuilder value = new StringBuilder();
				i++;
				while (i < text.length() && text.charAt(i) != c)
				{
					if (text.charAt(i) == '\\' && i + 1 < text.length())
						i++;
					value.append(text.charAt(i++));
				}
				if (i >= text.length())
					throw syntax();
				i++;
				tokens.add(new String[] { value.toString(), "q" });
			}
			else if (c == '.' || c == ',')
			{
				tokens.add(new String[] { String.valueOf(c), "" });
				i++;
			}
			else
			{
				int start = i;
				while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "'\".,;".indexOf(text.charAt(i)) < 0)
					i++;
				// a decimal number keeps its point
				if (i + 1 < text.length() && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))
						&& text.substring(start, i).matches("\\d+"))
				{
					i++;
					while (i < text.length() && Character.isDigit(text.charAt(i)))
						i++;
				}
				tokens.add(new String[] { text.substring(start, i), "" });
			}
		}
	}

	private EssException syntax()
	{
		return new EssException("MaxL statement not understood by the Essbase stand-in: " + statement, Server.ERR_SYNTAX);
	}

	private boolean atEnd()
	{
		return pos >= tokens.size();
	}

	private boolean peek(String... words)
	{
		for (int i = 0; i < words.length; i++)
		{
			if (pos + i >= tokens.size() || tokens.get(pos + i)[1].length() > 0
					|| !tokens.get(pos + i)[0].equalsIgnoreCase(words[i]))
				return false;
		}
		return true;
	}

	private boolean word(String... words)
	{
		if (!peek(words))
			return false;
		pos += words.length;
		return true;
	}

	private void expect(String... words) throws EssException
	{
		if (!word(words))
			throw syntax();
	}

	/** a quoted or bare name */
	private String name() throws EssException
	{
		if (atEnd() || tokens.get(pos)[0].equals(".") || tokens.get(pos)[0].equals(","))
			throw syntax();
		return tokens.get(pos++)[0];
	}

	/** names joined by dots: 'app'.'db' */
	private String[] dotted() throws EssException
	{
		List<String> names = new ArrayList<String>();
		names.add(name());
		while (word("."))
			names.add(name());
		return names.toArray(new String[names.size()]);
	}

	// ---------------------------------------------------------------- lookups and access

	private Application application(String name) throws EssException
	{
		Application app = handle.server.application(name);
		if (app == null)
			throw new EssException("Application [" + name + "] does not exist", Server.ERR_NOT_FOUND);
		return app;
	}

	private Database database(String[] names) throws EssException
	{
		if (names.length < 2)
			throw syntax();
		Database db = application(names[0]).database(names[1]);
		if (db == null)
			throw new EssException("Database [" + names[0] + "." + names[1] + "] does not exist", Server.ERR_NOT_FOUND);
		return db;
	}

	private void require(Database db, int access) throws EssException
	{
		if (handle.server.cubeAccess(handle.user, db) < access)
			throw new EssException("User [" + handle.user.name + "] has no " + Server.ACCESS_LEVELS.get(access)
					+ " access to " + db.app.name + "." + db.name, Server.ERR_ACCESS);
	}

	private void require(Application app) throws EssException
	{
		if (handle.server.applicationAccess(handle.user, app) < 2)
			throw new EssException("User [" + handle.user.name + "] is no manager of application " + app.name,
					Server.ERR_ACCESS);
	}

	/** all | on application 'a' | on database 'a'.'d' | 'a'['.''d']: [application, database], null for any */
	private String[] scope() throws EssException
	{
		if (atEnd() || word("all"))
			return new String[2];
		if (word("on", "application"))
			return new String[] { application(name()).name, null };
		if (word("on", "database"))
		{
			Database db = database(dotted());
			return new String[] { db.app.name, db.name };
		}
		String[] names = dotted();
		return new String[] { application(names[0]).name, names.length > 1 ? database(names).name : null };
	}

	private static boolean in(String[] scope, String app, String db)
	{
		return (scope[0] == null || scope[0].equalsIgnoreCase(app)) && (scope[1] == null || scope[1].equalsIgnoreCase(db));
	}

	private static Map<String, Object> row(Object... columnsAndValues)
	{
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		return row;
	}

	// ---------------------------------------------------------------- statements

	private List<Map<String, Object>> run() throws EssException
	{
		if (word("display"))
			return display();
		if (word("query"))
			return query();
		if (word("alter"))
			alter();
		else if (word("execute"))
			execute();
		else if (word("create"))
		{
			word("or", "replace");
			expect("function");
			createFunction();
		}
		else
			throw syntax();
		return null;
	}

	private List<Map<String, Object>> display() throws EssException
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (word("application"))
		{
			String[] scope = scope();
			for (Application app : handle.server.applications.values())
			{
				if (in(scope, app.name, null) && handle.server.applicationAccess(handle.user, app) > 0)
					rows.add(row("application", app.name, "comment", app.comment, "storage_type", app.aso ? "ASO" : "BSO",
							"type", app.type, "front_end", Double.valueOf(app.frontEnd), "status", app.loaded ? 2d : 0d,
							"databases", Double.valueOf(app.databases.size())));
			}
		}
		else if (word("database"))
		{
			String[] scope = scope();
			boolean history = word("request_history");
			for (Application app : handle.server.applications.values())
			{
				for (Database db : app.databases.values())
				{
					if (in(scope, app.name, db.name) && handle.server.cubeAccess(handle.user, db) > 0)
						rows.add(databaseRow(db, history));
				}
			}
		}
		else if (word("variable"))
		{
			String[] scope = scope();
			List<String[]> variables = new ArrayList<String[]>();
			if (scope[0] == null)
				variables.addAll(handle.server.variables);
			for (Application app : handle.server.applications.values())
			{
				if (scope[1] == null)
					variables.addAll(app.variables);
				for (Database db : app.databases.values())
					variables.addAll(db.variables);
			}
			for (String[] variable : variables)
			{
				if (in(scope, variable[2], variable[3]) && (scope[1] == null || variable[3].length() > 0))
					rows.add(row("application", variable[2], "database", variable[3], "variable", variable[0], "value",
							variable[1]));
			}
		}
		else if (word("session"))
		{
			String[] scope = scope();
			long now = System.currentTimeMillis();
			for (Server.Session session : handle.server.sessions)
			{
				// Apart from the user, session id, login time, application and database, every
				// column gets a fixed value. Essbase reports the session's real connection source,
				// address and current request.
				if (in(scope, session.application, session.database))
					rows.add(row("user", session.user, "session", Double.valueOf(session.id), "login_time", Double
							.valueOf((now - session.login.getTime()) / 1000), "application", session.application,
							"database", session.database, "db_connect_time", 0d, "request", "none", "request_time", 0d,
							"connection_source", "localhost", "connection_ip", "127.0.0.1", "request_state", ""));
			}
		}
		else if (word("function"))
		{
			String[] scope = scope();
			if (scope[0] == null)
				addFunctions(rows, handle.server.functions, "");
			for (Application app : handle.server.applications.values())
			{
				if (in(scope, app.name, null))
					addFunctions(rows, app.functions, app.name);
			}
		}
		else if (word("location", "alias"))
		{
			String[] scope = scope();
			for (Application app : handle.server.applications.values())
			{
				for (Database db : app.databases.values())
				{
					if (!in(scope, app.name, db.name))
						continue;
					for (String[] alias : db.locationAliases.values())
						rows.add(row("location_alias", alias[0], "application", app.name, "database", db.name, "host",
								alias[1], "target_application", alias[2], "target_database", alias[3], "user", alias[4]));
				}
			}
		}
		else
			throw syntax();
		return rows;
	}

	private static void addFunctions(List<Map<String, Object>> rows, List<String[]> functions, String app)
	{
		for (String[] function : functions)
			rows.add(row("function", function[0], "application", app, "spec", function[1], "comment", function[2], "kind",
					function[3], "java", function[4]));
	}

	private Map<String, Object> databaseRow(Database db, boolean history)
	{
		Map<String, Object> row = row("application", db.app.name, "database", db.name);
		row.putAll(db.settings);
		for (String cache : new String[] { "data_cache", "file_cache", "index_cache", "index_page" })
		{
			Object size = db.settings.get(cache + "_size");
			if (size != null)
				row.put("current_" + cache, size);
		}
		row.put("db_type", db.type == IEssCube.EEssCubeType.ASO ? 3d : db.type == IEssCube.EEssCubeType.CURRENCY ? 1d : 0d);
		row.put("db_status", db.loaded ? 2d : 0d);
		int users = 0;
		for (Server.Session session : handle.server.sessions)
		{
			if (session.application.equalsIgnoreCase(db.app.name) && session.database.equalsIgnoreCase(db.name))
				users++;
		}
		row.put("users_connected", Double.valueOf(users));
		row.put("number_dimensions", Double.valueOf(db.dims.size()));
		if (history)
		{
			int i = 1;
			for (Object[] request : db.requests)
			{
				row.put("request_type_" + i, request[0]);
				row.put("request_user_" + i, request[1]);
				row.put("request_start_" + i, request[2].toString());
				row.put("request_end_" + i, request[3].toString());
				if (request[4] != null)
					row.put("request_script_" + i, request[4]);
				i++;
			}
		}
		return row;
	}

	private List<Map<String, Object>> query() throws EssException
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (word("application"))
		{
			Application app = application(name());
			expect("list", "aggregate_storage", "storage_info");
			double cells = 0;
			for (Database db : app.databases.values())
				cells += db.cells.size();
			rows.add(row("property", "databases", "value", String.valueOf(app.databases.size())));
			rows.add(row("property", "input_cells", "value", String.valueOf((long) cells)));
			rows.add(row("property", "input_data_kb", "value", String.valueOf(Math.ceil(cells * 8 / 1024))));
			return rows;
		}
		expect("database");
		Database db = database(dotted());
		require(db, 1);
		if (word("get", "dbstats", "dimension"))
		{
			for (Dim dim : db.dims)
				rows.add(row("dimension_name", dim.name, "dimension_type", dim.slot < 0 ? 2d : Double.valueOf(dim.storage
						.intValue()), "actual_members", Double.valueOf(dim.getDeclaredSize()), "stored_members", Double
						.valueOf(dim.getActualSize())));
		}
		else if (word("get", "dbstats", "data_block"))
		{
			Cube cube = new Cube(handle, db);
			// The clustering ratio is always 1 here, whereas Essbase computes it from the
			// database's storage.
			rows.add(row("total_blocks", cube.getTotalBlocks(), "block_size", Double.valueOf(cube.getActualBlockSize()),
					"potential_blocks", cube.getActualMaxBlocks(), "existing_level0_blocks", cube.getNonMissingLeafBlocks(),
					"existing_upper_blocks", cube.getNonMissingNonLeafBlocks(), "block_density", cube.getBlockDensity(),
					"sparse_density", cube.getSparseDensity(), "compression_ratio", cube.getCompressionRatio(),
					"average_clustering_ratio", 1d));
		}
		else if (word("get", "cube_size_info"))
			rows.add(row("kernel_queries_tracked", Double.valueOf(db.queriesTracked), "input_cells", Double.valueOf(db.cells
					.size()), "aggregate_views", Double.valueOf(db.aggregateViews), "incremental_slices", Double
					.valueOf(db.slices)));
		else
		{
			if (!db.isASO())
				throw new EssException(db.app.name + "." + db.name + " is not an aggregate storage database",
						Server.ERR_ARGUMENT);
			if (word("list", "aggregate_storage", "runtime_info"))
			{
				rows.add(row("property", "input_cells", "value", Double.valueOf(db.cells.size())));
				rows.add(row("property", "aggregate_views", "value", Double.valueOf(db.aggregateViews)));
				rows.add(row("property", "incremental_slices", "value", Double.valueOf(db.slices)));
				rows.add(row("property", "queries_tracked", "value", Double.valueOf(db.queriesTracked)));
			}
			else if (word("list", "aggregate_storage", "compression_info"))
			{
				for (Dim dim : db.baseDims)
				{
					int level0 = dim.level0().size();
					rows.add(row("dimension", dim.name, "is_compression", String.valueOf(dim == db.compression),
							"level0_members", String.valueOf(level0), "average_bundle_fill", String.valueOf((double) db.cells
									.size() / level0), "average_value_length", "8.0", "level0_mb", String.valueOf(db.cells
									.size() * 8.0 / (1024 * 1024))));
				}
			}
			else if (word("list", "aso_level_info"))
			{
				for (Dim dim : db.baseDims)
					rows.add(row("dimension", dim.name, "levels", Double.valueOf(dim.getLevelCount())));
			}
			else
				throw syntax();
		}
		return rows;
	}

	private void alter() throws EssException
	{
		if (word("system"))
		{
			handle.requireAdmin();
			if (word("kill", "request"))
				sessions(false);
			else if (word("logout", "session"))
				sessions(true);
			else
				throw syntax();
		}
		else if (word("application"))
		{
			require(application(name()));
			// Only checks the manager access and parses the statement; no log file is touched,
			// whereas Essbase empties the application's log file.
			expect("clear", "logfile");
		}
		else if (word("database"))
			alterDatabase(database(dotted()));
		else
			throw syntax();
	}

	/**
	 * kill request | logout session: id | all | on application 'a' | on database 'a'.'d' | by user 'u' [on ...]
	 * [force]. Requests run to their end before a call returns, so there is none left to kill.
	 */
	private void sessions(boolean logout) throws EssException
	{
		String user = null;
		String[] scope = new String[2];
		Long id = null;
		if (word("by", "user"))
		{
			user = name();
			if (!handle.server.users.containsKey(user.toLowerCase()))
				throw new EssException("User [" + user + "] does not exist", Server.ERR_NOT_FOUND);
			if (peek("on"))
				scope = scope();
		}
		else if (peek("on") || peek("all"))
			scope = scope();
		else
		{
			try
			{
				id = Long.valueOf(name());
			}
			catch (NumberFormatException e)
			{
				throw syntax();
			}
		}
		word("force");
		boolean found = id == null;
		for (Iterator<Server.Session> it = handle.server.sessions.iterator(); it.hasNext();)
		{
			Server.Session session = it.next();
			if ((id != null && session.id != id.longValue()) || (user != null && !session.user.equalsIgnoreCase(user))
					|| !in(scope, session.application, session.database))
				continue;
			found = true;
			if (logout && session != handle.session)
			{
				session.loggedOut = true;
				it.remove();
			}
		}
		if (!found)
			throw new EssException("Session " + id + " does not exist", Server.ERR_NOT_FOUND);
	}

	private void alterDatabase(Database db) throws EssException
	{
		require(db, 4);
		Date start = new Date();
		if (word("add", "variable") || word("set", "variable"))
		{
			String name = name();
			Server.setVariable(db.variables, name, atEnd() ? "" : name(), db.app.name, db.name);
		}
		else if (word("set"))
			setProperty(db);
		else if (word("comment"))
			db.settings.put("comment", name());
		else if (peek("enable") || peek("disable"))
		{
			boolean enable = word("enable");
			word("disable");
			String property = name().toLowerCase();
			Object old = db.settings.get(property);
			if (old == null)
				throw new EssException("Unknown database property [" + property + "]", Server.ERR_ARGUMENT);
			if (property.equals("compression"))
				db.settings.put(property, !enable ? 0d : ((Double) old).doubleValue() == 0 ? 2d : old);
			else
				db.settings.put(property, old instanceof Double ? (Object) (enable ? 1d : 0d) : Boolean.valueOf(enable));
		}
		else if (word("unlock", "all", "objects"))
		{
			for (Database.StoredFile file : db.files.values())
				file.lockedBy = null;
		}
		else if (word("reset", "data"))
		{
			db.cells.clear();
			db.calculated.clear();
			db.addRequest(0, handle.user.name, start, null);
		}
		else if (word("clear", "data", "in", "region"))
		{
			String region = name();
			// The physical keyword is read and ignored, so matching cells are always removed.
			// Without physical, Essbase clears aggregate storage data logically by writing
			// offsetting values instead of removing cells.
			word("physical");
			Cube cube = new Cube(handle, db);
			List<Mbr[]> tuples = Mdx.set(cube, region);
			for (Iterator<String> it = db.cells.keySet().iterator(); it.hasNext();)
			{
				String key = it.next();
				if (Database.inRegion(db.decode(key), tuples))
				{
					it.remove();
					db.calculated.remove(key);
				}
			}
			db.addRequest(0, handle.user.name, start, null);
		}
		else if (word("clear", "aggregates"))
			db.aggregateViews = 0;
		else if (word("merge", "all", "data") || word("merge", "incremental", "data"))
		{
			if (word("remove_zero_cells"))
			{
				for (Iterator<Double> it = db.cells.values().iterator(); it.hasNext();)
				{
					if (it.next().doubleValue() == 0)
						it.remove();
				}
			}
			// Both merge forms set the slice count to zero. In Essbase, merge incremental data
			// folds the incremental slices into one incremental slice instead of into the main
			// slice.
			db.slices = 0;
		}
		else if (word("force", "restructure"))
			db.addRequest(2, handle.user.name, start, null);
		else if (!word("compact", "outline"))
			throw syntax();
	}

	private void setProperty(Database db) throws EssException
	{
		String property = name().toLowerCase();
		if (property.equals("data_file_cache_size"))
			property = "file_cache_size";
		Object value;
		if (property.equals("implicit_commit"))
		{
			expect("after");
			value = Double.valueOf(name());
			property = word("rows") ? "commit_rows" : "commit_blocks";
			word("blocks");
		}
		else if (property.equals("lock_timeout"))
		{
			if (word("immediate"))
				value = 0d;
			else if (word("never"))
				value = -1d;
			else
			{
				expect("after");
				value = Double.valueOf(name());
				word("seconds");
			}
		}
		else if (property.equals("compression") || property.equals("io_access_mode")
				|| property.equals("currency_conversion"))
		{
			List<String> choices = java.util.Arrays.asList(property.equals("compression") ? new String[] { "", "rle",
					"bitmap", "zlib" } : property.equals("io_access_mode") ? new String[] { "", "buffered", "direct" }
					: new String[] { "", "division", "multiplication" });
			int choice = choices.indexOf(name().toLowerCase());
			if (choice < 1)
				throw syntax();
			value = Double.valueOf(choice);
			if (property.equals("io_access_mode"))
				property = "pending_io_access_mode";
		}
		else if (property.equals("currency_database") && word("null"))
			value = "";
		else if (tokens.get(pos)[1].length() > 0)
			value = name();
		else
		{
			String text = name().toLowerCase();
			boolean kb = text.endsWith("kb");
			value = Server.typed(kb ? text.substring(0, text.length() - 2) : text);
			if (kb && value instanceof Double)
				value = (Double) value * 1024;
		}
		Object old = db.settings.get(property);
		if (old == null)
			throw new EssException("Unknown database property [" + property + "]", Server.ERR_ARGUMENT);
		if (old.getClass() != value.getClass())
			throw new EssException("Wrong value [" + value + "] for the database property [" + property + "]",
					Server.ERR_ARGUMENT);
		db.settings.put(property, value);
	}

	private void execute() throws EssException
	{
		if (word("calculation"))
		{
			String script = name();
			expect("on");
			word("database");
			new Cube(handle, database(dotted())).calculate(script, false);
		}
		else if (word("aggregate", "process", "on", "database"))
		{
			Database db = aso(database(dotted()));
			boolean queryData = false;
			while (!atEnd())
			{
				// The size limit is read and ignored, so the number of views depends only on the
				// dimensions. Essbase stops selecting views once the limit is reached.
				if (word("stopping", "when", "total_size", "exceeds"))
					name();
				else if (word("based", "on", "query_data"))
					queryData = true;
				else if (word("enable", "alternate_rollups") || word("disable", "alternate_rollups"))
					db.settings.put("alternate_rollups", Boolean.valueOf(tokens.get(pos - 2)[0].equalsIgnoreCase("enable")));
				else
					throw syntax();
			}
			if (queryData && db.queriesTracked == 0)
				throw new EssException("No queries were tracked on " + db.app.name + "." + db.name, Server.ERR_ARGUMENT);
			// one view for each dimension with upper levels
			db.aggregateViews = 0;
			for (Dim dim : db.baseDims)
			{
				if (dim.getLevelCount() > 1)
					db.aggregateViews++;
			}
			db.addRequest(1, handle.user.name, new Date(), null);
		}
		else if (word("aggregate", "build", "on", "database"))
		{
			Database db = aso(database(dotted()));
			expect("using", "view_file");
			// Always fails with a not-found error, whereas Essbase builds the aggregate views
			// listed in the named view file.
			throw new EssException("View file [" + name() + "] does not exist on " + db.app.name + "." + db.name,
					Server.ERR_NOT_FOUND);
		}
		else
			throw syntax();
	}

	private Database aso(Database db) throws EssException
	{
		require(db, 3);
		if (!db.isASO())
			throw new EssException(db.app.name + "." + db.name + " is not an aggregate storage database", Server.ERR_ARGUMENT);
		return db;
	}

	/** the functions of the server ('@name') or of an application ('a'.'@name') */
	private List<String[]> functions(String[] names) throws EssException
	{
		if (names.length == 1)
		{
			handle.requireAdmin();
			return handle.server.functions;
		}
		Application app = application(names[0]);
		require(app);
		return app.functions;
	}

	private void createFunction() throws EssException
	{
		String[] names = dotted();
		List<String[]> functions = functions(names);
		String name = names[names.length - 1];
		expect("as");
		String java = name();
		String spec = word("spec") ? name() : "";
		String comment = word("comment") ? name() : "";
		// The property value is read and ignored, and every function is stored with the kind cdf.
		if (word("with", "property"))
			name();
		functions.remove(Server.find(functions, name));
		functions.add(new String[] { name, spec, comment, "cdf", java });
	}
}
