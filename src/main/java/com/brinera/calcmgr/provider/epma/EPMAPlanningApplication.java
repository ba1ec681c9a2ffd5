package com.brinera.calcmgr.provider.epma;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ApplicationNotDeployedException;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.Currency;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.planning.DefaultPlanningApplication;
import com.brinera.calcmgr.provider.planning.PlanningValidator;

import java.io.File;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

/**
 * Planning application whose deploy, validate, migrate, calculate and rule operations refuse to
 * run unless isDeployed() is true. Those calls throw CalcRuntimeException 2181 instead.
 */
public class EPMAPlanningApplication extends DefaultPlanningApplication {

	static final long serialVersionUID = 8691912366585084329L;
	
	/**
	 * These keys sit just past the last planning-application key, so they never clash with the
	 * base keys. If that last value were 20, these would be 21 and 22.
	 */
	public static final Integer WRKFRC_INIT_KEY = new Integer(IPlanningApplication.PLN_APP_LAST_KEY_VALUE .intValue() + 1);
	public static final Integer CAPEX_INIT_KEY = new Integer(IPlanningApplication.PLN_APP_LAST_KEY_VALUE .intValue() + 2);

	public EPMAPlanningApplication ()	{
		super(null, 17);
	}

	public EPMAPlanningApplication (Product p) {
		super(p, 17);
	}

	public EPMAPlanningApplication (Product p, IApplication calcMgrApp) {
		super(p, calcMgrApp, 17);
	}

	/**
	 * Check if the application is deployed and initialized properly
	 * 
	 * @return true if initialized properly
	 */
	public boolean isInitialized()	{
		if ( !isDeployed() ) {
			return false;
		}
		return super.isInitialized();
	}	
		
	/**
	 * Only "true", in any case, stores TRUE. Null or any other text stores FALSE.
	 */
	public void setCapexInitialized(String x) {
		super.put(CAPEX_INIT_KEY, "true".equalsIgnoreCase(x) ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setCapexInitialized(boolean x) {
		super.put(CAPEX_INIT_KEY, x ? Boolean.TRUE : Boolean.FALSE);
	}
	public void setWorkforceInitialized(String x) {
		super.put(WRKFRC_INIT_KEY, "true".equalsIgnoreCase(x) ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setWorkforceInitialized(boolean x) {
		super.put(WRKFRC_INIT_KEY, x ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * A flag that was never set reads as false.
	 */
	public boolean isCapextInitialized() {
		return super.getBoolean(CAPEX_INIT_KEY, false);
	}	
	
	public boolean isWorkforceInitialized() {
		return super.getBoolean(WRKFRC_INIT_KEY, false);
	}	

	/**
	 * Returns "" instead of null when no type is stored.
	 */
	public String getApplicationType() {
		String type = (String) get(CMApplication.TYPE_KEY);
		if ( type == null ) {
			return "";
		}
		return type;
	}
	
	/**
	 * Drops the cached type and init flag after the base refresh, so values from before the
	 * refresh are not returned.
	 */
	public void refresh() throws Exception {
		super.refresh();
		super.remove(TYPE_KEY);
		super.remove(IPlanningApplication.INIT_KEY);
	}

	public String[] getAliasTables() throws Exception {
		return Util.EMPTY_STRINGS;
	}

	public Currency[] getCurrencies() throws Exception{
		return Currency.EMPTY_ARRAY;
	}
	
	/**
	 * An application that is not deployed reports the JVM default locale instead of querying the
	 * base class.
	 */
	public String getApplicationLocale() throws Exception{
		GenericLogger.entering();
		try {
			if ( !isDeployed() ) {
				return Locale.getDefault().toString();
			}
			return super.getApplicationLocale();
		} finally {
			GenericLogger.exiting();	
		}
	}

	
	public Reader migrateApplication(String name, String type) throws Exception {
		if ( !isDeployed() ) {
			throw new CalcRuntimeException(2181, getName());
		}
		return super.migrateApplication(name, type);
	}

	public void sendMigrationStatus(String msg) throws Exception{
		if ( !isDeployed() ) {
			throw new CalcRuntimeException(2181, getName());			
		}
		super.sendMigrationStatus(msg);		
	}
	
	public boolean isReferenceApp() {
		return false;
	}	
	
	
	
	/**
	 * Simple helper to check if  Planning module is intialized
	 * @param pType plan type
	 * @return true if plan type is initialized.
	 */
	public boolean isPlanTypeInitialized(IDatabase pType) {
		// Only the exact, case-sensitive ids "Workforce" and "Capex" can report true. Every other
		// plan type reports false.
		if ("Workforce".equals(pType.getId())) {
			return isWorkforceInitialized();
		} else if ("Capex".equals(pType.getId())) {
			return isCapextInitialized();
		}
		return false;
	} 
	
	
	/**
	 * @return always null
	 */
	public String getPlanTypeModel(IDatabase type) {
		return null;
	}
	
	/**
	 * Deploy the application to EPMA
	 * 
	 * @param xml deployment definition
	 */
	public void deploy(String xml, IStatusMonitor monitor) throws Exception {
		if ( !isDeployed() ) {
			throw new CalcRuntimeException(2181, getName());			
		}
		super.deploy(xml, monitor);
	}
	
	/**
	 * Deploy the application to EPMA
	 * 
	 * @param xmlFile the xml file that contains the definition
	 */
	public void deploy(File xmlFile, IStatusMonitor monitor) throws Exception {
		if ( !isDeployed() ) {
			throw new CalcRuntimeException(2181, getName());			
		}
		super.deploy(xmlFile, monitor);
	}
	
	/**
	 * Validate the given definition against the deployed application.
	 */
	public void validate(String xml, boolean checkAll) throws Exception {
		if ( !isDeployed() ) {
			throw new CalcRuntimeException(2181, getName());			
		}
		GenericLogger.entering();
		try {
			// The validator is released in the finally block even when validation throws.
			PlanningValidator validator = new PlanningValidator(getDeployedUrl(), getProvider().getToken());
			try {
				validator.validate(getName(), xml, checkAll);
			} finally {
				validator.release();
			}
		} finally {
			GenericLogger.exiting();
		}
		
	}
	
	/**
	 * @return Application model is stored as an application property
	 */
	public String getApplicationModel() {
		return super.getString(IPlanningApplication.APP_MODEL_KEY, "");
	}

	/**
	 * @param model the idamod file in xml format
	 */
	public void setApplicationModel(String model) {
		super.put(IPlanningApplication.APP_MODEL_KEY, model);
	}
	
	/**
	 * @return empty string. No support for smart list
	 */
	public String getMemberSmartList(IMember mem) {
		return "";
	}		
	
	/**
	 * @return functions store associated with this application
	 */
	public FunctionStore getUserDefinedFunctions() throws Exception  {
		if ( !isDeployed() ) {
			return null;
		}
		return super.getUserDefinedFunctions();
	}		
	
	/**
	 * @return predefined rules for the given plan type
	 */
	public Reader getPredefinedRules(String pType) throws Exception {
		GenericLogger.entering();
		if ( !isDeployed() ) {
			throw new CalcRuntimeException(2181, getName());			
		}
		return super.getPredefinedRules(pType);
	}

	
	/**
	 * Calculate the database.
	 * 
	 * @param db database to be calculated
	 * @param scriptObj the script to run
	 * @param options options to be in script
	 * 
	 */
	public void calculate(IDatabase db, Object scriptObj, Properties options) throws Exception{
		GenericLogger.entering();
		if ( !isDeployed() ) {
			throw new CalcRuntimeException(2181, getName());			
		}
		super.calculate(db, scriptObj, options);
	}
	
	/**
	 * Simple helper routine to return the name of a single stored member for given dimension,
	 * looking into child members when none on a level is stored.
	 * 
	 * @param dim dimension to find the member from
	 * @return  a single member name, or null if none found
	 */
	public String getMemberForMemberBlock(IDatabase db, IDimension dim) throws Exception {
		DimensionServerService service = (DimensionServerService) getProvider();
		IMember[] members = dim.getMembers();
		if ( Util.isEmpty(members) ) return null;
		return getMemberForMemberBlock(service, dim, members);
	}
	
	/**
	 * Breadth first on each level. A member on this level is chosen only if its storage is known
	 * and is not DynamicCalc, DynamicCalcAndStore or LabelOnly. Only when none qualifies does the
	 * search descend into each member's children, in order.
	 */
	private String getMemberForMemberBlock(DimensionServerService service, IDimension dim, IMember[] members) throws Exception {
		String storage = null;
		if ( Util.isEmpty(members) ) return null;
		
		for ( IMember member : members ) {
			storage = service.getMemberStorage(dim, member);
			if ( storage == null ) continue;
			if ( "DynamicCalc".equalsIgnoreCase(storage) ||
				 "DynamicCalcAndStore".equalsIgnoreCase(storage) ||  
				 "LabelOnly".equalsIgnoreCase(storage) 
			) {
				continue;
			}
			return member.getName();
		}

		for ( IMember member : members ) {
			// The first child subtree that yields a stored member wins. Null or empty children
			// return null.
			String mem = getMemberForMemberBlock(service, dim, member.getMembers());
			if ( mem != null ) return mem;
		}
		return null;
	}
	
	
	/**
	 * An empty deployed URL is treated the same as not deployed.
	 */
	public String launchPlanningTask(String task, String plantype, String xml) throws Exception {
		if ( !isDeployed() ) {
			throw new ApplicationNotDeployedException(getName());
		}
		String url = getDeployedUrl();
		if ( Util.isEmpty(url) ) {
			throw new ApplicationNotDeployedException(getName());
		}
		return super.launchPlanningTask(task, plantype, xml);
	}

	@SuppressWarnings("unchecked")
	public <T> T getInterface(Class<T> clazz) throws IllegalArgumentException {
		// Only the exact IPlanningApplication class is accepted. Any other class throws, including
		// related interfaces.
		if ( IPlanningApplication.class.equals(clazz) ) return (T) this;
		throw new IllegalArgumentException();
	}
	
	 /**
	  * Find members of the given dimension whose search property matches the search text.
	  * 
	  * @param dim the dimension to search member from
	  * @param searchText search text
	  * @return array of members. Return empty array if not found or on error
	  */
	public IMember[] findMembers(IDimension dim, String seachProp, String searchText) {
		// Any Throwable, including a failed provider cast, is logged, and the empty array is
		// returned.
		IMember[] mems = IMember.EMPTY_ARRAY;		
		try {
			EPMAProvider provider = (EPMAProvider) getProvider();
			// The provider takes the dimension id as a string.
			mems = provider.findMembers(this, "" + dim.getDimensionID(), seachProp, searchText);
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		return mems;
	}

	/**
	 * Enumerate member properties and their values.
	 * 
	 * @param dim dimension to search members from
	 * @return two dimension array containing property name and value of a member, or null on error.
	 * 
	 */
	public String[][] enumProperties(IDimension dim) {
		// Stays null if the provider call or the cast throws.
		String[][] props = null;		
		try {
			EPMAProvider provider = (EPMAProvider) getProvider();
			props = provider.enumProperties(this, "" + dim.getDimensionID());
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
		}
		return props;
	}	
}
