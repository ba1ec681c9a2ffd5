/*
 * Collects the outcome of one simulation run and turns it into per-iteration lookup maps or an XML
 * report. Iterations arrive through addIteration or setIterations, and the settings come from the
 * SimulationContext given at construction. The query methods walk the iterations list and key
 * their results by iteration id and rule name. generateReportXml writes context settings, rule and
 * parameter definitions, dimensions and then each iteration's results. The context, and for the
 * report also the dimensions, must be set before those methods run, since both are dereferenced
 * without checks.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.beans.SimulationIteration;
import com.brinera.calcmgr.beans.SimulationParameter;
import com.brinera.calcmgr.beans.SimulationRule;
import com.brinera.calcmgr.beans.SimulationRuleLogs;
import com.brinera.calcmgr.beans.SimulationRuntimeParameter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SimulationResults {
	private HashMap<String, Double> stats = null;
	/**
	 * Keyed by an Integer number; each value maps a name to a count.
	 */
	private Map<Integer, Map<String, Integer>> logIncidents = new HashMap<>();
	private String statusMessage = null;
	private String detailedErrorMessage = null;
	private DatabaseProperties.Dimensions dimensions = null;
	private List<SimulationIteration> iterations = new ArrayList<>();
	/**
	 * Epoch milliseconds, written unchanged as the report's "timestamp" property.
	 */
	private long timeStampLong = 0L;
	private String user = null;
	private long totalSimulationTime = 0L;
	private SimulationContext context = null;

	public SimulationResults(SimulationContext context)
	{
		// Stamps the result with its creation time; setTimeStampStr can replace it later.
		this.timeStampLong = System.currentTimeMillis();
		this.context = context;
	}

	public SimulationContext getContext()
	{
		return this.context;
	}
	public void setContext(SimulationContext context) { this.context = context; }

	public long getTotalSimulationTime()
	{
		return this.totalSimulationTime;
	}

	public void setTotalSimulationTime(long totalSimulationTime)
	{
		this.totalSimulationTime = totalSimulationTime;
	}
	public List<SimulationIteration> getIterations() {
		return this.iterations;
	}
	public void setIterations(List<SimulationIteration> iterations) { this.iterations = iterations; }


	public int getIterationCount()
	{
		// Reads the configured count from the context, so it can differ from
		// getIterations().size() while a run is still adding iterations.
		return this.context.getNumberOfIterations();
	}

	public HashMap<String, Double> getStats()
	{
		return this.stats;
	}
	public void setStats(HashMap<String, Double> stats) { this.stats = stats; }


	public DatabaseProperties.Dimensions getDimensions()
	{
		return this.dimensions;
	}
	public void setDimensions(DatabaseProperties.Dimensions dimensions) { this.dimensions = dimensions; }


	public void setTimeStampStr(String timeStampStr)
	{
		// Expects decimal epoch milliseconds; Long.parseLong throws NumberFormatException for null
		// or non-numeric text.
		this.timeStampLong = Long.parseLong(timeStampStr);
	}



	public Map<Integer, Map<String, Integer>> getLogIncidents() {
		return this.logIncidents;
	}
	public void setLogIncidents(Map<Integer, Map<String, Integer>> logIncidents) { this.logIncidents = logIncidents; }


	public void putLogIncidents(Integer num, Map<String, Integer> logIncidents) {
		// A second call with the same number replaces the earlier map.
		this.logIncidents.put(num, logIncidents);
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}
	public void setStatusMessage(String statusMessage) { this.statusMessage = statusMessage; }

	public String getDetailedErrorMessage()
	{
		return this.detailedErrorMessage;
	}
	public void setDetailedErrorMessage(String errorMessage) { this.detailedErrorMessage = errorMessage; }

	/**
	 * Builds iteration id -> rule name -> execution time; a repeated rule name within an
	 * iteration, or a repeated iteration id, keeps only the last value seen.
	 */
	public Map<Integer, Map<String, Double>> getScriptsExecTime()
	{
		Map<Integer, Map<String, Double>> iterRuleTimes = new HashMap<>();

		for (SimulationIteration iter : this.iterations) {
			List<SimulationRule> simRules = iter.getSimulationRules();

			Map<String, Double> ruleTimes = new HashMap<>();

			for (SimulationRule rule : simRules) {
				ruleTimes.put(rule.getName(), rule.getExecTime());
			}

			iterRuleTimes.put(iter.getId(), ruleTimes);
		}

		return iterRuleTimes;
	}

	/**
	 * iterNum is a position in the iterations list, not an iteration id, and an out-of-range value
	 * throws IndexOutOfBoundsException. Returns null for an empty rule name, a null list entry, no
	 * rule of that name, or a rule without log details.
	 */
	public CustomCalcMessageHandler.ErrorMessage[] getRuleExecMsgs(int iterNum, String ruleName, int messageLevel, int startIndex, int endIndex)
	{
		SimulationRuleLogs logDetails = null;
		if (!Util.isEmpty(ruleName)) {
			SimulationIteration iter = this.iterations.get(iterNum);

			if (iter != null) {
				List<SimulationRule> simRules = iter.getSimulationRules();
				// Stops at the first rule whose name matches, so later rules with the same name
				// are never consulted.
				for(SimulationRule rule : simRules) { 
					if(!rule.getName().equals(ruleName)) continue;
					logDetails = rule.getLogMsgsDetails();
					break;
				}

				if (logDetails != null) {
					// Filtering by level and slicing by start and end index are left to
					// SimulationRuleLogs.
					return logDetails.getLogs(messageLevel, startIndex, endIndex);
				}

				return null;
			}

			return null;
		}

		return null;
	}

	/**
	 * Builds iteration id -> rule name -> four counts; every rule is expected to have log details
	 * here.
	 */
	public Map<Integer, Map<String, int[]>> getRuleExecMsgCounts() {
		Map<Integer, Map<String, int[]>> iterRuleLogs = new HashMap<>();

		for (SimulationIteration iter : this.iterations) {
			List<SimulationRule> simRules = iter.getSimulationRules();

			Map<String, int[]> ruleLogCounts = new HashMap<>();

			for (SimulationRule rule : simRules) {
				SimulationRuleLogs logDetails = rule.getLogMsgsDetails();
				// Array layout is fixed: index 0 info, 1 warning, 2 error, 3 total, so {3, 1, 0,
				// 4} means three info and one warning message out of four.
				ruleLogCounts.put(rule.getName(), new int[] { logDetails.getInfoLogCount(), logDetails.getWarningLogCount(), logDetails.getErrorLogCount(), logDetails.getTotalLogCount() });
			}

			iterRuleLogs.put(iter.getId(), ruleLogCounts);
		}

		return iterRuleLogs;
	}

	/**
	 * Iterations whose statistics list is null get no entry at all, rather than an empty map.
	 */
	public Map<Integer, Map<String, Double>> getPerfStats()
	{
		Map<Integer, Map<String, Double>> iterPerfStats = new HashMap<>();

		for (SimulationIteration iter : this.iterations) {
			List<SimulationRuntimeParameter> stats = iter.getRunTimeStats();
			if (stats == null) {
				continue;
			}
			Map<String, Double> rulePerfStats = new HashMap<>();
			for(SimulationRuntimeParameter param : stats) { 
				// Entries missing a name or a value are skipped; remaining values must parse as
				// doubles or Double.valueOf throws NumberFormatException.
				if ((param.getName() == null) || (param.getValue() == null)) continue;
				rulePerfStats.put(param.getName(), Double.valueOf(param.getValue()));
			}

			iterPerfStats.put(iter.getId(), rulePerfStats);
		}

		return iterPerfStats;
	}


	// Parameter names are taken from the first iteration
	public String[] getIterationParamNames()
	{
		// Requires at least one iteration, otherwise get(0) throws IndexOutOfBoundsException;
		// later iterations are assumed to list the same names in the same order.
		SimulationIteration iter = this.iterations.get(0);

		List<SimulationRuntimeParameter> stats = iter.getRunTimeParams();

		if (stats == null) {
			return null;
		}

		List<String> statNames = new ArrayList<>();

		for (SimulationRuntimeParameter param : stats) {
			statNames.add(param.getName());
		}
		return statNames.toArray(new String[statNames.size()]);
	}

	/**
	 * One row per iteration that has runtime parameters, so iterations with a null list are
	 * dropped and row k is not always iteration k. Column order follows each iteration's list and
	 * should match getIterationParamNames.
	 */
	public int[][] getIterationParamValues() {
		List<int[]> vals = new ArrayList<>();

		for(SimulationIteration iter : this.iterations) { 
			// Column index restarts for each row.
			int i = 0;

			List<SimulationRuntimeParameter> stats = iter.getRunTimeParams();
			if (stats == null) {
				continue;
			}
			int[] values = new int[stats.size()];
			for (SimulationRuntimeParameter param : stats) {
				// Values must be whole numbers; a value such as "2.5" makes Integer.parseInt throw
				// NumberFormatException.
				values[(i++)] = Integer.parseInt(param.getValue());
			}

			vals.add(values);
		}

		return vals.toArray(new int[vals.size()][]);
	}

	public void addIteration(SimulationIteration iter)
	{
		this.iterations.add(iter);
	}

	public void generateReportXml(Object stream) throws Exception
	{
		XMLStreamWriter writer = XmlUtil.getXMLWriter(stream);

		XmlUtil.startDocument(writer);
		XmlUtil.createNode(writer, "simulation");

		// The first properties describe the run as configured in the context, not what the
		// iterations recorded.
		XmlUtil.createPropertyNode(writer, "product", Product.getProductName(this.context.getProductId()));
		XmlUtil.createPropertyNode(writer, "isSourcePlanning", this.context.isSourcePlanning() ? "true" : "false");
		XmlUtil.createPropertyNode(writer, "application", this.context.getApplicationName());
		XmlUtil.createPropertyNode(writer, "database", this.context.getDatabaseName());
		XmlUtil.createPropertyNode(writer, "isUserSimulation", String.valueOf(this.context.isRunUserSimulation()));
		XmlUtil.createPropertyNode(writer, "iterationcount", String.valueOf(this.context.getNumberOfIterations()));
		XmlUtil.createPropertyNode(writer, "createDatabase", String.valueOf(this.context.isCreateSimulationDatabase()));
		XmlUtil.createPropertyNode(writer, "messageLevel", String.valueOf(this.context.getMessageLevel()));
		XmlUtil.createPropertyNode(writer, "timestamp", String.valueOf(this.timeStampLong));
		XmlUtil.createPropertyNode(writer, "user", this.user);

		// Child order under "simulation" is fixed: definitions, then "dimensions", then
		// "iterations".
		addSimulationDetails(writer);
		XmlUtil.createNode(writer, "dimensions");
		addDimensions(writer);
		XmlUtil.endNode(writer);
		XmlUtil.createNode(writer, "iterations");
		addIterationResults(writer, getIterations());
		XmlUtil.endNode(writer);
		// Closes the "simulation" root opened above.
		XmlUtil.endNode(writer);
		XmlUtil.endDocument(writer);
	}

	/**
	 * Writes the rules and parameters as configured in the context, in list order, with no
	 * per-iteration results.
	 */
	private void addSimulationDetails(XMLStreamWriter writer) throws XMLStreamException {
		XmlUtil.createNode(writer, "simulationrules");
		List<SimulationRule> simRules = this.context.getSimulationRules();

		for (SimulationRule rule : simRules) {
			XmlUtil.createNode(writer, "simulationrule");
			XmlUtil.setAttribute(writer, "name", rule.getName());
			XmlUtil.setAttribute(writer, "type", rule.getType());
			XmlUtil.setAttribute(writer, "seq", String.valueOf(rule.getSeq()));
			XmlUtil.endNode(writer);
		}

		XmlUtil.endNode(writer);

		XmlUtil.createNode(writer, "simulationParameters");
		List<SimulationParameter> simParams = this.context.getSimulationParams();

		for (SimulationParameter param : simParams) {
			XmlUtil.createNode(writer, "simulationParameter");
			XmlUtil.setAttribute(writer, "name", param.getPropName());
			// Start and step values become child property nodes, while the name stays an
			// attribute.
			XmlUtil.createPropertyNode(writer, "initvalue", String.valueOf(param.getPropInitValue()));
			XmlUtil.createPropertyNode(writer, "incrvalue", String.valueOf(param.getPropIncrValue()));
			XmlUtil.endNode(writer);
		}

		XmlUtil.endNode(writer);
	}

	private void addIterationResults(XMLStreamWriter writer, List<SimulationIteration> iterations) throws Exception {
		// When there are no iterations, the "iterations" element is left empty.
		if (Util.isEmpty(iterations)) {
			return;
		}

		for (SimulationIteration iter : iterations) {
			List<SimulationRuntimeParameter> params = iter.getRunTimeParams();
			Integer iterNum = iter.getId();

			XmlUtil.createNode(writer, "iteration");
			// getId must be non-null, since toString is called on the boxed Integer.
			XmlUtil.setAttribute(writer, "id", iterNum.toString());

			XmlUtil.createNode(writer, "runtimeParameters");

			if (params != null) {
				for (SimulationRuntimeParameter param : params) {
					XmlUtil.createNode(writer, "runtimeParameter");
					XmlUtil.setAttribute(writer, "name", param.getName());
					XmlUtil.setAttribute(writer, "value", param.getValue());
					XmlUtil.endNode(writer);
				}
			}

			XmlUtil.endNode(writer);

			// Statistics reuse the "runtimeParameter" element name, nested under
			// "runtimeStatistics" instead of "runtimeParameters".
			params = iter.getRunTimeStats();

			XmlUtil.createNode(writer, "runtimeStatistics");

			if (params != null) {
				for (SimulationRuntimeParameter param : params) {
					XmlUtil.createNode(writer, "runtimeParameter");
					XmlUtil.setAttribute(writer, "name", param.getName());
					XmlUtil.setAttribute(writer, "value", param.getValue());
					XmlUtil.endNode(writer);
				}
			}
			XmlUtil.endNode(writer);

			XmlUtil.createNode(writer, "simulationrules");
			List<SimulationRule> rules = iter.getSimulationRules();
			// Unlike the definitions section, these entries carry the measured execution time and
			// the logged messages of that iteration.
			for (SimulationRule rule : rules) {
				XmlUtil.createNode(writer, "simulationrule");
				XmlUtil.setAttribute(writer, "name", rule.getName());
				XmlUtil.createPropertyNode(writer, "exectime", String.valueOf(rule.getExecTime()));
				XmlUtil.createNode(writer, "logmessages");
				// Every rule here must have log details with a message list, as addLogs walks it
				// directly.
				addLogs(writer, rule.getLogMsgsDetails().getLogMsgs());
				XmlUtil.endNode(writer);
				// The two closes end "logmessages" and then the "simulationrule" element.
				XmlUtil.endNode(writer);
			}

			XmlUtil.endNode(writer);

			XmlUtil.endNode(writer);
		}
	}

	private void addDimensions(XMLStreamWriter writer) throws XMLStreamException
	{
		// The "seq" value is the dimension's position in the list, starting at 0.
		int i = 0;
		for (DatabaseProperties.Dimension dim : this.dimensions.getDimensions()) {
			XmlUtil.createNode(writer, "dimension");
			XmlUtil.setAttribute(writer, "name", dim.getName());
			XmlUtil.createPropertyNode(writer, "seq", String.valueOf(i++));
			XmlUtil.createPropertyNode(writer, "density", dim.getTypeDesc());
			XmlUtil.createPropertyNode(writer, "memberCount", String.valueOf(dim.getMemberCount()));
			XmlUtil.createPropertyNode(writer, "storageMemberCount", String.valueOf(dim.getStoredMemberCount()));
			XmlUtil.endNode(writer);
		}
	}

	private void addLogs(XMLStreamWriter writer, List<CustomCalcMessageHandler.ErrorMessage> logs) throws XMLStreamException
	{
		for (int i = 0; i < logs.size(); i++) {
			CustomCalcMessageHandler.ErrorMessage msg = logs.get(i);
			XmlUtil.createNode(writer, "logMessage");
			XmlUtil.setAttribute(writer, "id", String.valueOf(msg.getMessageNumber()));
			XmlUtil.setAttribute(writer, "msgLevel", String.valueOf(msg.getMessageLevel()));
			// Message text is trimmed, and writeCharacters escapes XML markup characters in it.
			writer.writeCharacters(msg.getMessageString().trim());
			XmlUtil.endNode(writer);
		}
	}
}
