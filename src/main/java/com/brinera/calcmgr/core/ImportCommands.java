/*
 * Registers four shell commands that bring outside rule sources into the repository: Essbase calc
 * scripts, HFM VB rules, Planning business rule migration and legacy text definitions. Each
 * command checks its arguments with check, finds its application or database through the shell's
 * session and turns the source into rule XML with an importer for that format. The calc script and
 * VB commands pass that XML to save, which prints it and imports the objects with
 * XMLInterface.ERROR_EXISTING. migrate imports the objects MigrationHandler builds and reports the
 * result back to Planning; import-text only writes and prints an XML file.
 */
package com.brinera.calcmgr.core;

import static com.brinera.calcmgr.core.CalcMgrShell.check;

import com.brinera.calcmgr.importer.Import;
import com.brinera.calcmgr.interfaces.XMLInterface;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.VBImport;
import com.brinera.calcmgr.plugin.essbase.calcscript.CLBParse;
import com.brinera.calcmgr.provider.planning.xml.MigrationHandler;
import com.brinera.calcmgr.xml.XmlImport;
import com.brinera.calcmgr.xml.XmlImportStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The commands of the program for the import jobs (29-32).
 */
public class ImportCommands {

	/** The prefix of a calc script kept on the Essbase server, in place of a file. */
	private static final String SERVER_PREFIX = "server:";

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private ImportCommands() {
	}

	/**
	 * Each anonymous Command only forwards the shell and the raw arguments to the static method
	 * that does the work.
	 */
	public static void register(CalcMgrShell shell) {
		shell.addCommand("import-csc", "import-csc <file|server:script|server:*> <app> <db> [rule]: imports an Essbase "
				+ "calc script (a file, or scripts kept on the server) as a graphical rule", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				importCalcScripts(shell, args);
			}
		});
		shell.addCommand("import-vb", "import-vb <file.rle> <app> <rule> [calcType]: imports HFM VB rules, a rule for "
				+ "each procedure (the one named <rule> last)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				importVB(shell, args);
			}
		});
		shell.addCommand("migrate", "migrate <planningApp> [planType]: migrates the business rules of a Planning "
				+ "application into the repository (planType for the rules that name none)", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				migrate(shell, args);
			}
		});
		shell.addCommand("import-text", "import-text <in.txt> <out.xml>: converts legacy text rule definitions "
				+ "(!members= and !structure sections) to rule XML", new CalcMgrShell.Command() {
			public void run(CalcMgrShell shell, String[] args) throws Exception {
				importText(shell, args);
			}
		});
	}

	private static String read(File file) throws IOException {
		// Decodes the whole file as UTF-8, whatever the platform's default charset is.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/*
	 * Prints the rule XML and imports its objects, in the product given and the application and plan type the XML
	 * gives, into the repository (objects that exist are errors).
	 */
	private static void save(CalcMgrShell shell, String xml, int product) throws Exception {
		shell.getOut().println(xml);
		XmlImport objects = new XmlImport(shell.getSession(), shell.getSession());
		objects.setObjectResolver(CalcMgrServerService.getObjectResolver());
		objects.parse(xml);
		// The product is set after parsing because the XML names the application and plan type but
		// not the product.
		objects.setProduct(product);
		objects.validateLocation();
		RepositoryCommands.importObjects(shell, objects.getAllObjectsArray(), XMLInterface.ERROR_EXISTING);
	}

	/**
	 * Calc scripts, from a file or from the Essbase server, through parser/Import into rules.
	 */
	private static void importCalcScripts(CalcMgrShell shell, String[] args) throws Exception {
		// A server script needs only the app and db, because the script name can serve as the rule
		// name; a file needs a fourth argument, checked below.
		check(args.length >= 3, "import-csc <file|server:script|server:*> <app> <db> [rule]");
		CalcMgrSession session = shell.getSession();
		IDatabase database = session.locatePlanType(Product.PRODUCT_TYPE_Essbase, args[1], args[2]);
		Map<String, String> scripts = new LinkedHashMap<String, String>();
		if (args[0].startsWith(SERVER_PREFIX)) {
			IEssbaseApplication application = database.getApplication().getInterface(IEssbaseApplication.class);
			String name = args[0].substring(SERVER_PREFIX.length());
			List<String> names = new ArrayList<String>();
			// "*" takes every calc script of the database; a null list leaves nothing to import.
			if ("*".equals(name)) {
				List<String> list = application.getCalcScriptsList(database.getName());
				if (list != null) {
					names.addAll(list);
				}
			} else {
				names.add(name);
			}
			Map<String, String> loaded = new LinkedHashMap<String, String>();
			application.loadCalcScripts(database.getName(), names, loaded);
			for (String script : names) {
				// args[3] names the rule only when exactly one script was loaded. For example,
				// server:* finding scripts a and b with args[3] R still gives rules a and b.
				scripts.put(args.length > 3 && names.size() == 1 ? args[3] : script, loaded.get(script));
			}
		} else {
			// A file has no script name to fall back on, so the rule name is required here.
			check(args.length >= 4, "import-csc <file> <app> <db> <rule>");
			scripts.put(args[3], read(new File(args[0])));
		}
		// One resolver serves every script, and the database name is its location subtype.
		ImportFixResolver fixer = new ImportFixResolver(session, database.getApplication(), database,
				database.getName());
		for (Map.Entry<String, String> script : scripts.entrySet()) {
			StringWriter xml = new StringWriter();
			// Fully qualified because the simple name Import refers to the text importer used by
			// importText.
			com.brinera.calcmgr.parser.Import importer = new com.brinera.calcmgr.parser.Import(args[1],
					database.getName(), script.getKey(), fixer);
			// The importer is released even when parsing fails. The exception then stops the loop,
			// so later scripts are not imported, while earlier ones stay saved.
			try {
				importer.importCalcScript(new CLBParse(new StringReader(script.getValue())).Input(),
						new PrintWriter(xml), null);
			} finally {
				importer.release();
			}
			save(shell, xml.toString(), Product.PRODUCT_TYPE_Essbase);
		}
	}

	/**
	 * HFM VB rules through parser/VBImport into a rule, as VBParseHelper.importFile joins them.
	 */
	private static void importVB(CalcMgrShell shell, String[] args) throws Exception {
		check(args.length >= 3, "import-vb <file.rle> <app> <rule> [calcType]");
		CalcMgrSession session = shell.getSession();
		IApplication application = session.locateApplication(Product.PRODUCT_TYPE_HFM, args[1]);
		// Without a fourth argument the rules go to the calc type "calculate".
		String calcType = args.length > 3 ? args[3] : "calculate";
		ImportFixResolver fixer = new ImportFixResolver(session, application, null, calcType);
		VBParseHelper helper = new VBParseHelper();
		helper.parse(new StringReader(read(new File(args[0])) + "\n"));
		StringWriter xml = new StringWriter();
		// RepositoryRuleResolver resolves rules against the repository in the same application and
		// calc type as the resolver.
		VBImport importer = new VBImport(application.getName(), calcType, args[2], 0, fixer,
				new RepositoryRuleResolver(session, application, calcType));
		importer.importCalcScript(helper.getRootNode(), new PrintWriter(xml), null);
		save(shell, xml.toString(), Product.PRODUCT_TYPE_HFM);
	}

	/**
	 * The business rules that a Planning application gives for migration (MigrationHandler over its
	 * answer) imported into the repository; the Planning application is told which were imported.
	 */
	private static void migrate(CalcMgrShell shell, String[] args) throws Exception {
		check(args.length >= 1, "migrate <planningApp> [planType]");
		CalcMgrSession session = shell.getSession();
		IPlanningApplication application = session.locateApplication(Product.PRODUCT_TYPE_Planning, args[0])
				.getInterface(IPlanningApplication.class);
		// A null plan type is passed when none is given, for rules that name no plan type.
		Reader answer = application.migrateApplication(application.getName(), args.length > 1 ? args[1] : null);
		MigrationHandler handler = new MigrationHandler(session, session);
		try {
			handler.importXML(answer);
			// Validation messages are printed only when there are some.
			if (handler.getValidateBean() != null && handler.getValidateBean().toString().length() > 0) {
				shell.getOut().println(handler.getValidateBean());
			}
			XmlImportStatus status = RepositoryCommands.importObjects(shell, handler.getObjects(),
					XMLInterface.ERROR_EXISTING);
			// Only after the repository import does Planning receive which objects were imported;
			// a failure earlier sends nothing.
			application.sendMigrationStatus(status.generateImportedXML(CalcMgrServerService.getObjectResolver()));
		} finally {
			// The handler is disposed and the answer reader closed whether or not the import
			// succeeded.
			handler.dispose();
			answer.close();
		}
	}

	/**
	 * Legacy text rule definitions to rule XML (importer/Import).
	 */
	private static void importText(CalcMgrShell shell, String[] args) throws Exception {
		check(args.length >= 2, "import-text <in.txt> <out.xml>");
		// The input is opened first and closed last, so it is closed even if the output file
		// cannot be created.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]),
				StandardCharsets.UTF_8));
		try {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(args[1]),
					StandardCharsets.UTF_8));
			Import importer = new Import();
			try {
				importer.importFile(in, out);
			} finally {
				importer.release();
				// Closing the writer flushes the output file, which must happen before it is read
				// back below.
				out.close();
			}
		} finally {
			in.close();
		}
		// The XML is echoed from the written file rather than from memory, so it shows what was
		// actually saved.
		shell.getOut().println("Written " + args[1] + ":");
		shell.getOut().print(read(new File(args[1])));
	}
}
