/*
 * Builds and runs MaxL statements and Essbase Java API calls that administer Essbase applications
 * and databases: location aliases, database property reads and updates, ASO compression
 * dimensions, lock release, log clearing, restructuring, outline compaction, data merges, clears
 * and aggregations. Methods that take an IDatabase open the sessions they need through its
 * EssbaseProvider and release them in finally blocks through the private close helpers at the end.
 * Methods that take an IEssMaxlSession run on the caller's session and leave closing it to the
 * caller. Most MaxL text is the constants below joined around a quoted 'app'.'db' pair and sent
 * through executeCommand. Property work goes to an ASO or BSO properties manager, picked by the
 * application's data storage type.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlResultSet;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.essbase.api.metadata.IEssMember;
import com.brinera.calcmgr.beans.SimulationParameter;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.DateFilter;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDatabase;
import com.brinera.calcmgr.provider.essbase.ASODatabaseProperties.Compression;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs administrative JAPI and MaxL operations against Essbase applications
 * and databases.
 */

public final class EssbaseAdministrationHelper {

	/**
	 * Private constructor, so this holder of static methods is never instantiated.
	 */
	private EssbaseAdministrationHelper() {
	}

	private static final String EXECUTE_AGGREGATION = "execute aggregate process on database ";

	final static String ALTER_DB = "alter database ";

	final static String ALTER_APP = "alter application ";

	private static final String BLANK_STRING = " ";

	private static final String CLEAR_LOG = " clear logfile";

	private static final String COMPACT_OUTLINE = " compact outline";

	/**
	 * Suffixes start with a space because they are appended right after the closing quote of the
	 * database name.
	 */
	private static final String CLEAR_ALL_SUFFIX = " reset data";

	/**
	 * Each CLEARBLOCK prefix ends in "on " so the quoted 'app'.'db' pair can follow it directly.
	 */
	private static final String CLEAR_UPPER_PREFIX = "execute calculation 'CLEARBLOCK UPPER;' on ";

	private static final String CLEAR_NONINPUT_PREFIX = "execute calculation 'CLEARBLOCK NONINPUT;' on ";

	private static final String CLEAR_DYNAMIC_PREFIX = "execute calculation 'CLEARBLOCK DYNAMIC;' on ";

	private static final String CLEAR_EMPTY_PREFIX = "execute calculation 'CLEARBLOCK EMPTY;' on ";

	private static final String CLEAR_AGGR_SUFFIX = " clear aggregates";

	private static final String CLEAR_PARTIAL_SUFFIX = " clear data in region ";

	/**
	 * Quote-dot-quote separator: SINGLE_QUOTE + "App1" + DOT + "Db1" + SINGLE_QUOTE yields
	 * 'App1'.'Db1'.
	 */
	final static String DOT = "'.'";

	private static final String FORCE_RESTRUCT = " force restructure";

	private static final String MERGE_DATA = " merge all data";

	private static final String MERGE_DATA_REMOVE_ZERO_CELLS = " merge all data remove_zero_cells";

	private static final String MERGE_INCREMENTAL_DATA = " merge incremental data";

	private static final String MERGE_INCREMENTAL_DATA_REMOVE_ZERO_CELLS = " merge incremental data remove_zero_cells";

	final static String SINGLE_QUOTE = "'";

	/**
	 * Key under which updateDatabaseProperties reports a failure to read the cube's names or
	 * application.
	 */
	private static final String UNABLE_TO_GET_APP = "UNABLE_TO_GET_APP";

	final static String UNLOCK_ALL_OBJECTS = " unlock all objects";

	private static final String BASED_ON_QUERY_DATA = " based on query_data ";

	private static final String ENABLE_ALTERNATE_ROLLUP = " enable alternate_rollups ";

	private static final String DISABLE_ALTERNATE_ROLLUP = " disable alternate_rollups ";

	private static final String STOPPING_WHEN = " stopping when total_size exceeds ";

	private static final String EXEC_AGGR_BUILD_PREFIX = "execute aggregate build on database ";

	private static final String USING_VIEW_FILE = "' using view_file '";

	/**
	 * Key looked up both in an IDatabase, where its value must be a DateFormat, and in the
	 * settings map of updateDatabaseProperties, where it is a pattern string.
	 */
	private static final String USE_DATE_FORMAT = "USE_DATE_FORMAT";

	/**
	 * Appended after the quoted region of a partial clear only when the logical flag is false.
	 */
	private static final String PHYSICAL = " physical";

	/**
	 * Creates a location alias on the database. When no destination host is
	 * given, the Essbase server of the database's application is used.
	 */
	public static void createLocationAlias(IDatabase db, String aliasname,
			String desthostname, String destappname, String destcubename,
			String username, String password) throws Exception {

		GenericLogger.entering();

		JAPISession japisession = null;
		IEssCube database = null;
		EssbaseProvider ep = null;

		try {
			// A provider that is not an EssbaseProvider fails this cast inside the try; database
			// is still null then, so logMessage logs only the stack trace.
			ep = (EssbaseProvider) db.getProvider();

			japisession = ep.getNewOlapSession(db.getApplicationName(), db
					.getName());
			database = japisession.getCube();

			// A blank destination host falls back to the Essbase server of the database's own
			// application. Alias, host, application and cube names are trimmed; the user name and
			// password are passed as given.
			if (Util.isBlank(desthostname))
				database.createLocationAlias(aliasname.trim(),
						((EssbaseApplication) db.getApplication())
								.getEssbaseServer(), destappname.trim(),
						destcubename.trim(), username, password);
			else
				database.createLocationAlias(aliasname.trim(), desthostname
						.trim(), destappname.trim(), destcubename.trim(),
						username, password);
		} catch (Exception e) {
			// The failure is logged and rethrown unchanged, and the finally block still releases
			// the cube and the JAPI session.
			logMessage(database, e);
			throw e;
		} finally {
			closeJAPISession(ep, japisession, database);

		}

	}

	/**
	 * Same session lifecycle as createLocationAlias: open a cube session, act on the cube, log and
	 * rethrow on failure, release in finally. The alias name is trimmed before deletion.
	 */
	public static void deleteLocationAlias(IDatabase db, String aliasname)
			throws Exception {

		GenericLogger.entering();

		JAPISession japisession = null;
		IEssCube database = null;
		EssbaseProvider ep = null;

		try {
			ep = (EssbaseProvider) db.getProvider();
			japisession = ep.getNewOlapSession(db.getApplicationName(), db
					.getName());
			database = japisession.getCube();

			database.deleteLocationAlias(aliasname.trim());

		} catch (Exception e) {
			logMessage(database, e);
			throw e;
		} finally {
			closeJAPISession(ep, japisession, database);
		}

	}

	/**
	 * Gets the compression properties of an ASO database, restricted to the
	 * dimensions that qualify as compression dimensions.
	 * 
	 * @return the compressions, or null for non-ASO databases or on failure
	 */

	public static ASODatabaseProperties.Compressions populateCompressionDimensions(
			IDatabase db) throws Exception {

		GenericLogger.entering();

		IEssMaxlSession session = null;
		ASODatabaseProperties.Compressions compressions = null;
		ASODatabasePropertiesManager ade = null;
		JAPISession japisession = null;
		IEssCube database = null;
		EssbaseProvider ep = null;
		IEssCubeOutline essOut = null;

		try {

			ep = (EssbaseProvider) db.getProvider();
			japisession = ep.getNewOlapSession(db.getApplicationName(), db
					.getName());
			database = japisession.getCube();
			// The outline is opened before the MaxL session; closeOutline releases it first in the
			// finally block.
			essOut = database.openOutline();
			session = ep.getMaxlSession();

			IEssOlapApplication olapApp = database.getApplication();

			// Without an application the method returns null; the finally block still runs and
			// closes everything opened so far.
			if (null == olapApp) { 
				return compressions; 
			} 
			IEssOlapApplication.EEssDataStorageType dataStorageType = olapApp
					.getDataStorageType();

			// Only ASO applications get a manager. For any other storage type ade stays null, the
			// pruning block is skipped and null is returned.
			if (dataStorageType
					.equals(IEssOlapApplication.EEssDataStorageType.ASO)) {

				// Get the user provided date format if any
				DateFormat format = (DateFormat) db.get(USE_DATE_FORMAT);
				// A value stored under USE_DATE_FORMAT that is not a DateFormat fails the cast;
				// the catch below logs it and returns null.
				if (null == format) { 
					format = DateFilter.getDateFormat();
				}

				ade = new ASODatabasePropertiesManager(session, database,
						format);
			}

			if (null != ade) {
				// The cube is started and made active before properties are read; clearActive in
				// finally undoes the active state.
				database.start();
				database.setActive();

				compressions = ade.populateCompressionProperties();
				// Records the outline's current compression dimension by name, or null when the
				// outline reports none.
				compressions
						.setCurrentCompressionDim((null != essOut
								.getASOCompressionDimension()) ? essOut
								.getASOCompressionDimension().getName() : null);

				// prune the list of compression dimensions

				List<String> compressionDimensions = fetchCompressionDimensions(essOut);

				// now prune the list of all compression dimensions with the
				// qualified list

				List<Compression> allCompressions = compressions
						.getCompressions();
				// Collects the compressions whose dimension appears in the qualified list, keeping
				// their original order.
				List<Compression> filteredCompressions = new ArrayList<Compression>();

				for (Iterator<Compression> iterator = allCompressions.iterator(); iterator
						.hasNext();) {
					Compression aCompression = iterator.next();

					// need to normalize the dimension names

					String dimension = aCompression.getDimension();
					// Dimension names from the properties may carry the HTML non-breaking space
					// entity; replacing it lets "Time&nbsp;Period" match the outline name "Time
					// Period".
					dimension = dimension.replaceAll("&nbsp;", " ");

					if (compressionDimensions.contains(dimension)) { 
						filteredCompressions.add(aCompression); 
					} 
				}

				// now update the list instance for the Compressions class

				compressions.getCompressions().clear();

				// Refills the list that was just cleared through addCompression, so only qualified
				// compressions remain, in their original order.
				for (Iterator<Compression> iterator = filteredCompressions
						.iterator(); iterator.hasNext();) {
					Compression aCompression = iterator.next();
					compressions.addCompression(aCompression);
				}

			}

		} catch (Exception e) {
			// On failure the method returns whatever compressions holds at that moment: null if
			// the failure came before populating, otherwise a possibly unpruned or partially
			// refilled result.
			logMessage(database, e);
			return compressions;
		} finally {
			// Release order: outline, active state, MaxL session, then the cube and its JAPI
			// session.
			closeOutline(essOut);
			clearActive(database);
			closeMaxLSession(session);
			closeJAPISession(ep, japisession, database);
		}

		return compressions;

	}

	/**
	 * Returns the names of dimensions that qualify for compression. A dimension is dropped when it
	 * has multiple hierarchies enabled, is an attribute calculation dimension, is a non-attribute
	 * dimension with associated attributes, or when its attribute check throws. Attribute
	 * dimensions themselves qualify. A failure elsewhere is logged and the names gathered so far
	 * are returned.
	 */
	private static List<String> fetchCompressionDimensions(
			IEssCubeOutline essOut) {
		List<String> allCompDims = new ArrayList<String>();

		try {
			IEssIterator itr = essOut.getDimensions();
			IEssBaseObject temp[] = itr.getAll();

			for (int count = 0; count < temp.length; count++) {

				IEssBaseObject baseObject = temp[count];
				final IEssDimension aDim = (IEssDimension) baseObject;

				// now try and fetch the dimension

				final IEssMember aMember = essOut.findMember(aDim
						.getName());

				// skip dimensions with multiple hierarchies and attribute
				// calculation dimensions
				if ((aMember
						.getHierarchyType()
						.equals(IEssMember.EEssHierarchyType.MULTIPLE_HIERARCHY_IS_ENABLED))
						|| (aMember.getDimensionCategory()
								.equals(
										IEssDimension.EEssDimensionCategory.ATTRIBUTE_CALC))) {
					continue;
				}
 
				boolean isApplicable = true;
				try { 
					// skip base dimensions that have associated attributes
					if (!aMember.getDimensionCategory().equals(
							IEssDimension.EEssDimensionCategory.ATTRIBUTE)) {

						IEssIterator itr2 = aMember.getAssociatedAttributes();
						if (null != itr2) {
							IEssBaseObject[] attrs = itr2.getAll();
							if (null != attrs) {
								if (attrs.length > 0) {
									// This continue skips the dimension before isApplicable is
									// tested, so a base dimension with at least one associated
									// attribute is never added.
									continue;
								}
							}
						}
					}
				} catch (Exception ee) {
					// A failure while reading attributes excludes only this dimension; the scan
					// goes on with the next one.
					isApplicable = false; 
				}
				if (isApplicable) {
					allCompDims.add(aDim.getName());
				}
			}

		} catch (Exception ee) {
			// An outer failure, such as reading the dimension list, is logged and the partial list
			// is returned instead of an exception.
			GenericLogger.logStackTrace(ee);
		}

		return allCompDims;
	}

	/**
	 * Get all Database properties
	 * 
	 * @return DatabaseProperties {@link DatabaseProperties}
	 */

	public static DatabaseProperties getDatabaseProperties(IDatabase db) {

		GenericLogger.entering();

		IEssMaxlSession session = null;
		DatabaseProperties dbp = null;
		IDatabasePropertiesManager dbPropsManager = null;
		JAPISession japisession = null;
		IEssCube database = null;
		EssbaseProvider ep = null;
		try {

			ep = (EssbaseProvider) db.getProvider();
			japisession = ep.getNewOlapSession(db.getApplicationName(), db
					.getName());
			database = japisession.getCube();
			session = ep.getMaxlSession();

			IEssOlapApplication olapApp = database.getApplication();

			// Null is returned when the cube has no application; the finally block still closes
			// the sessions.
			if (null == olapApp) {
				return dbp;
			}
			final IEssOlapApplication.EEssDataStorageType dataStorageType = olapApp
					.getDataStorageType();

			// Get the user provided date format if any
			DateFormat format = (DateFormat) db.get(USE_DATE_FORMAT);
			if (null == format) {
				format = DateFilter.getDateFormat();
			}

			// ASO storage gets the ASO manager; every other storage type goes to the BSO manager.
			if (dataStorageType
					.equals(IEssOlapApplication.EEssDataStorageType.ASO)) {
				dbPropsManager = new ASODatabasePropertiesManager(session,
						database, format);
			} else {
				dbPropsManager = new BSODatabasePropertiesManager(session,
						database, format);
			}
			// The cube must be started and active before the manager reads properties; clearActive
			// in finally resets it.
			database.start();
			database.setActive();
			dbp = dbPropsManager.getDatabaseProperties();

		} catch (Exception e) {
			// dbp is assigned only by the last statement of the try, so any failure yields null
			// here.
			logMessage(database, e);
			return dbp;
		} finally {
			clearActive(database);
			closeMaxLSession(session);
			closeJAPISession(ep, japisession, database);
		}
		return dbp;
	}

	/**
	 * Update Database properties
	 * 
	 * @return map of the error messages collected while updating
	 */

	public static Map<String, String> updateDatabaseProperties(
			IEssMaxlSession maxlSession, IEssCube database,
			Map<String, String> mapKeyAndSetting) {

		GenericLogger.entering();

		// Starts empty; it gets one UNABLE_TO_GET_APP entry on early failure or is replaced by the
		// manager's result.
		Map<String, String> collatedExceptionMsgs = new HashMap<String, String>();

		IEssOlapApplication olapApp = null;
		String appName = BLANK_STRING;
		String cubeName = BLANK_STRING;
		IEssOlapApplication.EEssDataStorageType dataStorageType = null;

		IDatabasePropertiesManager dbPropsManager = null;
		try {

			// Any failure reading the names or the application returns a map holding only
			// UNABLE_TO_GET_APP with the localized message, and no setting is applied.
			try {
				appName = database.getApplicationName();
				cubeName = database.getName();

				olapApp = database.getApplication();
				if (null != olapApp) {
					dataStorageType = olapApp.getDataStorageType();
				}
			} catch (Exception e) {
				collatedExceptionMsgs.put(UNABLE_TO_GET_APP, e
						.getLocalizedMessage());
				return collatedExceptionMsgs;
			}

			// Nothing is applied, and an empty map is returned, when the storage type is unknown
			// (no application), the settings map is empty, or either name is empty.
			if (null != dataStorageType && !mapKeyAndSetting.isEmpty()
					&& !Util.isEmpty(appName) && !Util.isEmpty(cubeName)) {

				// Get the user provided date format if any
				String format = mapKeyAndSetting
						.get(EssbaseAdministrationHelper.USE_DATE_FORMAT);
				if (null == format) {
					format = DateFilter.getDefaultDatePattern();
				}

				// MULTIDIMENSIONAL storage goes to the BSO manager; every other storage type goes
				// to the ASO manager.
				if (dataStorageType
						.equals(IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL)) {
					dbPropsManager = new BSODatabasePropertiesManager(
							maxlSession, database, new SimpleDateFormat(format));
				} else {
					dbPropsManager = new ASODatabasePropertiesManager(
							maxlSession, database, new SimpleDateFormat(format));
				}

				// The manager's map replaces the local one. The outer try has no catch; it only
				// ensures exiting is logged on every path, including the early return.
				collatedExceptionMsgs = dbPropsManager
						.updateDatabaseProperties(mapKeyAndSetting);
			}
		} finally {
			GenericLogger.exiting();

		}

		return collatedExceptionMsgs;
	}

	/**
	 * Opens its own MaxL session for the unlock statement and closes it in finally; failures of
	 * the statement propagate to the caller.
	 */
	public static void dropAllLocksDBLevel(IDatabase db) throws Exception {

		GenericLogger.entering();

		IEssMaxlSession session = null;

		try {
			final EssbaseProvider ep = (EssbaseProvider) db.getProvider();
			session = ep.getMaxlSession();

			EssbaseAdministrationHelper.dropLocksAtDatabaseLevelUsingMAXL(
					session, db.getApplicationName(), db.getName());
		} finally {
			closeMaxLSession(session);
			GenericLogger.exiting();
		}
	}

	/**
	 * Gets tuneable database parameters.
	 * 
	 * @return SimulationParameter[] tuneable parameters.
	 */
	public static SimulationParameter[] getTuneableDatabaseParameters(
			IDatabase db) {

		GenericLogger.entering();

		DatabaseProperties dbp = null;
		SimulationParameter[] tuningParamsInfo = null;

		IEssMaxlSession session = null;
		JAPISession japisession = null;
		IEssCube database = null;

		// The provider cast sits outside the try, so a wrong provider type reaches the caller as
		// an exception rather than a null result.
		final EssbaseProvider ep = (EssbaseProvider) db.getProvider();
		try {
			japisession = ep.getNewOlapSession(db.getApplicationName(), db
					.getName());

			database = japisession.getCube();
			session = ep.getMaxlSession();

			IEssOlapApplication olapApp = database.getApplication();

			if (olapApp == null) {
				// Returns null when the cube has no application; the finally block still runs.
				return null;
			}
			final IEssOlapApplication.EEssDataStorageType dataStorageType = olapApp
					.getDataStorageType();

			IDatabasePropertiesManager dbPropsManager = null;
			String[] tuneableParams = null;

			// Get the user provided date format if any
			DateFormat format = (DateFormat) db.get(USE_DATE_FORMAT);
			if (null == format) {
				format = DateFilter.getDateFormat();
			}

			if (dataStorageType
					.equals(IEssOlapApplication.EEssDataStorageType.ASO)) {
				dbPropsManager = new ASODatabasePropertiesManager(session,
						database, format);
				// The names of the tuneable properties come from a static list on the manager
				// class that matches the storage type.
				tuneableParams = ASODatabasePropertiesManager
						.getTuneableDatabaseProperties();
			} else {
				dbPropsManager = new BSODatabasePropertiesManager(session,
						database, format);
				tuneableParams = BSODatabasePropertiesManager
						.getTuneableDatabaseProperties();
			}

			// No start or setActive happens here; clearActive in finally acts only if the cube
			// reports itself active.
			dbp = dbPropsManager.getDatabaseProperties();

			tuningParamsInfo = getTuneableProps(dbp, tuneableParams);

		} catch (Exception e) {
			logMessage(database, e);
			// On failure the result is null unless getTuneableProps had already returned.
			return tuningParamsInfo;
		} finally {
			clearActive(database);
			closeMaxLSession(session);
			closeJAPISession(null, japisession, database);
		}
		return tuningParamsInfo;
	}

	/**
	 * Gets the tuneable parameters of already loaded database properties.
	 * 
	 * @return the tuneable parameters, or null when none apply
	 */
	public static SimulationParameter[] getTuneableDBParameters(IApplication app, DatabaseProperties dbp) {
		// Works from properties that are already loaded, so no Essbase session is opened; a null
		// application or null properties give null.
		if (app == null || dbp == null) { return null; } 

		String[] tuneableParams = null;
		try {
			if (app.isASO()) {
				tuneableParams = ASODatabasePropertiesManager.getTuneableDatabaseProperties();
			} else {
				tuneableParams = BSODatabasePropertiesManager.getTuneableDatabaseProperties();
			}
			// An empty list of tuneable property names yields null rather than an empty array.
			if (Util.isEmpty(tuneableParams)) { return null; } 
		} catch (Exception e) {
			GenericLogger.logStackTrace(e);
		}

		SimulationParameter[] tuningParamsInfo = getTuneableProps(dbp, tuneableParams);
		return tuningParamsInfo;
	}

	/**
	 * Like every MaxL wrapper that follows, this runs on the caller's session without closing it;
	 * failures propagate after exiting is logged.
	 */
	public static void deleteLogsOfApplication(IEssMaxlSession maxlSession,
			String appName) throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.clearLogsOfApplicationUsingMAXL(
					maxlSession, appName);
		} finally {
			GenericLogger.exiting();
		}
	}

	public static void restructureDatabase(IEssMaxlSession maxlSession,
			String appName, String cubeName) throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.restructureDatabaseUsingMAXL(
					maxlSession, appName, cubeName);
		} finally {
			GenericLogger.exiting();
		}
	}

	public static void compactOutline(IEssMaxlSession maxlSession,
			String appName, String cubeName) throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.compactOutlineMAXL(maxlSession,
					appName, cubeName);
		} finally {
			GenericLogger.exiting();
		}
	}

	public static void mergeDataAll(IEssMaxlSession maxlSession,
			String appName, String cubeName) throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.mergeDataAllMAXL(maxlSession, appName,
					cubeName);
		} finally {
			GenericLogger.exiting();
		}
	}

	public static void mergeDataAllRemoveZeroCells(
			IEssMaxlSession maxlSession, String appName, String cubeName)
			throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.mergeDataAllRemoveZeroCellsMAXL(
					maxlSession, appName, cubeName);
		} finally {
			GenericLogger.exiting();
		}
	}

	public static void mergeDataIncremental(IEssMaxlSession maxlSession,
			String appName, String cubeName) throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.mergeDataIncrementalMAXL(maxlSession,
					appName, cubeName);
		} finally {
			GenericLogger.exiting();
		}
	}

	public static void mergeDataIncrementalRemoveZeroCells(
			IEssMaxlSession maxlSession, String appName, String cubeName)
			throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper
					.mergeDataIncrementalRemoveZeroCellsMAXL(maxlSession,
							appName, cubeName);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * otherClearParamValues is read only by the CLEAR_PARTIAL action, as the region and an
	 * optional logical flag.
	 */
	public static void clearDatabase(IEssMaxlSession maxlSession,
			EssbaseCommandExecutionThread.Action clearOption, String appName,
			String cubeName, String[] otherClearParamValues) throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.clearDatabaseUsingMAXL(maxlSession,
					clearOption, appName, cubeName, otherClearParamValues);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * The layout of otherExecuteParamsValues depends on the action and is spelled out at
	 * executeAggregationOptionUsingMAXL.
	 */
	public static void executeAggregation(IEssMaxlSession maxlSession,
			EssbaseCommandExecutionThread.Action executeAggregationOption,
			String appName, String cubeName, String[] otherExecuteParamsValues)
			throws Exception {

		GenericLogger.entering();

		try {
			EssbaseAdministrationHelper.executeAggregationOptionUsingMAXL(
					maxlSession, executeAggregationOption, appName, cubeName,
					otherExecuteParamsValues);
		} finally {
			GenericLogger.exiting();
		}
	}

	private static void dropLocksAtDatabaseLevelUsingMAXL(
			IEssMaxlSession maxlSession, String appName, String cubeName)
			throws Exception {

		// For "App1" and "Db1" the statement sent is: alter database 'App1'.'Db1' unlock all
		// objects.
		String baseCommand = EssbaseAdministrationHelper.ALTER_DB
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand
				+ EssbaseAdministrationHelper.UNLOCK_ALL_OBJECTS;

		EssbaseAdministrationHelper.executeCommand(maxlSession, finalMaxL);

	}

	/**
	 * Builds one SimulationParameter per name, in the order of tuneableParams, pairing each name
	 * with the value dbp reports for it. Both arguments must be non-null; an empty name list gives
	 * an empty array.
	 */
	private static SimulationParameter[] getTuneableProps(DatabaseProperties dbp,
			String[] tuneableParams) {
		SimulationParameter[] tuningParamsInfo = new SimulationParameter[tuneableParams.length];
		SimulationParameter dbParam = null;
		int i = 0;
		for (String param : tuneableParams) {
			String val = dbp.getPropertyValue(param);

			dbParam = new SimulationParameter(param, val);
			tuningParamsInfo[i++] = dbParam;
		}
		return tuningParamsInfo;
	}

	private static void clearLogsOfApplicationUsingMAXL(
			IEssMaxlSession maxlSession, String appName) throws Exception {
		// For "App1" the statement sent is: alter application 'App1' clear logfile.
		String baseCommand = EssbaseAdministrationHelper.ALTER_APP
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand + EssbaseAdministrationHelper.CLEAR_LOG;

		executeCommand(maxlSession, finalMaxL);
	}

	private static void restructureDatabaseUsingMAXL(
			IEssMaxlSession maxlSession, String appName, String cubeName)
			throws Exception {
		// For "App1" and "Db1" the statement sent is: alter database 'App1'.'Db1' force
		// restructure.
		String baseCommand = EssbaseAdministrationHelper.ALTER_DB
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand
				+ EssbaseAdministrationHelper.FORCE_RESTRUCT;

		executeCommand(maxlSession, finalMaxL);

	}

	private static void compactOutlineMAXL(IEssMaxlSession maxlSession,
			String appName, String cubeName) throws Exception {
		// The statement sent has the form: alter database 'App1'.'Db1' compact outline.
		String baseCommand = EssbaseAdministrationHelper.ALTER_DB
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand
				+ EssbaseAdministrationHelper.COMPACT_OUTLINE;

		executeCommand(maxlSession, finalMaxL);

	}

	/**
	 * The four merge helpers share the alter database prefix and differ only in the merge suffix
	 * appended, such as: alter database 'App1'.'Db1' merge all data.
	 */
	private static void mergeDataAllMAXL(IEssMaxlSession maxlSession,
			String appName, String cubeName) throws Exception {
		String baseCommand = EssbaseAdministrationHelper.ALTER_DB
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand
				+ EssbaseAdministrationHelper.MERGE_DATA;

		executeCommand(maxlSession, finalMaxL);

	}

	private static void mergeDataAllRemoveZeroCellsMAXL(
			IEssMaxlSession maxlSession, String appName, String cubeName)
			throws Exception {
		String baseCommand = EssbaseAdministrationHelper.ALTER_DB
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand
				+ EssbaseAdministrationHelper.MERGE_DATA_REMOVE_ZERO_CELLS;

		executeCommand(maxlSession, finalMaxL);

	}

	private static void mergeDataIncrementalMAXL(
			IEssMaxlSession maxlSession, String appName, String cubeName)
			throws Exception {
		String baseCommand = EssbaseAdministrationHelper.ALTER_DB
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand
				+ EssbaseAdministrationHelper.MERGE_INCREMENTAL_DATA;

		executeCommand(maxlSession, finalMaxL);

	}

	private static void mergeDataIncrementalRemoveZeroCellsMAXL(
			IEssMaxlSession maxlSession, String appName, String cubeName)
			throws Exception {
		String baseCommand = EssbaseAdministrationHelper.ALTER_DB
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		String finalMaxL = baseCommand
				+ EssbaseAdministrationHelper.MERGE_INCREMENTAL_DATA_REMOVE_ZERO_CELLS;

		executeCommand(maxlSession, finalMaxL);

	}

	/**
	 * For EXECUTE_AGGR_NOW the params are read only when there are exactly four: [0] use query
	 * data, [1] enable alternate rollups, [2] total size ratio, [3] non-empty to clear aggregates
	 * first. EXECUTE_AGGR_SIZE takes the ratio in [0] and EXECUTE_A_SAVED_AGGR takes the view file
	 * name in [0].
	 */
	private static void executeAggregationOptionUsingMAXL(
			IEssMaxlSession maxlSession,
			EssbaseCommandExecutionThread.Action executeAggregationOption,
			String appName, String cubeName, String[] executeParams)
			throws Exception {
		String baseCommand = EssbaseAdministrationHelper.EXECUTE_AGGREGATION
				+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
				+ EssbaseAdministrationHelper.DOT + cubeName
				+ EssbaseAdministrationHelper.SINGLE_QUOTE;

		switch (executeAggregationOption) {
		case EXECUTE_AGGR_NOW: {
			StringBuilder finalMaxL = new StringBuilder(baseCommand);

			// With null params or any length other than four, the plain "execute aggregate
			// process" statement runs with no options.
			if ((null != executeParams) && (executeParams.length == 4)) {
				// A non-empty [3] makes the aggregates be cleared as a separate statement before
				// the aggregation statement runs.
				if ((null != executeParams[3])
						&& !Util.isEmpty(executeParams[3])) {
					// calculate whether or not there are queries in the query
					// tracking files
					boolean kernelQueriesExist = false;

					boolean askedToUseQueryTrack = false;
					if ((null != executeParams[0])
							&& !Util.isEmpty(executeParams[0])) {
						if (!Boolean.parseBoolean(executeParams[0])) {
							// Fail Safe with NOT-ASK-TO-USE-THE-QT case.
							// clear the aggregates...
						} else {
							askedToUseQueryTrack = true;

							// Asks Essbase for cube size information; the rows are scanned for a
							// column named kernel_queries_tracked, matched without regard to case.
							String maxl = "query database '" + appName
									+ "'.'" + cubeName + "' get cube_size_info";
							try {
								boolean status = maxlSession.execute(maxl);
								if (status) {
									IEssMaxlResultSet rs = maxlSession
											.getResultSet();
									int colCount = rs.getColumnCount();
									while (rs.next()) {
										for (int i = 1; i <= colCount; i++) {
											if (rs
													.getColumnName(i)
													.equalsIgnoreCase(
															"kernel_queries_tracked")) {
												String tmp = rs.getString(i);
												if ((null != tmp)
														&& (tmp.trim().length() > 0)) {
													// A parsed value above zero, for example "12", means
													// tracked queries exist. The break leaves only the
													// column loop, so a later row can overwrite the
													// result.
													kernelQueriesExist = Double
															.parseDouble(tmp) > 0D;
												}
												break;
											}
										}
									}
								}
							} catch (Exception ee) {
								// treated as no tracked queries
							}
						}
					}
					// When query data was requested but no tracked queries were found, including
					// when the query or parsing failed, an IllegalArgumentException is thrown
					// before anything is cleared.
					if (askedToUseQueryTrack) {

						if (!kernelQueriesExist) {
							throw new IllegalArgumentException(
									CalcManagerStrings.getString(2435));
						}
						// Both branches issue the same clear-aggregates statement; the branches
						// differ only in the check above.
						executeCommand(maxlSession, EssbaseAdministrationHelper.ALTER_DB
								+ EssbaseAdministrationHelper.SINGLE_QUOTE
								+ appName + EssbaseAdministrationHelper.DOT
								+ cubeName + EssbaseAdministrationHelper.SINGLE_QUOTE
								+ EssbaseAdministrationHelper.CLEAR_AGGR_SUFFIX);
					} else {

						executeCommand(maxlSession, EssbaseAdministrationHelper.ALTER_DB
								+ EssbaseAdministrationHelper.SINGLE_QUOTE
								+ appName + EssbaseAdministrationHelper.DOT
								+ cubeName + EssbaseAdministrationHelper.SINGLE_QUOTE
								+ EssbaseAdministrationHelper.CLEAR_AGGR_SUFFIX);
					}
				}
				// Options are appended in a fixed order: size limit, query data, alternate
				// rollups. For ["true","true","1.5",""] the statement becomes "execute aggregate
				// process on database 'App1'.'Db1' stopping when total_size exceeds 1.5 based on
				// query_data  enable alternate_rollups ".
				if ((null != executeParams[2])
						&& !Util.isEmpty(executeParams[2]))
					finalMaxL
							.append("")
							.append(
									EssbaseAdministrationHelper.STOPPING_WHEN)
							.append(executeParams[2]);

				if ((null != executeParams[0])
						&& !Util.isEmpty(executeParams[0])
						&& Boolean.parseBoolean(executeParams[0])) {
					finalMaxL
							.append("")
							.append(
									EssbaseAdministrationHelper.BASED_ON_QUERY_DATA);
				}

				// Only a value that parses as true appends the enable clause; false or a missing
				// value adds nothing.
				if ((null != executeParams[1])
						&& !Util.isEmpty(executeParams[1])
						&& Boolean.parseBoolean(executeParams[1])) {
					if (Boolean.parseBoolean(executeParams[1]))
						finalMaxL
								.append("")
								.append(
										EssbaseAdministrationHelper.ENABLE_ALTERNATE_ROLLUP);
					else
						finalMaxL
								.append("")
								.append(
										EssbaseAdministrationHelper.DISABLE_ALTERNATE_ROLLUP);
				}
			}

			// Runs in every EXECUTE_AGGR_NOW case, including when no params were given.
			EssbaseAdministrationHelper.executeCommand(maxlSession, finalMaxL
					.toString());

			break;
		}
		case EXECUTE_AGGR_QUERY: {

			String finalMaxL = baseCommand
					+ EssbaseAdministrationHelper.BASED_ON_QUERY_DATA;

			EssbaseAdministrationHelper.executeCommand(maxlSession,
					finalMaxL);
			break;
		}
		case EXECUTE_AGGR_ENABLE_ROLLUP: {

			String finalMaxL = baseCommand
					+ EssbaseAdministrationHelper.ENABLE_ALTERNATE_ROLLUP;
			EssbaseAdministrationHelper.executeCommand(maxlSession,
					finalMaxL);
			break;
		}
		case EXECUTE_AGGR_DISABLE_ROLLUP: {

			String finalMaxL = baseCommand
					+ EssbaseAdministrationHelper.DISABLE_ALTERNATE_ROLLUP;
			EssbaseAdministrationHelper.executeCommand(maxlSession,
					finalMaxL);
			break;
		}
		case EXECUTE_AGGR_SIZE: {

			// The size ratio in [0] is required; without it an IllegalArgumentException with no
			// message is thrown and nothing runs.
			if ((null == executeParams) || (executeParams.length <= 0)
					|| Util.isEmpty(executeParams[0]))
				throw new IllegalArgumentException();

			// With "1.5" in [0] the statement ends in: stopping when total_size exceeds 1.5.
			String finalMaxL = baseCommand
					+ EssbaseAdministrationHelper.STOPPING_WHEN
					+ executeParams[0];

			EssbaseAdministrationHelper.executeCommand(maxlSession,
					finalMaxL);
			break;
		}
		case EXECUTE_A_SAVED_AGGR: {

			// The view file name in [0] is required; without it nothing runs.
			if ((null == executeParams) || (executeParams.length <= 0)
					|| Util.isEmpty(executeParams[0]))
				throw new IllegalArgumentException();

			// With "v1" in [0] the statement is: execute aggregate build on database 'App1'.'Db1'
			// using view_file 'v1'.
			String executeNamedAggrCommand = EssbaseAdministrationHelper.EXEC_AGGR_BUILD_PREFIX
					+ SINGLE_QUOTE
					+ appName
					+ DOT
					+ cubeName
					+ EssbaseAdministrationHelper.USING_VIEW_FILE
					+ executeParams[0] + SINGLE_QUOTE;

			EssbaseAdministrationHelper.executeCommand(maxlSession,
					executeNamedAggrCommand);
			break;
		}
		default:
			// Any action not handled above fails, with the action's enum name as the message.
			throw new IllegalArgumentException(executeAggregationOption.name());
		}
	}

	/**
	 * The switch has no default, so an Action not listed here executes nothing and returns
	 * normally.
	 */
	private static void clearDatabaseUsingMAXL(IEssMaxlSession maxlSession,
			EssbaseCommandExecutionThread.Action clearOption, String appName,
			String cubeName, String[] otherClearParamValues) throws Exception {
		String baseCommand = null;

		switch (clearOption) {
		case CLEAR_DATABASE: {
			// CLEAR_DATABASE sends: alter database 'App1'.'Db1' reset data.
			baseCommand = EssbaseAdministrationHelper.ALTER_DB
					+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
					+ EssbaseAdministrationHelper.DOT + cubeName
					+ EssbaseAdministrationHelper.SINGLE_QUOTE;

			String finalMaxL = baseCommand
					+ EssbaseAdministrationHelper.CLEAR_ALL_SUFFIX;

			EssbaseAdministrationHelper.executeCommand(maxlSession,
					finalMaxL);

			break;
		}
		case CLEAR_UPPER: {

			// Clears through a calculation rather than alter database: execute calculation
			// 'CLEARBLOCK UPPER;' on 'App1'.'Db1'.
			String finalMaxL = EssbaseAdministrationHelper.CLEAR_UPPER_PREFIX
					+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
					+ EssbaseAdministrationHelper.DOT + cubeName
					+ EssbaseAdministrationHelper.SINGLE_QUOTE;

			EssbaseAdministrationHelper.executeCommand(maxlSession,
					finalMaxL);

			break;
		}
		case CLEAR_NONINPUT: {

			String finalMaxL = EssbaseAdministrationHelper.CLEAR_NONINPUT_PREFIX
					+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
					+ EssbaseAdministrationHelper.DOT + cubeName
					+ EssbaseAdministrationHelper.SINGLE_QUOTE;

			EssbaseAdministrationHelper.executeCommand(maxlSession, finalMaxL);

			break;
		}
		case CLEAR_DYNAMIC: {

			String finalMaxL = EssbaseAdministrationHelper.CLEAR_DYNAMIC_PREFIX
					+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
					+ EssbaseAdministrationHelper.DOT + cubeName
					+ EssbaseAdministrationHelper.SINGLE_QUOTE;

			EssbaseAdministrationHelper.executeCommand(maxlSession, finalMaxL);
			break;
		}
		case CLEAR_EMPTY: {

			String finalMaxL = EssbaseAdministrationHelper.CLEAR_EMPTY_PREFIX
					+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
					+ EssbaseAdministrationHelper.DOT + cubeName
					+ EssbaseAdministrationHelper.SINGLE_QUOTE;

			EssbaseAdministrationHelper.executeCommand(maxlSession, finalMaxL);
			break;
		}
		case CLEAR_AGG: {
			baseCommand = EssbaseAdministrationHelper.ALTER_DB
					+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
					+ EssbaseAdministrationHelper.DOT + cubeName
					+ EssbaseAdministrationHelper.SINGLE_QUOTE;

			String finalMaxL = baseCommand
					+ EssbaseAdministrationHelper.CLEAR_AGGR_SUFFIX;

			EssbaseAdministrationHelper.executeCommand(maxlSession,
					finalMaxL);

			break;
		}
		case CLEAR_PARTIAL: {

			// The region in [0] must be present and not blank; otherwise an
			// IllegalArgumentException is thrown and nothing runs.
			if ((null == otherClearParamValues)
					|| (otherClearParamValues.length <= 0)
					|| !Util.isNotBlank(otherClearParamValues[0]))
				throw new IllegalArgumentException();
			else {
				baseCommand = EssbaseAdministrationHelper.ALTER_DB
						+ EssbaseAdministrationHelper.SINGLE_QUOTE + appName
						+ EssbaseAdministrationHelper.DOT + cubeName
						+ EssbaseAdministrationHelper.SINGLE_QUOTE;

				// the logical/physical flag is optional and defaults to logical
				String isLogicalStr = otherClearParamValues.length > 1 ? otherClearParamValues[1]
						: "";

				// A missing or empty flag means logical. Boolean.valueOf is true only for "true"
				// in any case, so "false" or any other text such as "yes" gives a physical clear.
				boolean isLogical = true;
				if (!Util.isEmpty(isLogicalStr)) {
					isLogical = Boolean.valueOf(isLogicalStr);
				}

				if (isLogical) {
					// The region text goes between single quotes as given: alter database
					// 'App1'.'Db1' clear data in region '{[Jan]}'.
					String finalMaxL = baseCommand
							+ EssbaseAdministrationHelper.CLEAR_PARTIAL_SUFFIX
							+ EssbaseAdministrationHelper.SINGLE_QUOTE
							+ otherClearParamValues[0]
							+ EssbaseAdministrationHelper.SINGLE_QUOTE;

					EssbaseAdministrationHelper.executeCommand(maxlSession,
							finalMaxL);

				} else {
					// The physical form only adds the trailing keyword: ... clear data in region
					// '{[Jan]}' physical.
					String finalMaxL = baseCommand
							+ EssbaseAdministrationHelper.CLEAR_PARTIAL_SUFFIX
							+ EssbaseAdministrationHelper.SINGLE_QUOTE
							+ otherClearParamValues[0]
							+ EssbaseAdministrationHelper.SINGLE_QUOTE
							+ EssbaseAdministrationHelper.PHYSICAL;

					EssbaseAdministrationHelper.executeCommand(maxlSession,
							finalMaxL);

				}
			}

			break;

		}
		}
	}

	/**
	 * The boolean result of execute is discarded; only exceptions thrown by the session tell the
	 * caller about a failure.
	 */
	private final static void executeCommand(final IEssMaxlSession session,
			final String maxl) throws Exception {
		session.execute(maxl);
	}

	/**
	 * Prints the application and database names before the stack trace. An EssException while
	 * reading the names is swallowed, and a null database logs only the stack trace.
	 */
	private static void logMessage(final IEssCube database, Exception ee) {
		try {
			if (null != database) {
				GenericLogger.println(database.getApplicationName());
				GenericLogger.println(database.getName());
			}
		} catch (EssException e) {

		}
		GenericLogger.logStackTrace(ee);
	}

	/**
	 * Any Throwable from close is swallowed so the other cleanup steps in a finally block still
	 * run.
	 */
	private static void closeMaxLSession(final IEssMaxlSession session) {
		if (null != session) {
			try {
				session.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Releases the cube, removes the session, then marks it expired, each step in its own try so
	 * one failure does not skip the next. Nothing happens when japisession is null.
	 */
	private static void closeJAPISession(final EssbaseProvider ep,
			final JAPISession japisession, final IEssCube database) {
		if (null != japisession) {
			if (database != null) {
				try {
					japisession.releaseCube(database);
				} catch (Exception e) {
				}
			}
			try {
				japisession.remove();

			} catch (Exception ee) {
			}
			try {
				japisession.expired();
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Clears the active state only when the cube reports itself active; failures are logged, not
	 * thrown, so the rest of the cleanup goes on.
	 */
	private static void clearActive(IEssCube database) {
		try {
			if (database != null && database.isActive()) {
				database.clearActive();
			}
		} catch (Exception e) {
			logMessage(database, e);
		}
	}

	/**
	 * On a failed close it logs the cube's application and database names, when they can be read,
	 * and then the stack trace; nothing is rethrown.
	 */
	private static void closeOutline(IEssCubeOutline essOut) {
		if (essOut != null) {
			try {
				essOut.close();
			} catch (Exception ee) {
				try {
					GenericLogger.println(essOut.getCube()
							.getApplicationName());
					GenericLogger.println(essOut.getCube().getName());
				} catch (Exception f) {

				}

				GenericLogger.logStackTrace(ee);
			}
		}
	}
}
