/*
 * Base class for the planning XML handlers. It fixes an integer id for each planning element name
 * and installs the shared name-to-id table before a parse starts. Subclasses call getTagsID with
 * an element's local name and switch on these ids to decide which child handler, passed to
 * setHandler, takes over a nested element. The table is static, filled once when the class loads,
 * and shared by every instance and subclass.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.CHashMap;
import com.brinera.calcmgr.xml.handlers.XmlDefaultHandler;

/**
 * Parses the Planning Application XML
 */
public class PlanningXmlDefaultHandler extends XmlDefaultHandler {
	
	/* --------- Planning Nodes ------------------------------*/
	
	private static final String APPLICATIONS_NODE = "applications";
	/**
	 * Ids run from 1001 to 1025 without gaps or repeats. A new tag needs an unused id here and a
	 * matching entry in the static block.
	 */
	public static final int APPLICATIONS_NODE_ID		= 1001;
		
	public static final int PLN_APPLICATION_PROP_TAG_ID	= 1002;
	
	public static final int DIMENSIONS_NODE_TAG_ID		= 1003;
	public static final int PLN_DIMENSION_NODE_TAG_ID	= 1004;
	public static final int ALIAS_TBL_NODE_TAG_ID		= 1005;
	
	public static final int PLANTYPES_NODE_TAG_ID		= 1006;
	/**
	 * Mapped from the plantype element name, not from an attribute.
	 */
	public static final int PLN_PLAN_TYPE_ATTR_ID		= 1007;
	
	public static final int ALIAS_TBLS_NODE_TAG_ID		= 1008;
	
	public static final int CURRENCIES_NODE_TAG_ID		= 1009;
	public static final int CURRENCY_NODE_TAG_ID		= 1010;
	
	public static final int PLN_MEMBERS_NODE_TAG_ID	= 1011;
	public static final int PLN_MEMBER_NODE_TAG_ID		= 1012;
	public static final int UDAS_NODE_TAG_ID			= 1013;
	public static final int UDA_BINDING_ID				= 1014; 
	
	public static final int UDA_BINDINGS_ID				= 1015; 
	
	// Attribute Dimensions
	public static final int ATTRIB_DIM_NODE_TAG_ID		= 1016; 
	
	public static final int PLN_STATUS_TAG_ID			= 1017;
	
	public static final int PLN_RULE_NODE_TAG_ID		= 1018;
	public static final int PLN_RULE_SET_NODE_TAG_ID	= 1019;
	public static final int PLN_VARIABLE_NODE_TAG_ID	= 1020;
	public static final int TITLE_WARNING_ID			= 1021;
	
	public static final int UDA_NODE_TAG_ID				= 1022;
	
	// migration xml root id
	public static final int MIGRATE_NODE_TAG_ID			= 1023;
	
	public static final int ATTR_MBR_NODE_TAG_ID		= 1024;
	

	public static final int RUNTIMESTATS_NODE_TAG_ID	= 1025;
	
	
	/**
	 * Keys are element local names exactly as written in each put, so AttributeMember keeps its
	 * leading capital while the rest start lower case.
	 */
	private static CHashMap<String, Integer> planningTagsMap = new CHashMap<String, Integer>();
	static {
		// The root element of a migration document maps to MIGRATE_NODE_TAG_ID, which
		// MigrationHandler also passes as its own tag id.
		planningTagsMap.put("migrate", new Integer (MIGRATE_NODE_TAG_ID));
		planningTagsMap.put(APPLICATIONS_NODE, new Integer (APPLICATIONS_NODE_ID));
		planningTagsMap.put("application", new Integer (PLN_APPLICATION_PROP_TAG_ID));
		
		// Singular and plural names map to different ids, so a container and its items can be told
		// apart. For example, dimensions maps to 1003 and dimension maps to 1004.
		planningTagsMap.put("dimensions", new Integer (DIMENSIONS_NODE_TAG_ID));
		planningTagsMap.put("dimension", new Integer (PLN_DIMENSION_NODE_TAG_ID));
		planningTagsMap.put("aliasTable", new Integer (ALIAS_TBL_NODE_TAG_ID));
		planningTagsMap.put("plantypes", new Integer (PLANTYPES_NODE_TAG_ID));
		planningTagsMap.put("plantype", new Integer (PLN_PLAN_TYPE_ATTR_ID));
		planningTagsMap.put("aliasTables", new Integer (ALIAS_TBLS_NODE_TAG_ID));
		planningTagsMap.put("currencies", new Integer (CURRENCIES_NODE_TAG_ID));
		planningTagsMap.put("currency", new Integer (CURRENCY_NODE_TAG_ID));
		planningTagsMap.put("members", new Integer (PLN_MEMBERS_NODE_TAG_ID));
		planningTagsMap.put("member", new Integer (PLN_MEMBER_NODE_TAG_ID));
		planningTagsMap.put("udas", new Integer (UDAS_NODE_TAG_ID));
		planningTagsMap.put("udaBinding", new Integer (UDA_BINDING_ID));
		planningTagsMap.put("udaBindings", new Integer (UDA_BINDINGS_ID));
		planningTagsMap.put("attributeDimension", new Integer (ATTRIB_DIM_NODE_TAG_ID));
		planningTagsMap.put("status", new Integer (PLN_STATUS_TAG_ID));
		planningTagsMap.put("rule", new Integer(PLN_RULE_NODE_TAG_ID));
		planningTagsMap.put("ruleset", new Integer(PLN_RULE_SET_NODE_TAG_ID));
		planningTagsMap.put("variable", new Integer(PLN_VARIABLE_NODE_TAG_ID));
		planningTagsMap.put("warning", new Integer(TITLE_WARNING_ID));
		planningTagsMap.put("uda", new Integer(UDA_NODE_TAG_ID));
		planningTagsMap.put("AttributeMember", new Integer(ATTR_MBR_NODE_TAG_ID));
		planningTagsMap.put("runtimestats", new Integer(RUNTIMESTATS_NODE_TAG_ID));
	}
	  
	/**
	 * Default handler
	 */
	public PlanningXmlDefaultHandler(final int tagId) {
		// Each subclass passes the id of the element it handles; for example, PlanTypesHandler
		// passes PLANTYPES_NODE_TAG_ID.
		super(tagId);
		
	}

	@Override
	public void importXML(final Object obj) throws Exception {
		// The planning table is installed first so that getTagsID can resolve planning names
		// during the parse that super.importXML starts.
		super.setTagsMap(planningTagsMap);
		super.importXML(obj); 
	}
	
}
