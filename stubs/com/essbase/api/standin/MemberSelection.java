// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.metadata.IEssMemberSelection;

/**
 * A member query answered from the outline (see {@link MemberSets} for the selection syntax). The field selection
 * only names member properties; the members come back whole.
 */
public class MemberSelection implements IEssMemberSelection
{
	private final Cube cube;

	private List<Mbr> result = new ArrayList<Mbr>();

	MemberSelection(Cube cube)
	{
		this.cube = cube;
	}

	public void executeQuery(String fieldSelection, String memberSelection) throws EssException
	{
		executeQuery(fieldSelection, memberSelection, -1);
	}

	public void executeQuery(String fieldSelection, String memberSelection, int maxCount) throws EssException
	{
		result = new ArrayList<Mbr>();
		result = MemberSets.evaluate(cube.db, memberSelection, cube.aliasTable, true);
		if (maxCount >= 0 && result.size() > maxCount)
			result = new ArrayList<Mbr>(result.subList(0, maxCount));
	}

	public void executeQuery(String member, int operation, int option, String dimension, String value, String aliasTable)
			throws EssException
	{
		if (operation != 11 && operation != 12)
			throw new EssException("Unknown member search " + operation, Server.ERR_ARGUMENT);
		result = new ArrayList<Mbr>();
		Dim dim = cube.db.findDimension(dimension);
		for (Mbr candidate : dim == null ? cube.db.allMembers() : dim.members())
		{
			String text = operation == 11 ? candidate.name : candidate.getAlias(aliasTable == null ? cube.aliasTable
					: aliasTable);
			if (value != null && value.equalsIgnoreCase(text))
				result.add(candidate);
		}
	}

	public IEssIterator getMembers()
	{
		return new Iter(result);
	}

	public int getCountMembers()
	{
		return result.size();
	}

	public void close()
	{
		result = new ArrayList<Mbr>();
	}
}
