package com.brinera.calcmgr.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brinera.calcmgr.core.RepoObjTypes;
import com.brinera.calcmgr.excp.ObjectExistsException;
import com.brinera.calcmgr.excp.ObjectNotExistsException;

/** The texts that the jobs show come from the CalcManagerStrings bundle, with the callers' arguments in place. */
public class CalcManagerStringsTest {

	@Test
	public void formatsTheTextOfAKeyWithItsArguments() {
		// an array fills several placeholders, a single object the first one
		assertEquals("The database Basic of the application Sample was started.",
				CalcManagerStrings.getString(2338, new Object[] { "Basic", "Sample" }));
		// This message holds only the name; the object type does not appear in it.
		assertEquals("An object named Net Income already exists.",
				new ObjectExistsException(RepoObjTypes.RULES, "Net Income").getMessage());
		// the object type is itself a text of the bundle
		assertEquals("Rule Net Income does not exist.",
				new ObjectNotExistsException(RepoObjTypes.RULES, "Net Income").getMessage());
	}
}
