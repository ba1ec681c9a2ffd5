package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateHelper;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.cdf.DebugFunctions;
import com.brinera.calcmgr.excp.NotEditableException;
import com.brinera.calcmgr.excp.ObjectExistsException;
import com.brinera.calcmgr.excp.ObjectInUseException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.expressions.Slice;
import com.brinera.calcmgr.interfaces.ComponentDesigner;
import com.brinera.calcmgr.interfaces.FolderDesigner;
import com.brinera.calcmgr.interfaces.Hierarchy;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.RuleDesigner;
import com.brinera.calcmgr.interfaces.RuleSetDesigner;
import com.brinera.calcmgr.interfaces.TemplateDesigner;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.MetadataService;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The designer of one kind of repository object, over the repository of CalcMgrServer: CalcMgrServer has one for
 * rules, rule sets, variables, components (script and formula), folders and templates. It answers every designer
 * interface; the methods of another kind of object than its own are not asked of it.
 *
 * The beans handed out are fresh copies read from the repository; a name is looked up without regard to case in the
 * scope given (product, application, plan type or calc type; a null application or plan type matches any). An
 * object that does not exist gives the code's ObjectNotExistsException.
 */
public class BeanDesigner
		implements RuleDesigner, RuleSetDesigner, TemplateDesigner, VariableDesigner, ComponentDesigner, FolderDesigner {

	/** The key of the index that names the user holding the edit lock of an object. */
	private static final String LOCKED_BY = "lockedBy";

	private final int[] types;

	BeanDesigner(int[] types) {
		this.types = types;
	}

	/** The object types of this designer. */
	public int[] getTypes() {
		return types;
	}

	boolean isType(int type) {
		return CalcMgrServer.isType(types, type);
	}

	private CoreBean getBean(int id) {
		CoreBean bean = CalcMgrServer.getRepository().get(id);
		if (bean == null || !isType(bean.getObjectType())) {
			throw new ObjectNotExistsException(types[0], id);
		}
		return bean;
	}

	private CoreBean getBean(String name, int productId, String application, String planType) {
		CoreBean bean = CalcMgrServer.find(types, productId, application, planType, name);
		if (bean == null) {
			throw new ObjectNotExistsException(types[0], name);
		}
		return CalcMgrServer.getRepository().get(bean.getId());
	}

	// CoreBeanDesigner

	/**
	 * Adds the objects of this designer that the filter (a BeanFilter, or null for all) matches.
	 */
	public List<CoreBean> getAllBeans(IUserContext userContext, Comparable<Object> sortData, List<CoreBean> result,
			boolean includeShared) {
		if (result == null) {
			result = new ArrayList<CoreBean>();
		}
		for (CoreBean bean : CalcMgrServer.getRepository().getBeans()) {
			if (isType(bean.getObjectType()) && (sortData == null || sortData.compareTo(bean) == 0)) {
				result.add(CalcMgrServer.getRepository().get(bean.getId()));
			}
		}
		return result;
	}

	public CoreBean getBeanForBrowsing(IUserContext userContext, int beanId) {
		return getBean(beanId);
	}

	public CoreBean getBeanForReadOnly(IUserContext userContext, int beanId) {
		return getBean(beanId);
	}

	/**
	 * The object with the name in the scope; the int argument is the product, as the callers pass it.
	 */
	public CoreBean getBeanForBrowsing(IUserContext userContext, String name, int productId, String application,
			String planType) {
		return getBean(name, productId, application, planType);
	}

	public CoreBean getBeanForReadOnly(IUserContext userContext, String name, int productId, String application,
			String planType) {
		return getBean(name, productId, application, planType);
	}

	/** The object, locked for editing by the user (see lockBean); NotEditableException when another user holds it. */
	public CoreBean getBeanForEditing(IUserContext userContext, int beanId) {
		checkLock(userContext, beanId);
		lockBean(userContext, userContext.getUserID(), beanId);
		return getBean(beanId);
	}

	/** True when the object exists; otherwise ObjectNotExistsException. */
	public boolean existBean(IUserContext userContext, int beanId, boolean checkAdmin) throws ObjectNotExistsException {
		getBean(beanId);
		return true;
	}

	public boolean existBean(IUserContext userContext, String name, int productId, String application,
			String planType, boolean checkAdmin) throws ObjectNotExistsException {
		getBean(name, productId, application, planType);
		return true;
	}

	public IReference getBeanReference(IUserContext userContext, int beanId) {
		return BeanFactory.createReference(getBean(beanId));
	}

	/**
	 * Locks the object for editing by the user named (no name: unlocks it); the repository's index keeps the lock.
	 */
	public void lockBean(IUserContext userContext, String userName, int beanId) {
		setStatus(beanId, LOCKED_BY, userName);
	}

	/** NotEditableException when another user holds the edit lock of the object. */
	public void isBeingEdited(IUserContext userContext, int beanId) throws Exception {
		checkLock(userContext, beanId);
	}

	private void checkLock(IUserContext userContext, int beanId) {
		getBean(beanId);
		String lockedBy = CalcMgrServer.getRepository().getStatus(beanId, LOCKED_BY);
		if (lockedBy != null && !lockedBy.equalsIgnoreCase(userContext.getUserID())) {
			NotEditableException.throwObjectLockedException(lockedBy);
		}
	}

	/** ObjectInUseException when another object uses the object. */
	public void isBeingUsed(IUserContext userContext, int beanId) throws Exception {
		CoreBean bean = getBean(beanId);
		List<CoreBean> users = CalcMgrServer.findUsages(bean);
		if (!users.isEmpty()) {
			throw new ObjectInUseException(bean.getName(), RepoObjTypes.getLocalizedName(bean.getObjectType()),
					users.get(0).getName());
		}
	}

	public boolean isShared(IUserContext userContext, int id, int objectType) throws Exception {
		return getBean(id).isShared();
	}

	/** Releases the user's edit lock of the object (the lock of another user stays). */
	public void cancelBeanEditing(IUserContext userContext, int beanId) {
		getBean(beanId);
		if (Util.compare(userContext.getUserID(), CalcMgrServer.getRepository().getStatus(beanId, LOCKED_BY), true)) {
			lockBean(userContext, null, beanId);
		}
	}

	/** The objects that use the object. */
	public CoreBean[] findUsages(IUserContext userContext, int beanId, int objectType, boolean checkAdmin) {
		try {
			List<CoreBean> users = new ArrayList<CoreBean>();
			for (CoreBean user : CalcMgrServer.findUsages(getBean(beanId))) {
				users.add(CalcMgrServer.getRepository().get(user.getId()));
			}
			return users.toArray(new CoreBean[users.size()]);
		} catch (ObjectNotExistsException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** References to the objects that use the object. */
	public IReference[] findReferences(IUserContext userContext, int beanId, int objectType) {
		List<IReference> references = new ArrayList<IReference>();
		for (CoreBean user : findUsages(userContext, beanId, objectType, false)) {
			IReference reference = BeanFactory.createReference(user);
			if (reference != null) {
				references.add(reference);
			}
		}
		return references.toArray(new IReference[references.size()]);
	}

	/**
	 * Saves the object (a new one gets an id); see CalcMgrServer.save for the checks.
	 */
	public CoreBean saveBean(IUserContext userContext, IApplicationService appService, CoreBean bean) {
		try {
			return CalcMgrServer.save(userContext, appService, bean);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Deletes the object when no other object uses it. */
	public void deleteBean(IUserContext userContext, int beanId) {
		delete(userContext, beanId, false);
	}

	/** Deletes the object even when other objects use it. */
	public void forceDelete(IUserContext userContext, int beanId) {
		delete(userContext, beanId, true);
	}

	private void delete(IUserContext userContext, int beanId, boolean force) {
		try {
			CalcMgrServer.delete(userContext, getBean(beanId), force);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public CoreBean updateBean(IUserContext userContext, CoreBean bean) throws Exception {
		return CalcMgrServer.save(userContext, null, bean);
	}

	/** Moves the object (the bean given, or else the one saved) to another application and plan type. */
	public CoreBean moveBean(IUserContext userContext, IApplicationService appService, int beanId, String application,
			String planType, CoreBean bean) throws Exception {
		if (bean == null) {
			bean = getBean(beanId);
		}
		bean.setLocation(application);
		bean.setPlanType(planType);
		return CalcMgrServer.save(userContext, appService, bean);
	}

	public void changeOwner(IUserContext userContext, int beanId, String owner) {
		CoreBean bean = getBean(beanId);
		bean.setOwner(owner);
		saveBean(userContext, null, bean);
	}

	public String getDisplayLabel(IUserContext userContext, int beanId) {
		return getBean(beanId).getDisplayLabel();
	}

	// Access, as the user's security grants it for the object's product, application and owner

	public boolean hasAccess(IUserContext userContext, int beanId) {
		return hasAccess(userContext, getBean(beanId));
	}

	public boolean hasAccess(IUserContext userContext, CoreBean bean) {
		return userContext.hasAccess(bean.getProductID(), bean.getLocation());
	}

	public boolean hasModifyAccess(IUserContext userContext, int beanId) throws Exception {
		return hasModifyAccess(userContext, getBean(beanId));
	}

	public boolean hasModifyAccess(IUserContext userContext, CoreBean bean) throws Exception {
		return userContext.hasModifyAccess(bean.getProductID(), bean.getLocation(), bean.getOwner(),
				bean.getObjectType());
	}

	public boolean hasDeleteAccess(IUserContext userContext, int beanId) throws Exception {
		return hasDeleteAccess(userContext, getBean(beanId));
	}

	public boolean hasDeleteAccess(IUserContext userContext, CoreBean bean) throws Exception {
		return userContext.hasDeleteAccess(bean.getProductID(), bean.getLocation(), bean.getOwner(),
				bean.getObjectType());
	}

	/** Create access to the objects of this designer in the folder. */
	public boolean hasCreateAccess(IUserContext userContext, int globalFolderId) throws Exception {
		CoreBean folder = getFolder(globalFolderId);
		return userContext.hasCreateAccess(folder.getProductID(), folder.getLocation(), types[0]);
	}

	public boolean hasCreateAccess(IUserContext userContext, CoreBean bean) throws Exception {
		return userContext.hasCreateAccess(bean.getProductID(), bean.getLocation(), bean.getObjectType());
	}

	/** View access to the objects of this designer in the folder. */
	public boolean hasViewAccess(IUserContext userContext, int globalFolderId) {
		CoreBean folder = getFolder(globalFolderId);
		return userContext.hasViewAccess(folder.getProductID(), folder.getLocation(), folder.getOwner(), types[0]);
	}

	private static CoreBean getFolder(int id) {
		CoreBean folder = CalcMgrServer.getRepository().get(id);
		if (folder == null || folder.getObjectType() != RepoObjTypes.FOLDERS) {
			throw new ObjectNotExistsException(RepoObjTypes.FOLDERS, id);
		}
		return folder;
	}

	public boolean hasViewAccess(IUserContext userContext, CoreBean bean) {
		return userContext.hasViewAccess(bean.getProductID(), bean.getLocation(), bean.getOwner(),
				bean.getObjectType());
	}

	public boolean objectExistsInApplication(IUserContext userContext, int objectType, String objectName,
			String application, String planType) {
		return CalcMgrServer.find(new int[] { objectType }, 0, application, planType, objectName) != null;
	}

	public void updateBeanStatus(IUserContext userContext, int beanId, int status, int validateStatus) {
		updateDeployStatus(userContext, beanId, status);
		updateValidateStatus(userContext, beanId, validateStatus);
	}

	public void updateDeployStatus(IUserContext userContext, int beanId, int status) {
		setStatus(beanId, "deploy", String.valueOf(status));
	}

	public void updateValidateStatus(IUserContext userContext, int beanId, int status) {
		setStatus(beanId, "validate", String.valueOf(status));
	}

	private void setStatus(int beanId, String key, String value) {
		getBean(beanId);
		try {
			CalcMgrServer.getRepository().setStatus(beanId, key, value);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getNameFromId(IUserContext userContext, int id) {
		return getBean(id).getName();
	}

	public String getCaclType(IUserContext userContext, int id) {
		return getBean(id).getCalcType();
	}

	public String getLocation(IUserContext userContext, int id) {
		return getBean(id).getLocation();
	}

	public String getOwner(IUserContext userContext, int id) {
		return getBean(id).getOwner();
	}

	public Timestamp getLastModifiedTime(IUserContext userContext, int id) {
		return getBean(id).getModifiedTimestamp();
	}

	/**
	 * The id of the object with the name, or -1. The arguments are taken as the callers pass them: product,
	 * application, plan type (or calc type), name.
	 */
	public int getIdFromName(IUserContext userContext, int productId, String application, String planType,
			String name, Object location) {
		CoreBean bean = CalcMgrServer.find(types, productId, application, planType, name);
		return bean != null ? bean.getId() : -1;
	}

	/** ObjectExistsException when another object of the type has the bean's name in its scope. */
	public void checkNameConflict(IUserContext userContext, CoreBean bean) throws Exception {
		CoreBean same = CalcMgrServer.find(new int[] { bean.getObjectType() }, bean.getProductID(), bean.getLocation(),
				CalcMgrServer.getPlanType(bean), bean.getName());
		if (same != null && same.getId() != bean.getId()) {
			throw new ObjectExistsException(bean.getObjectType(), bean.getName());
		}
	}

	/** A shared object (one other objects refer to by id) used elsewhere cannot become unshared. */
	public void checkSharedToUnshared(IUserContext userContext, int id, CoreBean bean) throws Exception {
		if (!bean.isShared()) {
			isBeingUsed(userContext, id);
		}
	}

	// RuleDesigner

	/**
	 * The calc script of the rule. The first option generates it for validation (run-time prompts replaced by
	 * their values); the others (show all errors, trace) change nothing in the script.
	 */
	public Object generateScript(IUserContext userContext, ObjectIDResolver idResolver,
			IApplicationService appService, RuleBean rule, boolean forValidation, boolean showAllErrors,
			boolean isTrace) throws Exception {
		CalcScriptStringBuffer buf = createBuffer(userContext, idResolver, appService, rule, forValidation);
		return generateScript(buf).toString();
	}

	public Object generateScript(IUserContext userContext, ObjectIDResolver idResolver,
			IApplicationService appService, RuleBean rule) throws Exception {
		return generateScript(userContext, idResolver, appService, rule, false, false, false);
	}

	/**
	 * The calc script of the rule for the debugger: each tile (formula component, template, rule, and script
	 * component marked for debugging) is wrapped in calls of the debug functions (DebugFunctions, as @JDebug in a
	 * member block, else through RunJava) that count it, time it and, with trackValues, record the values of the
	 * cells before and after; the end of the rule sends the data to the return address of the debugger, the
	 * program's DebugListener. The tiles are keyed by their places on the rule map (RuleMapBuilder).
	 *
	 * @param forValidation run-time prompts replaced by their values, as in generateScript
	 * @param trackValues the values of the cells are recorded, not only counts and times
	 * @param slice the tracking slice: the cells the debug functions watch (null: those each tile reaches)
	 * @param changedOnly of the values, only those the tile changed are kept
	 * @param maxValues the most values recorded for a tile (0 or less: the debug functions' default, 2000)
	 */
	public String generateDebugScript(IUserContext userContext, ObjectIDResolver idResolver,
			IApplicationService appService, RuleBean rule, boolean forValidation, boolean trackValues, Slice slice,
			boolean changedOnly, int maxValues) throws Exception {
		CalcScriptStringBuffer buf = createBuffer(userContext, idResolver, appService, rule, forValidation);
		try {
			new RuleMapBuilder(userContext).build(rule);
			StringBuilder names = new StringBuilder();
			IDimension first = null;
			for (IDimension dimension : buf.getPlanType().getNonExcludedDimensions()) {
				if (!dimension.isAttributeDimension()) {
					names.append(names.length() > 0 ? "," : "").append("@NAME(@CURRMBR(")
							.append(Util.dQuoteString(dimension.getName())).append("))");
					first = first != null ? first : dimension;
				}
			}
			String returnAddress = Util.dQuoteString(DebugListener.getListener().getReturnAddress());
			buf.setDebugRetAddr(returnAddress);
			buf.setDebugFuncPrefix(returnAddress + ",@LIST(" + names + "),@CURRMBR("
					+ Util.dQuoteString(first.getName()) + "),");
			int values = (trackValues ? DebugFunctions.value : 0) | (changedOnly ? DebugFunctions.cond : 0);
			buf.setDebugBeforeAction(DebugFunctions.timeStart | DebugFunctions.count | values);
			buf.setDebugAfterAction(DebugFunctions.timeEnd | (trackValues ? values | DebugFunctions.after : 0));
			buf.setTrackingSlice(slice);
			if (maxValues > 0) {
				buf.setTrackMaxEnts(maxValues);
			}
			return generateScript(buf).toString();
		} finally {
			buf.release();
		}
	}

	/** Generates the script of the buffer's rule into the buffer. */
	public CalcScriptStringBuffer generateScript(CalcScriptStringBuffer buffer) throws Exception {
		return buffer.getRule().generateCalcScript(null, buffer);
	}

	private static CalcScriptStringBuffer createBuffer(IUserContext userContext, ObjectIDResolver idResolver,
			IApplicationService appService, RuleBean rule, boolean forValidation) {
		if (appService == null && userContext instanceof IApplicationService) {
			appService = (IApplicationService) userContext;
		}
		CalcScriptStringBuffer buf = new CalcScriptStringBuffer(userContext, appService, rule);
		buf.setObjectResolver(idResolver != null ? idResolver : CalcMgrServerService.getObjectResolver());
		buf.setReplaceRTP(forValidation);
		return buf;
	}

	// RuleSetDesigner

	/** The calc scripts of the rule set's rules (and rule sets) that are not disabled, one after the other. */
	public String generateScript(IUserContext userContext, SequenceBean sequence) {
		StringBuilder script = new StringBuilder();
		for (RuleBean rule : RuleExecutor.getRules(userContext, sequence)) {
			if (script.length() > 0 && script.charAt(script.length() - 1) != '\n') {
				script.append('\n');
			}
			try {
				script.append(CalcMgrServerService.getRuleDesigner().generateScript(userContext, null, null, rule));
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return script.toString();
	}

	// ComponentDesigner

	/** The calc script of the component within the rule (see the rule's generateScript for the options). */
	public Object generateScript(IUserContext userContext, ObjectIDResolver resolver,
			IApplicationService application, RuleBean ruleBean, ComponentBean bean, boolean forValidation,
			boolean showAllErrors, boolean isTrace) throws Exception {
		CalcScriptStringBuffer buf = createBuffer(userContext, resolver, application, ruleBean, forValidation);
		return bean.generateCalcScript(ruleBean != null ? new Hierarchy(null, ruleBean) : null, buf).toString();
	}

	// TemplateDesigner

	/** The system templates of the product. */
	public ITemplateBeanReference[] getSystemTemplatesInfo(IUserContext userContext, int productId,
			IApplication application, String planType) throws Exception {
		List<ITemplateBeanReference> templates = new ArrayList<ITemplateBeanReference>();
		for (CoreBean bean : CalcMgrServer.getRepository().getBeans()) {
			if (bean instanceof TemplateBean && ((TemplateBean) bean).isSystem() && bean.getProductID() == productId) {
				templates.add((TemplateBean) CalcMgrServer.getRepository().get(bean.getId()));
			}
		}
		return templates.toArray(new ITemplateBeanReference[templates.size()]);
	}

	public void transformTemplates(IUserContext userContext, IApplicationService appService, RuleBean rule)
			throws Exception {
		TemplateHelper.transformTemplates(userContext, appService, this, rule);
	}

	/** The calc script of a template reference within its container (the rule it is used in). */
	public String generateScript(IUserContext userContext, MetadataService metadataService,
			ObjectIDResolver idResolver, IApplicationService appService, CoreBean containerBean,
			TemplateReferenceBean templateReference, boolean forValidation, boolean showAllErrors, boolean isTrace)
			throws Exception {
		RuleBean rule = containerBean instanceof RuleBean ? (RuleBean) containerBean : null;
		CalcScriptStringBuffer buf = createBuffer(userContext, idResolver, appService, rule, forValidation);
		return templateReference.generateCalcScript(new Hierarchy(null, containerBean), buf).toString();
	}

	/** The system template with the id; ObjectNotExistsException when there is none. */
	public CoreBean getSysTemplate(int id, boolean forReadOnly) {
		CoreBean bean = getBean(id);
		if (!(bean instanceof TemplateBean) || !((TemplateBean) bean).isSystem()) {
			throw new ObjectNotExistsException(RepoObjTypes.TEMPLATES, id);
		}
		return bean;
	}

	/** The system template of the product with the name; ObjectNotExistsException when there is none. */
	public CoreBean getSysTemplate(int productId, String name, boolean forReadOnly) {
		for (CoreBean bean : CalcMgrServer.getRepository().getBeans()) {
			if (bean instanceof TemplateBean && ((TemplateBean) bean).isSystem() && bean.getProductID() == productId
					&& bean.getName().equalsIgnoreCase(name)) {
				return CalcMgrServer.getRepository().get(bean.getId());
			}
		}
		throw new ObjectNotExistsException(RepoObjTypes.TEMPLATES, name);
	}

	// VariableDesigner

	/**
	 * The variable with the name that an object sees, or null: the object's own (the arguments as the callers pass
	 * them: product, application, plan type, object id, object type, name, read only), else the plan type's, else
	 * the application's, else the product's global one.
	 */
	public VariableBean getVariableInScope(IUserContext userContext, int productId, String application,
			String planType, int objectId, int objectType, String name, boolean readOnly) {
		VariableBean variable = getVariableInScope(CalcMgrServer.getRepository().getBeans(), productId, application,
				planType, objectId, objectType, name);
		return variable != null ? (VariableBean) CalcMgrServer.getRepository().get(variable.getId()) : null;
	}

	static VariableBean getVariableInScope(List<CoreBean> beans, int productId, String application, String planType,
			int objectId, int objectType, String name) {
		VariableBean found = null;
		int foundRank = 0;
		for (CoreBean bean : beans) {
			if (!(bean instanceof VariableBean) || bean.getProductID() != productId
					|| !bean.getName().equalsIgnoreCase(name)) {
				continue;
			}
			VariableBean variable = (VariableBean) bean;
			int rank = 0;
			if (variable.isObjectVariable()) {
				rank = objectId > 0 && variable.isObjectVariable(objectId, objectType) ? 4 : 0;
			} else if (variable.isPlanTypeVariable()) {
				rank = isSame(application, variable.getLocation()) && isSame(planType, CalcMgrServer.getPlanType(variable))
						? 3 : 0;
			} else if (variable.isApplicationVariable()) {
				rank = isSame(application, variable.getLocation()) ? 2 : 0;
			} else if (variable.isGlobalVariable()) {
				rank = 1;
			}
			if (rank > foundRank) {
				found = variable;
				foundRank = rank;
			}
		}
		return found;
	}

	private static boolean isSame(String s1, String s2) {
		return !Util.isEmpty(s1) && s1.equalsIgnoreCase(s2);
	}

	public VariableBean getVariable(IUserContext userContext, int productId, String application, String planType,
			int objectId, int objectType, String name) {
		return getVariableInScope(userContext, productId, application, planType, objectId, objectType, name, true);
	}

	public void deleteBeans(IUserContext userContext, int[] ids) throws Exception {
		for (int id : ids) {
			CalcMgrServer.delete(userContext, getBean(id), false);
		}
	}

	/** The product's variables of the scope (see getVariables below; an application scope of any application). */
	public VariableBean[] getVariables(IUserContext userContext, int productId, int scope, int[] valueTypes) {
		return getVariables(productId, null, null, scope, -1, valueTypes);
	}

	public VariableBean[] getVariables(IUserContext userContext, int productId, String application, String planType,
			int scope, int[] valueTypes) {
		return getVariables(productId, application, planType, scope, -1, valueTypes);
	}

	/** The variables of the object with the id, of the object type given as the scope. */
	public VariableBean[] getVariables(IUserContext userContext, int productId, int scope, int objectId,
			int[] valueTypes) {
		return getVariables(productId, null, null, scope, objectId, valueTypes);
	}

	public CoreBean[] getBeans(IUserContext userContext, int productId, int scope) {
		return getVariables(productId, null, null, scope, -1, null);
	}

	/**
	 * The product's variables (copies) of a scope, an object type: GLOBAL_SCOPE the global ones, APPLICATIONS those of
	 * the application, PLAN_TYPE or CALC_TYPE those of the plan type (calc type), a rule, rule set or component type
	 * those of the object with the id; a null application or plan type matches any. Only those of the value types
	 * given, if any.
	 */
	private static VariableBean[] getVariables(int productId, String application, String planType, int scope,
			int objectId, int[] valueTypes) {
		List<VariableBean> variables = new ArrayList<VariableBean>();
		for (CoreBean bean : CalcMgrServer.getRepository().getBeans()) {
			VariableBean variable = bean instanceof VariableBean ? (VariableBean) bean : null;
			if (variable != null && variable.getProductID() == productId
					&& isInScope(variable, scope, application, planType, objectId)
					&& (Util.isEmpty(valueTypes) || CalcMgrServer.isType(valueTypes, variable.getValueType()))) {
				variables.add((VariableBean) CalcMgrServer.getRepository().get(variable.getId()));
			}
		}
		return variables.toArray(new VariableBean[variables.size()]);
	}

	private static boolean isInScope(VariableBean variable, int scope, String application, String planType,
			int objectId) {
		switch (scope) {
		case RepoObjTypes.GLOBAL_SCOPE:
			return variable.isGlobalVariable();
		case RepoObjTypes.APPLICATIONS:
			return variable.isApplicationVariable() && CalcMgrServer.isInScope(variable, 0, application, null);
		case RepoObjTypes.PLAN_TYPE:
		case RepoObjTypes.CALC_TYPE:
			return variable.isPlanTypeVariable() && CalcMgrServer.isInScope(variable, 0, application, planType);
		default:
			return variable.isObjectVariable(objectId, scope);
		}
	}

	/**
	 * The variables that an object sees (the arguments as for getVariableInScope: product, application, plan type,
	 * object id, object type), each name once with the nearest variable, by name; of the variable type and the value
	 * type (negative: any).
	 */
	public VariableBean[] getVariablesInScope(IUserContext userContext, int productId, String application,
			String planType, int objectId, int objectType, int variableType, int valueType, boolean readOnly) {
		List<CoreBean> beans = CalcMgrServer.getRepository().getBeans();
		Map<String, VariableBean> nearest = new TreeMap<String, VariableBean>(String.CASE_INSENSITIVE_ORDER);
		for (CoreBean bean : beans) {
			if (bean instanceof VariableBean && !nearest.containsKey(bean.getName())) {
				nearest.put(bean.getName(), getVariableInScope(beans, productId, application, planType, objectId,
						objectType, bean.getName()));
			}
		}
		List<VariableBean> variables = new ArrayList<VariableBean>();
		for (VariableBean variable : nearest.values()) {
			if (variable != null && (variableType < 0 || variable.getVariableType() == variableType)
					&& (valueType < 0 || variable.getValueType() == valueType)) {
				variables.add((VariableBean) CalcMgrServer.getRepository().get(variable.getId()));
			}
		}
		return variables.toArray(new VariableBean[variables.size()]);
	}
}
