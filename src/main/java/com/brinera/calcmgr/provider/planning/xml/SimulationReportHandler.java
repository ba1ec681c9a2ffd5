package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationParameter;
import com.brinera.calcmgr.beans.SimulationRule;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.provider.essbase.DatabaseProperties;
import com.brinera.calcmgr.provider.essbase.SimulationContext;
import com.brinera.calcmgr.provider.essbase.SimulationResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SimulationReportHandler.java
 * This is the main handler for handling xml nodes, which has specific tags and handlers.
 *  For instance, iterations,Simulation rules and dimensions.
 */
@SuppressWarnings("nls")
public class SimulationReportHandler extends PlanningXmlDefaultHandler {
	// HashMap for simulation result root tags
	private static HashMap<String, Integer> simulationTagMap = new HashMap<String, Integer>();

	// All required custom tag ids.
	public static final int SIMULATION_ROOT_NAME_ID = 2002; // root(simulation) tag id.
	public static final int SIMULATION_RULES_ID = 2003; // Simulation rules tag id.
	public static final int SIMULATION_RULE_ID = 2004; // Simulation rule id.
	public static final int ITERATIONS_ID = 2005; // Iterations tag id.
	public static final int ITERATION_ID = 2006; // Iteration tag id.
	public static final int SIMUL_PARAMS_NODE_ID = 2007; // Simulation parameters node id.
	public static final int SIMUL_PARAM_NODE_ID = 2008; // Simulation parameter node id.
	public static final int RUNTIMEPARAMS_NODE_ID = 2009; // Runtime parameters node id.
	public static final int RUNTIMEPARAM_NODE_ID = 2010; // Runtime parameter node id.
	// Simulation Runtime statistics tag id.
	public static final int RUNTIME_STATISTICS_ID = 2011;
	// Simulation log messages tag id.
	public static final int LOG_MESSAGES_NODE_ID = 2012;
	// Simulation log message tag id.
	public static final int LOG_MSG_NODE_ID = 2013;
	public static final int DATABASE_PROP_ID = 2014; // Database tag id.
	public static final int SEQUENCE_PROP_ID = 2015; // Simulation rule sequence prop tag id.
	public static final int EXEC_TIME_PROP_ID = 2016; // Simulation rule execution time prop tag id.
	public static final int LOG_MSG_LEVEL_PROP_ID = 2017; // Simulation rule log message level.
	public static final int LOG_MSG_TEXT_PROP_ID = 2018; // Simulation rule log message text tag id.
	public static final int ID_PROP = 2019; // Id prop.
	public static final int TIMESTAMP_PROP_ID = 2020; // Timestamp prop tag id.
	public static final int ITERATION_COUNT_PROP_ID = 2021; // Iteration count prop tag id.
	public static final int APPLICATION_PROP_TAG_ID = 2022; // Application prop tag id.
	public static final int PARAMS_INIT_VALUE_PROP_TAG_ID = 2023; // Initial value prop tag id.
	public static final int PARAMS_INCR_VALUE_PROP_TAG_ID = 2024; // Increment value prop tag id.
	public static final int PRODUCT_PROP_TAG_ID = 2025; // Product prop tag id.
	public static final int IS_SOURCE_PLANNING_TAG_ID = 2026; // isSourcePlanning prop tag id.
	public static final int ITERATION_CREATE_DATABASE = 2027; // create database property tag id.
	public static final int MSG_LEVEL_SETTING_PROP_ID = 2028; // Iteration message level setting prop tag id.
	public static final int IS_USER_SIMULATION_TAG_ID = 2029; // isUserSimulation prop tag id.

	protected int product = -1;
	protected int type = 5;
	protected String application = null;
	protected String planType = null;

	private SimulationResults result = null;
	private SimulationContext context = null;

	static {
		// Keys are matched exactly, so case matters: "logmessages" but "logMessage",
		// "messageLevel" but "msgLevel". The map is filled once when the class loads and shared by
		// every instance.
		simulationTagMap.put("simulation", new Integer(SIMULATION_ROOT_NAME_ID));
		// "dimensions" uses the literal id 1003, which startTagElement and endTagElement also
		// match literally, so changing it here means changing those cases too.
		simulationTagMap.put("dimensions", new Integer(1003));
		simulationTagMap.put("dimension", new Integer(1004));

		simulationTagMap.put("simulationrules", new Integer(SIMULATION_RULES_ID));
		simulationTagMap.put("simulationrule", new Integer(SIMULATION_RULE_ID));
		simulationTagMap.put("iterations", new Integer(ITERATIONS_ID));
		simulationTagMap.put("iteration", new Integer(ITERATION_ID));
		simulationTagMap.put("simulationParameters", new Integer(SIMUL_PARAMS_NODE_ID));
		simulationTagMap.put("simulationParameter", new Integer(SIMUL_PARAM_NODE_ID));
		simulationTagMap.put("runtimeParameters", new Integer(RUNTIMEPARAMS_NODE_ID));
		simulationTagMap.put("runtimeParameter", new Integer(RUNTIMEPARAM_NODE_ID));
		simulationTagMap.put("runtimeStatistics", new Integer(RUNTIME_STATISTICS_ID));
		simulationTagMap.put("logmessages", new Integer(LOG_MESSAGES_NODE_ID));
		simulationTagMap.put("logMessage", new Integer(LOG_MSG_NODE_ID));

		simulationTagMap.put("database", new Integer(DATABASE_PROP_ID));
		simulationTagMap.put("timestamp", new Integer(TIMESTAMP_PROP_ID));
		simulationTagMap.put("iterationcount", new Integer(ITERATION_COUNT_PROP_ID));
		simulationTagMap.put("createDatabase", new Integer(ITERATION_CREATE_DATABASE));
		simulationTagMap.put("messageLevel",new Integer(MSG_LEVEL_SETTING_PROP_ID));

		// Simulation rule related tags
		simulationTagMap.put("exectime", new Integer(EXEC_TIME_PROP_ID));
		simulationTagMap.put("msgLevel", new Integer(LOG_MSG_LEVEL_PROP_ID));
		simulationTagMap.put("log_text", new Integer(LOG_MSG_TEXT_PROP_ID));
		simulationTagMap.put("seq", new Integer(SEQUENCE_PROP_ID));
		simulationTagMap.put("id", new Integer(ID_PROP));

		simulationTagMap.put("application", new Integer(APPLICATION_PROP_TAG_ID));
		simulationTagMap.put("product", new Integer(PRODUCT_PROP_TAG_ID));
		simulationTagMap.put("isSourcePlanning", new Integer(IS_SOURCE_PLANNING_TAG_ID));
		simulationTagMap.put("isUserSimulation", new Integer(IS_USER_SIMULATION_TAG_ID));
		simulationTagMap.put("initvalue", new Integer(PARAMS_INIT_VALUE_PROP_TAG_ID));
		simulationTagMap.put("incrvalue", new Integer(PARAMS_INCR_VALUE_PROP_TAG_ID));
	}

	// Creates a handler for the given tag id.
	public SimulationReportHandler(int id) {
		// Child handlers use this form. It leaves context and result null; only the root built by
		// the no-arg constructor holds them.
		super(id);
	}

	// Creates a simulation result object for further use.
	public SimulationReportHandler() {
		super(SIMULATION_ROOT_NAME_ID);
		// The context must exist before SimulationResults, which takes it in its constructor.
		this.context = new SimulationContext();
		result = new SimulationResults(context);
		setTagsMap(simulationTagMap);
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		// Get tag ID
		int tagid = getTagsID(localName);

		// Each container tag hands its subtree to a fresh child handler. The matching case in
		// endTagElement collects that child's data, so the two switches must stay paired.
		switch (tagid) {
			case SIMULATION_ROOT_NAME_ID :
				// start Root node
				break;
			// All tags that has respective handlers should be added here
			case 1003 : // dimensions node
				super.setHandler(localName, new DimensionsHandler(), attributes);
				break;
			case SIMULATION_RULES_ID : // simulation rules node
				super.setHandler(localName, new SimulationRulesHandler(), attributes);
				break;
			case ITERATIONS_ID :
				super.setHandler(localName, new SimulationIterationsHandler(), attributes);
				break;
			case SIMUL_PARAMS_NODE_ID :
				super.setHandler(localName, new SimulationParametersHandler(), attributes);
				break;
			case RUNTIMEPARAMS_NODE_ID :
				super.setHandler(localName, new SimulationRuntimeParamsHandler(), attributes);
				break;
			default :
				// Any other tag, including names not in the map, goes to the base class by its id.
				super.startTagElement(localName, tagid, attributes);
		}
	}


	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		// Get tag ID
		int tagid = getTagsID(localName);
		DimensionsHandler handler;
		switch (tagid) {
			case 1003 : // dimensions node
				// getHandler returns the child installed in startTagElement for this tag, which is
				// why this cast holds.
				handler = (DimensionsHandler) getHandler();
				DatabaseProperties.Dimensions dbDims = new DatabaseProperties.Dimensions();
				ArrayList<DatabaseProperties.Dimension> dimsList = new ArrayList<DatabaseProperties.Dimension>();
				DatabaseProperties.Dimension dbDim = null;
				IDimension[] dims = handler.getDimensions();
				for (IDimension dim : dims) {
					// The dense flag is passed as the text "Dense" or "Sparse", alongside the raw
					// density value.
					dbDim = new DatabaseProperties.Dimension(dim.getName(), dim.getDensity(), dim.isDense() ? "Dense" : "Sparse", dim.getMemberCount(),
						dim.getStorageMemberCount());
					dimsList.add(dbDim);
				}
				dbDims.setDimensions(dimsList);
				// Dimensions and iterations are stored on the result; rules and parameters go on
				// the context.
				result.setDimensions(dbDims);
				break;
			case SIMULATION_RULES_ID:
				SimulationRulesHandler rulesHandler = (SimulationRulesHandler) getHandler();
				List<SimulationRule> rules = rulesHandler.getSimulationRules(); 
				// Sort list based on its sequence.
				Collections.sort(rules, new Comparator<SimulationRule>()
				{
					public int compare(SimulationRule r1, SimulationRule r2) 
					{
					    return r1.getSeq()-r2.getSeq();
					}
				});
				
				context.setSimulationRules(rules);
				break;
			case ITERATIONS_ID : 
				SimulationIterationsHandler iterHandler = (SimulationIterationsHandler) getHandler();
				this.result.setIterations(iterHandler.getIterations());
				break;
				
			case SIMUL_PARAMS_NODE_ID: 
				SimulationParametersHandler paramsHandler = (SimulationParametersHandler) getHandler();
				ArrayList<SimulationParameter> simParams = paramsHandler.getSimulationParams();
				this.context.setSimulationParams(simParams);
				break;
				
			default:
				super.endTagElement(tagid);
				break;
		}
	}

	@Override
	protected void setProperty(String key, String value) {
		// Property values arrive as text, and their keys go through the same tag map as tags.
		int propId = getTagsID(key);
		switch (propId) {
			case APPLICATION_PROP_TAG_ID :
				this.context.setApplicationName(value);
				break;
			case PRODUCT_PROP_TAG_ID :
				this.context.setProductId(Product.getProductId(value));
				break;
			case DATABASE_PROP_ID :
				this.context.setDatabaseName(value);
				break;
			case IS_SOURCE_PLANNING_TAG_ID :
				// Only "true", in any case, turns the flag on; "yes" or "1" mean false. A null
				// value throws here.
				this.context.setSourcePlanning(value.equalsIgnoreCase("true"));
				break;
			case IS_USER_SIMULATION_TAG_ID :
				this.context.setRunUserSimulation(value.equalsIgnoreCase("true"));
				break;
			case TIMESTAMP_PROP_ID:
				// Simulation executed time stamp
				this.result.setTimeStampStr(value);
				break;
			case ITERATION_COUNT_PROP_ID:
				// number of iterations
				this.context.setNumberOfIterations(Integer.parseInt(value));
				break;
			case ITERATION_CREATE_DATABASE:
				// Boolean.parseBoolean gives false for null or anything but "true" ignoring case,
				// so unlike the flags above it never throws.
				context.setCreateSimulationDatabase(Boolean.parseBoolean(value));
				break;
			case MSG_LEVEL_SETTING_PROP_ID: 
				context.setMessageLevel(value);
				break;
			// Unknown keys are ignored.
			default :
				break;
		}
	}

	
	public SimulationResults getResult() {
		return result;
	}

	public void setResult(SimulationResults result) {
		this.result = result;
	}
	
}
