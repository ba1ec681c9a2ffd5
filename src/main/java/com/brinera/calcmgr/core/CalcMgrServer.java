package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.BeanChildrenIterator;
import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.BeanFilter;
import com.brinera.calcmgr.beans.BeanUtils;
import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.IDResolver;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.SummaryBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.PropertyUtil;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.DeployStatus;
import com.brinera.calcmgr.excp.NoAccessException;
import com.brinera.calcmgr.excp.ObjectExistsException;
import com.brinera.calcmgr.excp.ObjectInUseException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.excp.UnresolvedObjectException;
import com.brinera.calcmgr.interfaces.ComponentDesigner;
import com.brinera.calcmgr.interfaces.CoreBeanDesigner;
import com.brinera.calcmgr.interfaces.DeployInterface;
import com.brinera.calcmgr.interfaces.DeployViewDesigner;
import com.brinera.calcmgr.interfaces.DeployedViewDesigner;
import com.brinera.calcmgr.interfaces.FilterView;
import com.brinera.calcmgr.interfaces.FolderDesigner;
import com.brinera.calcmgr.interfaces.FunctionDesigner;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IComponentReference;
import com.brinera.calcmgr.interfaces.IFolderReference;
import com.brinera.calcmgr.interfaces.IFormulaComponentReference;
import com.brinera.calcmgr.interfaces.IPropertySettings;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRepositoryService;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleSetReference;
import com.brinera.calcmgr.interfaces.IScriptComponentReference;
import com.brinera.calcmgr.interfaces.IShortcutDesigner;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.ITemplateReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.RuleDesigner;
import com.brinera.calcmgr.interfaces.RuleSetDesigner;
import com.brinera.calcmgr.interfaces.TemplateDesigner;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.interfaces.XMLInterface;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlImportStatus;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The server that CalcMgrServerService and ConfigurationManager load by name: the repository of rules, rule sets,
 * variables, components, folders and templates (see Repository, a folder of XML export files named by the setting
 * REPOSITORY_DIR), its designers, the filtered views, XML import and the deployment view. initStartup is static and
 * all instances share the one repository it loads.
 *
 * There is no shortcut, function, deploy-view or deployed-view designer: their getters answer null (nothing in this
 * code calls them); the deployment view is kept through DeployInterface.
 */
public class CalcMgrServer
		implements IRepositoryService, FilterView, XMLInterface, DeployInterface, IPropertySettings {

	/** The setting that names the repository folder. */
	public static final String REPOSITORY_DIR = "REPOSITORY_DIR";

	private static final int[] RULE_TYPES = { RepoObjTypes.RULES };
	private static final int[] RULESET_TYPES = { RepoObjTypes.SEQUENCES };
	private static final int[] VARIABLE_TYPES = { RepoObjTypes.VARIABLES };
	private static final int[] COMPONENT_TYPES = { RepoObjTypes.SCRIPTCOMPONENTS, RepoObjTypes.FORMULACOMPONENTS };
	private static final int[] FOLDER_TYPES = { RepoObjTypes.FOLDERS };
	private static final int[] TEMPLATE_TYPES = { RepoObjTypes.TEMPLATES };

	/**
	 * The designers are static, so all server instances share them, as they share the repository.
	 */
	private static final BeanDesigner ruleDesigner = new BeanDesigner(RULE_TYPES);
	private static final BeanDesigner ruleSetDesigner = new BeanDesigner(RULESET_TYPES);
	private static final BeanDesigner variableDesigner = new BeanDesigner(VARIABLE_TYPES);
	private static final BeanDesigner componentDesigner = new BeanDesigner(COMPONENT_TYPES);
	private static final BeanDesigner folderDesigner = new BeanDesigner(FOLDER_TYPES);
	private static final BeanDesigner templateDesigner = new BeanDesigner(TEMPLATE_TYPES);

	private static Repository repository = null;

	public CalcMgrServer() {
	}

	/**
	 * Registers the reference classes with BeanFactory and loads the repository of the setting REPOSITORY_DIR
	 * (again, when called again: the objects saved survive).
	 */
	public static synchronized void initStartup() throws Exception {
		BeanFactory.addClassMapping(IRuleReference.class, RuleReference.class);
		BeanFactory.addClassMapping(IRuleSetReference.class, RuleSetReference.class);
		BeanFactory.addClassMapping(IFolderReference.class, FolderReference.class);
		BeanFactory.addClassMapping(IComponentReference.class, ComponentReference.class);
		BeanFactory.addClassMapping(IScriptComponentReference.class, ScriptComponentReference.class);
		BeanFactory.addClassMapping(IFormulaComponentReference.class, FormulaComponentReference.class);
		BeanFactory.addClassMapping(ITemplateReference.class, TemplateReference.class);
		BeanFactory.addClassMapping(ITemplateBeanReference.class, TemplateBean.class);
		BeanFactory.addClassMapping(TemplateReferenceBean.class, ServerTemplateReferenceBean.class);
		// A relative folder name, the default included, resolves against the process's working
		// directory. This method and getRepository both lock the class, so a startup and the lazy
		// load cannot overlap.
		repository = new Repository(new File(ConfigurationManager.getProperty(REPOSITORY_DIR, "repository")),
				new CalcMgrServer());
	}

	/**
	 * The repository, loaded on first use when the server was not started through ConfigurationManager.initServer.
	 */
	public static synchronized Repository getRepository() {
		// A failed load leaves repository null, so the next call tries again.
		if (repository == null) {
			try {
				initStartup();
			} catch (Exception e) {
				throw new IllegalStateException("Cannot load the repository: " + e.getMessage(), e);
			}
		}
		return repository;
	}

	// The reflective getters of CalcMgrServerService

	public RuleDesigner getRuleDesigner() {
		return ruleDesigner;
	}

	public RuleSetDesigner getRuleSetDesigner() {
		return ruleSetDesigner;
	}

	public VariableDesigner getVariableDesigner() {
		return variableDesigner;
	}

	public ComponentDesigner getComponentDesigner() {
		return componentDesigner;
	}

	public FolderDesigner getFolderDesigner() {
		return folderDesigner;
	}

	public TemplateDesigner getTemplateDesigner() {
		return templateDesigner;
	}

	public IPropertySettings getSettingsDesigner() {
		return this;
	}

	public IShortcutDesigner getShortcutDesigner() {
		return null;
	}

	public DeployViewDesigner getDeployDesigner() {
		return null;
	}

	public DeployedViewDesigner getDeployedDesigner() {
		return null;
	}

	public DeployViewDesigner getDeployViewDesigner() {
		return getDeployDesigner();
	}

	public DeployedViewDesigner getDeployedViewDesigner() {
		return getDeployedDesigner();
	}

	public FunctionDesigner getFunctionDesigner() {
		return null;
	}

	public CalcMgrServer getObjectResolver() {
		return this;
	}

	public IRepositoryService getRepostoryService() {
		return this;
	}

	public CoreBeanDesigner getBeanDesigner(int objectType) {
		return getDesigner(objectType);
	}

	/**
	 * Reference types map to the designer of their object type; an unknown type gives null.
	 */
	static BeanDesigner getDesigner(int objectType) {
		switch (objectType) {
		case RepoObjTypes.RULES:
		case RepoObjTypes.RULE_REFERENCE:
			return ruleDesigner;
		case RepoObjTypes.SEQUENCES:
		case RepoObjTypes.RULESET_REFERENCE:
			return ruleSetDesigner;
		case RepoObjTypes.VARIABLES:
			return variableDesigner;
		case RepoObjTypes.SCRIPTCOMPONENTS:
		case RepoObjTypes.FORMULACOMPONENTS:
			return componentDesigner;
		case RepoObjTypes.FOLDERS:
			return folderDesigner;
		case RepoObjTypes.TEMPLATES:
		case RepoObjTypes.TEMPLATE_REFERENCE:
			return templateDesigner;
		default:
			return null;
		}
	}

	// ObjectIDResolver: the object with the id, or null

	public CoreBean getRuleSet(int id) {
		return getBean(RepoObjTypes.SEQUENCES, id);
	}

	public CoreBean getRule(int id) {
		return getBean(RepoObjTypes.RULES, id);
	}

	public CoreBean getComponent(int id) {
		return getBean(RepoObjTypes.SCRIPTCOMPONENTS, id);
	}

	public CoreBean getTemplate(int id) {
		return getBean(RepoObjTypes.TEMPLATES, id);
	}

	public CoreBean getFolder(int id) {
		return getBean(RepoObjTypes.FOLDERS, id);
	}

	public CoreBean getVariable(int id) {
		return getBean(RepoObjTypes.VARIABLES, id);
	}

	public CoreBean getBean(int objectType, int id) {
		BeanDesigner designer = getDesigner(objectType);
		CoreBean bean = getRepository().get(id);
		// The id must belong to the designer's kind. getRule with a rule set's id answers null,
		// and getComponent also answers formula components because their designer covers both
		// component types.
		return designer != null && bean != null && designer.isType(bean.getObjectType()) ? bean : null;
	}

	// The repository operations the designers and views share

	/**
	 * The bean looked up (not a copy) of the object of one of the types with the name in the scope; a null
	 * application or a null or empty plan type (or calc type: a reference of an HFM rule has none) matches any,
	 * product 0 any product.
	 */
	static CoreBean find(int[] types, int productId, String application, String planType, String name) {
		for (CoreBean bean : getRepository().getBeans()) {
			if (isType(types, bean.getObjectType()) && bean.getName().equalsIgnoreCase(name)
					&& isInScope(bean, productId, application, Util.isEmpty(planType) ? null : planType)) {
				return bean;
			}
		}
		return null;
	}

	static boolean isInScope(CoreBean bean, int productId, String application, String planType) {
		// A product id of zero or less matches every product; names compare without case.
		return (productId <= 0 || bean.getProductID() == productId)
				&& (application == null || application.equalsIgnoreCase(bean.getLocation()))
				&& (planType == null || planType.equalsIgnoreCase(getPlanType(bean)));
	}

	/** The plan type, for HFM the calc type. */
	static String getPlanType(CoreBean bean) {
		// For HFM the calc type takes the place of the plan type in every scope test and listing.
		return bean.isHFM() ? Util.toString(bean.getCalcType()) : bean.getPlanType();
	}

	static boolean isType(int[] types, int type) {
		for (int t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the bean: checks its name and attributes as its product does, and that no other object of its type has
	 * its name in its scope (for a variable of an object, in that object); gives a new object the next id (a system
	 * template keeps its negative id), an owner
	 * and a creation time; marks a deployed object as modified; writes it.
	 */
	static CoreBean save(IUserContext userContext, IApplicationService appService, CoreBean bean) throws Exception {
		Product product = Product.getProduct(bean.getProductID());
		if (product != null) {
			// Without a known product only the name is checked, and the normalized name replaces
			// the given one.
			product.validateBeanAttributes(getApplication(userContext, appService, bean), bean);
		} else {
			bean.setName(BeanUtils.validateName(bean.getName(), bean.getObjectType()));
		}
		CoreBean same = findSame(bean);
		// An object that finds itself by its own id is an update, not a clash.
		if (same != null && same.getId() != bean.getId()) {
			throw new ObjectExistsException(bean.getObjectType(), bean.getName());
		}
		Repository repository = getRepository();
		// A system template keeps its negative id and is looked up by it; any other id of 0 or
		// less is new.
		boolean system = bean instanceof TemplateBean && ((TemplateBean) bean).isSystem() && bean.getId() < 0;
		CoreBean old = bean.getId() > 0 || system ? repository.get(bean.getId()) : null;
		long now = System.currentTimeMillis();
		if (old == null) {
			if (!userContext.hasCreateAccess(bean.getProductID(), bean.getLocation(), bean.getObjectType())) {
				NoAccessException.throwNoCreateAccessException(bean.getLocation());
			}
			// A positive id that the repository does not yet hold is kept, not replaced. importXML
			// hands out its ids from getNextId before saving, and those objects arrive here as
			// new. Only an id of 0 or less, outside system templates, draws the next id.
			if (bean.getId() <= 0 && !system) {
				bean.setId(repository.getNextId());
			}
			bean.setCreateDate(now);
			if (Util.isEmpty(bean.getOwner())) {
				bean.setOwner(userContext.getUserID());
			}
		} else {
			// The stored creation time always wins; the stored owner is used only when the bean
			// names none.
			bean.setCreateDate(old.getCreateTimestamp());
			if (Util.isEmpty(bean.getOwner())) {
				bean.setOwner(old.getOwner());
			}
			// A deployed object that is saved again is flagged as modified.
			if (old.isDeployed()) {
				bean.setDeployedStatus(DeployStatus.MODIFIED.value);
			}
		}
		bean.setLastModified(now);
		bean.setModifiedBy(userContext.getUserID());
		repository.save(userContext, bean);
		return bean;
	}

	private static IApplication getApplication(IUserContext userContext, IApplicationService appService, CoreBean bean) {
		if (appService == null && userContext instanceof IApplicationService) {
			appService = (IApplicationService) userContext;
		}
		// No application service or no application name gives null, and so does any failure of the
		// lookup. Validation then runs without the application.
		if (appService == null || Util.isEmpty(bean.getLocation())) {
			return null;
		}
		try {
			return appService.getApplication(bean.getProductID(), bean.getLocation());
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * The other object of the bean's type with its name in its scope: the same product, application, plan type
	 * and, for a variable of a rule, rule set or component, the same parent.
	 */
	private static CoreBean findSame(CoreBean bean) {
		for (CoreBean other : getRepository().getBeans()) {
			if (other.getObjectType() == bean.getObjectType() && other.getName().equalsIgnoreCase(bean.getName())
					&& isInScope(other, bean.getProductID(), bean.getLocation(), getPlanType(bean))) {
				// Variables clash only within the same parent, so two rules may each own a
				// variable with one name.
				if (!(bean instanceof VariableBean) || ((VariableBean) other).isObjectVariable(
						((VariableBean) bean).getParentId(), ((VariableBean) bean).getParentType())) {
					return other;
				}
			}
		}
		return null;
	}

	/**
	 * Deletes the object with its own variables and its place in the deployment view. Unless forced, the user
	 * needs delete access and no other object may use it.
	 */
	static void delete(IUserContext userContext, CoreBean bean, boolean force) throws Exception {
		if (!force) {
			if (!userContext.hasDeleteAccess(bean.getProductID(), bean.getLocation(), bean.getOwner(),
					bean.getObjectType())) {
				NoAccessException.throwNoDeleteAccessException(bean.getLocation());
			}
			// Only the first user is named in the message.
			List<CoreBean> users = findUsages(bean);
			if (!users.isEmpty()) {
				throw new ObjectInUseException(bean.getName(), RepoObjTypes.getLocalizedName(bean.getObjectType()),
						users.get(0).getName());
			}
		}
		Repository repository = getRepository();
		// The object's own variables are deleted before the object itself.
		for (CoreBean other : repository.getBeans()) {
			if (other instanceof VariableBean
					&& ((VariableBean) other).isObjectVariable(bean.getId(), bean.getObjectType())) {
				repository.delete(other.getId());
			}
		}
		List<DeployObjectBean> deployObjects = repository.getDeployObjects();
		// Every deploy entry with the object's id is removed, whatever its type or view. The loop
		// walks a second read of the view while entries are removed from the first.
		for (DeployObjectBean deployObject : repository.getDeployObjects()) {
			if (deployObject.getObjectID() == bean.getId()) {
				deployObjects.remove(deployObject);
			}
		}
		// The view is written back only when something was removed.
		if (deployObjects.size() != repository.getDeployObjects().size()) {
			repository.setDeployObjects(deployObjects);
		}
		repository.delete(bean.getId());
	}

	/**
	 * The objects (looked-up beans) that refer to the bean: rule sets to their rules and rule sets, rules and
	 * templates to their shared components and templates, folders to their contents.
	 */
	static List<CoreBean> findUsages(final CoreBean bean) throws Exception {
		List<CoreBean> users = new ArrayList<CoreBean>();
		for (CoreBean other : getRepository().getBeans()) {
			// An object never counts as its own user, and variables are not searched.
			if (other.getId() == bean.getId() || other instanceof VariableBean) {
				continue;
			}
			// This is a one-element array so the anonymous iterator can set the flag; the iterator
			// stops at the first match.
			final boolean[] found = { false };
			BeanChildrenIterator it = new BeanChildrenIterator(InternalUserContext.getContext()) {
				protected int compareReferenceTo(IReference reference) {
					// A reference matches by id and by kind, so a rule reference carrying a rule
					// set's id does not count.
					found[0] = reference.getId() == bean.getId()
							&& isSameKind(reference.getObjectType(), bean.getObjectType());
					return found[0] ? STOP_ITERATOR : CONTINUE_ITERATOR;
				}

				protected int compareBeanTo(CoreBean child) {
					if (child instanceof TemplateReferenceBean) {
						found[0] = bean instanceof TemplateBean
								&& ((TemplateReferenceBean) child).getTemplateId() == bean.getId();
					} else {
						// An embedded component with the same id counts as a use of the shared
						// component.
						found[0] = child instanceof ComponentBean && child.getId() == bean.getId();
					}
					return found[0] ? STOP_ITERATOR : CONTINUE_ITERATOR;
				}
			};
			try {
				it.setAllChildren(true);
				it.iterate(other);
			} finally {
				// The iterator is released even when iterating fails.
				it.release();
			}
			if (found[0]) {
				users.add(other);
			}
		}
		return users;
	}

	/*
	 * Types that name the same kind of object: a reference type and its object type, the two shared components
	 * (references of an unknown kind of component have none).
	 */
	private static boolean isSameKind(int type1, int type2) {
		BeanDesigner designer = getDesigner(type1);
		// A type with no designer, such as a reference to a component of unknown kind, matches
		// either component type.
		return designer == null ? RepoObjTypes.isComponent(type2) : designer == getDesigner(type2);
	}

	// IRepositoryService and FilterView

	public List<CoreBean> getBeans(IUserContext userContext, BeanFilter filter, List<CoreBean> list) {
		if (list == null) {
			list = new ArrayList<CoreBean>();
		}
		int[] types = filter != null ? filter.getTypes() : null;
		int[] ids = filter != null ? filter.getIDs() : null;
		for (CoreBean bean : getRepository().getBeans()) {
			// An empty type or id list matches all; the id list reuses isType as plain membership.
			if ((Util.isEmpty(types) || isType(types, bean.getObjectType()))
					&& (Util.isEmpty(ids) || isType(ids, bean.getId()))
					&& (filter == null || filter.compareTo(bean) == 0)) {
				list.add(getRepository().get(bean.getId()));
			}
		}
		return list;
	}

	public List<Object> getChildren(IUserContext userContext, BeanFilter filter, List<Object> list) throws Exception {
		if (list == null) {
			list = new ArrayList<Object>();
		}
		// With a parent id, only the parent's references are listed, not its embedded beans. A
		// missing parent is an error, not an empty list.
		if (filter != null && filter.getParentId() > 0) {
			CoreBean parent = getRepository().get(filter.getParentId());
			if (parent == null) {
				throw new ObjectNotExistsException(filter.getParentType(), filter.getParentId());
			}
			for (Object child : parent.getChildren()) {
				if (child instanceof IReference) {
					list.add(child);
				}
			}
		} else {
			for (CoreBean bean : getBeans(userContext, filter, null)) {
				IReference reference = BeanFactory.createReference(bean);
				// Beans for which BeanFactory makes no reference are left out.
				if (reference != null) {
					list.add(reference);
				}
			}
		}
		return list;
	}

	public CoreBean[] getCoreInfo(IUserContext userContext, ViewFilter filter) {
		List<CoreBean> list = getBeans(userContext, getBeanFilter(userContext, filter), null);
		return list.toArray(new CoreBean[list.size()]);
	}

	/**
	 * The references of the objects of the view, or with a container object in the filter, of its children.
	 */
	public Object[] getChildren(IUserContext userContext, ViewFilter filter) throws Exception {
		return getChildren(userContext, getBeanFilter(userContext, filter), null).toArray();
	}

	private static BeanFilter getBeanFilter(IUserContext userContext, ViewFilter filter) {
		// The filter must not be null, because its properties are read first.
		BeanFilter beanFilter = new BeanFilter(userContext, filter, filter.getProperties());
		beanFilter.setParentType(filter.getContainerObjType());
		return beanFilter;
	}

	public boolean deleteObject(IUserContext userContext, int objectType, int objectId) throws Exception {
		CoreBean bean = getBean(objectType, objectId);
		if (bean == null) {
			throw new ObjectNotExistsException(objectType, objectId);
		}
		delete(userContext, bean, false);
		return true;
	}

	/**
	 * Deletes the objects (types[i], ids[i]) as CalcMgrServerService passes them; the other arrays are not needed.
	 *
	 * @return the messages of the objects that could not be deleted
	 */
	public String[] deleteObjects(IUserContext userContext, int[] types, int[] ids, int[] parentIds,
			String[] applications, String[] planTypes) {
		List<String> messages = new ArrayList<String>();
		// The loop runs over ids.length, so types needs at least as many entries. A failure is
		// kept as a message and the remaining objects are still tried.
		for (int i = 0; i < ids.length; i++) {
			try {
				deleteObject(userContext, types[i], ids[i]);
			} catch (Exception e) {
				messages.add(e.getMessage());
			}
		}
		return messages.toArray(new String[messages.size()]);
	}

	/**
	 * Saves a copy of the object (type, id) under a new name, with a new description, application and plan type
	 * when given (the order of CalcMgrServerService). A rule's own variables are copied to the new rule.
	 */
	public CoreBean saveAs(IUserContext userContext, int objectType, int objectId, String newName,
			String newDescription, String application, String planType, IApplicationService appService)
			throws Exception {
		BeanDesigner designer = getDesigner(objectType);
		if (designer == null) {
			throw new ObjectNotExistsException(objectType, objectId);
		}
		CoreBean bean = designer.getBeanForBrowsing(userContext, objectId);
		// Variables are collected before setupForSaveAs and save, while bean still holds the
		// original id by which its variables name their parent.
		List<VariableBean> variables = new ArrayList<VariableBean>();
		for (CoreBean other : getRepository().getBeans()) {
			if (other instanceof VariableBean
					&& ((VariableBean) other).isObjectVariable(bean.getId(), bean.getObjectType())) {
				variables.add((VariableBean) getRepository().get(other.getId()));
			}
		}
		bean.setupForSaveAs();
		bean.setName(newName);
		if (newDescription != null) {
			bean.setDescription(newDescription);
		}
		if (application != null) {
			bean.setLocation(application);
		}
		if (planType != null) {
			bean.setPlanType(planType);
		}
		save(userContext, appService, bean);
		if (bean instanceof RuleBean && !variables.isEmpty()) {
			if (appService == null && userContext instanceof IApplicationService) {
				appService = (IApplicationService) userContext;
			}
			RuleBean rule = (RuleBean) bean;
			// The rule is saved a second time only when its variable usages were changed.
			if (BeanUtils.updateVariableUsagesForSaveAs(userContext, appService, rule, variableDesigner, null,
					variables.toArray(new VariableBean[variables.size()]), rule.getVariableUsages())) {
				save(userContext, appService, rule);
			}
		}
		return bean;
	}

	public ViewFilter getDefaultFilter(IUserContext userContext, String filterType) throws Exception {
		Properties properties = getRepository().getPreferences(getFilterKey(userContext, filterType));
		// With no stored property there is no default filter, so the answer is null, not an empty
		// filter.
		return properties.isEmpty() ? null : ViewFilter.setFilterProperties(properties);
	}

	public void setDefaultFilter(IUserContext userContext, String filterType, ViewFilter filter) {
		String key = getFilterKey(userContext, filterType);
		try {
			// Old properties are removed first so that a property dropped from the filter does not
			// survive. For example, user admin, type rules and property app give the key
			// filter.admin.rules.app.
			getRepository().removePreferences(key);
			Properties properties = filter.getFilterProperties();
			for (String name : properties.stringPropertyNames()) {
				getRepository().setPreference(key + name, properties.getProperty(name));
			}
		} catch (Exception e) {
			// These methods declare no checked exception, so failures are rethrown unchecked with
			// the cause kept.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static String getFilterKey(IUserContext userContext, String filterType) {
		return "filter." + userContext.getUserID() + "." + filterType + ".";
	}

	/** The applications of the product's objects. */
	public String[] getApplications(int productId) {
		// Names are sorted and merged without case: Plan1 and PLAN1 give one entry, holding the
		// spelling seen last.
		Map<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (CoreBean bean : getRepository().getBeans()) {
			if (bean.getProductID() == productId && !Util.isEmpty(bean.getLocation())) {
				names.put(bean.getLocation(), bean.getLocation());
			}
		}
		return names.values().toArray(new String[names.size()]);
	}

	/** The plan types (for HFM the calc types) of the objects of the product's application. */
	public String[] getPlanTypes(int productId, String application) {
		Map<String, String> names = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (CoreBean bean : getRepository().getBeans()) {
			if (isInScope(bean, productId, application, null) && !Util.isEmpty(getPlanType(bean))) {
				names.put(getPlanType(bean), getPlanType(bean));
			}
		}
		return names.values().toArray(new String[names.size()]);
	}

	/** The number of rule sets and rules of each plan type (calc type) of the application. */
	public SummaryBean[] getSummary(IUserContext userContext, int productId, String application) throws Exception {
		Map<String, SummaryBean> summaries = new TreeMap<String, SummaryBean>(String.CASE_INSENSITIVE_ORDER);
		for (CoreBean bean : getRepository().getBeans()) {
			if ((bean.isRule() || bean.isRuleSet()) && isInScope(bean, productId, application, null)) {
				// Plan types are grouped without case, as in getPlanTypes.
				SummaryBean summary = summaries.get(getPlanType(bean));
				if (summary == null) {
					summary = new SummaryBean(getPlanType(bean));
					summaries.put(getPlanType(bean), summary);
				}
				if (bean.isRule()) {
					summary.incrementRuleCount();
				} else {
					summary.incrementRuleSetsCount();
				}
			}
		}
		return summaries.values().toArray(new SummaryBean[summaries.size()]);
	}

	/** Deletes every object of the product's application and its deployment view. */
	public void deleteApplicationObjects(IUserContext userContext, int productId, String application)
			throws Exception {
		if (!userContext.hasAdminAccess(productId, application)) {
			NoAccessException.throwNoDeleteAccessException(application);
		}
		for (CoreBean bean : getRepository().getBeans()) {
			// An earlier delete in this loop may already have removed the object, since a variable
			// goes with its parent. Only objects still in the repository are deleted; force skips
			// the access and usage checks, and the admin check above stands for them.
			if (isInScope(bean, productId, application, null) && getRepository().get(bean.getId()) != null) {
				delete(userContext, bean, true);
			}
		}
		removeDeployObjects(userContext, productId, application);
	}

	/** Marks a changed object as modified when it was deployed. */
	public void objectModified(IUserContext userContext, Map<CoreBean, CoreBean> modifiedObjects, CoreBean bean) {
		if (bean != null && bean.isDeployed()) {
			setStatus(bean.getId(), "deploy", "4");
		}
	}

	private static void setStatus(int id, String key, String value) {
		try {
			getRepository().setStatus(id, key, value);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	// User preferences (keyed as CalcMgrServerService passes them: user id and key) and settings

	public String getUserPreference(IUserContext userContext, String userId, String key) throws Exception {
		return getRepository().getPreference("pref." + userId + "." + key);
	}

	public void setUserPreference(IUserContext userContext, String userId, String key, String value) {
		try {
			getRepository().setPreference("pref." + userId + "." + key, value);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void deleteUserPreference(IUserContext userContext, String userId, String key) {
		setUserPreference(userContext, userId, key, null);
	}

	/** Deletes all preferences of the user. */
	public void deleteUserPreference(IUserContext userContext, String userId) {
		try {
			// The trailing dot keeps the preferences of user ad apart from those of user adm.
			getRepository().removePreferences("pref." + userId + ".");
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static String getSettingsKey(IUserContext userContext, String category, String key) {
		// For example, user admin, category view and key columns give setting.admin.view.columns.
		return "setting." + userContext.getUserID() + "." + Util.toString(category) + "." + key;
	}

	public Properties getUserSettings(IUserContext userContext, String category, String key) throws Exception {
		// This reads only the keys below the setting, after the dot, not the single value stored
		// under the key itself.
		return getRepository().getPreferences(getSettingsKey(userContext, category, key) + ".");
	}

	public String getUserSettingsValue(IUserContext userContext, String category, String key) throws Exception {
		return getRepository().getPreference(getSettingsKey(userContext, category, key));
	}

	public boolean getBooleanUserSettingsValue(IUserContext userContext, String category, String key,
			boolean defaultValue) throws Exception {
		return PropertyUtil.getBooleanProperty(getUserSettingsValue(userContext, category, key), defaultValue);
	}

	public void setUserSettings(IUserContext userContext, String category, String key, Properties settings)
			throws Exception {
		String prefix = getSettingsKey(userContext, category, key) + ".";
		// Old entries are removed first, so the stored settings are exactly the given ones.
		getRepository().removePreferences(prefix);
		for (String name : settings.stringPropertyNames()) {
			getRepository().setPreference(prefix + name, settings.getProperty(name));
		}
	}

	public void setUserSettings(IUserContext userContext, String category, String key, String value)
			throws Exception {
		getRepository().setPreference(getSettingsKey(userContext, category, key), value);
	}

	// XML import

	/**
	 * Imports the objects read from an XML export (XmlImport.getAllObjectsArray) into the repository. An object
	 * whose name exists in its scope is replaced (OVER_WRITE_EXISTING, keeping its id), left as it is
	 * (SKIP_EXISTING) or reported as an error (ERROR_EXISTING); other objects get new ids, and the references
	 * between the imported objects, to their variables and to the objects of the repository follow.
	 */
	public XmlImportStatus importXML(IUserContext userContext, IApplicationService appService, Object[] sources,
			int mode, IStatusMonitor statusMonitor) throws Exception {
		XmlImportStatus status = new XmlImportStatus();
		List<CoreBean> beans = new ArrayList<CoreBean>();
		// Variables come after every other object, because a variable resolves its parent through
		// ids, which must already hold the parent's new id.
		for (Object source : sources) {
			if (source instanceof CoreBean && !(source instanceof VariableBean)) {
				beans.add((CoreBean) source);
			}
		}
		for (Object source : sources) {
			if (source instanceof VariableBean) {
				beans.add((CoreBean) source);
			}
		}
		ImportIDs ids = new ImportIDs(userContext);
		// The next id is taken once and counted up here, so new ids run on from it. For example,
		// with next id 40 and three new objects, they get 40, 41 and 42.
		int nextId = getRepository().getNextId();
		List<CoreBean> imported = new ArrayList<CoreBean>();
		for (CoreBean bean : beans) {
			int oldId = bean.getId();
			if (bean instanceof VariableBean) {
				try {
					// A variable whose references cannot be resolved is reported and left out, and
					// gets no id.
					bean.resolveChildReferences(ids);
				} catch (Exception e) {
					status.addErrorMessage(e.getMessage());
					continue;
				}
			}
			CoreBean existing = findSame(bean);
			int newId = existing != null ? existing.getId() : nextId++;
			ids.put(bean.getObjectType(), oldId, newId);
			// The id is mapped even when the object is skipped or reported, so references from the
			// other imported objects land on the existing object. With OVER_WRITE_EXISTING,
			// reusing its id makes save treat the import as an update.
			if (existing != null && mode != OVER_WRITE_EXISTING) {
				String message = new ObjectExistsException(bean.getObjectType(), bean.getName()).getMessage();
				status.addObjectStatus(message, bean.getObjectType(), bean.getName());
				if (mode == ERROR_EXISTING) {
					status.addErrorMessage(message);
				}
				continue;
			}
			bean.setId(newId);
			ids.add(bean);
			imported.add(bean);
		}
		// References are resolved only after every imported object has its id, so an object may
		// refer to one that comes later in the export. An exception here ends the import before
		// any object is saved.
		for (CoreBean bean : imported) {
			ids.resolveReferences(bean);
		}
		List<Object> saved = new ArrayList<Object>();
		for (CoreBean bean : imported) {
			try {
				save(userContext, appService, bean);
				saved.add(bean);
				status.addObjectStatus(CalcManagerStrings.getString(CalcManagerStrings.SUCCESS), bean.getObjectType(),
						bean.getName());
			} catch (Exception e) {
				// A failed save is reported and the remaining objects are still saved; only the
				// saved objects are listed.
				status.addErrorMessage(e.getMessage());
			}
		}
		status.setImportedObjects(saved);
		return status;
	}

	/*
	 * The new ids of the imported objects, by kind of object (the ids of an export are unique in each kind).
	 * References to objects that are not imported are looked up in the repository by name.
	 */
	private static class ImportIDs implements IDResolver {
		private final IUserContext userContext;
		private final Map<String, Integer> ids = new HashMap<String, Integer>();
		private final Map<Integer, CoreBean> beans = new HashMap<Integer, CoreBean>();

		ImportIDs(IUserContext userContext) {
			this.userContext = userContext;
		}

		private static String getKey(int type, int id) {
			BeanDesigner designer = getDesigner(type);
			// The key uses the first type of the kind's designer. A rule and a rule reference with
			// one export id therefore share an entry, and so do a formula and a script component:
			// id 12 of either gives the key of SCRIPTCOMPONENTS with 12.
			return (designer != null ? designer.getTypes()[0] : type) + ":" + id;
		}

		void put(int type, int oldId, int newId) {
			ids.put(getKey(type, oldId), newId);
		}

		void add(CoreBean bean) {
			beans.put(bean.getId(), bean);
		}

		public int getNewID(int oldId, int type) throws Exception {
			Integer id = ids.get(getKey(type, oldId));
			if (id == null) {
				throw new UnresolvedObjectException(CalcManagerStrings.COULDNOT_LOCATEID, oldId);
			}
			return id;
		}

		/** The id of the imported or repository object of the kind with the name in the scope, or -1. */
		public int getNewID(int productId, String application, String planType, String name, int type)
				throws Exception {
			BeanDesigner designer = getDesigner(type);
			int[] types = designer != null ? designer.getTypes() : new int[] { type };
			// Imported objects are searched before the repository, so a name imported in this run
			// wins.
			for (CoreBean bean : beans.values()) {
				if (isType(types, bean.getObjectType()) && bean.getName().equalsIgnoreCase(name)
						&& isInScope(bean, productId, application, planType)) {
					return bean.getId();
				}
			}
			CoreBean bean = find(types, productId, application, planType, name);
			return bean != null ? bean.getId() : -1;
		}

		public String getNewName(int newId, int type) throws Exception {
			// A new id is looked for among the imported objects first, then in the repository.
			CoreBean bean = beans.get(newId);
			if (bean == null) {
				bean = getRepository().get(newId);
			}
			return bean != null ? bean.getUpperName() : null;
		}

		/** The id of the imported or repository variable with the name nearest to the rule's scope, or -1. */
		public int getNewVariableID(int productId, String application, String planType, String ruleName,
				String name) throws Exception {
			// Without a rule name there is no rule scope, so -1 is used.
			int ruleId = Util.isEmpty(ruleName) ? -1
					: getNewID(productId, application, planType, ruleName, RepoObjTypes.RULES);
			List<CoreBean> variables = new ArrayList<CoreBean>(beans.values());
			variables.addAll(getRepository().getBeans());
			VariableBean variable = BeanDesigner.getVariableInScope(variables, productId, application, planType,
					ruleId, RepoObjTypes.RULES, name);
			return variable != null ? variable.getId() : -1;
		}

		/*
		 * What IDNormalizer does for an export, with these ids: the references of rules and templates (and their
		 * templates), of the other objects, and the variable usages of rules and rule sets.
		 */
		void resolveReferences(final CoreBean bean) throws Exception {
			if (bean instanceof RuleBean || bean instanceof TemplateBean) {
				BeanChildrenIterator it = new BeanChildrenIterator(userContext) {
					protected int compareReferenceTo(IReference reference) throws Exception {
						resolveReference(bean, reference);
						return CONTINUE_ITERATOR;
					}

					protected int compareBeanTo(CoreBean child) throws Exception {
						if (child instanceof TemplateReferenceBean) {
							TemplateReferenceBean template = (TemplateReferenceBean) child;
							// Only a template reference with an id is remapped. When the export's
							// id is not among the imported ones, the template is looked up by name
							// in the rule's product and application, with any plan type. If none
							// is found, the id stays as exported.
							if (template.getTemplateId() > 0) {
								try {
									template.setTemplateId(getNewID(template.getTemplateId(), RepoObjTypes.TEMPLATES));
								} catch (UnresolvedObjectException e) {
									int id = getNewID(bean.getProductID(), bean.getLocation(), null, template.getName(),
											RepoObjTypes.TEMPLATES);
									if (id > 0) {
										template.setTemplateId(id);
									}
								}
							}
						}
						return CONTINUE_ITERATOR;
					}
				};
				try {
					it.setAllChildren(true);
					it.iterate(bean);
				} finally {
					it.release();
				}
			} else if (!(bean instanceof FormulaComponentBean) && !(bean instanceof ScriptComponentBean)
					&& !(bean instanceof VariableBean)) {
				for (Object child : bean.getChildren()) {
					if (child instanceof IReference) {
						resolveReference(bean, (IReference) child);
					}
				}
			}
			if (bean instanceof RuleBean) {
				((RuleBean) bean).resolveVariableUsages(userContext, this);
			}
			if (bean instanceof SequenceBean) {
				((SequenceBean) bean).resolveVariableUsages(userContext, this);
			}
		}

		private void resolveReference(CoreBean parent, IReference reference) throws Exception {
			try {
				reference.setID(getNewID(reference.getId(), reference.getObjectType()));
			} catch (UnresolvedObjectException e) {
				// An unresolved reference is looked up by name, in its own application or else the
				// parent's. With no match, its id stays as exported.
				String application = Util.isEmpty(reference.getApplication()) ? parent.getLocation()
						: reference.getApplication();
				int id = getNewID(parent.getProductID(), application, null, reference.getName(),
						reference.getObjectType());
				if (id > 0) {
					reference.setID(id);
				}
			}
		}
	}

	// The deployment view: deploy objects by product and application (and plan type or calc type)

	private static boolean isInView(DeployObjectBean deployObject, int productId, String application,
			String planType) {
		String objectPlanType = Product.isHFM(deployObject.getProductId()) ? deployObject.getCalcType()
				: deployObject.getPlanType();
		return (productId <= 0 || deployObject.getProductId() == productId)
				&& (application == null || application.equalsIgnoreCase(deployObject.getApplicationName()))
				&& (Util.isEmpty(planType) || planType.equalsIgnoreCase(objectPlanType));
	}

	private static boolean isSameDeployObject(DeployObjectBean o1, DeployObjectBean o2) {
		// The entries match on object id and type, and o1 must lie in o2's view; an o2 with an
		// empty plan type matches o1 of any plan type.
		return o1.getObjectID() == o2.getObjectID() && o1.getObjectType() == o2.getObjectType()
				&& isInView(o1, o2.getProductId(), o2.getApplicationName(),
						Product.isHFM(o2.getProductId()) ? o2.getCalcType() : o2.getPlanType());
	}

	/** The references of the objects in the deployment view of the application (and plan type). */
	public IReference[] getDeployObjectReferences(IUserContext userContext, int productId, String application,
			String planType) throws Exception {
		List<IReference> references = new ArrayList<IReference>();
		// Deploy entries whose object is gone give no reference.
		for (DeployObjectBean deployObject : getDeployObjects(userContext, productId, application, 0, planType)) {
			CoreBean bean = getRepository().get(deployObject.getObjectID());
			IReference reference = bean != null ? BeanFactory.createReference(bean) : null;
			if (reference != null) {
				references.add(reference);
			}
		}
		return references.toArray(new IReference[references.size()]);
	}

	public IReference[] getDeployObjects(IUserContext userContext, int productId, String application,
			String planType) throws Exception {
		return getDeployObjectReferences(userContext, productId, application, planType);
	}

	public void addDeployObject(IUserContext userContext, DeployObjectBean[] objects) throws Exception {
		List<DeployObjectBean> list = getRepository().getDeployObjects();
		for (DeployObjectBean object : objects) {
			// Every object must exist; a missing one throws before the view is written, so none of
			// this call's objects is added.
			if (getRepository().get(object.getObjectID()) == null) {
				throw new ObjectNotExistsException(object.getObjectType(), object.getObjectID());
			}
			boolean found = false;
			for (DeployObjectBean other : list) {
				// Duplicates are skipped, including those added earlier in the same call.
				found |= isSameDeployObject(other, object);
			}
			if (!found) {
				list.add(object);
			}
		}
		getRepository().setDeployObjects(list);
	}

	public void removeDeployObject(IUserContext userContext, DeployObjectBean deployObject) throws Exception {
		removeDeployObjects(userContext, new DeployObjectBean[] { deployObject });
	}

	public void removeDeployObjects(IUserContext userContext, DeployObjectBean[] objects) throws Exception {
		List<DeployObjectBean> list = getRepository().getDeployObjects();
		for (DeployObjectBean other : getRepository().getDeployObjects()) {
			for (DeployObjectBean object : objects) {
				if (isSameDeployObject(other, object)) {
					list.remove(other);
				}
			}
		}
		getRepository().setDeployObjects(list);
	}

	/** Removes the deployment view of the product's application (the arguments CalcMgrServerService passes). */
	public void removeDeployObjects(IUserContext userContext, int productId, String application) throws Exception {
		List<DeployObjectBean> list = getRepository().getDeployObjects();
		for (DeployObjectBean other : getRepository().getDeployObjects()) {
			// A null plan type covers every plan type of the application.
			if (isInView(other, productId, application, null)) {
				list.remove(other);
			}
		}
		getRepository().setDeployObjects(list);
	}

	/** The deployment view of the application (and plan type), as CalcMgrServerService passes its arguments. */
	public DeployObjectBean[] getDeployObjects(IUserContext userContext, int productId, String application,
			int applicationId, String planType) throws Exception {
		List<DeployObjectBean> list = new ArrayList<DeployObjectBean>();
		for (DeployObjectBean deployObject : getRepository().getDeployObjects()) {
			if (isInView(deployObject, productId, application, planType)) {
				list.add(deployObject);
			}
		}
		return list.toArray(new DeployObjectBean[list.size()]);
	}

	public DeployObjectBean[] getDeployObjectsInView(IUserContext userContext, int productId, int applicationId,
			String application, String planType) throws Exception {
		return getDeployObjects(userContext, productId, application, applicationId, planType);
	}

	/** The objects of the deployment view that are deployed, with the time of their last deployment. */
	public DeployObjectBean[] getDeployedObjectsInView(IUserContext userContext, int productId, int applicationId,
			String application, String planType) throws Exception {
		List<DeployObjectBean> list = new ArrayList<DeployObjectBean>();
		for (DeployObjectBean deployObject : getDeployObjects(userContext, productId, application, applicationId,
				planType)) {
			CoreBean bean = getRepository().get(deployObject.getObjectID());
			if (bean != null && bean.isDeployed()) {
				String time = getRepository().getStatus(bean.getId(), "deployed");
				// setDeployStatus stores the time as milliseconds; an object with no recorded time
				// gets none.
				deployObject.setDeployTime(time != null ? new Timestamp(Long.parseLong(time)) : null);
				list.add(deployObject);
			}
		}
		return list.toArray(new DeployObjectBean[list.size()]);
	}

	/**
	 * Marks the deployed items (deploy objects, references or beans) deployed, or not deployed.
	 */
	public void setDeployStatus(IUserContext userContext, IApplicationService appService, int productId,
			String application, int applicationId, Object[] items, boolean deployed) throws Exception {
		// All items of one call share one time.
		String now = String.valueOf(System.currentTimeMillis());
		for (Object item : items) {
			int id = item instanceof DeployObjectBean ? ((DeployObjectBean) item).getObjectID()
					: item instanceof IReference ? ((IReference) item).getId()
					: item instanceof CoreBean ? ((CoreBean) item).getId() : -1;
			// Only items whose object is in the repository are marked.
			if (getRepository().get(id) != null) {
				getRepository().setStatus(id, "deploy", deployed ? "2" : "1");
				// Undeploying keeps the last deployment time.
				if (deployed) {
					getRepository().setStatus(id, "deployed", now);
				}
			}
		}
	}

	/**
	 * Marks the object valid or invalid (the arguments in the order of CalcMgrServerService: product, application,
	 * plan type, object id, object type, valid).
	 */
	public void setVaidateStatus(IUserContext userContext, int productId, String application, String planType,
			int objectId, int objectType, boolean valid) throws Exception {
		// The object must exist and be of the given kind.
		if (getBean(objectType, objectId) == null) {
			throw new ObjectNotExistsException(objectType, objectId);
		}
		getRepository().setStatus(objectId, "validate", valid ? "2" : "4");
	}

	/** The file repository has no HFM variables table to initialize. */
	public void initializeHFMVariables(IUserContext userContext, IApplicationService appService, String outputPath)
			throws Exception {
	}

	/** The file repository keeps nothing per reference application to initialize. */
	public void initializeReferenceApp(IUserContext userContext, IApplicationService appService,
			IApplication application, IDatabase database) throws Exception {
	}

	/**
	 * The bean of a reference, through the designer of its type (a reference without id by its name), with the key
	 * of the reference's tile on a rule map (RuleMapBuilder), which the debugger reports.
	 */
	static CoreBean getBean(IUserContext userContext, IReference reference) {
		// A component reference goes to the component designer whatever its object type. An id of
		// 0 or less means a lookup by name, with an empty application or plan type passed as null.
		CoreBeanDesigner designer = reference instanceof IComponentReference
				? CalcMgrServerService.getComponentDesigner()
				: CalcMgrServerService.getDesigner(reference.getObjectType());
		CoreBean bean = reference.getId() > 0 ? designer.getBeanForBrowsing(userContext, reference.getId())
				: designer.getBeanForBrowsing(userContext, reference.getName(), reference.getProductType(),
						Util.isEmpty(reference.getApplication()) ? null : reference.getApplication(),
						Util.isEmpty(reference.getPlanType()) ? null : reference.getPlanType());
		String tileKey = reference.getProperty(CalcMgrConstants.TILE_KEY);
		// Only a reference that carries a tile key sets the bean's property.
		if (tileKey != null) {
			bean.setProperty(CalcMgrConstants.TILE_KEY, tileKey);
		}
		return bean;
	}
}
