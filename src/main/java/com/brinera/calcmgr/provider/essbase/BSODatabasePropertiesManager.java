/*
 * Reads and updates the settings of one multidimensional-storage cube through a MaxL session and
 * the cube API. Reading builds a BSODatabaseProperties from several sources: a request_history
 * display row, dimension statistics, cube statistics, the data-block clustering ratio and the
 * application's currency cubes. Each source runs in its own try block, so one failure is logged
 * and the rest still run. Updating takes a map from MaxL property names to string values and turns
 * each recognized non-blank entry into one or more alter database statements. It returns a map
 * from property name to the localized message of each statement that failed.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlResultSet;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.utils.DataTypeConversionUtil;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Final subclass with no instance fields of its own; the session, cube, app and database names and
 * storage type it uses are all inherited from DatabasePropertiesManager.
 */
public final class BSODatabasePropertiesManager extends
		DatabasePropertiesManager {
	protected static final CalcMgrLogger logger = CalcMgrLogger
			.getLogger(BSODatabasePropertiesManager.class);

	/**
	 * Opens a quoted MaxL name with a leading space so it can follow a property keyword directly;
	 * quotedName appends the closing quote.
	 */
	private final static String SPACE_QUOTE = " '";

	private final static String IMMEDIATE = " immediate ";

	private final static String AFTER = " after ";

	private final static String SECONDS = " seconds ";

	private final static String NEVER = " never ";

	private final static String VALUE_BLOCKS = "blocks";

	private final static String VALUE_ROWS = "rows";

	/**
	 * A committed_mode column value equal to this text, ignoring case, is read as isolation level
	 * 1; any other non-null value becomes 2.
	 */
	private final static String ISOLATION_COMMITED_VAL = "1.0";

	private final static String COLUMN_CURR_IDX_OAGE = "current_index_page";

	private final static String COLUMN_AUTOLOAD = "autostartup";

	private final static String COLUMN_IMAGE_ACCESS = "pre_image_access";

	private final static String COLUMN_TWO_PASS_CALC = "two_pass_calc";

	private final static String COLUMN_CREATE_BLOCK = "create_blocks";

	private final static String COLUMN_COMMIT_BLOCKS = "commit_blocks";

	private final static String COLUMN_COMMIT_ROWS = "commit_rows";

	private final static String COLUMN_CURR_IDX_CACHE = "current_index_cache";

	private final static String COLUMN_CURR_FILE_CACHE = "current_file_cache";

	private final static String COLUMN_CURR_DATA_CACHE = "current_data_cache";

	private final static String COLUMN_IO_ACCESS_MODE = "io_access_mode";

	private final static String IO_ACCESS_MODE = "io_access_mode";

	private final static String COLUMN_PENDING_IO_ACCESS_MODE = "pending_io_access_mode";

	private final static String COMPRESSION = "compression";

	private final static String COLUMN_COMPRESSION = "compression";

	private final static String COLUMN_COMMITTED_MODE = "committed_mode";

	private final static String COLUMN_LOCK_TIMEOUT = "lock_timeout";

	private final static String CONVERSION_MULTIPLICATION = "multiplication";

	private final static String CONVERSION_DIVISION = "division";

	private final static String COLUMN_AGGR_MISSING = "aggregate_missing";

	private final static String COLUMN_STARTUP = "startup";

	private final static String COLUMN_CACHE_PIN = "cache_pinning";

	private final static String DIRECT = "direct";

	private final static String BUFFERED = "buffered";

	/**
	 * Integer codes accepted by updatePendingIOProperties; -1 means leave the mode unchanged, and
	 * any code other than these three also runs nothing.
	 */
	private static final int DB_FILE_ACEESS_UNAVAILABLE = -1;

	private static final int DB_FILE_ACEESS_BUFFERED = 1;

	private static final int DB_FILE_ACEESS_DIRECT = 2;

	/**
	 * Integer codes accepted by updateCompressionProperties; bitmap is 2 and zlib is 3, so the
	 * numbering does not follow the order of the name constants below.
	 */
	private static final short DB_COMPRESSION_DISABLED = 0;

	private static final short DB_COMPRESSION_RLE = 1;

	private static final short DB_COMPRESSION_BITMAP = 2;

	private static final short DB_COMPRESSION_ZLIB = 3;

	private static final String RLE = "rle";

	private static final String ZLIB = "zlib";

	private static final String BITMAP = "bitmap";

	/**
	 * The leading space lets it follow the property name directly, giving for example "alter
	 * database 'App'.'Db' set currency_database null".
	 */
	private static final String NULL = " null";

	/**
	 * Shared prefix for both the commit_blocks and commit_rows updates; the count and the unit
	 * word are appended after it.
	 */
	private static final String IMPLICIT_COMMIT_AFTER = "implicit_commit after";

	private static final String COLUMN_CURRENCY_DB = "currency_database";

	private static final String COLUMN_CURRENCY_CONVERSION = "currency_conversion";

	private static final String COLUMN_CURRENCY_MEMBER = "currency_member";

	private static final String COLUMN_CURRENCY_COUNTRY_DIM = "currency_country_dim";

	private static final String COLUMN_CURRENCY_TIME_DIM = "currency_time_dim";

	private static final String COLUMN_CURRENCY_CATEGORY_DIM = "currency_category_dim";

	private static final String COLUMN_CURRENCY_PARTITION_DIM = "currency_partition_dim";

	private static final String COLUMN_DATA_CACHE_SIZE = "data_cache_size";

	private static final String COLUMN_DATA_FILE_CACHE_SIZE = "data_file_cache_size";

	private static final String COLUMN_FILE_CACHE_SIZE = "file_cache_size";

	private static final String COLUMN_IDX_CACHE_SIZE = "index_cache_size";

	private static final String COLUMN_IDX_PAGE_SIZE = "index_page_size";

	/**
	 * Starts with a space because it is appended right after the closing quote of the database
	 * name.
	 */
	private final static String GET_DBSTATS_DATA_BLOCK = " get dbstats data_block";

	private static final String AVERAGE_CLUSTERING_RATIO = "average_clustering_ratio";

	/**
	 * Throws an IllegalArgumentException with no message when the inherited storageType is
	 * anything but MULTIDIMENSIONAL, so every instance works only on that kind of cube.
	 */
	public BSODatabasePropertiesManager(IEssMaxlSession maxlSession,
			IEssCube database, DateFormat useDateFormat) {
		super(maxlSession, database, useDateFormat);
		if (!storageType.equals(IEssOlapApplication.EEssDataStorageType.MULTIDIMENSIONAL)) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Never throws for a failed source: each of the five steps logs its exception through
	 * logMessage and the next step still runs, so the returned object may be only partly filled.
	 */
	@Override
	public DatabaseProperties getDatabaseProperties() {
		logger.entering();
		try {
			BSODatabaseProperties databaseProps = new BSODatabaseProperties();
			// Update currency properties from cube
			BSODatabaseProperties.Currency currency = databaseProps.getCurrency();
			try {
				// Set before the MaxL query so this description survives even if the query or
				// parsing below fails.
				currency.setCurrencyConvTypeDesc(database
						.getCurrencyConvType().stringValue());

				// Builds a statement such as "display database 'App'.'Db' request_history"; the
				// names are inserted without escaping.
				IEssMaxlResultSet rs = this.getMAXLResultSet(this.maxlSession,
						(new StringBuilder("display database")).append(" '")
								.append(database.getApplicationName())
								.append("'.'").append(database.getName())
								.append("'").append(" request_history")
								.toString());

				// Must run before the steps below, because it installs fresh GeneralInfo and
				// Statistics objects that those steps then write into or cast.
				poulateMAXLBasedProperties(rs, databaseProps);

				// The raw access-level text is written first and then overwritten by the localized
				// text below whenever the map lookup and string fetch succeed.
				databaseProps.getGeneralInfo().setAccessLevelDesc(database
						.getCubeAccess().stringValue());
				// Looks up a localized string id for the numeric access level; when the level has
				// no entry, the fixed fallback string 2425 is used instead.
				Integer mappedeValue = CUBE_ACCESS_LOCALIZATION_MAP
						.get(database.getCubeAccess().intValue());
				databaseProps.getGeneralInfo()
						.setAccessLevelDesc(null == mappedeValue ? (CalcManagerStrings
								.getString(2425))
								: (CalcManagerStrings.getString(mappedeValue)));

			} catch (Exception e) {
				logMessage(e);
			}

			try {
				// Builds "query database 'App'.'Db' get dbstats dimension" and hands the result
				// rows to the inherited dimension parser.
				IEssMaxlResultSet rs = this.getMAXLResultSet(this.maxlSession,
						(new StringBuilder("query database")).append(" '")
								.append(database.getApplicationName())
								.append("'.'").append(database.getName())
								.append("'").append(" get dbstats dimension")
								.toString());
				populateDimensionProperties(rs, databaseProps);
			} catch (Exception e) {
				logMessage(e);
			}
			try {
				// Casts getStatistics() to the BSO Statistics class, so it relies on
				// poulateMAXLBasedProperties having installed one; if not, the cast failure is
				// only logged.
				populateStatsProperties(databaseProps);
			} catch (Exception e) {
				logMessage(e);
			}
			try {
				// Same statement prefix as the dimension query, with " get dbstats data_block"
				// appended to read the clustering ratio.
				IEssMaxlResultSet rsDataBlock = this.getMAXLResultSet(
						this.maxlSession, (new StringBuilder("query database"))
								.append(" '").append(database.getApplicationName())
								.append("'.'").append(database.getName()).append("'")
								.append(GET_DBSTATS_DATA_BLOCK).toString());
				poulateAverageClustingRatio(rsDataBlock, databaseProps);
			} catch (Exception e) {
				logMessage(e);
			}

			try {
				// Currency cube names are collected last and added to the same Currency object
				// that the request_history row filled.
				populateCurrencyCubes(databaseProps);
			} catch (Exception e) {
				logMessage(e);
			}

			return databaseProps;
		} finally {
			logger.exiting();
		}
	}

	/**
	 * Returns the names of the database properties that can be tuned.
	 * 
	 * @return String[]
	 */
	public static String[] getTuneableDatabaseProperties() {
		// Returns a new array on every call, so callers may change it freely; two names have no
		// matching constant in this class.
		return new String[] {
				// BSO Based properties
				COLUMN_DATA_CACHE_SIZE, COLUMN_IDX_CACHE_SIZE,
				"retrieve_buffer_size", "retrieve_sort_buffer_size" };
	}

	@Override
	public Map<String, String> updateDatabaseProperties(
			Map<String, String> propertyKeyValueMap) {
		logger.entering();
		Map<String, String> collatedExceptionMsgs = new HashMap<String, String>();
		try {

			// An empty map sends no statement and returns an empty result map; a null map would
			// throw here before any update.
			if (!propertyKeyValueMap.isEmpty()) {
				// With app "App" and database "Db" this gives "alter database 'App'.'Db'"; the
				// boolean updaters get this base form and value setters get the " set" form.
				String baseCommand = "alter database '" + appName + "'.'"
						+ databaseName + "'";
				String setCommand = baseCommand + " set";
				// The groups run in this fixed order, and each catches its own failures per
				// property, so one rejected statement never stops the later ones.
				updateCacheProperties(propertyKeyValueMap, baseCommand,
						setCommand, collatedExceptionMsgs);
				updateTransactionProperties(propertyKeyValueMap, baseCommand,
						setCommand, collatedExceptionMsgs);

				updateStorageProperties(propertyKeyValueMap, baseCommand,
						setCommand, collatedExceptionMsgs);
				updateCurrencyProperties(propertyKeyValueMap, setCommand,
						collatedExceptionMsgs);
				updateSpecificGeneralProperties(propertyKeyValueMap,
						baseCommand, collatedExceptionMsgs);
				// Shared properties are handled by the base class and report failures into the
				// same map.
				updateDatabaseCommonProperties(propertyKeyValueMap,
						collatedExceptionMsgs);
				
			}
		} finally {
			logger.exiting();
		}

		// Keys are property names and values are exception messages; an empty map means no
		// statement failed.
		return collatedExceptionMsgs;
	}

	
	/**
	 * Reads only the first row of the data_block statistics; when there is no row it returns and
	 * leaves the cluster ratio unchanged.
	 */
	private static void poulateAverageClustingRatio(IEssMaxlResultSet rs,
			BSODatabaseProperties dbProps) throws Exception {
		Object[][] resultgrid;
		// One grid row per result column: index 0 holds the column name and index 1 holds the
		// value object.
		resultgrid = new Object[rs.getColumnCount()][2];
		BSODatabaseProperties.Statistics statistics = (BSODatabaseProperties.Statistics) dbProps.getStatistics();
		if (rs.next()) {
			for (int i = 1; i <= rs.getColumnCount(); i++) {
				resultgrid[i - 1][0] = rs.getColumnName(i);
				resultgrid[i - 1][1] = rs.getValue(i).getObject();
			}
		} else {
			return;
		}
		for(int i=0; i < resultgrid.length; i++){
			String colName = resultgrid[i][0].toString();
			String colVal = resultgrid[i][1] == null ? null : resultgrid[i][1]
					.toString();
			if(colName.equalsIgnoreCase(AVERAGE_CLUSTERING_RATIO)){
				// A null value stores 0, while non-numeric text makes Double.valueOf throw a
				// NumberFormatException, which the caller logs.
				statistics.setClusterRatio(null != colVal ? Double.valueOf(colVal)
						: 0);
				// Stops at the first matching column, compared ignoring case.
				break;
			}
		}
	}
	/**
	 * Lists every cube in this cube's application and records the names of those whose cube type
	 * is CURRENCY, including this cube if it is one.
	 */
	private void populateCurrencyCubes(BSODatabaseProperties dbProps)
			throws Exception {
		IEssOlapApplication application = database.getApplication();
		BSODatabaseProperties.Currency currency = dbProps.getCurrency();
		// A null application, iterator or cube array, or an empty array, adds nothing rather than
		// failing.
		if (null != application) {
			IEssIterator cubeItr = application.getCubes();
			if (null != cubeItr) {
				IEssBaseObject[] allCubes = cubeItr.getAll();
				if (null != allCubes && 0 != allCubes.length) {
					for (IEssBaseObject anObject : allCubes) {
						// Each element is cast to IEssCube, so any other object type in the list
						// would throw a ClassCastException, which the caller logs.
						IEssCube aCube = (IEssCube) anObject;
						if (null != aCube
								&& IEssCube.EEssCubeType.CURRENCY.equals(
										aCube.getCubeType())) {
							currency.addCurrencyCube(aCube.getName());
						}
					}
				}
			}

		}
	}

	/**
	 * Replaces the GeneralInfo and Statistics objects with new ones before reading, so even when
	 * the result set has no row the caller gets fresh, empty objects.
	 */
	private void poulateMAXLBasedProperties(IEssMaxlResultSet rs,
			BSODatabaseProperties dbProps) throws Exception {
		Object[][] resultgrid;
		resultgrid = new Object[rs.getColumnCount()][2];
		BSODatabaseProperties.GeneralInfo generalInfo = new BSODatabaseProperties.GeneralInfo();
		dbProps.setGeneralInfo(generalInfo);
		DatabaseProperties.Dimensions dimensions = dbProps.getDimensions();
		BSODatabaseProperties.Statistics statistics = new BSODatabaseProperties.Statistics();
		BSODatabaseProperties.Caches caches = dbProps.getCaches();
		BSODatabaseProperties.Transactions txns = dbProps.getTransactions();
		BSODatabaseProperties.Storage storage = dbProps.getStorgae();
		BSODatabaseProperties.Currency currency = dbProps.getCurrency();
		DatabaseProperties.Modifications modifications = dbProps
				.getModifications();
		dbProps.setStatistics(statistics);

		// Only the first row is used; the inherited helpers read from the cursor while it sits on
		// that row, before the columns are copied into the grid.
		if (rs.next()) {
			populateModificationRecords(rs, modifications);
			populateCommonGeneralRecords(rs, generalInfo);
			populateCommonStatsRecords(rs, statistics);
			populateDimensionCountProperty(rs, dimensions);
			for (int i = 1; i <= rs.getColumnCount(); i++) {
				resultgrid[i - 1][0] = rs.getColumnName(i);
				resultgrid[i - 1][1] = rs.getValue(i).getObject();
			}
		} else {
			return;
		}
		for (int i = 0; i < resultgrid.length; i++) {

			String colName = resultgrid[i][0].toString();
			String colVal = resultgrid[i][1] == null ? null : resultgrid[i][1]
					.toString();
			// Columns whose value is null are skipped, and names matching no branch are ignored,
			// so those properties keep their defaults.
			if (null != colVal) {
				if (colName.equalsIgnoreCase(COLUMN_STARTUP)) {
					generalInfo.setLoadable(Boolean.valueOf(colVal));
				} else if (colName.equalsIgnoreCase(COLUMN_AUTOLOAD)) {
					generalInfo.setAutoLoad(Boolean.valueOf(colVal));
				} else if (colName.equalsIgnoreCase(COLUMN_AGGR_MISSING)) {
					generalInfo.setCalcNoAggMissing(Boolean.valueOf(colVal));
				} else if (colName.equalsIgnoreCase(COLUMN_CREATE_BLOCK)) {
					generalInfo.setCalcCreateBlock(Boolean.valueOf(colVal));
				} else if (colName.equalsIgnoreCase(COLUMN_TWO_PASS_CALC)) {
					generalInfo.setCalcTwoPass(Boolean.valueOf(colVal));
				} else if (colName.equalsIgnoreCase(COLUMN_CACHE_PIN)) {
					caches.setCacheMemLocking(Boolean.valueOf(colVal));
				} else if (colName.equalsIgnoreCase(COLUMN_IDX_CACHE_SIZE)) {
					// Size columns use integer division by 1024, so 1048576 becomes 1024 and 1500
					// becomes 1; the 0L argument is the fallback given to the conversion.
					caches.setIndexCacheSetting(DataTypeConversionUtil
							.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_FILE_CACHE_SIZE)) {
					caches.setDataFileCacheSetting(DataTypeConversionUtil
							.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_DATA_CACHE_SIZE)) {
					caches.setDataCacheSetting(DataTypeConversionUtil
							.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_IDX_PAGE_SIZE)) {
					caches.setIndexPageSetting(DataTypeConversionUtil
							.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_CURR_DATA_CACHE)) {
					caches.setDataCacheCurrent(DataTypeConversionUtil
							.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_CURR_FILE_CACHE)) {
					caches
							.setDataFileCacheCurrent(DataTypeConversionUtil
									.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_CURR_IDX_CACHE)) {
					caches.setIndexCacheCurrent(DataTypeConversionUtil
							.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_CURR_IDX_OAGE)) {
					caches.setIndexPageCurrent(DataTypeConversionUtil
							.longValue(colVal, 0L) / 1024L);
				} else if (colName.equalsIgnoreCase(COLUMN_CURRENCY_DB)) {
					currency.setCurrencyDbName(colVal);
				} else if (colName.equalsIgnoreCase(COLUMN_CURRENCY_CONVERSION)) {
					currency.setCurrencyConvType(DataTypeConversionUtil
							.longValue(colVal, 0L));
				} else if (colName.equalsIgnoreCase(COLUMN_CURRENCY_MEMBER)) {
					currency.setCurrencyTypeMember(colVal);
				} else if (colName.equalsIgnoreCase(COLUMN_CURRENCY_COUNTRY_DIM)) {
					currency.setCurrencyCountryDim(colVal);
				} else if (colName.equalsIgnoreCase(COLUMN_CURRENCY_TIME_DIM)) {
					currency.setCurrencyTimeDim(colVal);
				} else if (colName.equalsIgnoreCase(COLUMN_CURRENCY_CATEGORY_DIM)) {
					currency.setCurrencyCategoryDim(colVal);
				} else if (colName
						.equalsIgnoreCase(COLUMN_CURRENCY_PARTITION_DIM)) {
					currency.setCurrencyPartitionDim(colVal);
				} else if (colName.equalsIgnoreCase(COLUMN_COMMITTED_MODE)) {
					// For example "1.0" gives isolation level 1, while "0.0" or any other text
					// gives 2.
					txns.setIsolationLevel(ISOLATION_COMMITED_VAL
							.equalsIgnoreCase(colVal) ? (short) 1 : (short) 2);
				} else if (colName.equalsIgnoreCase(COLUMN_LOCK_TIMEOUT)) {
					// The lock timeout is stored unscaled, unlike the cache sizes above.
					txns.setTimeOut(DataTypeConversionUtil.longValue(colVal, 0L));
				} else if (colName.equalsIgnoreCase(COLUMN_IMAGE_ACCESS)) {
					txns.setPreImageAccess(Boolean.valueOf(colVal));
				} else if (colName.equalsIgnoreCase(COLUMN_COMMIT_BLOCKS)) {
					txns.setCommitBlocks(DataTypeConversionUtil.longValue(
							colVal, 0L));
				} else if (colName.equalsIgnoreCase(COLUMN_COMMIT_ROWS)) {
					txns.setCommitRows(DataTypeConversionUtil.longValue(colVal,
							0L));
				} else if (colName.equalsIgnoreCase(COLUMN_COMPRESSION)) {
					// Compression and I/O modes are kept as numeric codes; the same numbers are
					// what updateStorageProperties accepts back.
					storage.setCompressionType(DataTypeConversionUtil
							.longValue(colVal, 0L));
				} else if (colName.equalsIgnoreCase(COLUMN_IO_ACCESS_MODE)) {
					storage.setIoAccessMode(DataTypeConversionUtil.longValue(
							colVal, 0L));
				} else if (colName
						.equalsIgnoreCase(COLUMN_PENDING_IO_ACCESS_MODE)) {
					storage.setPendingIOAcessMode(DataTypeConversionUtil
							.longValue(colVal, 0L));
				}
			}
		}
	}

	/**
	 * Copies block counts, block size, densities and compression ratio straight from the cube API
	 * into the Statistics object that poulateMAXLBasedProperties installed.
	 */
	private void populateStatsProperties(BSODatabaseProperties dbProps)
			throws Exception {
		BSODatabaseProperties.Statistics statsProps = (BSODatabaseProperties.Statistics) dbProps.getStatistics();
		statsProps.setTotalBlocks(database.getTotalBlocks());
		statsProps.setActualBlockSize(database.getActualBlockSize());
		// The potential-blocks statistic is filled from getActualMaxBlocks.
		statsProps.setPotentialBlocks(database.getActualMaxBlocks());
		statsProps.setNonMissingLeafBlocks(database.getNonMissingLeafBlocks());
		statsProps.setNonMissingNonLeafBlocks(database
				.getNonMissingNonLeafBlocks());
		statsProps.setBlockDensity(database.getBlockDensity());
		statsProps.setSparseDensity(database.getSparseDensity());
		statsProps.setCompressionRatio(database.getCompressionRatio());

	}

	/**
	 * Each property is read separately; a blank or absent value sends nothing, and a failure is
	 * recorded under that property's name without stopping the next.
	 */
	private void updateCacheProperties(Map<String, String> propertyKeyValueMap,
			String baseCommand, String setCommand,
			Map<String, String> collatedExceptionMsgs) {
		String value = propertyKeyValueMap.get(COLUMN_CACHE_PIN);
		if (Util.isNotBlank(value)) {
			try {
				// Cache pinning goes through the boolean updater with the base command, not the
				// set command.
				updateBooleanBasedProperty(baseCommand, value, COLUMN_CACHE_PIN);
			} catch (Exception e) {
				collatedExceptionMsgs
						.put(COLUMN_CACHE_PIN, e.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_IDX_CACHE_SIZE);
		if (Util.isNotBlank(value)) {
			try {
				// Size properties go through the KB-unit updater with the set command.
				updateKBUnitBasedProperty(setCommand, value,
						COLUMN_IDX_CACHE_SIZE);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_IDX_CACHE_SIZE, e
						.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_DATA_FILE_CACHE_SIZE);
		if (Util.isNotBlank(value)) {
			try {
				updateKBUnitBasedProperty(setCommand, value,
						COLUMN_DATA_FILE_CACHE_SIZE);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_DATA_FILE_CACHE_SIZE, e
						.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_DATA_CACHE_SIZE);
		if (Util.isNotBlank(value)) {
			try {
				updateKBUnitBasedProperty(setCommand, value,
						COLUMN_DATA_CACHE_SIZE);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_DATA_CACHE_SIZE, e
						.getLocalizedMessage());
			}
		}
	}

	/**
	 * Maps a numeric code to MaxL statements: 0 sends one disable statement, while 1, 2 and 3 send
	 * an enable statement followed by a set statement naming the type.
	 */
	private void updateCompressionProperties(String baseCommand,
			String setCommand, int compressionType) throws Exception {
		String updateCommand = "";
		// For code 2, with base "alter database 'App'.'Db'", it sends "... enable compression" and
		// then "... set compression bitmap"; if the second fails after the first succeeded,
		// compression stays enabled with its old type.
		if (compressionType == DB_COMPRESSION_DISABLED) {
			// Disable compression
			updateCommand = baseCommand + " disable " + COMPRESSION;
			executeMAXLCommand(updateCommand);
		} else if (compressionType == DB_COMPRESSION_RLE) {
			// Enable compression
			updateCommand = baseCommand + " enable " + COMPRESSION;
			executeMAXLCommand(updateCommand);
			// Set compression type as RLE
			updateCommand = setCommand + " " + COLUMN_COMPRESSION + " "
					+ RLE;
			executeMAXLCommand(updateCommand);

		} else if (compressionType == DB_COMPRESSION_ZLIB) {
			// Enable compression
			updateCommand = baseCommand + " enable " + COMPRESSION;
			executeMAXLCommand(updateCommand);
			// Set compression type as ZLIB
			updateCommand = setCommand + " " + COLUMN_COMPRESSION + " "
					+ ZLIB;
			executeMAXLCommand(updateCommand);
		} else if (compressionType == DB_COMPRESSION_BITMAP) {
			// Enable compression
			updateCommand = baseCommand + " enable " + COMPRESSION;
			executeMAXLCommand(updateCommand);
			// Set compression type as BITMAP
			updateCommand = setCommand + " " + COLUMN_COMPRESSION + " "
					+ BITMAP;
			executeMAXLCommand(updateCommand);
		}
	}

	/**
	 * A present currency database key always produces a statement, even when blank; conversion
	 * type is handled independently of it.
	 */
	private void updateCurrencyProperties(
			Map<String, String> propertyKeyValueMap, String setCommand,
			Map<String, String> collatedExceptionMsgs) {
		String command = "";
		// containsKey rather than a blank check, so an explicitly blank value clears the currency
		// database while an absent key leaves it alone.
		if (propertyKeyValueMap.containsKey(COLUMN_CURRENCY_DB)) {
			String value = propertyKeyValueMap.get(COLUMN_CURRENCY_DB);
			if (Util.isNotBlank(value)) {
				// If currency db name is '(None)' then an empty name is
				// passed to essbase
				if (value.compareTo("(None)") == 0) {
					value = "";
				}
				try {
					// quotedName throws for a name containing a single quote; it is inside the
					// try, so the error is recorded under currency_database.
					command = setCommand + " " + COLUMN_CURRENCY_DB
							+ quotedName(value);
					executeMAXLCommand(command);
				} catch (Exception e) {
					collatedExceptionMsgs.put(COLUMN_CURRENCY_DB, e
							.getLocalizedMessage());
				}
				// If currency db name is not blank, then we can set currency
				// member
				if (Util.isNotBlank(value)) {
					value = propertyKeyValueMap.get(COLUMN_CURRENCY_MEMBER);
					if (Util.isNotBlank(value)) {
						try {
							command = setCommand + " " + COLUMN_CURRENCY_MEMBER
									+ quotedName(value);
							executeMAXLCommand(command);
						} catch (Exception e) {
							collatedExceptionMsgs.put(COLUMN_CURRENCY_MEMBER, e
									.getLocalizedMessage());
						}
					}
				}

			} else {
				// If currency db name is blank then we need to set currency
				// database to null
				command = setCommand + " " + COLUMN_CURRENCY_DB + NULL;

				try {
					executeMAXLCommand(command);
				} catch (Exception e) {
					collatedExceptionMsgs.put(COLUMN_CURRENCY_DB, e
							.getLocalizedMessage());
				}
			}
		}
		String value = propertyKeyValueMap.get(COLUMN_CURRENCY_CONVERSION);
		// Non-integer text is skipped silently and never appears in the returned failure map.
		if (Util.isNotBlank(value) && Util.isInteger(value)) {
			int currencyConvType = Integer.parseInt(value);
			String currencyConvTypeDesc = null;
			// Decode currency conversion type
			if (currencyConvType == 1) {
				currencyConvTypeDesc = CONVERSION_DIVISION;
			} else if (currencyConvType == 2) {
				currencyConvTypeDesc = CONVERSION_MULTIPLICATION;
			}
			if (Util.isNotBlank(currencyConvTypeDesc)) {
				command = setCommand + " " + COLUMN_CURRENCY_CONVERSION
						+ " " + currencyConvTypeDesc;
				try {
					executeMAXLCommand(command);
				} catch (Exception e) {
					collatedExceptionMsgs.put(COLUMN_CURRENCY_CONVERSION, e
							.getLocalizedMessage());
				}
			}
		}

	}

	/**
	 * Rejects any value containing a single quote with an IllegalArgumentException; otherwise
	 * "USD" becomes " 'USD'".
	 */
	private static String quotedName(String value) {
		if (value.indexOf('\'') >= 0) {
			throw new IllegalArgumentException(value);
		}
		return SPACE_QUOTE + value + "'";
	}

	/**
	 * Code 1 sends "alter database 'App'.'Db' set io_access_mode buffered" and code 2 sends the
	 * same ending in direct.
	 */
	private void updatePendingIOProperties(String setCommand, int accessMode)
			throws Exception {
		String updateCommand = "";
		// -1 returns at once; any other code outside 1 and 2 leaves the command empty, so the
		// blank check below sends nothing.
		if (accessMode == DB_FILE_ACEESS_UNAVAILABLE) {
			return;
		} else if (accessMode == DB_FILE_ACEESS_BUFFERED) {
			updateCommand = setCommand + " " + COLUMN_IO_ACCESS_MODE + " "
					+ BUFFERED;
		} else if (accessMode == DB_FILE_ACEESS_DIRECT) {
			updateCommand = setCommand + " " + COLUMN_IO_ACCESS_MODE + " "
					+ DIRECT;
		}
		if (Util.isNotBlank(updateCommand)) {
			executeMAXLCommand(updateCommand);
		}
	}

	/**
	 * Both properties must parse as integers; other text is ignored without an entry in the
	 * failure map.
	 */
	private void updateStorageProperties(
			Map<String, String> propertyKeyValueMap, String baseCommand,
			String setCommand, Map<String, String> collatedExceptionMsgs) {
		String value = propertyKeyValueMap.get(COLUMN_PENDING_IO_ACCESS_MODE);
		if (Util.isNotBlank(value) && Util.isInteger(value)) {
			try {
				updatePendingIOProperties(setCommand, Integer.parseInt(value));
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_PENDING_IO_ACCESS_MODE, e
						.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_COMPRESSION);
		if (Util.isNotBlank(value) && Util.isInteger(value)) {
			try {
				this.updateCompressionProperties(baseCommand, setCommand,
						Integer.parseInt(value));
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_COMPRESSION, e
						.getLocalizedMessage());
			}
		}
	}

	/**
	 * Each of the five flags is sent through the boolean updater with the base command, and each
	 * failure is keyed by its own property name.
	 */
	private void updateSpecificGeneralProperties(
			Map<String, String> propertyKeyValueMap, String baseCommand,
			Map<String, String> collatedExceptionMsgs) {

		String value = propertyKeyValueMap.get(COLUMN_STARTUP);
		if (Util.isNotBlank(value)) {
			try {
				updateBooleanBasedProperty(baseCommand, value, COLUMN_STARTUP);
			} catch (Exception e) {
				collatedExceptionMsgs
						.put(COLUMN_STARTUP, e.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_AUTOLOAD);
		if (Util.isNotBlank(value)) {
			try {
				updateBooleanBasedProperty(baseCommand, value, COLUMN_AUTOLOAD);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_AUTOLOAD, e
						.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_AGGR_MISSING);
		if (Util.isNotBlank(value)) {
			try {
				updateBooleanBasedProperty(baseCommand, value,
						COLUMN_AGGR_MISSING);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_AGGR_MISSING, e
						.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_CREATE_BLOCK);
		if (Util.isNotBlank(value)) {
			try {
				updateBooleanBasedProperty(baseCommand, value,
						COLUMN_CREATE_BLOCK);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_CREATE_BLOCK, e
						.getLocalizedMessage());
			}
		}
		value = propertyKeyValueMap.get(COLUMN_TWO_PASS_CALC);
		if (Util.isNotBlank(value)) {
			try {
				updateBooleanBasedProperty(baseCommand, value,
						COLUMN_TWO_PASS_CALC);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_TWO_PASS_CALC, e
						.getLocalizedMessage());
			}
		}

	}

	/**
	 * Runs only when committed_mode is a valid boolean; its value then decides which dependent
	 * settings are read from the map and which are ignored.
	 */
	private void updateTransactionProperties(
			Map<String, String> propertyKeyValueMap, String baseCommand,
			String setCommand, Map<String, String> collatedExceptionMsgs) {
		String value = propertyKeyValueMap.get(COLUMN_COMMITTED_MODE);

		if (Util.isNotBlank(value)
				&& DataTypeConversionUtil.isValidBoolean(value)) {
			// Parsed before the update so the branch below follows the requested mode, even if the
			// update itself fails.
			boolean committedMode = Boolean.valueOf(value);
			try {
				// Committed mode is sent first, and the dependent settings below are still
				// attempted if it fails.
				updateBooleanBasedProperty(baseCommand, value,
						COLUMN_COMMITTED_MODE);
			} catch (Exception e) {
				collatedExceptionMsgs.put(COLUMN_COMMITTED_MODE, e
						.getLocalizedMessage());
			}

			String lockTime;
			String preImageAccess;
			if (committedMode) {
				// For committed access, commit blocks and commit rows
				// properties are not updated
				lockTime = propertyKeyValueMap.get(COLUMN_LOCK_TIMEOUT);
				// Pre-image is only applicable for committed access
				preImageAccess = propertyKeyValueMap.get(COLUMN_IMAGE_ACCESS);
				// Text that is not a long is skipped without an entry in the failure map.
				if (Util.isNotBlank(lockTime) && Util.isLong(lockTime)) {
					long waitTime = Long.parseLong(lockTime);
					String command = setCommand + " " + COLUMN_LOCK_TIMEOUT
							+ " ";

					// A negative value sends "... set lock_timeout  never ", 0 sends "immediate",
					// and 30 sends "... set lock_timeout  after 30 seconds ".
					if (waitTime < 0) {
						command = command + NEVER;
					} else if (waitTime == 0) {
						command = command + IMMEDIATE;
					} else {
						command = command + AFTER + waitTime + SECONDS;
					}
					try {
						executeMAXLCommand(command);
					} catch (Exception e) {
						collatedExceptionMsgs.put(COLUMN_LOCK_TIMEOUT, e
								.getLocalizedMessage());
					}
				}
				if (Util.isNotBlank(preImageAccess)) {
					try {
						updateBooleanBasedProperty(baseCommand, preImageAccess,
								COLUMN_IMAGE_ACCESS);
					} catch (Exception e) {
						collatedExceptionMsgs.put(COLUMN_IMAGE_ACCESS, e
								.getLocalizedMessage());
					}
				}

			} else {
				// For uncommitted access, PRE_IMAGE_ACCESS and LOCK_TIMEOUT
				// properties are not updated
				String commitBlocks = propertyKeyValueMap
						.get(COLUMN_COMMIT_BLOCKS);
				String commitRows = propertyKeyValueMap
						.get(COLUMN_COMMIT_ROWS);
				// As we are modifying two attributes with the same prefix
				// we need to construct full command
				String actualSetCommand = setCommand + " "
						+ IMPLICIT_COMMIT_AFTER;
				// Blocks and rows are sent as separate statements, so one can succeed while the
				// other fails.
				if (Util.isNotBlank(commitBlocks)
						&& Util.isLong(commitBlocks)) {
					String command = actualSetCommand + " " + commitBlocks
							+ " " + VALUE_BLOCKS;
					try {
						executeMAXLCommand(command);
					} catch (Exception e) {
						collatedExceptionMsgs.put(COLUMN_COMMIT_BLOCKS, e
								.getLocalizedMessage());
					}
				}
				if (Util.isNotBlank(commitRows) && Util.isLong(commitRows)) {
					String command = actualSetCommand + " " + commitRows
							+ " " + VALUE_ROWS;
					try {
						executeMAXLCommand(command);
					} catch (Exception e) {
						collatedExceptionMsgs.put(COLUMN_COMMIT_ROWS, e
								.getLocalizedMessage());
					}
				}
			}

		}
	}

}
