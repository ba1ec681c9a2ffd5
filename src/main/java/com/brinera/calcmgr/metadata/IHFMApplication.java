/*
 * Extends the application contract with a user-defined list store, deployment and validation
 * driven by untyped options, and region extract and load. It also adds a cluster name and flags
 * for OBP, logging, timing and block conversion. String property names and Integer map keys are
 * fixed here, together with a shared table of dimension names and their short symbols.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.functions.FunctionStore;

public interface IHFMApplication extends IApplication {
	public static String OBP_PROP_KEY = "OBP";

	public static String CLUSTERNAME_PROP_KEY = "cluster";

	public static String APPSERVER_PROP_KEY = "appServer";
	
	public static String APPLICATION_PROP_KEY = "application";
	
	public static String XML_PROP_KEY = "xml";

	public static String USEFORCURRENCY = "UseForCurrency";

	public static String CUSTOM1 = "Custom1";

	public static String CUSTOM2 = "Custom2";

	public static String CURRENCIES_FROM = "From";

	public static String CURRENCIES_TO = "To";

	public static String ACCOUNT_DIM_CLASS = "Account";

	public static String ICP_DIM_CLASS = "ICP";

	public static String CUSTOM_DIM_CLASS = "Generic";

	/**
	 * These keys address this application's own map. The numbers 15 to 21 also appear among
	 * IDimension's keys, but those index a dimension's map, which is a different object.
	 */
	public final static Integer OBP_KEY = new Integer(15);

	public final static Integer CLUSTERNAME_KEY = new Integer(16);

	public final static Integer USER_LIST_KEY = new Integer(17);

	public final static Integer TIMER_KEY = new Integer(18);

	public final static Integer LOGGING_KEY = new Integer(19);

	public final static Integer BLOCK_CONVERSION_OPTION_KEY = new Integer(20);

	public final static Integer LIST_KEY = new Integer(21);

	/**
	 * The two arrays line up by position, eight entries each; for example "view" is opposite "W#"
	 * and "icp" is opposite "I#". Adding a name means adding its symbol at the same index.
	 */
	public final static CHashMap<String, String> dimensionSymbolMap = new CHashMap<String, String>(new String[] {
			"scenario", "year", "period", "entity", "view", "value", "account", "icp" }, new String[] { "S#", "Y#",
			"P#", "E#", "W#", "V#", "A#", "I#" });

	public FunctionStore getUserDefinedList() throws Exception;

	public void setUserDefinedList(FunctionStore store);

	public String extractEPMIRegions(String dim) throws Exception;

	public String loadEPMIRegions(String fileName) throws Exception;

	public String getClusterName();

	public void setClusterName(String clusterName);

	public boolean isOBPEnabled();

	public void setOBPEnabled(boolean enabled);

	public String launchHFMTask(String data2, String hspFilterStr) throws Exception;

	/**
	 * deploy(Object) and validate(Object) accept any argument, but an argument whose static type
	 * is Map binds to IApplication's deploy(Map) instead.
	 */
	public void deploy(Object opts) throws Exception;

	public String validate(Object opts) throws Exception;

	public boolean getEnableLogging();

	public void setEnableLogging(boolean b);

	public int getBlockConversionOption();

	public void setBlockConversionOption(int checkedIds);

	public boolean getEnableTimer();

	public void setEnableTimer(boolean b);

	public IDimension[] getSortableDimensions() throws Exception;

	public IMember[] getMemberList(IDimension dim, int start, String search, String val, int stop) throws Exception;
}
