package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DeployObjectBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableHelper;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.CoreBeanDesigner;
import com.brinera.calcmgr.interfaces.IPartialDeployer;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.xml.XmlDeploy;

import java.util.ArrayList;
import java.util.List;

/**
 * The deployer of the program: deploys rules and rule sets of the repository to an application. On Essbase each
 * rule is saved on the server as a calc script of its database, under the rule's name, with the Essbase variables
 * it uses as substitution variables (IEssbaseApplication.deploy); the run-time prompts of a server calc script
 * take their values. Planning and HFM get the objects as deploy XML (XmlDeploy), which they load themselves
 * (IPlanningApplication.deploy, IHFMApplication.deploy). The objects deployed are marked deployed through
 * DeployInterface.
 *
 * An object is named by its id and type or, with no id (0 or less), by its name and type in the application.
 */
public class RuleDeployer implements IPartialDeployer {

	public void deploy(CalcMgrSession session, IApplication application, String[] objectNames, int[] objectIDs,
			int[] objectTypes, IStatusMonitor monitor) throws Exception {
		CoreBean[] beans = getBeans(session, application, objectNames, objectIDs, objectTypes);
		if (application.isEssbase()) {
			IEssbaseApplication essbase = application.getInterface(IEssbaseApplication.class);
			List<RuleBean> rules = new ArrayList<RuleBean>();
			for (CoreBean bean : beans) {
				rules.addAll(RuleExecutor.getRules(session, bean));
			}
			for (RuleBean rule : rules) {
				String script = Util.toString(CalcMgrServerService.getRuleDesigner().generateScript(session,
						CalcMgrServerService.getObjectResolver(), session, rule, true, false, false));
				VariableBean[] variables = VariableHelper.getEssbaseVars(rule.getVariables(session, session,
						CalcMgrServerService.getVariableDesigner(), true));
				essbase.deploy(rule.getPlanType(), rule.getName(), script, variables);
			}
		} else if (application.isPlanning()) {
			application.getInterface(IPlanningApplication.class).deploy(
					getDeployObjectXML(session, application, objectNames, objectIDs, objectTypes, monitor, ""),
					monitor);
		} else if (application.isHFM()) {
			application.getInterface(IHFMApplication.class).deploy(
					getDeployObjectXML(session, application, objectNames, objectIDs, objectTypes, monitor, ""));
		} else {
			throw new IllegalArgumentException("Objects are not deployed to " + application.getName());
		}
		CalcMgrServerService.setDeployed(session, session, application.getProduct().getId(), application.getName(),
				application.getId(), beans, true);
	}

	/**
	 * The deploy XML of the objects of the application's deployment view.
	 */
	public <T> T getApplicationDeployXML(CalcMgrSession session, IApplication application, IStatusMonitor monitor,
			T output) throws Exception {
		DeployObjectBean[] objects = CalcMgrServerService.getDeployObjectsInView(session,
				application.getProduct().getId(), application.getId(), application.getName(), null);
		return getDeployObjectXML(session, application.getProduct().getId(), application.getName(), objects, true,
				monitor, output);
	}

	/**
	 * The partial deploy XML of the objects.
	 */
	public <T> T getDeployObjectXML(CalcMgrSession session, IApplication application, String[] objectNames,
			int[] objectIDs, int[] objectTypes, IStatusMonitor monitor, T output) throws Exception {
		return getDeployObjectXML(session, application.getProduct().getId(), application.getName(),
				getBeans(session, application, objectNames, objectIDs, objectTypes), false, monitor, output);
	}

	/**
	 * The deploy XML (of a whole application when deployAll, else partial) of the objects: beans, references or
	 * deploy objects. The output is a String (the XML is answered), a File, an OutputStream or a Writer.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getDeployObjectXML(CalcMgrSession session, int productType, String applicationName,
			Object[] objects, boolean deployAll, IStatusMonitor monitor, T output) throws Exception {
		XmlDeploy deploy = new XmlDeploy(session, CalcMgrServerService.getObjectResolver(),
				deployAll ? XmlDeploy.DEPLOY : XmlDeploy.PARTIAL, productType);
		try {
			deploy.setApplicationService(session);
			deploy.setMonitor(monitor);
			for (Object object : objects) {
				if (object instanceof DeployObjectBean) {
					DeployObjectBean deployObject = (DeployObjectBean) object;
					object = CalcMgrServerService.getDesigner(deployObject.getObjectType()).getBeanForBrowsing(session,
							deployObject.getObjectID());
				}
				deploy.addObject(object);
			}
			return (T) deploy.export((Object) output);
		} finally {
			deploy.dispose();
		}
	}

	private static CoreBean[] getBeans(CalcMgrSession session, IApplication application, String[] objectNames,
			int[] objectIDs, int[] objectTypes) {
		CoreBean[] beans = new CoreBean[objectTypes.length];
		for (int i = 0; i < beans.length; i++) {
			CoreBeanDesigner designer = CalcMgrServerService.getDesigner(objectTypes[i]);
			beans[i] = objectIDs != null && objectIDs[i] > 0 ? designer.getBeanForBrowsing(session, objectIDs[i])
					: designer.getBeanForBrowsing(session, objectNames[i], application.getProduct().getId(),
							application.getName(), null);
		}
		return beans;
	}
}
