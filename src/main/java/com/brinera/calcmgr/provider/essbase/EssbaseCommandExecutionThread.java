/*
 * Runs one Essbase administrative action on a background job thread, against the application and
 * cube held by a JAPISession. The constructor captures the session, the action and optional
 * parameters. run() installs a collecting message handler, then dispatches on the action to one
 * private method, and each method records its outcome through setComplete with a localized
 * message. Start and stop actions use the Java API objects directly. Clears, restructure, log
 * deletion, merges, outline compaction and aggregations open a separate MaxL session, delegate to
 * EssbaseAdministrationHelper and close that session in finally. When run() ends, the original
 * handler is restored and the session is removed, expired and cleared from the field.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.session.IEssCustomMessageHandler;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.job.JobThread;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class EssbaseCommandExecutionThread extends JobThread {

	/**
	 * Selects the work run() performs. All seven CLEAR values share clearDatabase, and all seven
	 * aggregation values share executeAggregation, so the helper receives the action field itself
	 * to tell the variants apart.
	 */
	public enum Action {
		START_APPLICATION,
		STOP_APPLICATION,
		START_ALL_DATABASES,
		STOP_ALL_DATABASES,
		START_A_DATABASE,
		STOP_A_DATABASE,
		DELETE_APP_LOG,
		
		RESTRUCT_DATABASE, 
		CLEAR_DATABASE,
		
		CLEAR_UPPER, 
		CLEAR_NONINPUT, 
		CLEAR_DYNAMIC, 
		CLEAR_EMPTY, 
		CLEAR_AGG, 
		CLEAR_PARTIAL,

		COMPACT_OUTLINE,
		
		MERGE_DATA_ALL,
		MERGE_DATA_ALL_REMOVE_ZERO,
		MERGE_DATA_INCREMENTAL,
		MERGE_DATA_INCREMENTAL_REMOVE_ZERO,
		
		EXECUTE_AGGR_NOW,
		EXECUTE_AGGR_QUERY, 
		EXECUTE_AGGR_SIZE, 
		EXECUTE_AGGR_ENABLE_ROLLUP,
		EXECUTE_AGGR_DISABLE_ROLLUP,
		EXECUTE_AGGR_REC,
		EXECUTE_A_SAVED_AGGR,
		CHANGE_COMPRESSION_DIM
	}

	/**
	 * Owned by this thread: run() removes and expires it at the end and then sets the field to
	 * null.
	 */
	private JAPISession session;
	private Action action;
	/**
	 * May be null when built through the three-argument constructor. CHANGE_COMPRESSION_DIM reads
	 * element 0 as a dimension name, and the clear and aggregation paths pass the array on to the
	 * helper unchanged.
	 */
	private String[] actionParams;
	/**
	 * Copied from the session at construction, so the getters still answer after run() has nulled
	 * the session; only dispose() clears these names.
	 */
	private String applicationName;
	private String databaseName;

	/**
	 * Leaves session, action and both names null. run() on such an instance throws at the first
	 * session call, and that exception is caught and completed with code 1024.
	 */
	public EssbaseCommandExecutionThread(Locale locale) {
		super(locale);
	}
	
	/**
	 * Opens a fresh OLAP session for the given app and cube through the provider; any failure
	 * there propagates out of the constructor, and otherwise the thread owns the new session.
	 */
	public EssbaseCommandExecutionThread(Locale locale, EssbaseProvider essProvider, String appName, String cubeName, Action action, String[] actionParams) throws Exception {
		this(locale, essProvider.getNewOlapSession(appName, cubeName), action, actionParams);
	}
	
	public EssbaseCommandExecutionThread(Locale locale, JAPISession session, Action action) {
		this(locale, session, action, null);
	}
	
	/**
	 * session must be non-null, because its appName and cubeName are read immediately.
	 */
	public EssbaseCommandExecutionThread(Locale locale, JAPISession session, Action action, String[] actionParams) {
		super(locale);
		this.session = session;
		this.action = action;
		this.actionParams = actionParams;
		this.applicationName = session.appName;
		this.databaseName = session.cubeName;
	}
	
	@Override
	public void run() {
		super.run();
		GenericLogger.entering();
		CustomCalcMessageHandler msgHandler = null;
		IEssCustomMessageHandler tmpHandler = null;
		try {
			msgHandler = new CustomCalcMessageHandler(null, 2);
			// The previous handler is kept so finally can put it back on the session before the
			// session is removed.
			tmpHandler = session.setMessageHandler(msgHandler);
			switch(action){
				case START_APPLICATION:
					startApplication();
					break;
					
				case STOP_APPLICATION:
					stopApplication();
					break;

				case START_ALL_DATABASES:
					startAllDatabasesOfApplication();
					break;
					
				case STOP_ALL_DATABASES:
					stopAllDatabasesOfApplication();
					break;

				case START_A_DATABASE:
					startADatabasesOfApplication();
					break;
					
				case STOP_A_DATABASE:
					stopADatabasesOfApplication();
					break;

				case DELETE_APP_LOG:
					deleteLogsOfApplication();
					break;
					
				case RESTRUCT_DATABASE:
					restructureDatabase();
					break;

				case CLEAR_DATABASE:
					// Each clear variant passes its own pair of success and error message keys;
					// for example, CLEAR_UPPER reports through 2394 on success or 2395 on failure.
					clearDatabase(2392, 2393);
					break;
				case CLEAR_UPPER:
					clearDatabase(2394, 2395);
					break;
				case CLEAR_NONINPUT:
					clearDatabase(2396, 2397);
					break;
				case CLEAR_DYNAMIC:
					clearDatabase(2398, 2399);
					break;
				case CLEAR_EMPTY:
					clearDatabase(2400, 2401);
					break;
				case CLEAR_AGG:
					clearDatabase(2402, 2403);
					break;
				case CLEAR_PARTIAL:
					clearDatabase(2404, 2405);
					break;

				case COMPACT_OUTLINE:
					compactOutline(2414, 2415);
					break;

				case MERGE_DATA_ALL:
					mergeData(Action.MERGE_DATA_ALL);
					break;
				case MERGE_DATA_ALL_REMOVE_ZERO:
					mergeData(Action.MERGE_DATA_ALL_REMOVE_ZERO);
					break;
				case MERGE_DATA_INCREMENTAL:
					mergeData(Action.MERGE_DATA_INCREMENTAL);
					break;
				case MERGE_DATA_INCREMENTAL_REMOVE_ZERO:
					mergeData(Action.MERGE_DATA_INCREMENTAL_REMOVE_ZERO);
					break;
					
				// All seven aggregation variants share one method, which forwards the action so
				// the helper can choose the MaxL statement.
				case EXECUTE_AGGR_NOW:
				case EXECUTE_AGGR_QUERY:
				case EXECUTE_AGGR_SIZE:
				case EXECUTE_AGGR_ENABLE_ROLLUP:
				case EXECUTE_AGGR_DISABLE_ROLLUP:
				case EXECUTE_AGGR_REC:
				case EXECUTE_A_SAVED_AGGR:
					executeAggregation(msgHandler);
					break;
				case CHANGE_COMPRESSION_DIM:
					changeCompressionDimension();
					break;
			}
		} catch (Exception e) {
			// Every action method catches its own errors. This catch handles failures outside
			// them, such as installing the handler or a null action, and completes with no
			// message.
			GenericLogger.logStackTrace(e);
			setComplete(1024);
		} finally {
			// Non-blank collected server messages are written as the status message after the
			// action has finished. executeAggregation clears the handler on failure, so there its
			// own error text stays as the status.
			if (msgHandler != null){
				String msgs = msgHandler.toString();
				if(Util.isNotBlank(msgs)){
					super.setStatusMessage(msgs);
				}
			}
 			// Handler restore, remove and expire run in separate try blocks, so a failure in one
 			// step neither skips the next nor replaces the job result already recorded.
 			if(null!=session){
 				try{
 					session.setMessageHandler(tmpHandler);
 					session.remove();
 				}catch(Exception e){}
 				try{
 					session.expired();
 				}catch(Exception e){}
 			}
 			session = null;
			actionParams = null;
			GenericLogger.exiting();
		}
	}
	
	private void startApplication(){
		try{
			IEssOlapApplication curApp = session.getEssApplication();
			// An application that is already loaded is reported as started without calling
			// start(), so repeating the action is harmless.
			if(curApp.getAppLoadStatus().equals(IEssOlapApplication.EEssLoadStatus.LOADED)){
				setComplete(256, CalcManagerStrings.getString(2327, session.appName));
			}else{
				curApp.start();
				setComplete(256, CalcManagerStrings.getString(2334, session.appName));
			}
		} catch(Throwable e){
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(2328, new Object[]{session.appName, e.getLocalizedMessage()}));
		}
	}
	
	private void stopApplication(){
		try{
			IEssOlapApplication curApp = session.getEssApplication();
			// An application that is not loaded is reported as stopped without calling stop().
			if(curApp.getAppLoadStatus().equals(IEssOlapApplication.EEssLoadStatus.NOT_LOADED)){
				setComplete(256, CalcManagerStrings.getString(2326, session.appName));
			}else{
				curApp.stop();
				setComplete(256, CalcManagerStrings.getString(2335, session.appName));
			}
		} catch(Throwable e){
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(2329, new Object[]{session.appName, e.getLocalizedMessage()}));
		}
	}
	
	private void startAllDatabasesOfApplication(){
		try{
			IEssOlapApplication curApp = session.getEssApplication();
			// Only multidimensional-storage applications are handled here; any other storage type
			// completes with 1024 and no message.
			if(curApp.getDataStorageType().equals(IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL)){ 
				IEssIterator itr = curApp.getCubes();
				if(null!=itr && itr.getCount()>0){
					IEssBaseObject[] cubes = itr.getAll();
					for(IEssBaseObject each : cubes){
						((IEssCube)each).start();
					}
					setComplete(256, CalcManagerStrings.getString(2336, session.appName));
				}
			}else{
				setComplete(1024);
			}
		} catch(Throwable e){
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(2330, new Object[]{session.appName, e.getLocalizedMessage()}));
		}
	}
	
	private void stopAllDatabasesOfApplication(){
		try{
			IEssOlapApplication curApp = session.getEssApplication();
			if(curApp.getDataStorageType().equals(IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL)){ 
				IEssIterator itr = curApp.getCubes();
				if(null!=itr && itr.getCount()>0){
					// A HashSet holds the currency cubes, so the order among them is unspecified;
					// only their placement after the non-currency cubes is fixed.
					Set<IEssCube> allCurrencyCubes = new HashSet<IEssCube>();
					IEssBaseObject[] cubes = itr.getAll();
					for(IEssBaseObject each : cubes){
						IEssCube cube = (IEssCube)each;
						if(cube.getCubeType().equals(IEssCube.EEssCubeType.CURRENCY)){
							allCurrencyCubes.add(cube);
						}else{
							cube.stop();
						}
					}
					
					// currency cubes are stopped after all the others
					for(IEssCube each : allCurrencyCubes){
						each.stop();
					}
				}
				// This line is reached even when the application has no cubes, so an empty
				// application still reports success.
				setComplete(256, CalcManagerStrings.getString(2337, session.appName));
			}else{
				setComplete(1024);
			}
		} catch(Throwable e){
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(2331, new Object[]{session.appName, e.getLocalizedMessage()}));
		}
	}
	
	private void changeCompressionDimension(){
		IEssCubeOutline cubeOutline = null;
		try{
			IEssCube cube = session.getCube();
			cubeOutline = cube.openOutline(false, false, true);
			// actionParams[0] names the target dimension. A null or empty array throws here, and
			// the error is reported through message key 2421.
			IEssDimension reConfigDimension = cubeOutline.findDimension(actionParams[0]);
			cubeOutline.setASOCompressionDimension(reConfigDimension);
			// KEEP_ALL_DATA asks the save to restructure the cube while retaining its data.
			cubeOutline.save(IEssCube.EEssRestructureOption.KEEP_ALL_DATA);
			setComplete(256, CalcManagerStrings.getString(2420, new Object[]{session.cubeName, session.appName, actionParams[0]}));
		} catch(Throwable e){
			e.printStackTrace();
			GenericLogger.logStackTrace(e);
			// A CalcRuntimeException is reported with getMessage(), and any other error with
			// getLocalizedMessage().
			if(e instanceof CalcRuntimeException){
				setComplete(1024, CalcManagerStrings.getString(2421, new Object[]{session.cubeName, session.appName, e.getMessage()}));
			}else{
				setComplete(1024, CalcManagerStrings.getString(2421, new Object[]{session.cubeName, session.appName, e.getLocalizedMessage()}));
			}
		} finally{
			// The outline is closed whether or not the save succeeded, and close errors are
			// ignored so they cannot replace the reported result.
			if (null != cubeOutline) {
				try {
					cubeOutline.close();
				} catch (Exception mIgnored) {
				}
			}
		}
	}
	
	private void startADatabasesOfApplication(){
		try{
			IEssOlapApplication curApp = session.getEssApplication();
			if(curApp.getDataStorageType().equals(IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL)){ 
				IEssCube cube = session.getCube();
				// The cube's load status is checked first, so an already loaded cube is reported
				// with its own message (2341) rather than restarted.
				if(cube.getCubeLoadStatus().equals(IEssCube.EEssLoadStatus.LOADED)){
					setComplete(256, CalcManagerStrings.getString(2341, new Object[]{session.cubeName, session.appName}));
				}else{
					cube.start();
					setComplete(256, CalcManagerStrings.getString(2338, new Object[]{session.cubeName, session.appName}));
				}
			}else{
				setComplete(1024);
			}
		} catch(Throwable e){
			GenericLogger.logStackTrace(e);
			if (e instanceof CalcRuntimeException) {
				setComplete(1024, CalcManagerStrings.getString(2332, new Object[]{session.cubeName, session.appName, e.getMessage()}));
			} else {
				setComplete(1024, CalcManagerStrings.getString(2332, new Object[]{session.cubeName, session.appName, e.getLocalizedMessage()}));
			}
		}
	}
	
	private void stopADatabasesOfApplication(){
		try{
			IEssOlapApplication curApp = session.getEssApplication();
			if(curApp.getDataStorageType().equals(IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL)){ 
				IEssCube cube = session.getCube();
				// A cube that is not loaded is reported with message 2340 and is not stopped.
				if(cube.getCubeLoadStatus().equals(IEssCube.EEssLoadStatus.NOT_LOADED)){
					setComplete(256, CalcManagerStrings.getString(2340, new Object[]{session.cubeName, session.appName}));
				}else{
					cube.stop();
					setComplete(256, CalcManagerStrings.getString(2339, new Object[]{session.cubeName, session.appName}));
				}
			}else{
				setComplete(1024);
			}
		} catch(Throwable e){
			GenericLogger.logStackTrace(e);
			if (e instanceof CalcRuntimeException) {
				setComplete(1024, CalcManagerStrings.getString(2333, new Object[]{session.cubeName, session.appName, e.getMessage()}));
			} else {
				setComplete(1024, CalcManagerStrings.getString(2333, new Object[]{session.cubeName, session.appName, e.getLocalizedMessage()}));
			}
		}
	}
	
	private void deleteLogsOfApplication() {
		IEssMaxlSession olapSession = null;
		try {
			// A MaxL session is opened on the server of the main session. It is separate from the
			// Java API connection and is always closed in finally, even when the helper throws.
			olapSession = session.olapSvr.openMaxlSession("EASLITE_MAXL_SESSION");
			EssbaseAdministrationHelper.deleteLogsOfApplication(olapSession, session.appName);
			setComplete(256, CalcManagerStrings.getString(2388, session.appName));
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(2389, new Object[]{session.appName, e.getLocalizedMessage()}));
		} finally {
			closeMaxLSession(olapSession);
		}
	}
	
	private void restructureDatabase() {
		IEssMaxlSession olapSession = null;
		try {
			olapSession = session.olapSvr.openMaxlSession("EASLITE_MAXL_SESSION");
			EssbaseAdministrationHelper.restructureDatabase(olapSession, session.appName, session.cubeName);
			setComplete(256, CalcManagerStrings.getString(2390, new Object[]{session.cubeName, session.appName}));
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(2391, new Object[]{session.cubeName, session.appName, e.getLocalizedMessage()}));
		} finally {
			closeMaxLSession(olapSession);
		}
	}
	
	private void clearDatabase(int successCode, int errorCode) {
		IEssMaxlSession olapSession = null;
		try {
			olapSession = session.olapSvr.openMaxlSession("EASLITE_MAXL_SESSION");
			// The action and the raw parameters are forwarded, so the helper decides what each
			// clear variant does; the parameters may be null.
			EssbaseAdministrationHelper.clearDatabase (olapSession, action, session.appName, session.cubeName, actionParams);
			setComplete(256, CalcManagerStrings.getString(successCode, new Object[]{session.cubeName, session.appName}));
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(errorCode, new Object[]{session.cubeName, session.appName, e.getLocalizedMessage()}));
		} finally {
			closeMaxLSession(olapSession);
		}
	}
	
	private void executeAggregation(CustomCalcMessageHandler msgHandler) {
		IEssMaxlSession olapSession = null;
		try {
			olapSession = session.olapSvr.openMaxlSession("EASLITE_MAXL_SESSION");
			EssbaseAdministrationHelper.executeAggregation (olapSession, action, session.appName,session.cubeName, actionParams);
			setComplete(256, CalcManagerStrings.getString(2418, new Object[]{session.cubeName, session.appName}));
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
			// Falls back to getMessage() when the localized message is blank, so the error text
			// reaches both the completion message and the status.
			setComplete(1024, CalcManagerStrings.getString(2419, new Object[]{session.cubeName, session.appName, Util.isBlank(e.getLocalizedMessage())?e.getMessage():e.getLocalizedMessage()}));
			setStatusMessage(Util.isBlank(e.getLocalizedMessage())?e.getMessage():e.getLocalizedMessage());
			msgHandler.clear();	/* clear the messages to be displayed in the UI */
		} finally {
			closeMaxLSession(olapSession);
		}
	}
	
	private void compactOutline(int successCode, int errorCode) {
		IEssMaxlSession olapSession = null;
		try {
			olapSession = session.olapSvr.openMaxlSession("EASLITE_MAXL_SESSION");
			EssbaseAdministrationHelper.compactOutline(olapSession, session.appName, session.cubeName);
			setComplete(256, CalcManagerStrings.getString(successCode, new Object[]{session.cubeName, session.appName}));
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(errorCode, new Object[]{session.cubeName, session.appName, e.getLocalizedMessage()}));
		} finally {
			closeMaxLSession(olapSession);
		}
	}
	
	/**
	 * Called with the same value as the action field. Each merge variant maps one-to-one to a
	 * helper method, and all four variants share success key 2416 and error key 2417.
	 */
	private void mergeData(Action mergeAction) {
		IEssMaxlSession olapSession = null;
		try {
			olapSession = session.olapSvr.openMaxlSession("EASLITE_MAXL_SESSION");
			switch (mergeAction){
				
				case MERGE_DATA_ALL:
					EssbaseAdministrationHelper.mergeDataAll(olapSession, session.appName, session.cubeName);
					break;

				case MERGE_DATA_ALL_REMOVE_ZERO:
					EssbaseAdministrationHelper.mergeDataAllRemoveZeroCells(olapSession, session.appName, session.cubeName);
					break;

				case MERGE_DATA_INCREMENTAL:
					EssbaseAdministrationHelper.mergeDataIncremental(olapSession, session.appName, session.cubeName);
					break;

				case MERGE_DATA_INCREMENTAL_REMOVE_ZERO:
					EssbaseAdministrationHelper.mergeDataIncrementalRemoveZeroCells(olapSession, session.appName, session.cubeName);
					break;
			}
			
			setComplete(256, CalcManagerStrings.getString(2416, new Object[]{session.cubeName, session.appName}));
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
			setComplete(1024, CalcManagerStrings.getString(2417, new Object[]{session.cubeName, session.appName, e.getLocalizedMessage()}));
		} finally {
			closeMaxLSession(olapSession);
		}
	}
	
	/**
	 * Accepts null because openMaxlSession may have thrown before assignment, and it swallows
	 * close errors so they never replace the job result.
	 */
	private void closeMaxLSession(IEssMaxlSession olapSession) {
		if (olapSession != null) {
			try {
				olapSession.close();
			} catch (EssException e) {
			}
		}
	}
	
	public Action getAction() {
		return action;
	}
	
	/**
	 * Returns the name captured at construction, which stays valid after run() has released the
	 * session.
	 */
	public String getApplicationName() throws Exception{
		return applicationName;
	}

	public String getDatabaseName() throws Exception{
		return databaseName;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		this.session = null;
		this.action = null;
		this.actionParams = null;
		this.applicationName = null;
		this.databaseName = null;
	}
	
}
