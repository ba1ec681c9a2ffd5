package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.DataCopyBean;
import com.brinera.calcmgr.beans.MaxLBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.beans.VariableFilter;
import com.brinera.calcmgr.beans.VariableUsage;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.excp.PlanTypeNotFoundException;
import com.brinera.calcmgr.interfaces.IExecutor;
import com.brinera.calcmgr.interfaces.IMessageHandler;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IStatusMonitor;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.metadata.IEssbaseApplication;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IPlanningApplication;
import com.brinera.calcmgr.provider.essbase.CustomCalcMessageHandler;
import com.brinera.calcmgr.provider.planning.xml.ValidationHandler;
import com.brinera.calcmgr.xml.XmlDeploy;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The launcher of the program. On Essbase a rule (a rule set: each of its rules that is not disabled) runs as the
 * calc script generated with the values of its run-time prompts, between the MaxL and data copy steps of its pre-
 * and post-processing (IEssbaseApplication.calculate); the Essbase messages go to the message handler, a
 * CustomCalcMessageHandler. On Planning the rule or rule set is launched as a task named by the property "task"
 * (default LAUNCH_TASK), posted as its export with the prompt values (IPlanningApplication.launchPlanningTask); the
 * errors of the status answered are thrown. On HFM the object name is the task, run on the point of view that the
 * properties give as dimension=member (IHFMApplication.launchHFMTask). What Planning and HFM answer goes to the
 * monitor as a status message.
 *
 * The other properties are the values of the run-time prompts, by variable name.
 */
public class RuleExecutor implements IExecutor {

	/** The property that names the Planning task. */
	public static final String TASK = "task";

	/** The Planning task that launches business rules. */
	public static final String LAUNCH_TASK = "calc_launch";

	public void execute(CalcMgrSession session, IApplication application, String objectName, int objectType,
			int productType, IStatusMonitor monitor, Properties properties, IMessageHandler messageHandler)
			throws Exception {
		// Null properties count as none: no prompt values, and on HFM an empty point of view
		// "<pov></pov>".
		if (properties == null) {
			properties = new Properties();
		}
		// HFM objects are not looked up in the repository. Every property, "task" included,
		// becomes part of the point of view.
		if (application.isHFM()) {
			String answer = application.getInterface(IHFMApplication.class).launchHFMTask(objectName,
					getPointOfView(properties));
			status(monitor, answer);
			return;
		}
		CoreBean bean = CalcMgrServerService.getDesigner(objectType).getBeanForBrowsing(session, objectName,
				productType, application.getName(), null);
		if (application.isEssbase()) {
			// All prompt values are set before any rule runs. An unknown property therefore fails
			// before the first rule of a set runs.
			for (RuleBean rule : setPromptValues(session, bean, properties)) {
				calculate(session, application, rule, properties, monitor, messageHandler);
			}
		} else if (application.isPlanning()) {
			// A copy, so removing the task name leaves the caller's properties unchanged.
			Properties values = new Properties();
			values.putAll(properties);
			// Removed so that "task" is not taken for a run-time prompt, which would fail as
			// unknown.
			String task = (String) values.remove(TASK);
			String planType = bean.getPlanType();
			setPromptValues(session, bean, values);
			XmlDeploy export = new XmlDeploy(session, CalcMgrServerService.getObjectResolver(), XmlDeploy.EXPORT,
					productType);
			String xml;
			try {
				export.setApplicationService(session);
				export.setIncludeChildren(false);
				export.addObject(bean);
				xml = export.export();
			} finally {
				export.dispose();
			}
			String answer = application.getInterface(IPlanningApplication.class).launchPlanningTask(
					task != null ? task : LAUNCH_TASK, planType, xml);
			// An empty answer is neither parsed for errors nor passed to the monitor.
			if (!Util.isEmpty(answer)) {
				ValidationHandler handler = new ValidationHandler();
				try {
					handler.importXML(answer);
					String errors = handler.toString();
					if (!Util.isEmpty(errors)) {
						// Thrown before status, so the monitor never receives an answer that holds
						// errors.
						throw new CalcRuntimeException(errors, false);
					}
				} finally {
					handler.dispose();
				}
			}
			status(monitor, answer);
		} else {
			throw new IllegalArgumentException("Objects are not launched on " + application.getName());
		}
	}

	/*
	 * Runs the pre-processing steps of the rule, its calc script and its post-processing steps on its database.
	 */
	private static void calculate(CalcMgrSession session, IApplication application, RuleBean rule,
			Properties properties, IStatusMonitor monitor, IMessageHandler messageHandler) throws Exception {
		// Each rule of a set is run on its own plan type.
		IDatabase database = application.getDatabase(rule.getPlanType());
		if (database == null) {
			throw new PlanTypeNotFoundException(application.getName(), rule.getPlanType());
		}
		IEssbaseApplication essbase = application.getInterface(IEssbaseApplication.class);
		if (rule.isPreProcessingEnabled()) {
			performSteps(session, essbase, rule, rule.getPreProcessCommands());
		}
		String script = Util.toString(CalcMgrServerService.getRuleDesigner().generateScript(session,
				CalcMgrServerService.getObjectResolver(), session, rule, true, false, false));
		// Any other kind of message handler is passed as null.
		essbase.calculate(database, script, properties, monitor,
				messageHandler instanceof CustomCalcMessageHandler ? (CustomCalcMessageHandler) messageHandler : null);
		// Post-processing runs only when calculate returns. A failed calculation skips it.
		if (rule.isPostProcessingEnabled()) {
			performSteps(session, essbase, rule, rule.getPostProcessCommands());
		}
	}

	/**
	 * Performs the MaxL and data copy steps of a rule.
	 */
	static void performSteps(CalcMgrSession session, IEssbaseApplication essbase, RuleBean rule, Object[] steps)
			throws Exception {
		// Null steps count as none. Steps that are neither MaxL nor data copy are skipped.
		for (Object step : steps != null ? steps : new Object[0]) {
			if (step instanceof MaxLBean) {
				((MaxLBean) step).performAction(session, session, essbase, rule);
			} else if (step instanceof DataCopyBean) {
				((DataCopyBean) step).performAction(session, session, essbase, rule);
			}
		}
	}

	/**
	 * Gives each rule of the rule or rule set the values of its own run-time prompts, before any of them runs; a
	 * property that names no run-time prompt of its rules is an error. Returns the rules.
	 */
	static List<RuleBean> setPromptValues(CalcMgrSession session, CoreBean bean, Properties values) throws Exception {
		List<RuleBean> rules = getRules(session, bean);
		// Starts with every property name. Each rule removes the names it knows, so what is left
		// names no prompt of any rule. For example, {Year, Foo} on a rule that knows only Year
		// leaves Foo.
		Properties unset = (Properties) values.clone();
		for (RuleBean rule : rules) {
			setPromptValues(session, rule, values, unset);
		}
		if (!unset.isEmpty()) {
			// Only one leftover name is reported, taken in the hashtable's enumeration order.
			throw new IllegalArgumentException(unset.keys().nextElement() + " is no run-time prompt of the rule "
					+ bean.getName());
		}
		return rules;
	}

	/**
	 * Gives the run-time prompts of the rule the values of the properties of their names, as the values of the
	 * rule's variable usages, and removes those names from unset.
	 */
	static void setPromptValues(CalcMgrSession session, RuleBean rule, Properties values, Properties unset)
			throws Exception {
		// Copied into an ArrayList because the list from Arrays.asList cannot grow.
		List<VariableUsage> usages = new ArrayList<VariableUsage>(Arrays.asList(rule.getVariableUsages()));
		VariableBean[] prompts = rule.getVariables(session, session, CalcMgrServerService.getVariableDesigner(),
				VariableFilter.getRTPFilter(), true);
		for (String name : values.stringPropertyNames()) {
			VariableBean prompt = null;
			for (VariableBean variable : prompts) {
				// Matched ignoring case. If several prompts match, the last one wins.
				prompt = variable.getName().equalsIgnoreCase(name) ? variable : prompt;
			}
			if (prompt == null) {
				continue;
			}
			unset.remove(name);
			VariableUsage usage = null;
			for (VariableUsage each : usages) {
				// If no usage has the prompt's id, a new one is added below.
				usage = each.getId() == prompt.getId() ? each : usage;
			}
			if (usage == null) {
				usages.add(usage = new VariableUsage(prompt.getId(), prompt.getName()));
			}
			usage.setValue(values.getProperty(name));
			usage.setValidationValue(null);
		}
		// Written back because usages is a copy of the rule's array.
		rule.setVariableUsages(usages.toArray(new VariableUsage[usages.size()]));
	}

	/** The rule, or the rules of the rule set (those that are not disabled), in their order. */
	static List<RuleBean> getRules(IUserContext userContext, CoreBean bean) {
		List<RuleBean> rules = new ArrayList<RuleBean>();
		if (bean instanceof RuleBean) {
			rules.add((RuleBean) bean);
		} else if (bean instanceof SequenceBean) {
			// Nested rule sets are flattened depth-first. A disabled reference skips its whole
			// subtree. Children that are not references are ignored.
			for (Object child : bean.getChildren()) {
				if (child instanceof IReference && !((IReference) child).isDisabled()) {
					rules.addAll(getRules(userContext, ((IReference) child).getCoreBean(userContext)));
				}
			}
		}
		// Any other kind of bean gives an empty list.
		return rules;
	}

	/** The point of view of an HFM task: a member element for each dimension=member property. */
	private static String getPointOfView(Properties properties) {
		StringBuilder xml = new StringBuilder("<pov>");
		// For example, {Entity=E1} gives <pov><member dimension="Entity" name="E1"/></pov>. The
		// member order is not fixed.
		for (String dimension : properties.stringPropertyNames()) {
			xml.append("<member dimension=\"").append(XmlUtil.escapeXml(dimension)).append("\" name=\"")
					.append(XmlUtil.escapeXml(properties.getProperty(dimension))).append("\"/>");
		}
		return xml.append("</pov>").toString();
	}

	private static void status(IStatusMonitor monitor, String answer) {
		// A null monitor or an empty answer is ignored.
		if (monitor != null && !Util.isEmpty(answer)) {
			monitor.setStatusMessage(answer);
		}
	}
}
