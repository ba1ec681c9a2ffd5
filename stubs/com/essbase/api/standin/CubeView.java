// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssGridView;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssOpMdxQuery;
import com.essbase.api.dataquery.IEssOpUpdate;
import com.essbase.api.dataquery.IEssOperation;

/**
 * A view on one database with its own connection (closed with the view). MDX queries are answered by {@link Mdx}.
 * The grid is read the way a spreadsheet grid is: rows whose first cell is text are data rows, their leading text
 * cells naming members; the rows above are headers, where a row of members of one dimension names the members of
 * the columns below them and any other header row (several dimensions, or one member) is a point of view for all
 * cells. Text that names no member is a comment. Update writes the numbers and #Missing cells of the data rows;
 * retrieve fills them from the database. Block storage needs a lock before an update that requires one.
 */
public class CubeView implements IEssCubeView
{
	private final OlapServer handle;

	private final Cube cube;

	private IEssMdDataSet dataSet;

	private final Grid grid = new Grid();

	private boolean locked;

	private boolean closed;

	CubeView(OlapServer handle, Cube cube)
	{
		this.handle = handle;
		this.cube = cube;
	}

	static class Operation implements IEssOperation
	{
		final String kind;

		Operation(String kind)
		{
			this.kind = kind;
		}
	}

	static class MdxQuery extends Operation implements IEssOpMdxQuery
	{
		String mdx;

		MdxQuery()
		{
			super("query");
		}

		public void setQuery(boolean dataLess, boolean hideData, String mdx, boolean needCellAttributes,
				EEssMemberIdentifierType identifierType)
		{
			this.mdx = mdx;
		}

		public void setXMLAMode(boolean xmlaMode)
		{
		}

		public void setNeedFormattedCellValue(boolean need)
		{
		}

		public void setNeedSmartlistName(boolean need)
		{
		}

		public void setNeedFormatString(boolean need)
		{
		}

		public void setNeedMeaninglessCells(boolean need)
		{
		}

		public void setNeedProcessMissingCells(boolean need)
		{
		}
	}

	static class Update extends Operation implements IEssOpUpdate
	{
		boolean lockRequired;

		Update()
		{
			super("update");
		}

		public void setPreviousLockRequired(boolean required)
		{
			lockRequired = required;
		}
	}

	public IEssOpMdxQuery createIEssOpMdxQuery()
	{
		return new MdxQuery();
	}

	public IEssOpUpdate createIEssOpUpdate()
	{
		return new Update();
	}

	public IEssOperation createIEssOpLock()
	{
		return new Operation("lock");
	}

	public IEssOperation createIEssOpUnlock()
	{
		return new Operation("unlock");
	}

	public IEssOperation createIEssOpRetrieve()
	{
		return new Operation("retrieve");
	}

	public void performOperation(IEssOperation operation) throws EssException
	{
		if (closed)
			throw new EssException("The cube view is closed", Server.ERR_ARGUMENT);
		String kind = ((Operation) operation).kind;
		synchronized (handle.server)
		{
			if (kind.equals("query"))
			{
				cube.require(1);
				String mdx = ((MdxQuery) operation).mdx;
				if (mdx == null)
					throw new EssException("No MDX query was set", Server.ERR_ARGUMENT);
				dataSet = Mdx.query(cube, mdx);
			}
			else if (kind.equals("update"))
			{
				cube.require(2);
				if (!cube.db.isASO() && ((Update) operation).lockRequired && !locked)
					throw new EssException("The blocks must be locked before this update", Server.ERR_LOCKED);
				grid.transfer(true);
			}
			else if (kind.equals("retrieve"))
			{
				cube.require(1);
				grid.transfer(false);
			}
			else
			{
				cube.require(2);
				locked = kind.equals("lock");
			}
		}
	}

	public IEssMdDataSet getMdDataSet()
	{
		return dataSet;
	}

	public IEssGridView getGridView()
	{
		return grid;
	}

	public void close()
	{
		closed = true;
		handle.disconnect();
	}

	enum Mark
	{
		MISSING("#Missing"), NOACCESS("#NoAccess");

		private final String text;

		private Mark(String text)
		{
			this.text = text;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	class Grid implements IEssGridView
	{
		/** String (text), Double (value), Mark or null (empty) */
		private Object[][] cells = new Object[0][0];

		private void check(int row, int column) throws EssException
		{
			if (row < 0 || row >= cells.length || column < 0 || column >= cells[row].length)
				throw new EssException("No cell " + row + "," + column + " in the grid", Server.ERR_ARGUMENT);
		}

		public void setSize(int rows, int columns)
		{
			cells = new Object[rows][columns];
		}

		public void setValue(int row, int column, String value) throws EssException
		{
			check(row, column);
			cells[row][column] = value;
		}

		public void setValue(int row, int column, double value) throws EssException
		{
			check(row, column);
			cells[row][column] = Double.valueOf(value);
		}

		public void setCellContentType(int row, int column, int type) throws EssException
		{
			check(row, column);
			if (type != 7 && type != 9)
				throw new EssException("Unknown cell content type " + type, Server.ERR_ARGUMENT);
			cells[row][column] = type == 7 ? Mark.MISSING : Mark.NOACCESS;
		}

		public int getCountRows()
		{
			return cells.length;
		}

		public int getCountColumns()
		{
			return cells.length == 0 ? 0 : cells[0].length;
		}

		public Object getValue(int row, int column) throws EssException
		{
			check(row, column);
			return cells[row][column];
		}

		private Mbr member(Object text)
		{
			return text instanceof String ? cube.db.member((String) text, cube.aliasTable) : null;
		}

		/** update: writes the data cells to the database; retrieve: fills them from it */
		void transfer(boolean update) throws EssException
		{
			Database db = cube.db;
			int columns = getCountColumns();
			List<Mbr> pov = new ArrayList<Mbr>();
			List<List<Mbr>> headers = new ArrayList<List<Mbr>>();
			for (int c = 0; c < columns; c++)
				headers.add(new ArrayList<Mbr>());
			boolean written = false;
			Date start = new Date();
			for (Object[] row : cells)
			{
				if (!(row.length > 0 && member(row[0]) != null))
				{
					List<Mbr> members = new ArrayList<Mbr>();
					List<Integer> at = new ArrayList<Integer>();
					for (int c = 0; c < row.length; c++)
					{
						if (member(row[c]) != null)
						{
							members.add(member(row[c]));
							at.add(c);
						}
					}
					boolean oneDimension = true;
					for (Mbr m : members)
						oneDimension &= m.dim == members.get(0).dim;
					for (int i = 0; i < members.size(); i++)
					{
						if (oneDimension && members.size() > 1)
							headers.get(at.get(i)).add(members.get(i));
						else
							pov.add(members.get(i));
					}
					continue;
				}
				List<Mbr> rowMembers = new ArrayList<Mbr>();
				int c = 0;
				for (; c < row.length && row[c] instanceof String; c++)
				{
					if (member(row[c]) != null)
						rowMembers.add(member(row[c]));
				}
				for (; c < row.length; c++)
				{
					List<Mbr> members = new ArrayList<Mbr>(pov);
					members.addAll(headers.get(c));
					members.addAll(rowMembers);
					Mbr[] coordinate = db.coordinate(members);
					if (!update)
					{
						if (row[c] == null || row[c] instanceof Double || row[c] == Mark.MISSING)
						{
							Double value = db.value(coordinate);
							row[c] = value == null ? Mark.MISSING : value;
						}
					}
					else if (row[c] instanceof Double || row[c] == Mark.MISSING)
					{
						db.set(coordinate, row[c] instanceof Double ? (Double) row[c] : null, true);
						written = true;
					}
				}
			}
			if (written)
			{
				if (db.isASO())
					db.slices++;
				cube.request(0, start, null);
			}
		}
	}
}
