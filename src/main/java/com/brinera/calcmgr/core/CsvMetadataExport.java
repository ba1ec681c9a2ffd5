package com.brinera.calcmgr.core;

import com.brinera.calcmgr.interfaces.IMDXExport;
import com.brinera.calcmgr.provider.essbase.MDXDataExport;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The export handler of MDXMetadataExport that writes the members of an MDX query as comma-separated lines: the
 * point of view first, then one line for the members of each column dimension, then one line for each row tuple.
 * The lines are written when the point of view is set, which MDXMetadataExport does last.
 */
public class CsvMetadataExport implements IMDXExport {

	private final PrintWriter writer;
	private final List<String[]> columns = new ArrayList<String[]>();
	private final List<String[]> rows = new ArrayList<String[]>();

	public CsvMetadataExport(PrintWriter writer) {
		this.writer = writer;
	}

	public void addColDimMembers(String[][] members) {
		if (members != null) {
			for (String[] dimensionMembers : members) {
				columns.add(dimensionMembers);
			}
		}
	}

	public void addRowDimMembers(String[] members) {
		rows.add(members);
	}

	public void setPOVMbrs(String[] members) {
		if (members != null) {
			writeLine(members);
		}
		for (String[] line : columns) {
			writeLine(line);
		}
		for (String[] line : rows) {
			writeLine(line);
		}
		writer.flush();
	}

	private void writeLine(String[] members) {
		for (int i = 0; i < members.length; i++) {
			if (i > 0) {
				writer.print(MDXDataExport.COMMA);
			}
			writer.print(MDXDataExport.dQuoteString(members[i]));
		}
		writer.println();
	}
}
