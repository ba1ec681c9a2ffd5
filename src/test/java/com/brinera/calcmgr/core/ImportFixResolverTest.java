package com.brinera.calcmgr.core;

import static org.junit.Assert.assertEquals;

import com.brinera.calcmgr.metadata.Product;

import org.junit.Test;

/**
 * The IFixResolver of the imports over an application without plan types (HFM, job 30): short dimension names.
 */
public class ImportFixResolverTest {

	@Test
	public void shortDimensionNamesAreTheSymbolsOfTheDimensions() throws Exception {
		CalcMgrSession session = ShellFixture.shell().getSession();
		ImportFixResolver fixer = new ImportFixResolver(session,
				session.locateApplication(Product.PRODUCT_TYPE_HFM, "HfmApp"), null, "calculate");
		assertEquals("Products", fixer.getDimensionForShortDim("C1#"));
		assertEquals("Account", fixer.getDimensionForShortDim("A"));
		assertEquals("", fixer.getDimensionForShortDim("X#"));
		assertEquals("Scenario", fixer.getDimensions()[0]);
	}
}
