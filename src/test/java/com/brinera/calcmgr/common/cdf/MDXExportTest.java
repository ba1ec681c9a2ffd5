/*
 * Calls MDXExport.main directly with a calculator context and its string arguments, then looks at
 * the export file named by the fourth argument. With fewer than nine arguments no file is written.
 * When the first argument, a key, cannot decrypt the encrypted user and password, the exception
 * and its stack trace go into the export file.
 */
package com.brinera.calcmgr.common.cdf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinera.calcmgr.common.Encrypt;
import com.brinera.essbase.calculator.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The argument contract of the MDX export and where its errors go. */
public class MDXExportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void doesNothingWithFewerThanNineArguments() {
		File file = new File(folder.getRoot(), "export.txt");
		// Eight arguments, one short of the nine needed, so no export file is created.
		MDXExport.main(new Context(), new String[] { "key", "user", "pw", file.getPath(), "PlanApp", "Plan1", "localhost", "{[Jan]}" });
		assertFalse(file.exists());
	}

	@Test
	public void writesTheErrorToTheExportFileWhenTheKeyDoesNotDecrypt() throws Exception {
		String key = Encrypt.generateKey();
		File file = new File(folder.getRoot(), "export.txt");
		// The user and password are encrypted with one generated key while another generated key
		// is passed, so decryption fails inside exportData.
		MDXExport.main(new Context(), new String[] { Encrypt.generateKey(), Encrypt.encrypt(key, "admin"), Encrypt.encrypt(key, "password"),
				file.getPath(), "PlanApp", "Plan1", "localhost", "{[Jan]}", "{[Sales]}" });

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Exception"));
		assertTrue(text, text.contains("at com.brinera.calcmgr.common.cdf.MDXExport.exportData"));
	}
}
