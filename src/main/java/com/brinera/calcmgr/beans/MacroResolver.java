/*
 * Turns rule, component and template macros into generated script, references or IDs, scoped by
 * the product, application and plan type taken from a parent bean. Missing application or database
 * arguments are filled from an outline source found through the application service or a
 * `CalcMgrSession`. Templates are wrapped in a `TemplateReferenceBean` whose prompts take the
 * caller's default DTP values before the wizard steps are simulated. `resolveMacro` reports
 * failures as messages and returns null, while the `findMacro` and `getMacro` variants rethrow
 * them.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.CyclicReferenceException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.expressions.Dimension;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IMacroResolver;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * default implementation of IMacroResolver interface
 */
public class MacroResolver implements IMacroResolver {

	/**
	 * Supplies the rule, component and template designers; it is filled from the server service
	 * whenever it is still null.
	 */
	private ObjectIDResolver idResolver;

	/**
	 * When set through `setOutlineSource`, this is returned as is and the scope fields are not
	 * used for lookup.
	 */
	private IOutlineSource outlineSource;

	private IUserContext userContext;

	/**
	 * Used both for cyclic-reference checks and to decide between HFM application and plan-type
	 * outline sources.
	 */
	private CoreBean parentBean;

	/**
	 * The scope fields are copied from the parent bean at construction and can be overridden
	 * through the setters.
	 */
	private int productID;

	private String application;

	private String planType;

	/**
	 * May stay null; `getApplicationService` then falls back to the user context if that
	 * implements the service.
	 */
	private IApplicationService appService;

	/**
	 * Delegates with `changeDefaultdto` set to true.
	 */
	public MacroResolver(IUserContext userContext, IApplicationService appService, CoreBean parentBean, ObjectIDResolver idResolver, boolean getRTPValuesFromEmbeddedXML) {
		this(userContext, appService, parentBean, idResolver,
				getRTPValuesFromEmbeddedXML, true);
	}

	/**
	 * A null `idResolver` here is replaced by the server resolver inside `setSourceInformation`.
	 */
	public MacroResolver(IUserContext userContext, IApplicationService appService, CoreBean parentBean, ObjectIDResolver idResolver, boolean getRTPValuesFromEmbeddedXML, boolean changeDefaultdto) {
		this.idResolver = idResolver;
		this.parentBean = parentBean;
		this.userContext = userContext;
		this.appService = appService;
		setSourceInformation(parentBean);
	}
	
	/**
	 * Always takes the resolver from the server service.
	 */
	public MacroResolver(IUserContext userContext, IApplicationService appService, CoreBean parentBean) {
		this.parentBean = parentBean;
		idResolver = CalcMgrServerService.getObjectResolver();
		this.userContext = userContext;
		this.appService = appService;
		setSourceInformation(parentBean);
	}
	
	/**
	 * A null bean leaves the scope fields unchanged but still ensures a resolver is present.
	 */
	public void setSourceInformation(CoreBean bean){
		if(bean != null){
			productID = bean.getProductID();
			application = bean.getLocation();
			planType = bean.getPlanType();
		}
		if (idResolver == null){
			idResolver = CalcMgrServerService.getObjectResolver();
		}
	}

	/**
	 * returns IOutlineSource including all the information
	 * 
	 * 
	 * @return IOutlineSource including the information
	 */
	private IOutlineSource getOutlineSource() {
		// A looked-up source is not cached, so each call without a preset source queries again.
		try {
			if (outlineSource != null)
				return outlineSource;
			// Calling `getApplicationService` also assigns `appService` from a service-capable
			// user context, so the next line can use the field.
			if(getApplicationService() != null){
				if (parentBean != null && parentBean.isHFM()) {
					return ((IOutlineSource) (appService.getApplication(productID, application)));
				}
				return getApplicationService().getPlanType(productID, application, planType);
			} else if (userContext instanceof CalcMgrSession) {
				CalcMgrSession session = (CalcMgrSession)userContext;
				if (parentBean != null && parentBean.isHFM()) {
					return (session.getApplication(productID, application));
				}
				return (session.getPlanType(productID, application, planType));
			}
		} catch (Throwable e) {
			// Lookup failures are logged and end in a null source, which callers treat as no
			// defaults available.
			GenericLogger.logStackTrace(e);
		}
		return null;
	}

	/**
	 * resolve macros into string
	 * 
	 * @see com.brinera.calcmgr.interfaces.IMacroResolver#resolveMacro(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public String resolveMacro(String macroType, String nameOrID, String application, String database, Map<String, String> defaultDTPs) {
		int type = RepoObjTypes.getObjectType(macroType);
		CoreBean bean = null;
		// Quotes are stripped from every argument so they can be used as lookup keys.
		application = Util.removeDQuoteString(application);
		// The caller's application is kept before defaulting, because template lookup tries it
		// first.
		String origApp = application;
		database = Util.removeDQuoteString(database);
		nameOrID = Util.removeDQuoteString(nameOrID);

		// `connectedDB` keeps the caller's database, or null for HFM, and is never filled from the
		// outline source.
		String connectedDB = database;
		try {
			IOutlineSource ps = getOutlineSource();
			// HFM lookups take no database; it can still be refilled below when the outline source
			// is an `IDatabase`.
			if(Product.isHFM(productID)){
				database = null;
				connectedDB = null;
			}
			// For example, an empty application with a plan-type source yields that source's
			// application and database names.
			if (Util.isEmpty(application) && ps != null) {
				application = ps.getApplicationName();
				if (ps instanceof IDatabase) {
					database = ((IDatabase) ps).getName();
				}
			} 
			// Any macro type other than 1, 8, 11 or 19 falls through to the null return.
			switch (type) {
			case 1: // rule
				{
					RuleBean rb = (RuleBean) (idResolver.getRuleDesigner().getBeanForBrowsing(userContext, nameOrID, productID, application, database));
					// The direct self-reference test runs before the deeper dependency check over
					// the referenced rule.
					if (rb.equals(parentBean)) {
						throw new CyclicReferenceException(parentBean, rb);
					}
					CyclicReferenceChecker.checkCyclicDependancy(userContext, appService, parentBean, parentBean, new Object[] { rb });
					Object script = null;
					script = idResolver.getRuleDesigner().generateScript(userContext, null, getApplicationService(), rb, false, false, false);
					return Util.toString(script);
				}

			case 8: // components
			case 11:
				{
					// The parent is passed as the owning rule only when it is a `RuleBean`;
					// otherwise null is passed.
					RuleBean rb = parentBean instanceof RuleBean ? (RuleBean) parentBean : null;
					bean = idResolver.getComponentDesigner().getBeanForBrowsing(userContext, nameOrID, productID, application, database);
					if (bean.equals(parentBean)) {
						throw new CyclicReferenceException(parentBean, bean);
					}
					Object script = idResolver.getComponentDesigner().generateScript(userContext, null, getApplicationService(), rb, (ComponentBean) bean, false, false, false);
					return Util.toString(script);
				}

			case 19: // template
				{
					TemplateBean template = null;
					try {
						// An empty original application makes `getTemplateBean` look up a system
						// template by product.
						template = getTemplateBean(origApp, connectedDB, nameOrID);
					} catch (ObjectNotExistsException onee) {
						// Only when no application was given does a missing system template lead
						// to a retry in the defaulted application and database.
						if (origApp != null)
							throw onee;
						template = getTemplateBean(application, database, nameOrID);
					}
					if (template.equals(parentBean)) {
						throw new CyclicReferenceException(parentBean, template);
					}
					// `defaultDTPs` must be non-null, because `createTemplateRefBean` iterates
					// over its keys.
					TemplateReferenceBean tr = createTemplateRefBean(template, defaultDTPs);
					// The buffer comes from a shared cache and must be released; `toString` copies
					// the text out first.
					StringBuilder buf = StringBufferCache.getBuffer();
					try {
						buf.append(template.getStartText()).append("\n");
						buf.append(Util.toString(idResolver.getTemplateDesigner().generateScript(userContext, ps != null ? ps.getProvider() : null, idResolver, getApplicationService(), parentBean, tr, false, false, false)));
						buf.append(template.getEndText()).append("\n");
						return buf.toString();
					} finally {
						StringBufferCache.releaseBuffer(buf);
					}
				}
			}
		} catch (Throwable e) {
			// Every failure, including cyclic references and missing objects, becomes a message
			// plus a null result.
			MessageManager.addMessage(e.getMessage());
			GenericLogger.logStackTrace(e);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.IMacroResolver#findMacro(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public IReference findMacro(int product, String macroType, String nameOrID, String application, String database) throws Exception{
		// This variant uses the `product` argument rather than `productID`, does no outline-source
		// defaulting, and lets exceptions propagate.
		int type = RepoObjTypes.getObjectType(macroType);
		CoreBean bean = null;
		nameOrID = Util.removeDQuoteString(nameOrID);
		application = Util.removeDQuoteString(application);
		database = Util.removeDQuoteString(database);
		// HFM products look objects up without a database.
		if(Product.isHFM(product)){
			database = null;
		}
		switch (type) {
			case 1: // rule
				bean = idResolver.getRuleDesigner().getBeanForBrowsing(userContext, nameOrID, product, application, database);
				return BeanFactory.createReference(bean);
			case 8: // components
			case 11:
				bean = idResolver.getComponentDesigner().getBeanForBrowsing(userContext, nameOrID, product, application, database);
				return BeanFactory.createReference(bean);
			case 19: // template
			{
				TemplateBean template = getTemplateBean(application, database, nameOrID);
				// A null template gives a null result instead of an exception.
				if(template != null){
					return BeanFactory.createReference(template);
				}
				return null;
			}
		}
		// Unknown macro types return null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.IMacroResolver#findMacro(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public String[] findMacro(String macroType, String nameOrID, String application, String database, String caption, Map<String, String> defaultDTPs) {
		// Returns the object ID for rules and components; for templates it returns the reference
		// ID and the reference XML.
		int type = RepoObjTypes.getObjectType(macroType);
		CoreBean bean = null;
		nameOrID = Util.removeDQuoteString(nameOrID);
		application = Util.removeDQuoteString(application);
		database = Util.removeDQuoteString(database);
		// Templates are looked up with these caller-supplied values; rules and components use the
		// defaulted ones.
		String connectedApp = application;
		String connectedDB = database;

		try {
			IOutlineSource ps = getOutlineSource();
			// Defaulting here runs even for HFM, because this method does not clear the database.
			if(Util.isEmpty(application) && ps != null) {
				application = ps.getApplicationName();
				if (ps instanceof IDatabase)
					database = ((IDatabase) ps).getName();
			}
			switch (type) {
			case 1: // rule
				bean = idResolver.getRuleDesigner().getBeanForBrowsing(userContext, nameOrID, productID, application, database);
				return (new String[] { String.valueOf(bean.getId()) });
			case 8: // components
			case 11:
				bean = idResolver.getComponentDesigner().getBeanForBrowsing(userContext, nameOrID, productID,
						application, database);
				return (new String[] { String.valueOf(bean.getId()) });
			case 19: // template
			{
				TemplateBean template = getTemplateBean(connectedApp, connectedDB, nameOrID);
				TemplateReferenceBean tr = createTemplateRefBean(template, defaultDTPs);
				if(!Util.isEmpty(caption)){
					tr.setCaption(caption);
				}
				// The XML header is stripped so the second element holds only the reference
				// element.
				return(new String[] { String.valueOf(tr.getId()), XmlUtil.removeXMLHeader(tr.generateXML())});
			}
			}
		} catch (ObjectNotExistsException e) {
			// A not-found error is rethrown with a scope name built from the defaulted application
			// and database.
			throw new ObjectNotExistsException(type, Util.getScopeName(productID, application,
					database, nameOrID, null));
		}catch (Throwable e) {
			GenericLogger.logStackTrace(e);
			// Every other failure is logged and wrapped in a `CalcRuntimeException` carrying the
			// same message.
			throw new CalcRuntimeException(e.getMessage(), false);
		}
		return null;
	}
	
	private TemplateBean getTemplateBean(String app, String db, String nameOrID){
		TemplateBean bean = null; 
		// An empty application selects a system template for the current product; otherwise a
		// read-only copy is loaded from the given application and database.
		if (Util.isEmpty(app)) {
			bean = (TemplateBean) (idResolver.getTemplateDesigner().getSysTemplate(productID, nameOrID, true));
		} else { 
			bean = (TemplateBean) (idResolver.getTemplateDesigner().getBeanForReadOnly(userContext, nameOrID, productID,
					app, db));
		}
		return bean;
	}

	/**
	 * Creates Template Reference bean from given template bean and for given
	 * parent bean Macro Resolver is using this utility method for solving DTP
	 * macros in components and template bean text macros
	 * 
	 * @param template
	 *            bean template bean whose reference needs to be build
	 * @param defaultDTPs
	 *            DTP values to apply to the prompts of the reference
	 * @return TemplateReferenceBean
	 * @throws Exception
	 */
	private TemplateReferenceBean createTemplateRefBean(TemplateBean template, Map<String, String> defaultDTPs) throws Exception {
		IApplicationService as = getApplicationService();
		TemplateReferenceBean tr = TemplateHelper.createReferenceBean(userContext, as, parentBean, template);
		
		// For a non-HFM template inside a rule, the `UpperPOV` prompt gets the dimensions derived
		// from that rule.
		if(!template.isHFM()) {
			if(parentBean instanceof RuleBean) {
				Dimension[] dims = BeanUtils.getDimensionFromComponent(userContext, as, CalcMgrServerService.getVariableDesigner(), (RuleBean)parentBean, parentBean);
				// A template without an `UpperPOV` prompt is left unchanged.
				TemplatePrompt nonPrompt = tr.getPrompt("UpperPOV");
				if (nonPrompt != null) {
					nonPrompt.setDimensions(dims);
				}
			}
		}
		
		// Code for replacing values given by user for DTPs.
		Iterator<String> it = defaultDTPs.keySet().iterator();
		// Keys are unquoted before matching; entries without a matching prompt are ignored.
		while (it.hasNext()) {
			String ptName = it.next(); 
			String val = defaultDTPs.get(ptName);
			TemplatePrompt prompt = tr.getPrompt(Util.removeDQuoteString(ptName));
			// Values are applied only to editable prompts; read-only or non-prompt entries keep
			// their template values.
			if (prompt != null && prompt.isPrompt() && !prompt.isReadOnly()) {
				prompt.applyValueFromMacro(val);
			}
		}
		// Source DTP names are set up after the user values are applied and before the
		// outline-dependent steps.
		TemplateHelper.setupSourceDTPNames(tr, template);
		IOutlineSource ps = getOutlineSource();
		// Without an outline source, upper POV dependencies and wizard simulation are skipped, and
		// the reference keeps only the applied values.
		if (ps != null) {
			if(!template.isHFM()){	
				TemplateHelper.updateUpperPOVDependancies(template, tr, ps);
			}
			TemplateWizardHelper.simulateAllSteps(tr, template, ps);
		}
		return tr;
	}

	/**
	 * set the ObjectIDResolver which can resolve IDs into beans
	 * 
	 * @param resolver
	 *            ObjectIDResolver used to get the beans
	 */
	public void setIdResolver(ObjectIDResolver resolver) {
		// The resolver is used by every lookup method.
		idResolver = resolver;
	}

	/**
	 * set IOutlineSource
	 * 
	 * @param ps
	 *            IOutlineSource
	 */
	public void setOutlineSource(IOutlineSource ps) {
		// A non-null value makes `getOutlineSource` skip all service and session lookups.
		outlineSource = ps;
	}

	/**
	 * set product type
	 * 
	 * @param productID
	 *            product type
	 */
	public void setProductID(int productID) {
		// The scope setters affect only later outline-source lookups and defaults, not references
		// already built.
		this.productID = productID;
	}

	/**
	 * set application name
	 * 
	 * @param application
	 *            name of the application
	 */
	public void setApplication(String application) {
		this.application = application;
	}

	/**
	 * set planType
	 * 
	 * @param planType
	 *            planType
	 */
	public void setPlanType(String planType) {
		this.planType = planType;
	}

	/**
	 * get IApplicationService implementation. If no implementation is set,
	 * the userContext is used when it implements IApplicationService;
	 * otherwise null is returned.
	 * 
	 * @return IApplicationService Object which implements IApplicationService
	 *         interface
	 */
	public IApplicationService getApplicationService() {
		// The first successful fallback is cached in `appService`.
		if (appService != null) {
			return (appService);
		}
		// A user context that is not an `IApplicationService` leaves the result null.
		if (userContext instanceof IApplicationService) {
			appService = (IApplicationService) userContext;
		}
		return (appService);
	}

	/**
	 * set IApplicationService implementation which can give outline source,
	 * rules etc.
	 * 
	 * @param appService
	 *            application service implementation
	 */
	public void setApplicationService(IApplicationService appService) {
		this.appService = appService;
	}

	/* (non-Javadoc)
	 * @see com.brinera.calcmgr.interfaces.IMacroResolver#getMacro(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	public Object getMacro(int product, String macroType, String nameOrID, String application, String database, Map<String, String> defaultDTPs) throws Exception {

		// This variant returns a reference bean rather than script.
		int type = RepoObjTypes.getObjectType(macroType);
		CoreBean bean = null;
		nameOrID = Util.removeDQuoteString(nameOrID);
		application = Util.removeDQuoteString(application);
		database = Util.removeDQuoteString(database);
		String connectedApp = application;
		String connectedDB = database;

		try {
			IOutlineSource ps = getOutlineSource();
			if(Util.isEmpty(application) && ps != null) {
				application = ps.getApplicationName();
				if (ps instanceof IDatabase)
					database = ((IDatabase) ps).getName();
			}
			switch (type) {
			case 1: // rule
				// Rules and components are looked up with the caller's own application and
				// database; the defaulted values serve only the error scope name.
				bean = idResolver.getRuleDesigner().getBeanForBrowsing(userContext, nameOrID, product, connectedApp, connectedDB);
				return BeanFactory.createReference(bean);
			case 8: // components
			case 11:
				bean = idResolver.getComponentDesigner().getBeanForBrowsing(userContext, nameOrID, product, connectedApp, connectedDB);
				return BeanFactory.createReference(bean);
			case 19: // template
				// A template reference is built with the default DTP values applied, just as in
				// `resolveMacro`.
				TemplateBean template = getTemplateBean(connectedApp, connectedDB, nameOrID);
				TemplateReferenceBean tr = createTemplateRefBean(template, defaultDTPs);
				return tr;
			}
		} catch (ObjectNotExistsException e) {
			// This mirrors the exception handling in `findMacro`, with the scope name built from
			// the defaulted values.
			throw new ObjectNotExistsException(type, Util.getScopeName(productID, application,
					database, nameOrID, null));
		}catch (Throwable e) {
			GenericLogger.logStackTrace(e);
			throw new CalcRuntimeException(e.getMessage(), false);
		}
		return null;
	}

	/**
	 * release resources
	 */
	public void dispose() {
		// The scope fields and `appService` are kept; `setSourceInformation` would restore a
		// resolver from the server service.
		idResolver = null;
		outlineSource = null;
		userContext = null;
		parentBean = null;
	}
}
