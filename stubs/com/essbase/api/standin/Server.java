// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.brinera.css.CSSAPI;
import com.brinera.css.CSSException;
import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;

/**
 * The in-process Essbase server of the stand-in. Its state (users, substitution variables, functions, applications,
 * databases, outlines, cells) is read once per process from the data file that the server name selects:
 * essbase/&lt;host&gt;.xml on the class path (stubs/data), or &lt;host&gt;.xml in the folder the system property
 * essbase.data names. The file format is described at the top of stubs/data/essbase/localhost.xml. A single sign-on
 * token is checked with the CSS stand-in. No network is used.
 */
public class Server
{
	/** Error numbers the callers test */
	public static final int ERR_SESSION_EXPIRED = 1051021;

	public static final int ERR_MEMBER_NOT_FOUND = 1013104;

	public static final int ERR_DUPLICATE_MEMBER = 1200618;

	/** Error numbers of the stand-in itself */
	public static final int ERR_ARGUMENT = 1;

	public static final int ERR_LOGIN = 2;

	public static final int ERR_NO_SERVER = 3;

	public static final int ERR_NOT_FOUND = 4;

	public static final int ERR_SYNTAX = 5;

	public static final int ERR_LOCKED = 6;

	public static final int ERR_NOT_CONNECTED = 7;

	public static final int ERR_ACCESS = 8;

	/** a function the stand-in does not compute */
	public static final int ERR_UNSUPPORTED = 9;

	private static final Map<String, Server> SERVERS = new HashMap<String, Server>();

	final String name;

	final Map<String, User> users = new LinkedHashMap<String, User>();

	/** rows [name, value, application, database] */
	final List<String[]> variables = new ArrayList<String[]>();

	/** rows [name, spec, comment, kind, java] */
	final List<String[]> functions = new ArrayList<String[]>();

	final Map<String, Application> applications = new LinkedHashMap<String, Application>();

	final List<Session> sessions = new ArrayList<Session>();

	private long nextSessionId = 1;

	static class User
	{
		String name;

		String password;

		long access;

		boolean isAdmin()
		{
			return (access & 0xFFFF) == 0xFFFF;
		}
	}

	static class Session
	{
		long id;

		String user;

		Date login = new Date();

		String application = "";

		String database = "";

		boolean loggedOut;
	}

	private Server(String name)
	{
		this.name = name;
	}

	/**
	 * The server a name selects: a host name, host:port[:secure] or a URL; only the host part counts.
	 */
	static synchronized Server get(String serverName) throws EssException
	{
		String host = serverName == null ? "" : serverName.trim();
		int index = host.indexOf("://");
		if (index >= 0)
			host = host.substring(index + 3);
		for (char end : new char[] { '/', ':', '?' })
		{
			index = host.indexOf(end);
			if (index >= 0)
				host = host.substring(0, index);
		}
		Server server = SERVERS.get(host.toLowerCase());
		if (server == null)
		{
			String folder = System.getProperty("essbase.data");
			String name = host.toLowerCase() + ".xml";
			InputStream in = null;
			try
			{
				if (folder != null && new File(folder, name).isFile())
					in = new FileInputStream(new File(folder, name));
				else if (folder == null)
					in = Server.class.getClassLoader().getResourceAsStream("essbase/" + name);
				if (host.length() == 0 || in == null)
					throw new EssException("Cannot connect to the Essbase server [" + serverName + "]: no data file " + name,
							ERR_NO_SERVER);
				server = new Server(host);
				server.load(in, name);
			}
			catch (IOException e)
			{
				throw new EssException("Cannot read the Essbase data file " + name + ": " + e, ERR_NO_SERVER);
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
					// read already
				}
			}
			SERVERS.put(host.toLowerCase(), server);
		}
		return server;
	}

	synchronized User login(String user, String password, boolean isToken) throws EssException
	{
		User known = user == null ? null : users.get(user.toLowerCase());
		if (known != null && password != null && (isToken ? user.equalsIgnoreCase(userOfToken(password)) : password
				.equals(known.password)))
			return known;
		throw new EssException("Login fails for user [" + user + "]: unknown user, wrong password or token", ERR_LOGIN);
	}

	/** the user a single sign-on token of Shared Services (the CSS stand-in) was handed out to, null if it is none */
	private static String userOfToken(String token)
	{
		try
		{
			return CSSAPI.getInstance().authenticateToken(token).getLoginName();
		}
		catch (CSSException e)
		{
			return null;
		}
	}

	synchronized Session openSession(User user)
	{
		Session session = new Session();
		session.id = nextSessionId++;
		session.user = user.name;
		sessions.add(session);
		return session;
	}

	Application application(String appName)
	{
		return appName == null ? null : applications.get(appName.toLowerCase());
	}

	/** 0 none, 1 access, 2 application manager */
	int applicationAccess(User user, Application app)
	{
		if (user.isAdmin() || "manager".equals(app.access.get(user.name.toLowerCase())))
			return 2;
		if (app.access.containsKey(user.name.toLowerCase()) && !"none".equals(app.access.get(user.name.toLowerCase())))
			return 1;
		for (Database db : app.databases.values())
		{
			if (cubeAccess(user, db) > 0)
				return 1;
		}
		return 0;
	}

	/** 0 none, 1 read, 2 write, 3 calc, 4 design, 5 manager */
	int cubeAccess(User user, Database db)
	{
		if (user.isAdmin() || "manager".equals(db.app.access.get(user.name.toLowerCase())))
			return 5;
		String level = db.access.get(user.name.toLowerCase());
		int access = level == null ? -1 : ACCESS_LEVELS.indexOf(level);
		return Math.max(access, 0);
	}

	static final List<String> ACCESS_LEVELS = java.util.Arrays.asList("none", "read", "write", "calc", "design", "manager");

	/** the text of the data file or of a MaxL value as Boolean, Double or String */
	static Object typed(String text)
	{
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
			return Boolean.valueOf(text);
		try
		{
			return Double.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			return text;
		}
	}

	static String[] find(List<String[]> rows, String name)
	{
		for (String[] row : rows)
		{
			if (row[0].equalsIgnoreCase(name))
				return row;
		}
		return null;
	}

	/** sets or adds a substitution variable of a server, application or database */
	static void setVariable(List<String[]> variables, String name, String value, String app, String db)
	{
		String[] row = find(variables, name);
		if (row == null)
			variables.add(new String[] { name, value, app, db });
		else
			row[1] = value;
	}

	// ---------------------------------------------------------------- data file

	private void load(InputStream file, String fileName) throws EssException
	{
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			for (Element element : elements(root))
			{
				String tag = element.getTagName();
				if (tag.equals("user"))
				{
					User user = new User();
					user.name = element.getAttribute("name");
					user.password = element.getAttribute("password");
					user.access = Long.parseLong(attribute(element, "access", "0"));
					users.put(user.name.toLowerCase(), user);
				}
				else if (tag.equals("variable"))
					variables.add(new String[] { element.getAttribute("name"), element.getAttribute("value"), "", "" });
				else if (tag.equals("function"))
					functions.add(function(element));
				else if (tag.equals("application"))
					loadApplication(element);
			}
		}
		catch (EssException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new EssException("Cannot read the Essbase data file " + fileName + ": " + e, ERR_NO_SERVER);
		}
	}

	private static String[] function(Element element)
	{
		return new String[] { element.getAttribute("name"), element.getAttribute("spec"), element.getAttribute("comment"),
				attribute(element, "kind", "cdf"), element.getAttribute("java") };
	}

	private void loadApplication(Element element) throws EssException
	{
		Application app = new Application(this, element.getAttribute("name"));
		app.aso = "ASO".equalsIgnoreCase(element.getAttribute("storage"));
		app.type = attribute(element, "type", null);
		app.frontEnd = Integer.parseInt(attribute(element, "frontEnd", "0"));
		app.comment = element.getAttribute("comment");
		applications.put(app.name.toLowerCase(), app);
		for (Element child : elements(element))
		{
			String tag = child.getTagName();
			if (tag.equals("access"))
				app.access.put(child.getAttribute("user").toLowerCase(), child.getAttribute("level"));
			else if (tag.equals("variable"))
				app.variables.add(new String[] { child.getAttribute("name"), child.getAttribute("value"), app.name, "" });
			else if (tag.equals("function"))
				app.functions.add(function(child));
			else if (tag.equals("database"))
				loadDatabase(app, child);
		}
	}

	private void loadDatabase(Application app, Element element) throws EssException
	{
		Database db = new Database(app, element.getAttribute("name"));
		app.databases.put(db.name.toLowerCase(), db);
		db.type = app.aso ? IEssCube.EEssCubeType.ASO : "currency".equalsIgnoreCase(element.getAttribute("type"))
				? IEssCube.EEssCubeType.CURRENCY : IEssCube.EEssCubeType.NORMAL;
		db.duplicateNames = Boolean.parseBoolean(element.getAttribute("duplicateNames"));
		for (String table : attribute(element, "aliasTables", "Default").split(","))
			db.aliasTables.add(table.trim());
		String cells = null;
		for (Element child : elements(element))
		{
			String tag = child.getTagName();
			if (tag.equals("access"))
				db.access.put(child.getAttribute("user").toLowerCase(), child.getAttribute("level"));
			else if (tag.equals("variable"))
				db.variables.add(new String[] { child.getAttribute("name"), child.getAttribute("value"), app.name, db.name });
			else if (tag.equals("calcscript"))
				db.putFile(Database.CALC_SCRIPT, child.getAttribute("name"), child.getTextContent().getBytes(
						java.nio.charset.StandardCharsets.UTF_8));
			else if (tag.equals("dimension"))
				loadDimension(db, child);
			else if (tag.equals("cells"))
				cells = child.getTextContent();
		}
		for (Dim dim : db.dims)
		{
			if (dim.tag == IEssDimension.EEssDimensionTag.ATTRIBUTE || dim.tag == IEssDimension.EEssDimensionTag.ATTRCALC)
				continue;
			dim.slot = db.baseDims.size();
			db.baseDims.add(dim);
		}
		// attribute associations and the attributes of members
		for (Element child : elements(element))
		{
			if (child.getTagName().equals("dimension") && child.hasAttribute("associatedWith"))
			{
				Dim base = db.findDimension(child.getAttribute("associatedWith"));
				if (base == null)
					throw new EssException("Unknown base dimension " + child.getAttribute("associatedWith"), ERR_NOT_FOUND);
				base.associated.add(db.findDimension(child.getAttribute("name")));
			}
		}
		db.renumber();
		for (Mbr member : db.allMembers())
		{
			for (String attribute : member.attributeNames)
			{
				Mbr attr = null;
				for (Dim dim : member.dim.associated)
				{
					Mbr found = db.memberIn(dim, attribute, null);
					if (found != null)
						attr = found;
				}
				if (attr == null)
					throw new EssException("Unknown attribute " + attribute + " of member " + member.name, ERR_NOT_FOUND);
				member.attributes.add(attr);
			}
		}
		db.compression = db.findDimension(attribute(element, "compression", ""));
		db.settings.putAll(Database.defaults(db));
		for (Element child : elements(element))
		{
			if (child.getTagName().equals("setting"))
				db.settings.put(child.getAttribute("name"), typed(child.getAttribute("value")));
		}
		db.settings.put("comment", element.getAttribute("comment"));
		if (cells != null)
			loadCells(db, cells);
	}

	private static void loadDimension(Database db, Element element) throws EssException
	{
		String sameAs = element.getAttribute("sameAs");
		Dim dim = new Dim(db, element.getAttribute("name"));
		db.dims.add(dim);
		if (sameAs.length() > 0)
		{
			Database other = db.app.databases.get(sameAs.toLowerCase());
			Dim source = other == null ? null : other.findDimension(dim.name);
			if (source == null)
				throw new EssException("No dimension " + dim.name + " in database " + sameAs, ERR_NOT_FOUND);
			dim.tag = source.tag;
			dim.storage = source.storage;
			dim.attributeType = source.attributeType;
			dim.hierarchy = source.hierarchy;
			dim.comment = source.comment;
			dim.top = copy(dim, source.top, null);
			return;
		}
		dim.tag = TAGS.containsKey(element.getAttribute("tag")) ? TAGS.get(element.getAttribute("tag"))
				: IEssDimension.EEssDimensionTag.NONE;
		dim.storage = "dense".equalsIgnoreCase(element.getAttribute("storage")) ? IEssDimension.EEssDimensionStorageType.DENSE
				: IEssDimension.EEssDimensionStorageType.SPARSE;
		String type = element.getAttribute("attributeType");
		dim.attributeType = type.length() == 0 ? IEssDimension.EEssAttributeDataType.NONE : IEssDimension.EEssAttributeDataType
				.valueOf(type.toUpperCase());
		if ("multiple".equalsIgnoreCase(element.getAttribute("hierarchy")))
			dim.hierarchy = IEssMember.EEssHierarchyType.MULTIPLE_HIERARCHY_IS_ENABLED;
		dim.comment = element.getAttribute("comment");
		dim.top = new Mbr(dim, dim.name);
		loadMembers(dim.top, element);
	}

	private static final Map<String, IEssDimension.EEssDimensionTag> TAGS = new HashMap<String, IEssDimension.EEssDimensionTag>();

	private static final Map<String, IEssMember.EEssShareOption> STORAGE = new HashMap<String, IEssMember.EEssShareOption>();

	static
	{
		TAGS.put("accounts", IEssDimension.EEssDimensionTag.CCATEGORY);
		TAGS.put("time", IEssDimension.EEssDimensionTag.CTIME);
		TAGS.put("attribute", IEssDimension.EEssDimensionTag.ATTRIBUTE);
		TAGS.put("attrcalc", IEssDimension.EEssDimensionTag.ATTRCALC);
		TAGS.put("currencytype", IEssDimension.EEssDimensionTag.CTYPE);
		TAGS.put("currencypartition", IEssDimension.EEssDimensionTag.CPARTITION);
		TAGS.put("country", IEssDimension.EEssDimensionTag.CNAME);
		STORAGE.put("store", IEssMember.EEssShareOption.STORE_DATA);
		STORAGE.put("nevershare", IEssMember.EEssShareOption.NEVER_SHARE);
		STORAGE.put("label", IEssMember.EEssShareOption.LABEL_ONLY);
		STORAGE.put("shared", IEssMember.EEssShareOption.SHARED_MEMBER);
		STORAGE.put("dynamicstore", IEssMember.EEssShareOption.DYNAMIC_CALC_AND_STORE);
		STORAGE.put("dynamic", IEssMember.EEssShareOption.DYNAMIC_CALC);
	}

	private static void loadMembers(Mbr parent, Element element)
	{
		for (Element child : elements(element))
		{
			if (!child.getTagName().equals("member"))
				continue;
			Mbr member = new Mbr(parent.dim, child.getAttribute("name"));
			member.parent = parent;
			parent.children.add(member);
			org.w3c.dom.NamedNodeMap attributes = child.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				String name = attributes.item(i).getNodeName();
				String value = attributes.item(i).getNodeValue();
				if (name.equals("alias"))
					member.aliases.put(Database.DEFAULT_ALIAS_TABLE, value);
				else if (name.startsWith("alias."))
					member.aliases.put(name.substring(6).toLowerCase(), value);
				else if (name.equals("uda"))
					member.udas.addAll(list(value));
				else if (name.equals("attributes"))
					member.attributeNames.addAll(list(value));
				else if (name.equals("storage"))
					member.share = STORAGE.get(value.toLowerCase());
				else if (name.equals("formula"))
					member.formula = value;
				else if (name.equals("comment"))
					member.comment = value;
				else if (name.equals("consolidation"))
					member.consolidation = value.charAt(0);
			}
			loadMembers(member, child);
		}
	}

	private static Mbr copy(Dim dim, Mbr source, Mbr parent)
	{
		Mbr member = new Mbr(dim, source.name);
		member.parent = parent;
		member.aliases.putAll(source.aliases);
		member.udas.addAll(source.udas);
		member.attributeNames.addAll(source.attributeNames);
		member.share = source.share;
		member.formula = source.formula;
		member.comment = source.comment;
		member.consolidation = source.consolidation;
		for (Mbr child : source.children)
			member.children.add(copy(dim, child, member));
		return member;
	}

	private static void loadCells(Database db, String text) throws EssException
	{
		for (String line : text.split("\n"))
		{
			line = line.trim();
			if (line.length() == 0)
				continue;
			String[] fields = line.split(",");
			if (fields.length != db.baseDims.size() + 1)
				throw new EssException("Cell [" + line + "] of " + db.name + " does not name one member of each dimension",
						ERR_ARGUMENT);
			Mbr[] coordinate = new Mbr[db.baseDims.size()];
			for (int i = 0; i < coordinate.length; i++)
			{
				coordinate[i] = db.memberIn(db.baseDims.get(i), fields[i].trim(), null);
				if (coordinate[i] == null)
					throw new EssException("Unknown member " + fields[i] + " in cell [" + line + "] of " + db.name,
							ERR_MEMBER_NOT_FOUND);
			}
			db.cells.put(db.key(coordinate), Double.valueOf(fields[fields.length - 1].trim()));
		}
	}

	private static List<String> list(String text)
	{
		List<String> list = new ArrayList<String>();
		for (String item : text.split(","))
		{
			if (item.trim().length() > 0)
				list.add(item.trim());
		}
		return list;
	}

	private static String attribute(Element element, String name, String defaultValue)
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	private static List<Element> elements(Element parent)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
				list.add((Element) node);
		}
		return list;
	}
}
