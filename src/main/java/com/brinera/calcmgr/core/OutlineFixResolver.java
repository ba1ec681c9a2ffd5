package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.ICellFixer;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.provider.essbase.EssbaseProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cell fixer of the program over the outline of a database: its dimensions, members and their storage, and the
 * member lists, functions and ranges of a script evaluated by the database's Essbase provider. CellCheck asks it
 * for the blocks and cells a calc script touches (optimisation warnings); as an IFixResolver it tells the dimension
 * of a member, a substitution variable or a dimension's short name.
 */
public class OutlineFixResolver implements ICellFixer {

	/** the dimension class of the attribute calculations dimension, which holds no blocks */
	private static final String ATTRIBUTE_CALCULATIONS = "AttributeCalculations";

	private final IDatabase database;

	/** the members of each dimension read so far, by lower-case dimension name */
	private final Map<String, Map<String, IMember>> outline = new HashMap<String, Map<String, IMember>>();

	public OutlineFixResolver(IDatabase database) {
		this.database = database;
	}

	public String getDimensionForMember(String member) {
		try {
			String dimension = database.getDimensionForMember(Util.removeDQuoteString(member.trim()));
			return Util.isEmpty(dimension) ? null : dimension;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The dimension of the value of a substitution variable (&amp;name); null for other variables.
	 */
	public String getDimensionForVariable(String variable) {
		EssbaseProvider provider = getEssbaseProvider();
		if (provider == null || !variable.startsWith("&")) {
			return null;
		}
		String[][] vars = provider.getVariables(database.getApplicationName(), database.getName(),
				new String[] { variable.substring(1) });
		return Util.isEmpty(vars) ? null : getDimensionForMember(vars[0][1]);
	}

	/**
	 * Templates and their prompts are kept in the repository, not in the outline.
	 */
	public String getTemplatePromptXML(int templateID) {
		return null;
	}

	/**
	 * The dimensions that hold blocks and cells: all but the attribute dimensions.
	 */
	public String[] getDimensions() {
		ArrayList<String> names = new ArrayList<String>();
		for (IDimension dimension : dimensions()) {
			if (!dimension.isAttributeDimension() && !dimension.isType(ATTRIBUTE_CALCULATIONS)) {
				names.add(dimension.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public String[] getDenseDimensions() {
		ArrayList<String> names = new ArrayList<String>();
		for (IDimension dimension : dimensions()) {
			if (dimension.isDense()) {
				names.add(dimension.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	public String getDimensionForShortDim(String shortDimension) {
		for (IDimension dimension : dimensions()) {
			if (shortDimension.equalsIgnoreCase(dimension.getAbrrevation())
					|| shortDimension.equalsIgnoreCase(dimension.getName())) {
				return dimension.getName();
			}
		}
		return null;
	}

	public String[] evaluateFunction(String function) {
		return getMbrList(function);
	}

	/**
	 * The members of a range: first:last for a range of a generation, first::last for one of a level.
	 */
	public String[] evaluateRangeOrGen(String first, String last, boolean range) {
		return getMbrList(first + (range ? ":" : "::") + last);
	}

	/**
	 * The members of a member list (names, variables, member set functions and ranges, separated by commas); none
	 * when the database is no Essbase database or the list does not evaluate.
	 */
	public String[] getMbrList(String expression) {
		EssbaseProvider provider = getEssbaseProvider();
		String[] members = null;
		if (provider != null) {
			try {
				members = provider.getMbrs(database, expression, null);
			} catch (Exception e) {
				members = null;
			}
		}
		return members == null ? Util.EMPTY_STRINGS : members;
	}

	public long getDimSize(String dimension) {
		return members(dimension).size();
	}

	public long countCalcMbrs(String dimension, HashSet<String> members) {
		return getCalcMbrs(dimension, members).size();
	}

	/**
	 * The members of the set that are calculated: all but the dynamic calc and label-only members of the dimension.
	 */
	public HashSet<String> getCalcMbrs(String dimension, HashSet<String> members) {
		Map<String, IMember> outline = members(dimension);
		HashSet<String> calculated = new HashSet<String>();
		for (String member : members) {
			IMember found = outline.get(Util.removeDQuoteString(member.trim()).toLowerCase());
			if (found == null || isCalculated(found)) {
				calculated.add(member);
			}
		}
		return calculated;
	}

	/**
	 * The members of the dimension that are calculated: all but dynamic calc and label-only members.
	 */
	public HashSet<String> getCalcDimMbrs(String dimension) {
		HashSet<String> calculated = new HashSet<String>();
		for (IMember member : members(dimension).values()) {
			if (isCalculated(member)) {
				calculated.add(member.getName());
			}
		}
		return calculated;
	}

	public String getAnyLvl0forDim(String dimension) {
		for (IMember member : members(dimension).values()) {
			if (member.getChildrenCount() == 0) {
				return member.getName();
			}
		}
		return null;
	}

	public String getApp() {
		return database.getApplicationName();
	}

	public String getDB() {
		return database.getName();
	}

	private EssbaseProvider getEssbaseProvider() {
		return database.getProvider() instanceof EssbaseProvider ? (EssbaseProvider) database.getProvider() : null;
	}

	private IDimension[] dimensions() {
		try {
			return database.getDimensions();
		} catch (Exception e) {
			return new IDimension[0];
		}
	}

	/**
	 * The members of a dimension in outline order, by lower-case name.
	 */
	private Map<String, IMember> members(String dimension) {
		String key = dimension.toLowerCase();
		Map<String, IMember> members = outline.get(key);
		if (members == null) {
			members = new LinkedHashMap<String, IMember>();
			try {
				IDimension dim = database.findDimension(dimension);
				if (dim != null) {
					for (IMember member : dim.getDescendants(-1)) {
						members.put(member.getName().toLowerCase(), member);
					}
				}
			} catch (Exception e) {
				members.clear();
			}
			outline.put(key, members);
		}
		return members;
	}

	private static boolean isCalculated(IMember member) {
		return !member.isDynamicCalc() && !member.isLabelOnly();
	}
}
