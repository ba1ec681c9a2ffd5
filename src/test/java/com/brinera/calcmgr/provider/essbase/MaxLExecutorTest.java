/*
 * Runs a display statement through MaxLExecutor with a user, a password, a false flag and a server
 * name, then reads the application names from the result rows by the column index the result
 * reports.
 */
package com.brinera.calcmgr.provider.essbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.essbase.api.base.IEssValueAny;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Running MaxL on the Essbase stand-in (stubs/data/essbase/localhost.xml) and reading the rows it kept. */
public class MaxLExecutorTest {

	@Test
	public void keepsTheRowsOfADisplayStatement() throws Exception {
		CMMaxlResultSet result = new MaxLExecutor().executeMaxL("admin", "password", false, "localhost", "display application all");

		// Column indexes start at 1, so row entries are read at column - 1; 0 means there is no
		// such column, as the last assertion checks.
		int column = result.getColumnIndex("APPLICATION");
		assertTrue(column > 0);
		List<String> names = new ArrayList<String>();
		for (Object[] row : result.getData()) {
			names.add(((IEssValueAny) row[column - 1]).getObject().toString());
		}
		assertTrue(names.toString(), names.contains("PlanApp") && names.contains("AsoApp"));
		assertEquals(0, result.getColumnIndex("no such column"));
	}
}
