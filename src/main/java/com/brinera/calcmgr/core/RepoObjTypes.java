/*
 * Defines integer codes for repository object types, plus named instances that pair a code with an
 * internal name and a display name. The static is* predicates and getLocalizedName take the raw
 * int codes. The instances back getRepositoryType, getObjectType(int) and getObjectType(String),
 * and all three scan only the repObjTypes array. Instances are built in the static block before
 * repObjTypes is initialised. Any instance left out of that array is invisible to the lookups.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.CalcManagerStrings;

/**
 * 
 * An enumeration representing the different object types.
 * 
 * 
 */
public class RepoObjTypes {
	static public final int INVALIDID = 0;
	static public final int RULES = 1;
	static public final int SEQUENCES = 2;
	static public final int VARIABLES = 3;
	static public final int USERS = 4;
	static public final int GROUPS = 5;
	static public final int ROLES = 6;
	/**
	 * Code 7 is not assigned; SCRIPTCOMPONENTS follows ROLES at 8.
	 */
	static public final int SCRIPTCOMPONENTS = 8;
	static public final int IFCOMPONENTS = 9;
	static public final int LOOPCOMPONENTS = 10;
	static public final int FORMULACOMPONENTS = 11;
	/**
	 * COMPONENT has a code but no instance below, so no lookup ever returns a type for 12.
	 */
	static public final int COMPONENT = 12;
	static public final int FOLDERS = 13;
	static public final int PRODUCTS = 14;
	static public final int APPLICATIONS = 15;
	static public final int RULEMAPS = 16;
	static public final int RULE_REFERENCE = 17;
	static public final int RULESET_REFERENCE = 18;
	static public final int TEMPLATES = 19;
	static public final int TEMPLATEMAPS = 20;
	static public final int CALC_TYPE = 21;
	static public final int PLAN_TYPE = 22;
	static public final int TEMPLATE_REFERENCE = 23;
	static public final int ASOALLOCCOMPONENTS = 24;
 	static public final int FUNCTIONS = 25;
    static public final int MEMBERBLOCKCOMPONENTS=26;
	/***
	 * RULE_SUBTYPE or RULESET_SUBTYPE is really the same as the ones at RULES(1) and SEQUENCES(2), 
	 * but there are times we need to differentiate ruleset version from a subtype in rule, ruleset manager.
	 * READ: *This means this is a subtype that contains a ruleset
	 */
	static public final int RULE_SUBTYPE = 27;
	/**
	 * Neither subtype code has an instance, so getRepositoryType returns null and
	 * getObjectType(int) returns UNKNOWN for 27 and 28.
	 */
	static public final int RULESET_SUBTYPE = 28;
    static public final int GLOBAL_SCOPE = 29;

	/**
	 * Place holder object to provide a NON FUSION type
	 */
	static public final int ASONONFUSIONALLOCCOMPONENTS = 240;

	/**
	 * Place holder object to provide an ASO PLANNING type
	 */
	static public final int ASOPLANNINGALLOCCOMPONENTS = 2400;

	/**
	 * Blank finals, each assigned exactly once in the static block below, which must run before
	 * repObjTypes is built.
	 */
	static public final RepoObjTypes INVALID;
	static public final RepoObjTypes Rules;
	static public final RepoObjTypes Sequences;
	static public final RepoObjTypes Variables;
	static public final RepoObjTypes Users;
	static public final RepoObjTypes Groups;
	static public final RepoObjTypes Roles;
	static public final RepoObjTypes ScriptComponents;
	static public final RepoObjTypes LoopComponents;
	static public final RepoObjTypes IfComponents;
	static public final RepoObjTypes MemberBlockComponents;
	static public final RepoObjTypes FormulaComponents;
	static public final RepoObjTypes Folders;
	static public final RepoObjTypes Templates;
	static public final RepoObjTypes AsoAllocComponents;
	static public final RepoObjTypes AsoNonFusionAllocComponents;
	static public final RepoObjTypes AsoPlanningAllocComponents;

	static public final RepoObjTypes Products;
	static public final RepoObjTypes Applications;
	static public final RepoObjTypes RuleMaps;
	static public final RepoObjTypes RuleRefs;
	static public final RepoObjTypes RuleSetRefs;
	static public final RepoObjTypes TemplateMaps;
	static public final RepoObjTypes CalcTypes;
	static public final RepoObjTypes PlanTypes;
	static public final RepoObjTypes TemplateRefs;
	/**
	 * ASOAllocs is a separate instance with the same code and name as AsoAllocComponents. Only
	 * AsoAllocComponents is in repObjTypes, so lookups by code 24 or name "ASOAlloc" return it.
	 */
	static public final RepoObjTypes ASOAllocs;
	static public final RepoObjTypes Functions;
	static public final RepoObjTypes GlobalScope;
	
	static public final String UNKNOWN = "Unknown Object";

	static {
		// INVALID uses the three-argument constructor, so its display name differs from its
		// internal name and getObjectType(0) does not return "Invalid".
		INVALID = new RepoObjTypes(INVALIDID, "Invalid", "");
		Rules = new RepoObjTypes(RULES, "Rule");
		Sequences = new RepoObjTypes(SEQUENCES, "RuleSet");
		Variables = new RepoObjTypes(VARIABLES, "Variable");
		Users = new RepoObjTypes(USERS, "User");
		Groups = new RepoObjTypes(GROUPS, "Group");
		Roles = new RepoObjTypes(ROLES, "Role");
		ScriptComponents = new RepoObjTypes(SCRIPTCOMPONENTS, "Script");
		// The three-argument form splits the two names: getObjectType(int) returns the display
		// name and getObjectType(String) matches only the internal name. Code 10 therefore
		// displays as "Loop", but only "Range" finds it by name.
		LoopComponents = new RepoObjTypes(LOOPCOMPONENTS, "Range", "Loop");
		IfComponents = new RepoObjTypes(IFCOMPONENTS, "Condition", "If");
		MemberBlockComponents = new RepoObjTypes(MEMBERBLOCKCOMPONENTS, "MemberBlock", "Member Block");
		
		FormulaComponents = new RepoObjTypes(FORMULACOMPONENTS, "Formula");
		Folders = new RepoObjTypes(FOLDERS, "Folder");
		Templates = new RepoObjTypes(TEMPLATES, "Template");
		AsoAllocComponents = new RepoObjTypes(ASOALLOCCOMPONENTS, "ASOAlloc");
		AsoNonFusionAllocComponents = new RepoObjTypes(ASONONFUSIONALLOCCOMPONENTS, "ASONonFusionAlloc");
			
		AsoPlanningAllocComponents = new RepoObjTypes(ASOPLANNINGALLOCCOMPONENTS, "ASOPlanningAlloc");
		Products = new RepoObjTypes(PRODUCTS, "Product");
		Applications = new RepoObjTypes(APPLICATIONS, "Application");
		RuleMaps = new RepoObjTypes(RULEMAPS, "RuleMap");
		RuleRefs = new RepoObjTypes(RULE_REFERENCE, "Rule Ref");
		RuleSetRefs = new RepoObjTypes(RULESET_REFERENCE, "RuleSet Ref");
		TemplateMaps = new RepoObjTypes(TEMPLATEMAPS, "Template Map");
		CalcTypes = new RepoObjTypes(CALC_TYPE, "Calc Type");
		PlanTypes = new RepoObjTypes(PLAN_TYPE, "Plan Type");
		TemplateRefs = new RepoObjTypes(TEMPLATE_REFERENCE, "Template Reference");
		ASOAllocs = new RepoObjTypes(ASOALLOCCOMPONENTS, "ASOAlloc");
		Functions = new RepoObjTypes(FUNCTIONS, "Function");
	    GlobalScope = new RepoObjTypes(GLOBAL_SCOPE, "Global");
	}

	private final int id; // ID from the Server
	private final String name; // internal name
	private final String displayName; // display name

	/**
	 * Static initialisers run in textual order, so this array is built after the static block has
	 * filled the instances; placed above that block it would hold nulls. Products, Applications,
	 * RuleMaps, RuleRefs, RuleSetRefs, TemplateMaps, CalcTypes, PlanTypes, ASOAllocs, Functions
	 * and GlobalScope are not listed, so lookups by their codes or names fail.
	 */
	private static final RepoObjTypes[] repObjTypes = { INVALID, Rules, Sequences, Variables, Users, Groups, Roles, ScriptComponents, LoopComponents, IfComponents, FormulaComponents, Folders, Templates, AsoAllocComponents, AsoNonFusionAllocComponents, AsoPlanningAllocComponents, MemberBlockComponents, TemplateRefs }; 
	private RepoObjTypes(int id, String name) {
		// The two-argument form reuses the internal name as the display name.
		this(id, name, name);
	}
	private RepoObjTypes(int id, String name, String display) {
		this.id = id;
		this.name = name;
		this.displayName = display;
	}

	/**
	 * Returns the RepoObjTypes instance with the passed in id.
	 * @param id The id of the Object type
	 * @return RepoObjTypes
	 */
	public static RepoObjTypes getRepositoryType(int id) {
		// Linear scan where the first match wins. It returns null for any code with no entry here,
		// e.g. PRODUCTS (14), even though a Products instance exists.
		for (RepoObjTypes type : repObjTypes) {
			int t = type.getID();
			if (t == id) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Returns the internal name, not the display name, so the loop type prints as "Range".
		return name;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public static boolean isFolder(int type) {
		return (type == FOLDERS);
	}

	public static boolean isRule(int type) {
		// A rule reference counts as a rule; the rule set and template checks below pair their
		// types with references the same way.
		return ((type == RULES) || (type == RULE_REFERENCE));
	}

	public static boolean isRuleSet(int type) {
		return ((type == SEQUENCES) || (type == RULESET_REFERENCE));
	}

	public static boolean isTemplate(int type) {
		return ((type == TEMPLATES) || (type == TEMPLATE_REFERENCE));
	}
	
	public static boolean isPlanType(int type) {
		return (type == PLAN_TYPE);
	}
	
	public static boolean isCalcType(int type) {
		return (type == CALC_TYPE);
	}
	
	public static boolean isApplicationType(int type) {
		return (type == APPLICATIONS);
	}

	public static boolean isProductType(int type) {
		return (type == PRODUCTS);
	}


	public static boolean isScript(int type) {
		return (type == SCRIPTCOMPONENTS);
	}
	public static boolean isASOAlloc(int type) {
		return (type == ASOALLOCCOMPONENTS);
	}

	public static boolean isASONonFusionAlloc(int type) {
		return (type == ASONONFUSIONALLOCCOMPONENTS);
	}

	public static boolean isASOPlanningAlloc(int type) {
		return (type == ASOPLANNINGALLOCCOMPONENTS);
	}

	public static boolean isFormula(int type) {
		return (type == FORMULACOMPONENTS);
	}

	public static boolean isComponent(int type) {
		// Only formula and script codes count as components; loop, if, member block and the
		// allocation types do not.
		return (type == FORMULACOMPONENTS || type == SCRIPTCOMPONENTS);
	}

	public static boolean isVariable(int type) {
		return (type == VARIABLES);
	}
	public static boolean isGlobal(int type) {
		return (type == GLOBAL_SCOPE);
	}

	/**
	 * Returns the display name of the first array entry with this code, or UNKNOWN when none
	 * matches, including for codes whose instance is not in repObjTypes.
	 */
	public static String getObjectType(int objectType) {
		for (RepoObjTypes type : repObjTypes) {
			if (type.id == objectType) {
				return type.displayName;
			}
		}
		return UNKNOWN;
	}

	public static int getObjectType(String objectType) {
		for (RepoObjTypes type : repObjTypes) {
			// Matches the internal name ignoring case, so "range" gives 10 while the display name
			// "Loop" gives -1. A null argument matches nothing because equalsIgnoreCase(null) is
			// false.
			if (type.name.equalsIgnoreCase(objectType))
				return type.id;
		}
		return -1;
	}
	
	public static String getLocalizedName(int type) {
		// -1 means no resource id was chosen.
		int localID = -1;
		// localID values are CalcManagerStrings resource ids
		switch (type) {
			case RULES:	localID = 145; break;
			case SEQUENCES:	localID = 144; break;
			case VARIABLES:	localID = 150; break;
			case USERS:	localID = 151; break;
			case GROUPS:	localID = 152; break;
			case ROLES:	localID = 153; break;
			case SCRIPTCOMPONENTS:	localID = 147; break;
			case LOOPCOMPONENTS:	localID = 154; break;
			case IFCOMPONENTS:	localID = 155; break;
			case FORMULACOMPONENTS:	localID = 146; break;
			case FUNCTIONS:	localID = 162; break;
			case ASOALLOCCOMPONENTS:	localID = 225; break;
			case GLOBAL_SCOPE:	localID = 28; break;
			case ASONONFUSIONALLOCCOMPONENTS:	localID = 226; break;
			case ASOPLANNINGALLOCCOMPONENTS:	localID = 263; break;			
			case INVALIDID: localID = 149; break;
		}
		// Types with no case above fall back to getObjectType(int). FOLDERS (13) yields "Folder"
		// and MEMBERBLOCKCOMPONENTS (26) yields "Member Block", while a type missing from
		// repObjTypes, such as PRODUCTS (14), yields UNKNOWN.
		if (localID != -1) {
			return CalcManagerStrings.getString(localID);
		}
		return RepoObjTypes.getObjectType(type);
	}
}
