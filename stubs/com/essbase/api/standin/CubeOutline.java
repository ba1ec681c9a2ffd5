// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;

/**
 * An opened outline. Dimension order, storage and the compression dimension are changed on this copy and reach the
 * database with save(); close() drops what was not saved.
 */
public class CubeOutline implements IEssCubeOutline
{
	private final Cube cube;

	private final boolean readOnly;

	private boolean open = true;

	private final List<Dim> order;

	private Dim compression;

	CubeOutline(Cube cube, boolean readOnly)
	{
		this.cube = cube;
		this.readOnly = readOnly;
		order = new ArrayList<Dim>(cube.db.dims);
		compression = cube.db.compression;
	}

	private void editable() throws EssException
	{
		if (!open)
			throw new EssException("The outline is closed", Server.ERR_ARGUMENT);
		if (readOnly)
			throw new EssException("The outline of " + cube.db.name + " was opened read-only", Server.ERR_ACCESS);
	}

	public IEssDimension findDimension(String name)
	{
		for (Dim dim : order)
		{
			if (dim.name.equalsIgnoreCase(name))
				return dim;
		}
		return null;
	}

	public IEssMember findMember(String name)
	{
		Dim dim = (Dim) findDimension(name);
		return dim != null ? dim.top : cube.db.member(name, cube.aliasTable);
	}

	public IEssIterator getDimensions()
	{
		return new Iter(order);
	}

	public boolean isNonUniqueMemberNameEnabled()
	{
		return cube.db.duplicateNames;
	}

	public IEssDimension getASOCompressionDimension()
	{
		return compression;
	}

	public void setASOCompressionDimension(IEssDimension dimension) throws EssException
	{
		editable();
		if (!cube.db.isASO() || !order.contains(dimension))
			throw new EssException("[" + dimension + "] cannot be the compression dimension of " + cube.db.name,
					Server.ERR_ARGUMENT);
		compression = (Dim) dimension;
	}

	public void moveMember(IEssMember member, IEssMember newParent, IEssMember previousSibling) throws EssException
	{
		editable();
		Mbr moved = (Mbr) member;
		// This stub moves only dimensions, that is members with no parent, among the top level;
		// any other member or a new parent throws here, while the real API moves any member under
		// a new parent.
		if (moved == null || moved.parent != null || newParent != null)
			throw new EssException("Only dimensions can be moved in this outline", Server.ERR_ARGUMENT);
		order.remove(moved.dim);
		order.add(previousSibling == null ? 0 : order.indexOf(((Mbr) previousSibling).dim) + 1, moved.dim);
	}

	public void verify() throws EssException
	{
		if (!open)
			throw new EssException("The outline is closed", Server.ERR_ARGUMENT);
		for (Dim dim : cube.db.dims)
		{
			if (order.indexOf(dim) != order.lastIndexOf(dim) || !order.contains(dim))
				throw new EssException("Dimension [" + dim.name + "] is not once in the outline", Server.ERR_ARGUMENT);
		}
	}

	public void save(IEssCube.EEssRestructureOption option) throws EssException
	{
		editable();
		verify();
		Date start = new Date();
		synchronized (cube.handle.server)
		{
			Database db = cube.db;
			db.dims.clear();
			db.dims.addAll(order);
			for (Dim dim : db.dims)
			{
				if (dim.pendingStorage != null)
					dim.storage = dim.pendingStorage;
				dim.pendingStorage = null;
			}
			db.compression = compression;
			if (option == IEssCube.EEssRestructureOption.DISCARD_ALL_DATA)
			{
				db.cells.clear();
				db.calculated.clear();
			}
			cube.request(2, start, null);
		}
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close()
	{
		if (open && !readOnly)
		{
			for (Dim dim : cube.db.dims)
				dim.pendingStorage = null;
		}
		open = false;
	}

	public IEssCube getCube()
	{
		return cube;
	}
}
