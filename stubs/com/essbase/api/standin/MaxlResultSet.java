// Stand-in for the Essbase server behind the Essbase Java API, written from the calls of this code.
package com.essbase.api.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.datasource.IEssMaxlResultSet;

/**
 * Rows that a MaxL statement returned; column names are matched ignoring case.
 */
public class MaxlResultSet implements IEssMaxlResultSet
{
	private final List<String> columns = new ArrayList<String>();

	private final List<Object[]> rows = new ArrayList<Object[]>();

	private int row = -1;

	/** rows given as column name to value; the columns are those of all rows, in the order they come */
	MaxlResultSet(List<Map<String, Object>> data)
	{
		for (Map<String, Object> map : data)
		{
			for (String column : map.keySet())
			{
				if (!columns.contains(column))
					columns.add(column);
			}
		}
		for (Map<String, Object> map : data)
		{
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = map.get(columns.get(i));
			rows.add(values);
		}
	}

	public boolean next()
	{
		return ++row < rows.size();
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public String getColumnName(int column) throws EssException
	{
		check(column);
		return columns.get(column - 1);
	}

	public String getString(int column) throws EssException
	{
		Object value = current()[check(column)];
		return value == null ? null : value.toString();
	}

	public IEssValueAny getValue(int column) throws EssException
	{
		return new ValueAny(current()[check(column)]);
	}

	public IEssValueAny getValue(String columnName) throws EssException
	{
		for (int i = 0; i < columns.size(); i++)
		{
			if (columns.get(i).equalsIgnoreCase(columnName))
				return getValue(i + 1);
		}
		return null;
	}

	private int check(int column) throws EssException
	{
		if (column < 1 || column > columns.size())
			throw new EssException("No column " + column, Server.ERR_ARGUMENT);
		return column - 1;
	}

	private Object[] current() throws EssException
	{
		if (row < 0 || row >= rows.size())
			throw new EssException("No current row", Server.ERR_ARGUMENT);
		return rows.get(row);
	}
}
