package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The import jobs (29-32) through the program's commands, on the sample inputs in sample/import.
 */
public class ImportCommandsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Job 31: the legacy text definitions become rule XML whose steps and statements point at their objects. */
	@Test
	public void importTextWritesTheLegacyRulesAsXml() throws Exception {
		File out = new File(folder.getRoot(), "LegacyRules.xml");
		String printed = ShellFixture.run("import-text sample/import/LegacyRules.txt " + out);
		String xml = read(out);
		assertEquals("Written " + out + ":\n" + xml, printed);
		assertTrue(xml, xml.contains("<ruleset name=\"Nightly\"  type=\"calculate\"  id=\"1\" >"));
		assertTrue(xml, xml.contains("<step type=\"rule\"  seq=\"1\"  id=\"1\" >"));
		assertTrue(xml, xml.contains("<expression><user_inp>HS.Scenario.Member = \"Actual\"</user_inp></expression>"));
		assertTrue(xml, xml.contains("<statement type=\"component\"  seq=\"1\"  id=\"2\"  kind=\"formula\" >"));
		assertTrue(xml, xml.contains("<statement type=\"component\"  seq=\"2\"  id=\"1\"  kind=\"script\" >"));
		assertTrue(xml, xml.contains("<script><![CDATA[' the costs are cleared before they are recalculated\n"
				+ "HS.Clear \"A#Costs\"]]></script>"));
		assertTrue(xml, xml.contains("<destination><user_inp>A#Sales</user_inp></destination>"));
		assertTrue(xml, xml.contains("<value>1.05</value>"));
	}

	@Test
	public void aConditionWithoutBranchGivesTheImportersMessage() throws Exception {
		File in = folder.newFile("NoBranch.txt");
		Files.write(in.toPath(), ("!members=rule\nlabel=R; app=HfmApp\n!structure=rule; label=R; app=HfmApp\n"
				+ "objtype=condition; test=HS.Entity.IsBase(\"\",\"\")\nobjtype=rule; label=R; app=HfmApp\n"
				+ "close=condition\n").getBytes(StandardCharsets.UTF_8));
		assertEquals("Error: Invalid if statement, no branch types\n",
				ShellFixture.run("import-text " + in + " " + new File(folder.getRoot(), "NoBranch.xml")));
	}
}
