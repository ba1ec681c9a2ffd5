/*
 * Reads a calculation XML document through SAX callbacks and sorts what it finds into one list per
 * kind: rule sets, rules, components, variables, templates, folders, function stores, deploy
 * objects and shortcuts. startTagElement hands each section tag to a dedicated handler through the
 * superclass, and endTagElement copies that handler's results into the matching list. The root
 * tag's attributes set product, application, plan type and document type. After the whole document
 * is parsed, resolve can rewrite child references inside rule sets and rules, looking first in the
 * local lists and then in an external ObjectIDResolver. The lists can then be validated, pruned,
 * re-exported or looked up by id.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.beans.BeanFactory;
import com.brinera.calcmgr.beans.ComponentBean;
import com.brinera.calcmgr.beans.ConditionComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.ScriptComponentBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableUsage;
import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.InternalUserContext;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.functions.FunctionStoreHandler;
import com.brinera.calcmgr.interfaces.ComponentDesigner;
import com.brinera.calcmgr.interfaces.FolderDesigner;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IComponentReference;
import com.brinera.calcmgr.interfaces.IFormulaComponentReference;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IRuleReference;
import com.brinera.calcmgr.interfaces.IRuleSetReference;
import com.brinera.calcmgr.interfaces.IScriptComponentReference;
import com.brinera.calcmgr.interfaces.IShortcut;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.interfaces.ITemplateReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;
import com.brinera.calcmgr.interfaces.RuleDesigner;
import com.brinera.calcmgr.interfaces.RuleSetDesigner;
import com.brinera.calcmgr.interfaces.TemplateDesigner;
import com.brinera.calcmgr.interfaces.VariableDesigner;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.handlers.ComponentsTagHandler;
import com.brinera.calcmgr.xml.handlers.DeployObjectsTagHandler;
import com.brinera.calcmgr.xml.handlers.FoldersTagHandler;
import com.brinera.calcmgr.xml.handlers.RuleSetsTagHandler;
import com.brinera.calcmgr.xml.handlers.RulesTagHandler;
import com.brinera.calcmgr.xml.handlers.ShortcutsTagHandler;
import com.brinera.calcmgr.xml.handlers.TemplatesTagHandler;
import com.brinera.calcmgr.xml.handlers.VariablesTagHandler;
import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Serves as both the SAX content handler and an ObjectIDResolver over its own lists, which lets
 * generateXML pass the instance itself as the export resolver.
 */
public class XmlImport extends XmlDefaultHandler implements ObjectIDResolver {
	/**
	 * Each list is filled only in endTagElement, in document order. The public getters return new
	 * arrays, but the beans inside them are the same objects.
	 */
	protected ArrayList<SequenceBean> seqList = new ArrayList<SequenceBean>();
	protected ArrayList<RuleBean> rulesList = new ArrayList<RuleBean>();
	protected ArrayList<ComponentBean> compList = new ArrayList<ComponentBean>();
	protected ArrayList<VariableBean> varList = new ArrayList<VariableBean>();
	protected ArrayList<TemplateBean> tempList = new ArrayList<TemplateBean>();
	protected ArrayList<FolderBean> folderList = new ArrayList<FolderBean>();
	/**
	 * Typed as Object because each entry is whatever FunctionStoreHandler.getStore returns, and at
	 * most one is added per function-store section.
	 */
	protected ArrayList<Object> functionList = new ArrayList<Object>();
	protected ArrayList<DeployObjectBean> deployList = new ArrayList<DeployObjectBean>();
	protected ArrayList<IShortcut> shortCutList = new ArrayList<IShortcut>();
	
	/**
	 * A value of -1 means no product attribute was seen, and getProduct then returns null instead
	 * of a product name.
	 */
	protected int product = -1;
	/**
	 * Starts at 5, the same value setAttributes assigns to an unrecognized type attribute, so a
	 * document without a type attribute reads as that kind.
	 */
	protected int type = 5;
	protected String application = null;
	protected String planType = null;
	protected IApplicationService appService;
	
	/**
	 * Used only when a reference is not found in the local lists. If it is null, such a reference
	 * ends in a CalcRuntimeException.
	 */
	protected ObjectIDResolver objectResolver = null;
	protected IStatusMonitor monitor = null;
	protected IUserContext context = null;

    public XmlImport() {
    	this.context = InternalUserContext.getContext();
    }

	public XmlImport(IUserContext context) {
    	this.context = context;
    }

	/**
	 * Parses and resolves right away, so the object is fully populated once it is constructed.
	 */
	public XmlImport(Object stream) throws SAXException, IOException {
    	this.context = InternalUserContext.getContext();
		parseStream(stream, true);      
	}
      
	public XmlImport(IUserContext context, IApplicationService appService) {
		this.context = context;
		this.appService = appService;
	}
	  
	public XmlImport(IUserContext context, IApplicationService appService, Object stream) throws SAXException, IOException {
		this.context = context;
		this.appService = appService;
		parseStream(stream, true);      
	}

 	public XmlImport(IUserContext context, Object stream, boolean resolveComponents) throws SAXException, IOException {
		this.context = context;
		parseStream(stream, resolveComponents);      
	}
  
	public XmlImport(IUserContext context, IApplicationService appService, Object stream, boolean validateApp)
    throws Exception
	{
		this(context, appService, stream, validateApp, true);
	}

	/**
	 * Parsing, including resolution if requested, finishes before validateLocation runs, so
	 * validation sees the final lists. A validation failure surfaces as the constructor's
	 * exception.
	 */
	public XmlImport(IUserContext context, IApplicationService appService, Object stream, boolean validateApp, boolean resolveComponents)
    throws Exception
	{
		this.context = context;
		this.appService = appService;
		parseStream(stream, resolveComponents);
		
		validateLocation(validateApp);
	}
	  
    
	public String getProduct() {
		if(product == -1) {
			return null;
		}
		return Product.getProductName(product);
	}

	public void setProduct(int product) {
		this.product = product;
	}

	public int getXMLType() {
		return type;
	}
	
	public void setAppService(IApplicationService appServ) {
		appService = appServ;
	}
	
	public IApplicationService getAppService() {
		return appService;
	}
	
	public void setApplication(String application) {
		this.application = application;
	}
	
	public void setPlanType(String planType) {
		this.planType = planType;
	}
	
	public IStatusMonitor getMonitor() {
		return monitor;
	}
	
	public void setMonitor(IStatusMonitor monitor) {
		this.monitor = monitor;
	}

	/**
	 * Does nothing when no monitor is set, so status reporting stays optional throughout parsing
	 * and resolution.
	 */
	private void setMonitorMessage(int messageKey) {
		if(this.monitor != null) {
			monitor.setStatusMessage(CalcManagerStrings.getString(messageKey));
		}
	}

	public ObjectIDResolver getObjectResolver() {
		return objectResolver;
	}
	
	public void setObjectResolver(ObjectIDResolver objectResolver) {
		this.objectResolver = objectResolver;
	}
	
	/**
	 * Resolution runs only after XmlUtil.parse has driven every callback. This lets a reference
	 * point to an object defined later in the document, because the lists are complete by the time
	 * of lookup.
	 */
	public void parseStream(Object stream, boolean resolveComponents) throws SAXException, IOException {
		setMonitorMessage(2002);
		XmlUtil.parse(this, stream);
		if(resolveComponents) {
			resolve();
		}
	}

	public void parse(Object stream, boolean resolveComponents) throws SAXException, IOException {
		parseStream(stream, resolveComponents);
	}

	public void parse(String xml) throws SAXException, IOException {
		parseStream(xml, true);
	}

	public void parse(File stream) throws SAXException, IOException {
		parseStream(stream, true);
	}

	public void parse(File xmlFile, boolean resolveComponents) throws SAXException, IOException {
		parseStream(xmlFile, resolveComponents);
	}
	
	public void parse(InputStream stream) throws SAXException, IOException {
		parseStream(stream, true);
	}
  
	public void parse(InputStream stream, boolean resolveComponents) throws SAXException, IOException {
		parseStream(stream, resolveComponents);
	}

	public void parse(Reader stream) throws SAXException, IOException {
		parse(stream, true);
	}

	public void parse(Reader stream, boolean resolveComponents) throws SAXException, IOException {
		parseStream(stream, resolveComponents);
	}

	/**
	 * Rule sets are resolved before rules. Each step shows its own monitor message only when its
	 * list has entries.
	 */
	protected void resolve() {
		setMonitorMessage(2003);
		resolveSequenceReferences();
		resolveRuleReferences();
		resolveFolderReferences();
		resolveVariableReferences();
	}
	
	  
	/**
	 * Returns a fresh array on each call, so resizing or reordering it leaves seqList unchanged.
	 */
	public SequenceBean[] getRuleSets() {
		return seqList.toArray(new SequenceBean[seqList.size()]);
	}
	
	public RuleBean[] getRules() {
		return rulesList.toArray(new RuleBean[rulesList.size()]);
	}
	
	public ComponentBean[] getComponents() {
		return compList.toArray(new ComponentBean[compList.size()]);
	}
	
	public VariableBean[] getVariables() {
		return varList.toArray(new VariableBean[varList.size()]);
	}
	
	public TemplateBean[] getTemplates() {
		return tempList.toArray(new TemplateBean[tempList.size()]);
	}
	
	public FolderBean[] getFolders() {
		return folderList.toArray(new FolderBean[folderList.size()]);
	}
	
	public IShortcut[] getShortCuts() {
		return shortCutList.toArray(new IShortcut[shortCutList.size()]);
	}
	
	public DeployObjectBean[] getDeployObjects() {
		return deployList.toArray(new DeployObjectBean[deployList.size()]);
	}
    
   public Object[] getAllObjectsArray() {
        return getAllObjectsList().toArray(); 
    }
    
	public Object[] getFunctions() {
		return functionList.toArray(); 
	}
    
	/**
	 * Kinds are concatenated in a fixed order: rule sets, rules, components, variables, templates,
	 * folders, deploy objects, function stores, then shortcuts. Callers that rely on position
	 * depend on this order.
	 */
	public List<Object> getAllObjectsList() {
		ArrayList<Object> list = new ArrayList<Object>();
		list.addAll(seqList);
		list.addAll(rulesList);
		list.addAll(compList);
		list.addAll(varList);
		list.addAll(tempList);
		list.addAll(folderList);
		list.addAll(deployList);
		list.addAll(functionList);
		list.addAll(shortCutList);
		return list;
    }

	public boolean validateLocation()
    throws Exception
	{
		return validateLocation(true);
	}
    
	public boolean validateLocation(boolean validateApps)
    throws Exception
	{
     	// Function stores are not part of the lists passed for location validation.
     	Object[] lists = {seqList, rulesList, compList, varList, tempList, folderList, deployList, shortCutList};
		XmlValidator validator = new XmlValidator(context, appService);
		return validator.validateLocation(product, application, planType, validateApps, lists); 
	}
     
	/**
	 * Returns true whenever validator.validateNames returns without throwing. Deploy objects and
	 * shortcuts are not passed in.
	 */
	public boolean validateNames() {
     	Object[] lists = {seqList, rulesList, compList, varList, tempList, folderList};    	
		XmlValidator validator = new XmlValidator(context, appService);
		validator.validateNames(lists); 
		return true;
  	}

	public void fixProductAndLocation(int product, String appName, String planType, boolean force)
    throws Exception
	{
   	// Unlike validateLocation, this also passes functionList, so function stores get the new
   	// product and location too.
   	Object[] lists = {seqList, rulesList, compList, varList, tempList, folderList, functionList, deployList, shortCutList};
		XmlValidator validator = new XmlValidator(context, appService);
		validator.fixProductAndLocation(product, appName, planType, force, lists);
    }

    // Tag Element Start Methods
    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
    	// Dispatch uses the local name only, mapped to an integer id by getTagID.
    	int tagid = getTagID(localName);
    	switch(tagid) {
    		// The root-level tag carries the document-wide attributes, which are read into the
    		// fields.
    		case 58:
    			// Parse the attributes to get the "type" of the xml
    			setAttributes(attributes);
    			break;

    		// Tags whose content is read by a dedicated handler
    		case 65:
    		// Each id in this group gets a dedicated handler from super.setHandler. When the same
    		// id ends, endTagElement casts getHandler() back to the matching handler type, so the
    		// two switches must stay in step.
    		case 42:
    		case 64:
    		case 67:
    		case 66:
    		case 68:
    		case 69:
    		case 71:
    		case 70:
    			super.setHandler(localName, attributes);
    			break;

    		case 72:
    			// Currently, just ignore the tag
    			break;

    		// Any other tag is passed to the superclass with its resolved id.
    		default:
    			super.startTagElement(localName, tagid, attributes);
    			break;
    	}
    }

	@Override
	public void setAttributes(Attributes attributes) {
		// These locals shadow the fields, which is why every assignment below uses this.
		String product = attributes.getValue("product");
		String application = attributes.getValue("application");
		String planType = attributes.getValue("plantype");
		String type = attributes.getValue("type");
		
    	// The product is overwritten only when the attribute is present. If it is absent, a value
    	// set earlier through setProduct is kept.
    	if(product != null) {
    		this.product = Product.getProductId(product);
    	}

    	// Application and plan type are taken only when non-empty, and are trimmed. An application
    	// of "  Plan1 " is stored as "Plan1", while a blank attribute leaves the earlier value.
    	if(!Util.isEmpty(application)) {
    		this.application = application.trim();
    	}

    	if(!Util.isEmpty(planType)) {
    		this.planType = planType.trim();
    	}

    	// The match ignores case. "Deploy" gives 2 and "PARTIAL_DEPLOY" gives 4, while an unknown
    	// word such as "backup" falls back to 5. A missing attribute leaves type as it was.
    	if(type != null) {
    		if("export".equalsIgnoreCase(type)) {
    			this.type = 1;
    		}
    		else if("deploy".equalsIgnoreCase(type)) {
    			this.type = 2;
    		}
    		else if("partial_deploy".equalsIgnoreCase(type)) {
    			this.type = 4;
    		}
			else if("migrate".equalsIgnoreCase(type)) {
				this.type = 3;
			}
    		else {
    			this.type = 5;
    		}
    	}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		// Each case casts the active handler to the type set up for that id in startTagElement. A
		// mismatch would throw ClassCastException.
		int tagid = getTagID(localName);
		switch(tagid) {
			case 42:
				VariablesTagHandler h0 = (VariablesTagHandler)getHandler();
				Util.addToList(varList, h0.getVariables());
				break;

					case 64:
				TemplatesTagHandler h3 = (TemplatesTagHandler)getHandler();
				Util.addToList(tempList, h3.getTemplates());
				break;

			case 65:
				RuleSetsTagHandler h = (RuleSetsTagHandler)getHandler();
				Util.addToList(seqList, h.getRuleSets());
				break;

			case 66:
				RulesTagHandler h2 = (RulesTagHandler)getHandler();
				Util.addToList(rulesList, h2.getRules());
				break;

			case 67:
				ComponentsTagHandler h4 = (ComponentsTagHandler)getHandler();
				Util.addToList(compList, h4.getComponents());
				break;

			case 68:
				DeployObjectsTagHandler h5 = (DeployObjectsTagHandler)getHandler();
				Util.addToList(deployList, h5.getObjects());
				break;

			case 69:
				FoldersTagHandler h6 = (FoldersTagHandler)getHandler();
				Util.addToList(folderList, h6.getFolders());
				break;

			// Only a non-null store is recorded, so a function-store section that produced nothing
			// adds no entry.
			case 70:
				FunctionStoreHandler h7 = (FunctionStoreHandler)getHandler();
				if(h7.getStore() != null) {
					functionList.add(h7.getStore());
				}
				break;

			case 71:
				ShortcutsTagHandler h8 = (ShortcutsTagHandler)getHandler();
				Util.addToList(shortCutList, h8.getShortcuts());
				break;

			default:
				super.endTagElement(tagid);
				break;
		}
	}

	/**
	 * Every rule set's children are resolved in place through resolveCoreBeanReferences.
	 */
	private void resolveSequenceReferences() {
		if(!seqList.isEmpty()) {
			setMonitorMessage(2123);
			Iterator it = seqList.iterator();
			while (it.hasNext()) {
				CoreBean bn = (CoreBean)it.next();
				resolveCoreBeanReferences(bn);
			}
		}
	}
	    
	private void resolveRuleReferences() {
		if(!rulesList.isEmpty()) {
			setMonitorMessage(2127);
			Iterator it = rulesList.iterator();
			while (it.hasNext()) {
				CoreBean bn = (CoreBean)it.next();
				resolveCoreBeanReferences(bn);
			}
    	}
	}
	
	private void resolveFolderReferences() {
	}
	
	private void resolveVariableReferences() {
	}
    
	/**
	 * A child is replaced only when resolveComponent returns non-null. For example, a rule
	 * reference with id 7 is swapped for the reference returned by findRule. A nested CoreBean
	 * returns null, so it stays in its slot after its own children are resolved recursively.
	 */
	protected void resolveCoreBeanReferences(CoreBean bean) {
    	Object[] children = bean.getChildren();
    	for(int i=0; i<children.length; i++) {
    		Object b = resolveComponent(children[i]);
    		if(b != null) {
    			bean.setChild(i, b);
    		}
    	}
    }
     
	/**
	 * Works on the array in place and returns that same array. A null array passes through
	 * unchanged, so condition branches that were never set stay null.
	 */
	private Object[] resolveComponents(Object[] objects) {
    	if(objects != null) {
    		for(int i=0; i<objects.length; i++) {
    			Object bean = resolveComponent(objects[i]);
    			if(bean != null) {
    				objects[i] = bean;
    			}
    		}
    	}
    	return objects;
    }

    /**
     * References are matched first and return their replacement. A non-null result means the
     * caller should swap in that object, and null means keep the original.
     */
    protected Object resolveComponent(Object object) {
    	if(object instanceof IComponentReference) {
    		return findComponent((IReference)object);
    	}
    	else if(object instanceof IRuleReference) {
    		return findRule((IReference)object);
    	}
    	else if(object instanceof IRuleSetReference) {
    		return findRuleSet((IReference)object);
    	}
    	else if(object instanceof ITemplateReference) {
    		return findTemplate((IReference)object);
    	}
    	else if(object instanceof TemplateReferenceBean) {
    		return findTemplate((TemplateReferenceBean)object);
    	}
    	else if(object instanceof CoreBean) {
    		resolveCoreBeanReferences((CoreBean)object);
    	}
    	// This check is outside the else-chain, so it still runs after the CoreBean branch when an
    	// object is both. Both branch arrays are resolved in place.
    	if(object instanceof ConditionComponentBean) {
    		ConditionComponentBean cond = (ConditionComponentBean)object;
    		cond.setThenObjects(resolveComponents(cond.getThenObjects()));
    		cond.setElseObjects(resolveComponents(cond.getElseObjects()));
    	}

    	return null;
    }

	protected SequenceBean getSequenceBean(int id) {
    	return (SequenceBean)getCoreBean(seqList, id);
    }
    
	protected RuleBean getRuleBean(int id) {
    	return (RuleBean)getCoreBean(rulesList, id);
    }
    
	protected RuleBean getRuleBean(int id, String name, String application) {
    	return (RuleBean)getCoreBean(rulesList, id);
    }
    
	protected ComponentBean getComponentBean(int id) {
    	return (ComponentBean)getCoreBean(compList, id);
    }
    
	private TemplateBean getTemplateBean(int id) {
    	return (TemplateBean)getCoreBean(tempList, id);
    }
    
	/**
	 * A positive id takes priority. Otherwise the bean is matched by product type, name,
	 * application and plan type.
	 */
	private CoreBean getCoreBean(List<? extends Object> list, IReference reference) {
    	if(reference.getId() > 0) {
    		return getCoreBean(list, reference.getId());
    	}
    	return getCoreBean(list, reference.getProductType(), reference.getName(), reference.getApplication(), reference.getPlanType());
    }
    
	/**
	 * Linear scan that returns the first CoreBean with the id, or null. Entries that are not
	 * CoreBeans are skipped.
	 */
	private CoreBean getCoreBean(List<? extends Object> list, int id) {
    	int count = list.size();
    	for(int i=0; i<count; i++) {
    		Object o = list.get(i);
    		if(o instanceof CoreBean) {
    			if(((CoreBean)o).getId() ==  id) {
    				return (CoreBean)o;
    			}
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Name, application and plan type are compared without regard to case, and a null application
     * or plan type matches any value. For example, name "Alloc" with application null and plan
     * type "Plan1" matches a bean named "ALLOC" in any application with plan type "plan1" and the
     * same product id. The first such bean in list order wins.
     */
    private CoreBean getCoreBean(List<? extends Object> list, int productID, String name, String application, String planType) {
    	Iterator it = list.iterator();
    	while(it.hasNext()) {
    		Object o = it.next();
    		if(o instanceof CoreBean) {
    			CoreBean cb = (CoreBean)o;
    			if(cb.getProductID() == productID) {
    				if(cb.getName().equalsIgnoreCase(name)) {
    					if(application == null || cb.getLocation().equalsIgnoreCase(application)) {
    						if(planType == null || cb.getPlanType().equalsIgnoreCase(planType)) {
    							return cb;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	return null;
    }

	
    /**
     * Looks in the local components first, then in the external resolver. Any exception from the
     * resolver is treated as not found, and the lookup ends in a CalcRuntimeException carrying the
     * reference's ID.
     */
    protected IReference findComponent(IReference ref) {
    	int id = ref.getID();
		CoreBean bn = getCoreBean(compList, ref);

    	if(bn == null) {
    		// We didn't find the Component in the List. See if it is an existing object on the Server
    		if(objectResolver != null)
				try {
	    		    bn = objectResolver.getComponentDesigner().getBeanForBrowsing(context, ref.getName(), ref.getProductType(), ref.getApplication(), ref.getPlanType());
				}
    		    catch (Exception e) {
				}
			if(bn == null) {
    			throw new CalcRuntimeException(2122, String.valueOf(id));
			}
    	}

		// Set the name if they asked for Formula or Script Component
		if(ref instanceof IScriptComponentReference || ref instanceof IFormulaComponentReference) {
			if(!ref.hasName()) {
				ref.setName(bn.getName());
			}
		}
		else {
			// Any other component reference is replaced by a new formula or script reference built
			// from the found bean's id and name. If the bean is neither kind, the reference comes
			// back unchanged.
			if(bn instanceof FormulaComponentBean) {
				ref = BeanFactory.createFormulaComponentReference(bn.getId(), bn.getName());
			}
			if(bn instanceof ScriptComponentBean) {
				ref = BeanFactory.createScriptComponentReference(bn.getId(), bn.getName());
			}
		}

		return ref;
    }
    
	/**
	 * Follows the same local-then-resolver pattern as findComponent. It always returns the same
	 * reference object, with only its name filled in when absent.
	 */
	protected Object findRule(IReference ref) {
    	int id = ref.getID();
		CoreBean bn = getCoreBean(rulesList, ref);

    	if(bn == null) {
    		// We didn't find the Rule in the List. See if it is an existing object on the Server
     		if(objectResolver != null)
     			try {
    			    bn = objectResolver.getRuleDesigner().getBeanForBrowsing(context, ref.getName(), ref.getProductType(), ref.getApplication(), ref.getPlanType());
     			}
				catch (Exception e) {
				}
			if(bn == null) {
				throw new CalcRuntimeException(2124, String.valueOf(id));
			}
     	}

		// Set the name 
		if(!ref.hasName()) {
			ref.setName(bn.getName());
		}
		
		return ref;
    }

	protected Object findRuleSet(IReference ref) {
    	int id = ref.getID();
		CoreBean bn = getCoreBean(seqList, ref);

    	if(bn == null) {
    		// We didn't find the Rule Set in the List. See if it is an existing object on the Server
     		if(objectResolver != null) {
     			try {
    			    // Passes null as the plan type to the resolver lookup, unlike the other find
    			    // methods.
    			    bn = objectResolver.getRuleSetDesigner().getBeanForBrowsing(context, ref.getName(), ref.getProductType(), ref.getApplication(), null);
     			}
				catch (Exception e) {
				}
			}
			if(bn == null) {
    			throw new CalcRuntimeException(2125, String.valueOf(id));
			}
     	}

		// Set the name 
		if(!ref.hasName()) {
			ref.setName(bn.getName());
		}
		
		return ref;
    }

	/**
	 * Follows the same pattern for template references, searching tempList and then the resolver's
	 * template designer.
	 */
	protected Object findTemplate(IReference ref) {
		int id = ref.getID();
		CoreBean bn = getCoreBean(tempList, ref);

    	if(bn == null) {
    		// We didn't find the Template in the List. See if it is an existing object on the Server
     		if(objectResolver != null) {
     			try {
    			    bn = objectResolver.getTemplateDesigner().getBeanForBrowsing(context, ref.getName(), ref.getProductType(), ref.getApplication(), ref.getPlanType());
     			}
				catch (Exception e) {
				}
			}
			if(bn == null) {
    			throw new CalcRuntimeException(2126, String.valueOf(id));
			}
     	}

		// Set the name 
		if(!ref.hasName()) {
			ref.setName(bn.getName());
		}
		
		return ref;
    }

	/**
	 * Checks existence only when the template id is positive, so an id of 0 or less is accepted
	 * without lookup. It always returns null, so the caller keeps the bean.
	 */
	protected Object findTemplate(TemplateReferenceBean ref) {
		int tempId = ref.getTemplateId();
		if(tempId > 0) {
			CoreBean bn = getTemplateBean(tempId);

			if(bn == null) {
	    		// We didn't find the Template in the List. See if it is an existing object on the Server
	     		if(objectResolver != null) {
	     			try {
	    			    bn = objectResolver.getTemplateDesigner().getBeanForBrowsing(context, ref.getName(), ref.getProductID(), ref.getLocation(), ref.getPlanType());
	     			}
					catch (Exception e) {
					}
				}
				if(bn == null) {
	    			throw new CalcRuntimeException(2126, String.valueOf(tempId));
				}
	     	}
		}

		return null;
    }
	
	/**
	 * Name matching ignores case. Each rule that is not kept has its removal cascaded: it is taken
	 * out of rule-set children along with those sets' usages of it, its deploy entry is removed,
	 * and so are variables whose parent id equals its id. For example, with names {"A"} and rules
	 * A (id 1) and B (id 2), every set referring to rule 2 loses that child. A set holding only B
	 * then becomes empty and is dropped by removeEmptyRuleSets. An empty names array removes every
	 * rule.
	 */
	public void keepOnlyRules(String[] ruleNames) {
		// Iterates over a snapshot array, because the cascade methods change other lists while the
		// loop runs.
		RuleBean[] curRules = rulesList.toArray(new RuleBean[rulesList.size()]);
		ArrayList<RuleBean> rules = ArrayListCache.getArrayList();
		
		for(RuleBean bean : curRules) {
			boolean removeIt = true;
			for(String name : ruleNames) {
				if(bean.getName().equalsIgnoreCase(name)) {
					rules.add(bean);
					removeIt = false;
					break;
				}
			}
			
			if(removeIt) {
				removeRuleFromRuleSets(bean.getId());
				removeDeployObject(bean.getObjectType(), bean.getId());
				removeVariable(bean.getObjectType(), bean.getId());
			}
		}
		
		// The pooled list is copied into rulesList before being released back to ArrayListCache,
		// since the cache may hand it out again.
		rulesList.clear();
		rulesList.addAll(rules);
		ArrayListCache.releaseList(rules);
	
		removeEmptyRuleSets();
	}
	
	/**
	 * Filters only components and templates by plan type, ignoring case. Rules, rule sets and
	 * variables are left untouched, and nothing is cascaded.
	 */
	public void keepOnlyPlanTypes(String[] planTypes) {
		ComponentBean[] curComps = compList.toArray(new ComponentBean[compList.size()]);
		ArrayList<ComponentBean> comps = ArrayListCache.getArrayList();
		
		for(ComponentBean bean : curComps) {
			for(String planType : planTypes) {
				if(bean.getPlanType().equalsIgnoreCase(planType)) {
					comps.add(bean);
					break;
				}
			}
		}
		
		compList.clear();
		compList.addAll(comps);
		ArrayListCache.releaseList(comps);

		TemplateBean[] curTemps = tempList.toArray(new TemplateBean[tempList.size()]);
		ArrayList<TemplateBean> templates = ArrayListCache.getArrayList();
		
		for(TemplateBean bean : curTemps) {
			for(String planType : planTypes) {
				if(bean.getPlanType().equalsIgnoreCase(planType)) {
					templates.add(bean);
					break;
				}
			}
		}
		
		tempList.clear();
		tempList.addAll(templates);
		ArrayListCache.releaseList(templates);
	}
	
	/**
	 * Each matching rule reference is removed from the set by id and object type. The set's
	 * variable usages tied to that rule id are removed too.
	 */
	private void removeRuleFromRuleSets(int id) {
		SequenceBean[] ruleSets = seqList.toArray(new SequenceBean[seqList.size()]);
				
		for(SequenceBean ruleSet : ruleSets) {
			Object[] objects = ruleSet.getChildren();
			for(Object object : objects) {
				if(object instanceof IReference) {
					IReference ref = (IReference)object;
					if(ref.isRule() && ref.getId() == id) {
						ruleSet.removeChild(ref.getId(), ref.getObjectType());
						removeVariableUsage(ruleSet, ref.getId());
					}
				}
			}
		}
	}

	/**
	 * The index advances only when nothing was removed, because remove(i) shifts the next set into
	 * slot i. Removing a set also drops its deploy entry and its references in other sets, which
	 * can leave those sets empty.
	 */
	private void removeEmptyRuleSets() {
		int i = 0;
		while(i < seqList.size()) {
			SequenceBean ruleSet = seqList.get(i);
			if(ruleSet.getChildCount() == 0) {
				removeDeployObject(ruleSet.getObjectType(), ruleSet.getId());
				seqList.remove(i);
				removeRuleSetFromRuleSets(ruleSet.getId());
			}
			else {
				i++;
			}
		}
	}

	/**
	 * Reports whether any set lost a reference to the given rule set id.
	 */
	private boolean removeRuleSetFromRuleSets(int id) {
		boolean removed = false;
		int count = seqList.size(); 
		for(int i=0; i<count; i++) {
			SequenceBean ruleSet = seqList.get(i);
			Object[] objects = ruleSet.getChildren();
			for(Object object : objects) {
				if(object instanceof IReference) {
					IReference ref = (IReference)object;
					if(ref.isRuleSet() && ref.getId() == id) {
						ruleSet.removeChild(ref.getId(), ref.getObjectType());
						removed = true;
					}
				}
			}
		}
		
		return removed;
	}

	/**
	 * Removes only the first deploy entry that matches both id and type, then returns at once. The
	 * early return also avoids running on past the shifted indices.
	 */
	private void removeDeployObject(int type, int id) {
		int count = deployList.size();
		for(int i=0; i<count; i++) {
			DeployObjectBean bean = deployList.get(i);
			if(bean.getObjectID() == id && bean.getObjectType() == type) {
				deployList.remove(i); 
				return;
			}
		}
	}
	
	/**
	 * Rebuilds the variable list without the variables whose parent id equals id. The local list
	 * shadows the field, hence this.varList.
	 */
	private void removeVariable(int type, int id) {
		ArrayList<VariableBean> varList = ArrayListCache.getArrayList();
		
		for(VariableBean bean : this.varList) {
			if(bean.getParentId() != id) {
				varList.add(bean);
			}
		}
		
		this.varList.clear();
		this.varList.addAll(varList);
		ArrayListCache.releaseList(varList);
	}
	
	/**
	 * Builds a new usage array without the usages for the given rule id and sets it on the rule
	 * set.
	 */
	private void removeVariableUsage(SequenceBean ruleSet, int id) {
		VariableUsage[] usages = ruleSet.getVariableUsages();
		ArrayList<VariableUsage> usageList = ArrayListCache.getArrayList();
		
		for(int i=0; i<usages.length; i++) {
			VariableUsage usage = usages[i];
			if(usage.getRuleId() != id) {
				usageList.add(usage);
			}
		}
		
		ruleSet.setVariableUsages(usageList.toArray(new VariableUsage[usageList.size()]));
		ArrayListCache.releaseList(usageList);
	}
	
	/**
	 * Exports the current lists with this instance as the resolver, so references can be looked up
	 * among these beans. Children are not written inline, and function stores are not exported.
	 */
	public Object generateXML(Object outStream, boolean format) throws Exception {
        XMLContext xmlContext = new XMLContext(null);
		xmlContext.setResolver(this);
		XmlDeploy exportDoc = new XmlDeploy(xmlContext);
        exportDoc.setIncludeChildren(false);
		exportDoc.addObjects(seqList.toArray());
		exportDoc.addObjects(rulesList.toArray());
		exportDoc.addObjects(compList.toArray());
		exportDoc.addObjects(varList.toArray());
		exportDoc.addObjects(tempList.toArray());
		exportDoc.addObjects(folderList.toArray());
		exportDoc.addObjects(deployList.toArray());
		exportDoc.addObjects(shortCutList.toArray());

		// The return value comes from the matching export overload. A null target asks
		// export(format) for its own result, and an unsupported target type writes nothing and
		// returns null.
		if(outStream == null) {
			return exportDoc.export(format);
		}
		else if (outStream instanceof Writer) {
			return exportDoc.export((Writer)outStream, format);
		}
		else if (outStream instanceof OutputStream) {
			return exportDoc.export((OutputStream)outStream, format);
		}
		else if (outStream instanceof File) {
			return exportDoc.export((File)outStream, format);
		}
		else if (outStream instanceof StringBuffer) {
			return exportDoc.export((StringBuffer)outStream, format);
		}
		else if (outStream instanceof StringBuilder) {
			return exportDoc.export((StringBuilder)outStream, format);
		}
		else {
			return null;
		}
	}

	@Override
	public CoreBean getRuleSet(int id) {
		return findBean(seqList, id); 
	}

	@Override
	public CoreBean getRule(int id) {
		return findBean(rulesList, id); 
	}

	@Override
	public CoreBean getComponent(int id) {
		return findBean(compList, id); 
	}

	@Override
	public CoreBean getTemplate(int id) {
		return findBean(tempList, id); 
	}

	@Override
	public CoreBean getFolder(int id) {
		return findBean(folderList, id); 
	}

	@Override
	public CoreBean getVariable(int id) {
		return findBean(varList, id); 
	}

	/**
	 * Routes each numeric type to a typed getter: 1 and 17 to rules, 2 and 18 to rule sets, 19 to
	 * templates, 3 to variables, 13 to folders, and 8 and 11 to components. Any other type gives
	 * null.
	 */
	@Override
	public CoreBean getBean(int type, int id) {
		switch (type) {
			case 1:
			case 17:
				return getRule(id);
			case 2:
			case 18:
				return getRuleSet(id);
			case 19:
				return getTemplate(id);
			case 3:
				return getVariable(id);
			case 13:
				return getFolder(id);
			case 8:
			case 11:
				return getComponent(id);
		}
		
		return null;
	}

	/**
	 * Returns null: this instance answers lookups only through getBean and the typed getters, and
	 * supplies no designer.
	 */
	@Override
	public RuleDesigner getRuleDesigner() {
		return null;
	}

	@Override
	public RuleSetDesigner getRuleSetDesigner() {
		return null;
	}

	@Override
	public VariableDesigner getVariableDesigner() {
		return null;
	}

	@Override
	public ComponentDesigner getComponentDesigner() {
		return null;
	}

	@Override
	public FolderDesigner getFolderDesigner() {
		return null;
	}

	@Override
	public TemplateDesigner getTemplateDesigner() {
		return null;
	}

	/**
	 * Returns the first bean with a matching id. A null or empty list, or a negative id, gives
	 * null at once, while an id of 0 is searched like any other.
	 */
	protected CoreBean findBean(ArrayList<? extends CoreBean> list, int id) {
		if(!Util.isEmpty(list) && id >= 0) {
			for(CoreBean bean : list) {
				if(bean.getId() == id) {
					return bean;
				}
			}
		}
		else {
			return null;
		}

		return null;
	}
}
