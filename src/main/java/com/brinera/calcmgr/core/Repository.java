package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.xml.XmlDeploy;
import com.brinera.calcmgr.xml.XmlImport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The store of CalcMgrServer: a folder of the product's own XML export files, one object a file named
 * &lt;type&gt;-&lt;id&gt;.xml (rule-3.xml, variable-12.xml, ...), read with XmlImport and written with XmlDeploy. The export
 * carries the id, name, product, application, plan type, description, properties and content of an object;
 * index.properties beside the files keeps what it lacks (&lt;id&gt;.created, .modified, .modifiedBy, .owner, .validate,
 * .deploy, .deployed (the time of the last deployment), .system (a system template), .lockedBy (the user holding
 * the edit lock)). deploy.xml holds the objects of the deployment view (an export of deploy objects) and
 * preferences.properties the users' preferences and settings.
 *
 * Ids are unique in the whole repository; a new object gets the highest id plus one. System templates keep the
 * negative ids the code gives them (ASO allocation -240). Each object is kept as the text
 * of its file and as one parsed bean used to look objects up; callers get a fresh bean parsed from the text.
 */
public class Repository {

	private static final String INDEX_FILE = "index.properties";
	private static final String DEPLOY_FILE = "deploy.xml";
	private static final String PREFERENCES_FILE = "preferences.properties";

	private final File folder;
	private final ObjectIDResolver resolver;
	private final TreeMap<Integer, CoreBean> beans = new TreeMap<Integer, CoreBean>();
	private final Map<Integer, String> texts = new TreeMap<Integer, String>();
	private final Properties index = new Properties();
	private final Properties preferences = new Properties();
	private final List<DeployObjectBean> deployObjects = new ArrayList<DeployObjectBean>();

	/**
	 * Reads the repository folder, creating it when it does not exist.
	 *
	 * @param resolver resolves the references of the objects written (the server)
	 */
	public Repository(File folder, ObjectIDResolver resolver) throws Exception {
		this.folder = folder;
		this.resolver = resolver;
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create the repository folder " + folder.getAbsolutePath());
		}
		load(index, INDEX_FILE);
		load(preferences, PREFERENCES_FILE);
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				int id = getFileId(file.getName());
				if (id != 0) {
					try {
						String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
						CoreBean bean = parse(text, id);
						if (bean == null || !file.getName().equals(getFileName(bean))) {
							GenericLogger.println("No object " + id + " of its type in " + file.getAbsolutePath());
						} else {
							texts.put(id, text);
							beans.put(id, bean);
						}
					} catch (Exception e) {
						GenericLogger.println("Cannot read " + file.getAbsolutePath() + ": " + e.getMessage());
					}
				}
			}
		}
		File deployFile = new File(folder, DEPLOY_FILE);
		if (deployFile.isFile()) {
			XmlImport xml = new XmlImport(InternalUserContext.getContext());
			xml.parse(deployFile, false);
			for (DeployObjectBean bean : xml.getDeployObjects()) {
				deployObjects.add(bean);
			}
		}
	}

	public File getFolder() {
		return folder;
	}

	/**
	 * The beans of all objects, in the order of their ids; for looking objects up, not for handing out.
	 */
	public synchronized List<CoreBean> getBeans() {
		return new ArrayList<CoreBean>(beans.values());
	}

	/**
	 * A fresh bean of the object, or null when there is none with that id.
	 */
	public synchronized CoreBean get(int id) {
		String text = texts.get(id);
		if (text == null) {
			return null;
		}
		try {
			return parse(text, id);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read object " + id + " of the repository: " + e.getMessage(), e);
		}
	}

	/**
	 * The XML export of the object, as its file holds it, or null.
	 */
	public synchronized String getText(int id) {
		return texts.get(id);
	}

	public synchronized int getNextId() {
		return beans.isEmpty() ? 1 : Math.max(beans.lastKey(), 0) + 1;
	}

	/**
	 * Writes the bean as the file of its id (the bean must have one) and keeps its times, users and status in the
	 * index.
	 */
	public synchronized void save(IUserContext userContext, CoreBean bean) throws Exception {
		int id = bean.getId();
		XmlDeploy export = bean instanceof TemplateBean && ((TemplateBean) bean).isSystem() && id < 0
				? new XmlDeploy(userContext, resolver, XmlDeploy.EXPORT, bean.getProductID()) {
					// an export leaves templates without a positive id out: the file holds the template alone
					@Override
					protected List<Object> prepareObjectsList() {
						return new ArrayList<Object>(list);
					}
				} : new XmlDeploy(userContext, resolver, XmlDeploy.EXPORT, bean.getProductID());
		String text;
		try {
			export.setIncludeChildren(false);
			export.addObject(bean);
			text = export.export(true);
		} finally {
			export.dispose();
		}
		CoreBean old = beans.get(id);
		if (old != null && !getFileName(old).equals(getFileName(bean))) {
			new File(folder, getFileName(old)).delete();
		}
		Files.write(new File(folder, getFileName(bean)).toPath(), text.getBytes(StandardCharsets.UTF_8));
		setIndex(id, "created", bean.getCreateDate() > 0 ? String.valueOf(bean.getCreateDate()) : null);
		setIndex(id, "modified", bean.getLastModified() > 0 ? String.valueOf(bean.getLastModified()) : null);
		setIndex(id, "modifiedBy", bean.getModifiedBy());
		setIndex(id, "owner", bean.getOwner());
		setIndex(id, "validate", bean.getValidateStatus() != 1 ? String.valueOf(bean.getValidateStatus()) : null);
		setIndex(id, "deploy", bean.getDeployedStatus() != 1 ? String.valueOf(bean.getDeployedStatus()) : null);
		setIndex(id, "system", bean instanceof TemplateBean && ((TemplateBean) bean).isSystem() ? "true" : null);
		store(index, INDEX_FILE);
		texts.put(id, text);
		beans.put(id, parse(text, id));
	}

	/**
	 * Removes the object, its file and its index entries.
	 */
	public synchronized void delete(int id) throws IOException {
		CoreBean bean = beans.remove(id);
		texts.remove(id);
		if (bean != null) {
			new File(folder, getFileName(bean)).delete();
			for (Object key : index.keySet().toArray()) {
				if (key.toString().startsWith(id + ".")) {
					index.remove(key);
				}
			}
			store(index, INDEX_FILE);
		}
	}

	/**
	 * Keeps a value of the index (times, users, status) for the object, and the bean looked up.
	 */
	public synchronized void setStatus(int id, String key, String value) throws IOException {
		setIndex(id, key, value);
		store(index, INDEX_FILE);
		CoreBean bean = beans.get(id);
		if (bean != null) {
			applyIndex(bean);
		}
	}

	public synchronized String getStatus(int id, String key) {
		return index.getProperty(id + "." + key);
	}

	public synchronized List<DeployObjectBean> getDeployObjects() {
		return new ArrayList<DeployObjectBean>(deployObjects);
	}

	/**
	 * Replaces the deployment view and writes deploy.xml.
	 */
	public synchronized void setDeployObjects(List<DeployObjectBean> objects) throws Exception {
		deployObjects.clear();
		deployObjects.addAll(objects);
		XmlDeploy export = new XmlDeploy(InternalUserContext.getContext(), resolver, XmlDeploy.EXPORT, -1);
		try {
			export.addObjects(deployObjects);
			export.export(new File(folder, DEPLOY_FILE), false);
		} finally {
			export.dispose();
		}
	}

	public synchronized String getPreference(String key) {
		return preferences.getProperty(key);
	}

	public synchronized Properties getPreferences(String prefix) {
		Properties p = new Properties();
		for (String key : preferences.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				p.setProperty(key.substring(prefix.length()), preferences.getProperty(key));
			}
		}
		return p;
	}

	/**
	 * Sets (or with a null value removes) a preference and writes preferences.properties.
	 */
	public synchronized void setPreference(String key, String value) throws IOException {
		if (value == null) {
			preferences.remove(key);
		} else {
			preferences.setProperty(key, value);
		}
		store(preferences, PREFERENCES_FILE);
	}

	/**
	 * Removes the preferences whose keys start with the prefix.
	 */
	public synchronized void removePreferences(String prefix) throws IOException {
		for (String key : preferences.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				preferences.remove(key);
			}
		}
		store(preferences, PREFERENCES_FILE);
	}

	/**
	 * The file name of an object: its type and id, as in rule-3.xml.
	 */
	public static String getFileName(CoreBean bean) {
		return RepoObjTypes.getRepositoryType(bean.getObjectType()).getName().toLowerCase() + "-" + bean.getId()
				+ ".xml";
	}

	/* The id of a file name (negative for a system template, template--240.xml), 0 for none. */
	private static int getFileId(String name) {
		int dash = name.indexOf('-');
		if (dash < 0 || !name.endsWith(".xml")) {
			return 0;
		}
		try {
			return Integer.parseInt(name.substring(dash + 1, name.length() - 4));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/*
	 * The object of the export with the id (the file of a template, for one, also holds the shared components it
	 * uses), with the values of the index.
	 */
	private CoreBean parse(String text, int id) throws Exception {
		XmlImport xml = new XmlImport(InternalUserContext.getContext());
		xml.parse((Object) text, false);
		for (Object object : xml.getAllObjectsList()) {
			if (object instanceof CoreBean && ((CoreBean) object).getId() == id) {
				CoreBean bean = (CoreBean) object;
				applyIndex(bean);
				return bean;
			}
		}
		return null;
	}

	private void applyIndex(CoreBean bean) {
		String id = bean.getId() + ".";
		String created = index.getProperty(id + "created");
		String modified = index.getProperty(id + "modified");
		bean.setCreateDate(created != null ? new Timestamp(Long.parseLong(created)) : null);
		bean.setLastModified(modified != null ? new Timestamp(Long.parseLong(modified)) : null);
		bean.setModifiedBy(index.getProperty(id + "modifiedBy", ""));
		bean.setOwner(index.getProperty(id + "owner", bean.getOwner()));
		bean.setValidateStatus(Integer.parseInt(index.getProperty(id + "validate", "1")));
		bean.setDeployedStatus(Integer.parseInt(index.getProperty(id + "deploy", "1")));
		if (bean instanceof TemplateBean) {
			((TemplateBean) bean).setSystem(Boolean.parseBoolean(index.getProperty(id + "system")));
		}
	}

	private void setIndex(int id, String key, String value) {
		if (value == null || value.length() == 0) {
			index.remove(id + "." + key);
		} else {
			index.setProperty(id + "." + key, value);
		}
	}

	private void load(Properties properties, String name) throws IOException {
		File file = new File(folder, name);
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
	}

	/*
	 * Writes the properties sorted by key (the index by object id), without the date line of Properties.store.
	 */
	private void store(final Properties properties, String name) throws IOException {
		Properties sorted = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public Set<Map.Entry<Object, Object>> entrySet() {
				TreeMap<Object, Object> map = new TreeMap<Object, Object>(KEY_ORDER);
				map.putAll(properties);
				return new LinkedHashSet<Map.Entry<Object, Object>>(map.entrySet());
			}
		};
		StringWriter text = new StringWriter();
		sorted.store(text, name.equals(INDEX_FILE)
				? "What the exports do not carry: <id>.created, modified, deployed (ms), modifiedBy, owner, "
						+ "validate and deploy status (when not 1), system"
				: "User preferences and settings");
		String lines = text.toString();
		int date = lines.indexOf('\n') + 1;
		lines = lines.substring(0, date) + lines.substring(lines.indexOf('\n', date) + 1);
		Files.write(new File(folder, name).toPath(), lines.getBytes(StandardCharsets.ISO_8859_1));
	}

	/* Keys in the order of their object ids (a number before the first dot), then of the rest. */
	private static final Comparator<Object> KEY_ORDER = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			String k1 = o1.toString(), k2 = o2.toString();
			int i1 = getKeyId(k1), i2 = getKeyId(k2);
			return i1 != i2 ? i1 - i2 : k1.compareTo(k2);
		}
	};

	private static int getKeyId(String key) {
		try {
			return Integer.parseInt(key.substring(0, Math.max(key.indexOf('.'), 0)));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
