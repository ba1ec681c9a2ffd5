// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.metadata.IEssDimension;

/**
 * The state of one database of the stand-in: outline, cells, settings, variables, server files, location aliases and
 * the history of requests. A cell is keyed by one member of each base dimension. Block storage databases answer only
 * the cells they keep; aggregate storage databases add up their level-0 cells for upper-level members (unary
 * operators + and -, ~ left out), as aggregate storage does.
 */
public class Database
{
	static final String DEFAULT_ALIAS_TABLE = "default";

	static final int CALC_SCRIPT = 2;

	final Application app;

	final String name;

	IEssCube.EEssCubeType type = IEssCube.EEssCubeType.NORMAL;

	/** dimensions in outline order */
	final List<Dim> dims = new ArrayList<Dim>();

	/** the dimensions of the cell coordinates (no attribute dimensions), in the order of their slots */
	final List<Dim> baseDims = new ArrayList<Dim>();

	final List<String> aliasTables = new ArrayList<String>();

	Dim compression;

	boolean duplicateNames;

	final Map<Integer, Mbr> byNumber = new HashMap<Integer, Mbr>();

	private final Map<String, List<Mbr>> byName = new HashMap<String, List<Mbr>>();

	final Map<String, Double> cells = new LinkedHashMap<String, Double>();

	/** keys of the cells written by calculations (the others are input) */
	final Set<String> calculated = new HashSet<String>();

	final Map<String, Object> settings = new LinkedHashMap<String, Object>();

	/** rows [name, value, application, database] */
	final List<String[]> variables = new ArrayList<String[]>();

	final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();

	/** alias to [host, application, database, user] */
	final Map<String, String[]> locationAliases = new LinkedHashMap<String, String[]>();

	/** the last three requests, newest first: [type (0 data, 1 calculation, 2 outline), user, start, end, calc script] */
	final LinkedList<Object[]> requests = new LinkedList<Object[]>();

	/** user (lower case) to access level name */
	final Map<String, String> access = new HashMap<String, String>();

	boolean loaded = true;

	long startTime = System.currentTimeMillis();

	int queriesTracked;

	int aggregateViews;

	int slices;

	static class StoredFile
	{
		int type;

		String name;

		byte[] content;

		String lockedBy;
	}

	Database(Application app, String name)
	{
		this.app = app;
		this.name = name;
	}

	static Map<String, Object> defaults(Database db)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("comment", "");
		map.put("startup", Boolean.TRUE);
		map.put("autostartup", Boolean.TRUE);
		map.put("minimum permission", "no_access");
		map.put("retrieve_buffer_size", 20480d);
		map.put("retrieve_sort_buffer_size", 20480d);
		if (db.isASO())
		{
			map.put("query_tracking", Boolean.FALSE);
			return map;
		}
		map.put("aggregate_missing", Boolean.FALSE);
		map.put("two_pass_calc", Boolean.TRUE);
		map.put("create_blocks", Boolean.FALSE);
		map.put("data_cache_size", 3145728d);
		map.put("file_cache_size", 33554432d);
		map.put("index_cache_size", 1048576d);
		map.put("index_page_size", 8192d);
		map.put("cache_pinning", Boolean.FALSE);
		map.put("compression", 2d);
		map.put("io_access_mode", 1d);
		map.put("pending_io_access_mode", 1d);
		map.put("committed_mode", 0d);
		map.put("lock_timeout", 20d);
		map.put("pre_image_access", Boolean.TRUE);
		map.put("commit_blocks", 3000d);
		map.put("commit_rows", 0d);
		map.put("currency_database", "");
		map.put("currency_member", "");
		map.put("currency_conversion", 0d);
		return map;
	}

	boolean isASO()
	{
		return app.aso;
	}

	void start()
	{
		if (!loaded)
		{
			loaded = true;
			startTime = System.currentTimeMillis();
		}
		app.loaded = true;
	}

	void addRequest(int type, String user, Date start, String calcScript)
	{
		requests.addFirst(new Object[] { Double.valueOf(type), user, start, new Date(), calcScript });
		while (requests.size() > 3)
			requests.removeLast();
	}

	/** variables the database sees: its own, its application's and the server's */
	List<String[]> visibleVariables()
	{
		List<String[]> list = new ArrayList<String[]>(variables);
		list.addAll(app.variables);
		list.addAll(app.server.variables);
		return list;
	}

	String variable(String name)
	{
		for (String[] row : visibleVariables())
		{
			if (row[0].equalsIgnoreCase(name))
				return row[1];
		}
		return null;
	}

	// ---------------------------------------------------------------- outline

	void renumber()
	{
		byNumber.clear();
		byName.clear();
		int number = 1;
		for (Mbr member : allMembers())
		{
			member.number = number++;
			byNumber.put(member.number, member);
			String key = member.name.toLowerCase();
			if (!byName.containsKey(key))
				byName.put(key, new ArrayList<Mbr>());
			byName.get(key).add(member);
		}
	}

	List<Mbr> allMembers()
	{
		List<Mbr> list = new ArrayList<Mbr>();
		for (Dim dim : dims)
			dim.top.subtree(list);
		return list;
	}

	Dim findDimension(String dimName)
	{
		for (Dim dim : dims)
		{
			if (dim.name.equalsIgnoreCase(dimName))
				return dim;
		}
		return null;
	}

	List<Mbr> findMembers(String memberName)
	{
		List<Mbr> list = byName.get(memberName == null ? "" : memberName.toLowerCase());
		return list == null ? new ArrayList<Mbr>() : list;
	}

	/** a member by name, or else by alias in the alias table (null: Default) */
	Mbr member(String text, String aliasTable)
	{
		List<Mbr> named = findMembers(text);
		if (!named.isEmpty())
			return named.get(0);
		for (Dim dim : dims)
		{
			Mbr member = memberIn(dim, text, aliasTable);
			if (member != null)
				return member;
		}
		return null;
	}

	Mbr memberIn(Dim dim, String text, String aliasTable)
	{
		for (Mbr member : dim.members())
		{
			if (member.name.equalsIgnoreCase(text))
				return member;
		}
		for (Mbr member : dim.members())
		{
			if (member.matches(text, aliasTable))
				return member;
		}
		return null;
	}

	Mbr memberOrError(String text, String aliasTable) throws EssException
	{
		Mbr member = member(text, aliasTable);
		if (member == null)
			throw new EssException("Unknown member [" + text + "] in " + app.name + "." + name, Server.ERR_MEMBER_NOT_FOUND);
		return member;
	}

	/** proper ancestors, the parent first */
	static List<Mbr> ancestors(Mbr member)
	{
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr m = member.parent; m != null; m = m.parent)
			list.add(m);
		return list;
	}

	static List<Mbr> descendants(Mbr member, boolean inclusive)
	{
		List<Mbr> list = member.subtree(new ArrayList<Mbr>());
		if (!inclusive)
			list.remove(0);
		return list;
	}

	static List<Mbr> siblings(Mbr member, boolean inclusive)
	{
		List<Mbr> list = new ArrayList<Mbr>(member.parent == null ? java.util.Collections.singletonList(member)
				: member.parent.children);
		if (!inclusive)
			list.remove(member);
		return list;
	}

	/** the members under member (inclusive) of a generation (number above 0) or a level (0 or below: level -number) */
	static List<Mbr> relatives(Mbr member, int number)
	{
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr m : descendants(member, true))
		{
			if (number > 0 ? m.getGenerationNumber() == number : m.getLevel() == -number)
				list.add(m);
		}
		return list;
	}

	/** members whose name matches a pattern with the wildcards * and ? */
	static List<Mbr> match(Dim dim, String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		Pattern compiled = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr member : dim.members())
		{
			if (compiled.matcher(member.name).matches())
				list.add(member);
		}
		return list;
	}

	static List<Mbr> withUda(Dim dim, String uda)
	{
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr member : dim.members())
		{
			for (String u : member.udas)
			{
				if (u.equalsIgnoreCase(uda))
					list.add(member);
			}
		}
		return list;
	}

	/** base members that have the attribute (or one below it) */
	List<Mbr> withAttribute(Mbr attribute)
	{
		List<Mbr> list = new ArrayList<Mbr>();
		for (Mbr member : allMembers())
		{
			for (Mbr a : member.attributes)
			{
				if (a.isUnder(attribute) && !list.contains(member))
					list.add(member);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- cells

	/** a coordinate of the given members; dimensions not given take their top member */
	Mbr[] coordinate(Iterable<Mbr> members)
	{
		Mbr[] coordinate = new Mbr[baseDims.size()];
		for (Dim dim : baseDims)
			coordinate[dim.slot] = dim.top;
		for (Mbr member : members)
		{
			if (member.dim.slot >= 0)
				coordinate[member.dim.slot] = member;
		}
		return coordinate;
	}

	String key(Mbr[] coordinate)
	{
		StringBuilder key = new StringBuilder();
		for (Mbr member : coordinate)
			key.append(member.number).append(',');
		return key.toString();
	}

	Mbr[] decode(String key)
	{
		String[] numbers = key.split(",");
		Mbr[] coordinate = new Mbr[numbers.length];
		for (int i = 0; i < numbers.length; i++)
			coordinate[i] = byNumber.get(Integer.valueOf(numbers[i]));
		return coordinate;
	}

	/** the value of a cell, null when it is #Missing */
	Double value(Mbr[] coordinate)
	{
		Double value = cells.get(key(coordinate));
		if (value != null || !isASO())
			return value;
		boolean level0 = true;
		for (Mbr member : coordinate)
			level0 &= member.children.isEmpty();
		if (level0)
			return null;
		double sum = 0;
		boolean found = false;
		for (Map.Entry<String, Double> cell : cells.entrySet())
		{
			Mbr[] stored = decode(cell.getKey());
			double sign = 1;
			for (int i = 0; i < stored.length && sign != 0; i++)
			{
				if (!stored[i].isUnder(coordinate[i]))
					sign = 0;
				for (Mbr m = stored[i]; sign != 0 && m != coordinate[i]; m = m.parent)
					sign = m.consolidation == '-' ? -sign : m.consolidation == '~' ? 0 : sign;
			}
			if (sign != 0)
			{
				sum += sign * cell.getValue();
				found = true;
			}
		}
		return found ? Double.valueOf(sum) : null;
	}

	/** sets a cell; null clears it */
	void set(Mbr[] coordinate, Double value, boolean input)
	{
		String key = key(coordinate);
		if (value == null)
		{
			cells.remove(key);
			calculated.remove(key);
			return;
		}
		cells.put(key, value);
		if (input)
			calculated.remove(key);
		else
			calculated.add(key);
	}

	/** true when the cell lies in the region: for each dimension, its member is under one of the region's members */
	static boolean inRegion(Mbr[] coordinate, List<Mbr[]> region)
	{
		for (Mbr[] tuple : region)
		{
			boolean inside = true;
			for (Mbr member : tuple)
			{
				if (member.dim.slot >= 0 && !coordinate[member.dim.slot].isUnder(member))
					inside = false;
			}
			if (inside)
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- block statistics

	private List<Dim> baseDims(IEssDimension.EEssDimensionStorageType storage)
	{
		List<Dim> list = new ArrayList<Dim>();
		for (Dim dim : baseDims)
		{
			if (dim.storage == storage)
				list.add(dim);
		}
		return list;
	}

	/** the sparse part of the stored cells: [blocks, level-0 blocks] */
	int[] blocks()
	{
		Set<String> blocks = new HashSet<String>();
		int leaf = 0;
		for (String key : cells.keySet())
		{
			Mbr[] coordinate = decode(key);
			StringBuilder block = new StringBuilder();
			boolean level0 = true;
			for (Dim dim : baseDims(IEssDimension.EEssDimensionStorageType.SPARSE))
			{
				block.append(coordinate[dim.slot].number).append(',');
				level0 &= coordinate[dim.slot].children.isEmpty();
			}
			if (blocks.add(block.toString()) && level0)
				leaf++;
		}
		return new int[] { blocks.size(), leaf };
	}

	/** the number of stored members of the dense (or sparse) dimensions multiplied */
	double storedCombinations(IEssDimension.EEssDimensionStorageType storage)
	{
		double product = 1;
		for (Dim dim : baseDims(storage))
			product *= dim.getActualSize();
		return product;
	}

	// ---------------------------------------------------------------- server files

	StoredFile file(int fileType, String fileName)
	{
		return files.get(fileType + ":" + fileName.toLowerCase());
	}

	void putFile(int fileType, String fileName, byte[] content)
	{
		StoredFile file = file(fileType, fileName);
		if (file == null)
		{
			file = new StoredFile();
			file.type = fileType;
			file.name = fileName;
			files.put(fileType + ":" + fileName.toLowerCase(), file);
		}
		file.content = content;
	}
}
