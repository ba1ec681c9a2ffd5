package com.brinera.awb.webservice.util;

import com.brinera.awb.web.common.DimensionServiceException;
import com.brinera.css.CSSAPI;
import com.brinera.css.CSSException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the EPMA stand-in: the in-process dimension and job server that the awb clients (web.common.BaseService,
 * web.dimeditor.Service, web.jobstask.Service, web.repository.FileRepository) answer from. Sessions are opened with
 * an SSO token of the CSS stand-in. The data come from the file epma-dimserver.xml on the class path (stubs/data):
 * <pre>
 * &lt;epma library="1"&gt;
 *   &lt;application name="..." class="Planning|Consolidation" deployedTransaction="n" url="deployed URL"&gt;
 *     &lt;property name="..." value="..." [category="..."]/&gt;  (also in dimensions and members)
 *     &lt;planType id="Plan1" caption="Plan1"/&gt;
 *     &lt;dimension name="..." class="..."&gt; &lt;association dimension="attribute dimension"/&gt;
 *       &lt;member name="..." [alias="..."]&gt; nested members &lt;/member&gt;
 *   &lt;job id="n" status="a JobStatus name" [endStatus="the JobStatus it ends with" seconds="time it runs"]&gt;
 *     &lt;attachment name="DeployErrorLog"&gt;text&lt;/attachment&gt;
 * </pre>
 * Applications, dimensions and members are numbered in the order of the file. A member without a property takes it
 * from its parent, up to the dimension. ${NAME:default} in a URL is the system property NAME, or default (see
 * hit.registry.Component.resolve).
 */
public class DimensionServer {
	static final String DATA_FILE = "epma-dimserver.xml";

	private static DimensionServer instance;

	public final int libraryID;
	public final List<App> applications = new ArrayList<App>();
	private final Map<Integer, Element> jobs = new LinkedHashMap<Integer, Element>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private int lastID = 0;

	/**
	 * A named node with properties: an application, or a member (the dimension's top member stands for the
	 * dimension).
	 */
	public static class Item {
		public final int id;
		public final String name;
		/**
		 * name -> { value, category }
		 */
		public final Map<String, String[]> properties = new LinkedHashMap<String, String[]>();

		Item(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getProperty(String property) {
			String[] value = properties.get(property);
			return value == null ? null : value[0];
		}
	}

	public static class App extends Item {
		public final String applicationClass;
		public final boolean master;
		public final int lastDeployedTransactionID;
		public final String url;
		public final List<String[]> planTypes = new ArrayList<String[]>();
		public final List<Dim> dimensions = new ArrayList<Dim>();

		App(int id, Element element) {
			super(id, element.getAttribute("name"));
			applicationClass = element.getAttribute("class");
			master = Boolean.parseBoolean(element.getAttribute("master"));
			String deployed = element.getAttribute("deployedTransaction");
			lastDeployedTransactionID = deployed.isEmpty() ? 0 : Integer.parseInt(deployed);
			url = element.getAttribute("url");
		}

		public Dim getDimension(int id) throws DimensionServiceException {
			for (Dim dimension : dimensions) {
				if (dimension.top.id == id) {
					return dimension;
				}
			}
			throw new DimensionServiceException("Unknown dimension " + id + " in application " + name);
		}

		public Dim getDimension(String name) {
			for (Dim dimension : dimensions) {
				if (dimension.top.name.equalsIgnoreCase(name)) {
					return dimension;
				}
			}
			return null;
		}
	}

	public static class Dim {
		public final String dimensionClass;
		public Mbr top;
		public final List<String> associations = new ArrayList<String>();

		Dim(String dimensionClass) {
			this.dimensionClass = dimensionClass;
		}

		/**
		 * The member of that id; -1 is the top member.
		 */
		public Mbr getMember(int id) throws DimensionServiceException {
			Mbr member = id == -1 ? top : top.find(id, null);
			if (member == null) {
				throw new DimensionServiceException("Unknown member " + id + " in dimension " + top.name);
			}
			return member;
		}
	}

	public static class Mbr extends Item {
		public final String alias;
		public final Mbr parent;
		public final Dim dimension;
		public final List<Mbr> children = new ArrayList<Mbr>();

		Mbr(int id, String name, String alias, Mbr parent, Dim dimension) {
			super(id, name);
			this.alias = alias;
			this.parent = parent;
			this.dimension = dimension;
		}

		/**
		 * The property of this member, or else of its nearest ancestor that has it.
		 */
		public String getInheritedProperty(String property) {
			for (Mbr member = this; member != null; member = member.parent) {
				String value = member.getProperty(property);
				if (value != null) {
					return value;
				}
			}
			return null;
		}

		/**
		 * This member or a descendant with that id, or else (id 0) with that name or alias.
		 */
		Mbr find(int id, String name) {
			if (id != 0 ? this.id == id : name.equalsIgnoreCase(this.name) || name.equalsIgnoreCase(alias)) {
				return this;
			}
			for (Mbr child : children) {
				Mbr found = child.find(id, name);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		public Mbr find(String name) {
			return find(0, name);
		}
	}

	private DimensionServer(Element data) {
		String library = data.getAttribute("library");
		libraryID = library.isEmpty() ? 1 : Integer.parseInt(library);
		for (Element element : children(data, "application")) {
			App app = new App(++lastID, element);
			readProperties(element, app);
			for (Element planType : children(element, "planType")) {
				app.planTypes.add(new String[] { planType.getAttribute("id"), planType.getAttribute("caption") });
			}
			for (Element dimElement : children(element, "dimension")) {
				Dim dimension = new Dim(dimElement.getAttribute("class"));
				dimension.top = new Mbr(++lastID, dimElement.getAttribute("name"), null, null, dimension);
				readMembers(dimElement, dimension.top, dimension);
				for (Element association : children(dimElement, "association")) {
					dimension.associations.add(association.getAttribute("dimension"));
				}
				app.dimensions.add(dimension);
			}
			applications.add(app);
		}
		for (Element job : children(data, "job")) {
			jobs.put(Integer.valueOf(job.getAttribute("id")), job);
		}
	}

	public static synchronized DimensionServer getInstance() throws DimensionServiceException {
		if (instance == null) {
			InputStream in = DimensionServer.class.getClassLoader().getResourceAsStream(DATA_FILE);
			if (in == null) {
				throw new DimensionServiceException("EPMA data not found on the class path: " + DATA_FILE);
			}
			try {
				instance = new DimensionServer(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
			}
			catch (Exception e) {
				throw new DimensionServiceException("EPMA data cannot be read: " + e);
			}
			finally {
				try {
					in.close();
				}
				catch (java.io.IOException e) {
					// read already
				}
			}
		}
		return instance;
	}

	/**
	 * Opens a session for the user of a CSS token.
	 */
	public String openSession(String token) throws DimensionServiceException {
		try {
			String user = CSSAPI.getInstance().authenticateToken(token).getLoginName();
			String sessionID = UUID.randomUUID().toString();
			sessions.put(sessionID, user);
			return sessionID;
		}
		catch (CSSException e) {
			throw new DimensionServiceException(e.getMessage());
		}
	}

	public void closeSession(String sessionID) {
		if (sessionID != null) {
			sessions.remove(sessionID);
		}
	}

	public void checkSession(String sessionID) throws DimensionServiceException {
		if (sessionID == null || !sessions.containsKey(sessionID)) {
			throw new DimensionServiceException("Invalid EPMA session: " + sessionID);
		}
	}

	public App getApplication(String sessionID, int id) throws DimensionServiceException {
		checkSession(sessionID);
		for (App app : applications) {
			if (app.id == id) {
				return app;
			}
		}
		throw new DimensionServiceException("Unknown application " + id);
	}

	public App getApplication(String sessionID, String name) throws DimensionServiceException {
		checkSession(sessionID);
		for (App app : applications) {
			if (app.name.equalsIgnoreCase(name)) {
				return app;
			}
		}
		throw new DimensionServiceException("Unknown application " + name);
	}

	/**
	 * The job element of the data file.
	 */
	public Element getJob(String sessionID, int jobID) throws DimensionServiceException {
		checkSession(sessionID);
		Element job = jobs.get(Integer.valueOf(jobID));
		if (job == null) {
			throw new DimensionServiceException("Unknown job " + jobID);
		}
		return job;
	}

	public static List<Element> children(Element parent, String tagName) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(tagName)) {
				list.add((Element) node);
			}
		}
		return list;
	}

	private void readMembers(Element element, Mbr member, Dim dimension) {
		readProperties(element, member);
		for (Element child : children(element, "member")) {
			String alias = child.getAttribute("alias");
			Mbr childMember = new Mbr(++lastID, child.getAttribute("name"), alias.isEmpty() ? null : alias, member, dimension);
			member.children.add(childMember);
			readMembers(child, childMember, dimension);
		}
	}

	private static void readProperties(Element element, Item item) {
		for (Element property : children(element, "property")) {
			String category = property.getAttribute("category");
			item.properties.put(property.getAttribute("name"), new String[] { property.getAttribute("value"), category.isEmpty() ? "General" : category });
		}
	}
}
