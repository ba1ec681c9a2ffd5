package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.datasource.IEssMaxlResultSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one MaxL statement: the statement, its success, its error message and a copy of
 * the column names and rows of its result set, taken at once so that the MaxL session can be closed.
 */
public class CMMaxlResultSet {
	public static final CMMaxlResultSet[] EMPTY_ARRAY = new CMMaxlResultSet[0];

	private String maxlStatement;
	private boolean status = false;
	private String msg;
	private String[] columnNames = new String[0];
	private Object[][] data;

	public CMMaxlResultSet(String maxlStatement) {
		this.maxlStatement = maxlStatement;
	}

	public String getMaxlStatement() {
		return maxlStatement;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean getStatus() {
		return status;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Copies the column names and all rows (IEssValueAny cells) of the result set.
	 * A result set that cannot be read leaves the status false and its error as the message.
	 */
	public void setResultSet(IEssMaxlResultSet resultSet) {
		columnNames = new String[0];
		data = null;
		if (resultSet == null) {
			return;
		}
		try {
			int count = resultSet.getColumnCount();
			String[] names = new String[count];
			for (int i = 0; i < count; i++) {
				names[i] = resultSet.getColumnName(i + 1);
			}
			List<Object[]> rows = new ArrayList<Object[]>();
			while (resultSet.next()) {
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++) {
					row[i] = resultSet.getValue(i + 1);
				}
				rows.add(row);
			}
			columnNames = names;
			data = rows.isEmpty() ? null : rows.toArray(new Object[rows.size()][]);
		} catch (EssException e) {
			status = false;
			msg = e.getLocalizedMessage();
		}
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * @return the 1-based index of the column with that name (any case), 0 if there is none
	 */
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < columnNames.length; i++) {
			if (columnNames[i] != null && columnNames[i].equalsIgnoreCase(columnName)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * @return the rows by columns, or null when there are no rows
	 */
	public Object[][] getData() {
		return data;
	}
}
