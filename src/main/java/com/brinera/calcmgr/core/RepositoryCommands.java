package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.interfaces.CoreBeanDesigner;
import com.brinera.calcmgr.interfaces.XMLInterface;
import com.brinera.calcmgr.xml.XmlDeploy;
import com.brinera.calcmgr.xml.XmlImport;
import com.brinera.calcmgr.xml.XmlImportStatus;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

/**
 * The commands of the program for the repository and XML jobs (1-19). Objects are named by type (rule, ruleset,
 * variable, script, formula, folder, template) and name, optionally followed by their application and plan type.
 */
public class RepositoryCommands {

	private static final String TYPES = "rule, ruleset, variable, script, formula, folder or template";

	private RepositoryCommands() {
	}

	public static void register(CalcMgrShell shell) {
		shell.addCommand("list", "list [type] [application [plantype]]: lists the objects of the repository",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						CoreBean[] beans = getObjects(shell, args);
						for (CoreBean bean : beans) {
							shell.getOut().println(String.format("  %-9s%5d  %-9s %-16s %s", getTypeName(bean), bean.getId(),
									bean.getProductType(), getScope(bean), bean.getName()));
						}
						shell.getOut().println(beans.length + " objects");
					}
				});
		shell.addCommand("show", "show <type> <name> [application [plantype]]: shows an object and its XML",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						CoreBean bean = getObject(shell, args, 2);
						show(shell.getOut(), bean);
					}
				});
		shell.addCommand("saveas",
				"saveas <type> <name> <newname> [application [plantype]]: saves a copy of an object under a new name",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						CoreBean bean = getObject(shell, remove(args, 2), 2);
						CoreBean copy = new CalcMgrServerService().saveAs(shell.getSession(), bean.getObjectType(),
								bean.getId(), args[2], null, null, null, shell.getSession());
						shell.getOut().println("Saved " + getTypeName(bean) + " " + bean.getName() + " as "
								+ copy.getName() + " (id " + copy.getId() + ")");
					}
				});
		shell.addCommand("delete", "delete <type> <name> [application [plantype]]: deletes an object",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						CoreBean bean = getObject(shell, args, 2);
						String[] messages = new CalcMgrServerService().deleteObjects(shell.getSession(),
								new int[] { bean.getObjectType() }, new int[] { bean.getId() }, null, null, null);
						if (messages != null && messages.length > 0) {
							throw new CalcRuntimeException(messages[0], false);
						}
						shell.getOut().println("Deleted " + getTypeName(bean) + " " + bean.getName());
					}
				});
		shell.addCommand("import",
				"import <file.xml> [overwrite|skip|error]: imports an XML export into the repository (objects that exist: error by default)",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						importXML(shell, args);
					}
				});
		shell.addCommand("export",
				"export <file.xml> [type] [application [plantype]]: exports the objects list shows, with what they use, to an XML file",
				new CalcMgrShell.Command() {
					public void run(CalcMgrShell shell, String[] args) throws Exception {
						CoreBean[] beans = getObjects(shell, remove(args, 0));
						int product = -1;
						for (CoreBean bean : beans) {
							product = product == -1 || product == bean.getProductID() ? bean.getProductID() : 0;
						}
						XmlDeploy export = new XmlDeploy(shell.getSession(), CalcMgrServerService.getObjectResolver(),
								XmlDeploy.EXPORT, product > 0 ? product : -1);
						File file = new File(args[0]);
						try {
							export.setApplicationService(shell.getSession());
							export.addObjects(beans);
							export.export(file);
						} finally {
							export.dispose();
						}
						shell.getOut().println("Exported " + beans.length + " objects to " + file.getPath());
					}
				});
	}

	/*
	 * The objects of the view that the words [type] [application [plantype]] select, through FilterView.
	 */
	private static CoreBean[] getObjects(CalcMgrShell shell, String[] args) {
		int type = args.length > 0 ? RepoObjTypes.getObjectType(args[0]) : -1;
		int next = type > 0 ? 1 : 0;
		ViewFilter filter = new ViewFilter(0);
		if (type > 0) {
			filter.setObjType(type);
		}
		if (args.length > next) {
			filter.setApplicationName(args[next]);
		}
		if (args.length > next + 1) {
			filter.addProperty("plantype", new String[] { args[next + 1] });
		}
		return new CalcMgrServerService().getCoreInfo(shell.getSession(), filter);
	}

	/*
	 * The object named by <type> <name> [application [plantype]], through the designer of its type.
	 */
	private static CoreBean getObject(CalcMgrShell shell, String[] args, int count) {
		if (args.length < count) {
			throw new IllegalArgumentException("Give the type (" + TYPES + ") and the name of the object");
		}
		int type = RepoObjTypes.getObjectType(args[0]);
		CoreBeanDesigner designer = CalcMgrServerService.getDesigner(type);
		if (designer == null) {
			throw new IllegalArgumentException("Unknown object type " + args[0] + ": use " + TYPES);
		}
		return designer.getBeanForBrowsing(shell.getSession(), args[1], 0, args.length > 2 ? args[2] : null,
				args.length > 3 ? args[3] : null);
	}

	private static void importXML(CalcMgrShell shell, String[] args) throws Exception {
		if (args.length < 1) {
			throw new IllegalArgumentException("Give the XML file to import");
		}
		String modeName = args.length > 1 ? args[1] : "error";
		int mode = "overwrite".equals(modeName) ? XMLInterface.OVER_WRITE_EXISTING
				: "skip".equals(modeName) ? XMLInterface.SKIP_EXISTING
				: "error".equals(modeName) ? XMLInterface.ERROR_EXISTING : -1;
		if (mode < 0) {
			throw new IllegalArgumentException("Unknown import mode " + modeName + ": use overwrite, skip or error");
		}
		XmlImport xml = new XmlImport(shell.getSession(), shell.getSession());
		xml.setObjectResolver(CalcMgrServerService.getObjectResolver());
		xml.parse(new File(args[0]));
		XmlImportStatus status = CalcMgrServerService.importXML(shell.getSession(), shell.getSession(),
				xml.getAllObjectsArray(), mode, null);
		PrintStream out = shell.getOut();
		for (XmlImportStatus.XmlImportStatusObject object : status.getObjectStatusList()) {
			out.println("  " + RepoObjTypes.getRepositoryType(object.getObjectType()).getName().toLowerCase() + " "
					+ object.getName() + ": " + object.getMsg());
		}
		if (status.hasError()) {
			out.println(status.getErrorMessage());
		}
		out.println(status.isImportSuccess() ? status.getSuccessMessage() : status.getFailMessage());
	}

	private static void show(PrintStream out, CoreBean bean) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		out.println(getTypeName(bean) + " " + bean.getName() + " (id " + bean.getId() + "), " + bean.getProductType()
				+ " " + getScope(bean) + ", owner " + bean.getOwner()
				+ (bean.getLastModified() > 0 ? ", modified " + format.format(bean.getModifiedTimestamp()) + " by "
						+ bean.getModifiedBy() : "")
				+ ", " + (bean.isValid() ? "valid" : bean.isInValid() ? "invalid" : "not validated") + ", "
				+ (bean.isDeployed() ? "deployed" : bean.getDeployedStatus() == 4 ? "modified since deployed"
						: "not deployed"));
		if (bean.getDescription().length() > 0) {
			out.println(bean.getDescription());
		}
		out.println(CalcMgrServer.getRepository().getText(bean.getId()));
	}

	private static String getTypeName(CoreBean bean) {
		return RepoObjTypes.getRepositoryType(bean.getObjectType()).getName().toLowerCase();
	}

	private static String getScope(CoreBean bean) {
		String planType = CalcMgrServer.getPlanType(bean);
		if (bean.getLocation().length() == 0) {
			return "(global)";
		}
		return planType.length() > 0 ? bean.getLocation() + "." + planType : bean.getLocation();
	}

	/* The words without the one at the index. */
	private static String[] remove(String[] args, int index) {
		if (args.length <= index) {
			throw new IllegalArgumentException("Missing arguments: see help");
		}
		String[] rest = new String[args.length - 1];
		System.arraycopy(args, 0, rest, 0, index);
		System.arraycopy(args, index + 1, rest, index, rest.length - index);
		return rest;
	}
}
