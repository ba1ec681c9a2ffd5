/*
 * Reads and updates Essbase database properties through a MaxL session and the cube handle given
 * to the constructor, which also fixes the application and database names. The populate methods
 * read named columns from a MaxL result set and map raw codes to localized strings through the
 * static lookup maps. The update methods build `alter database 'app'.'db'` commands and run them
 * on the shared session, collecting per-property failures in a map. The abstract class leaves the
 * queries and the filling of the full property objects to subclasses, which call these helpers.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlResultSet;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.metadata.IEssDimension;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.utils.DataTypeConversionUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class DatabasePropertiesManager implements IDatabasePropertiesManager
{
	public DatabasePropertiesManager(IEssMaxlSession maxlSession, IEssCube database, DateFormat useDateFormat)
	{
		// access level -> localized string id
		CUBE_ACCESS_LOCALIZATION_MAP.put(4, 2422);
		CUBE_ACCESS_LOCALIZATION_MAP.put(5, 2423);
		CUBE_ACCESS_LOCALIZATION_MAP.put(1, 2424);
		CUBE_ACCESS_LOCALIZATION_MAP.put(0, 2425);
		CUBE_ACCESS_LOCALIZATION_MAP.put(2, 2426);
		CUBE_ACCESS_LOCALIZATION_MAP.put(3, 2427);
		// load status -> localized string id
		CUBE_LOAD_STATUS_LOCALIZATION_MAP.put(2, 2428);
		CUBE_LOAD_STATUS_LOCALIZATION_MAP.put(1, 2429);
		CUBE_LOAD_STATUS_LOCALIZATION_MAP.put(0, 2430);
		CUBE_LOAD_STATUS_LOCALIZATION_MAP.put(3, 2431);
		// cube type -> localized string id
		CUBE_TYPE_LOCALIZATION_MAP.put(2, 2432);
		CUBE_TYPE_LOCALIZATION_MAP.put(1, 2433);
		CUBE_TYPE_LOCALIZATION_MAP.put(0, 2434);
		// Null arguments are rejected before any use of the cube.
		if (null == maxlSession || null == database)
		{
			throw new IllegalArgumentException();
		}
		// Any failure while reading names or storage type is only logged here; the check below
		// then turns missing values into IllegalArgumentException.
		try
		{
			this.appName = database.getApplicationName();
			this.databaseName = database.getName();
			IEssOlapApplication olapApp = database.getApplication();
			if (null != olapApp)
			{
				this.storageType = olapApp.getDataStorageType();
			}

		}
		catch (Exception anExcp)
		{
			// this.database is still unset at this point, so logMessage writes only the stack
			// trace, not the names.
			logMessage(anExcp);
		}
		// storageType stays null when getApplication returns null or throws, so such a cube is
		// rejected just like blank names.
		if (null == storageType || Util.isBlank(appName) || Util.isBlank(databaseName))
		{
			throw new IllegalArgumentException();
		}
		// Fields are assigned only after validation passes, so a constructed instance always has a
		// session, cube, storage type and non-blank names.
		this.maxlSession = maxlSession;
		this.database = database;
		this.useDateFormat = useDateFormat;
	}

	/**
	 * 
	 * @param command
	 * @throws Exception
	 */
	protected final void executeMAXLCommand(String command) throws Exception
	{
		// The boolean result of execute is ignored; callers learn of failures only through thrown
		// exceptions.
		maxlSession.execute(command);
	}

	/**
	 * 
	 * @param maxlSession
	 * @param maxlCmd
	 * @return
	 * @throws Exception
	 */
	protected final IEssMaxlResultSet getMAXLResultSet(final IEssMaxlSession maxlSession, final String maxlCmd)
			throws Exception
	{
		// Returns null when execute reports false, so callers must null-check. Note that it uses
		// the session argument rather than the maxlSession field.
		IEssMaxlResultSet rs = null;
		if (maxlSession.execute(maxlCmd))
		{
			rs = maxlSession.getResultSet();
		}
		return rs;
	}

	/**
	 * 
	 * @param requestType
	 * @return
	 */
	protected String getRequestTypeDescription(long requestType)
	{
		String returnVal = "";
		// Codes 0, 1 and 2 map to their own strings; any other code, negative ones included, falls
		// back to the final string.
		if (0L == requestType)
		{
			returnVal = CalcManagerStrings.getString(2358);
		}
		else if (1L == requestType)
		{
			returnVal = CalcManagerStrings.getString(221);
		}
		else if (2L == requestType)
		{
			returnVal = CalcManagerStrings.getString(2359);
		}
		else
		{
			returnVal = CalcManagerStrings.getString(2360);
		}
		return returnVal;
	}

	/**
	 * 
	 * @param requestTime
	 * @return
	 */
	protected String getRequestTimeFormatted(String requestTime)
	{
		String returnVal = requestTime;
		try
		{
			// The source pattern is a 24-hour time with the year last; the destination uses month,
			// day and year, then a 12-hour time with an am/pm marker and time zone.
			Date date = SDF_SOURCE.parse(requestTime);
			returnVal = SDF_DEST.format(date);
		}
		catch (ParseException pe)
		{
			// do nothing, leave value as is...
		}
		// On a parse failure the input comes back unchanged, so callers always get a displayable
		// string.
		return returnVal;
	}

	protected final void logMessage(Exception anExcp)
	{
		try
		{
			// Database names are printed first, only when the cube is set, and a failure reading
			// them still lets the stack trace be logged.
			if (null != this.database)
			{
				GenericLogger.println(this.database.getApplicationName());
				GenericLogger.println(this.database.getName());
			}
		}
		catch (EssException ee)
		{
			// already logging exception below, ignore.
		}
		GenericLogger.logStackTrace(anExcp);
	}

	/**
	 * 
	 * @param rs
	 * @param dimensions
	 * @throws Exception
	 */
	protected void populateDimensionCountProperty(IEssMaxlResultSet rs, DatabaseProperties.Dimensions dimensions)
			throws Exception
	{
		IEssValueAny colVal;
		colVal = rs.getValue(COLUMN_NUM_DIMS);
		if (null != colVal)
		{
			// A value that is not a valid number becomes a count of 0.
			dimensions.setDimCount(DataTypeConversionUtil.longValue(colVal.toString(), 0L));
		}
	}

	/**
	 * 
	 * @param rs
	 * @param dbProps
	 * @throws Exception
	 */
	protected void populateDimensionProperties(IEssMaxlResultSet rs, DatabaseProperties dbProps) throws Exception
	{
		// The list capacity comes from the column count, so it is only a starting size; rows are
		// appended as read.
		final ArrayList<DatabaseProperties.Dimension> dimensions = new ArrayList<DatabaseProperties.Dimension>(
				rs.getColumnCount());
		while (rs.next())
		{
			// Columns are read by position: 1 name, 2 dimension type, 3 actual members, 4 stored
			// members.
			String dimName = rs.getValue(1).getObject().toString();
			// dimension_type
			String tmp = rs.getValue(2).getObject().toString();
			// Numeric columns are expected to arrive in decimal form with a '.', and only the
			// integer part is parsed, e.g. "3.0" gives 3.
			int dimType = Integer.valueOf(tmp.substring(0, tmp.indexOf(".")));
			tmp = rs.getValue(3).getObject().toString();
			// actual_members
			long actualMembersCount = Long.valueOf(tmp.substring(0, tmp.indexOf(".")));
			tmp = rs.getValue(4).getObject().toString();
			// stored_members
			long storedMembersCount = Long.valueOf(tmp.substring(0, tmp.indexOf(".")));
			// Any type code above 1 is folded into 2 before the storage-type lookup, e.g. 3
			// becomes 2.
			if (dimType > 1)
			{
				dimType = 2;
			}
			DatabaseProperties.Dimension aDimension = new DatabaseProperties.Dimension(dimName, dimType,
					IEssDimension.EEssDimensionStorageType.sm_fromInt(dimType).stringValue(), actualMembersCount,
					storedMembersCount);
			dimensions.add(aDimension);
		}
		DatabaseProperties.Dimensions dimensionsInfo = dbProps.getDimensions();
		dimensionsInfo.setDimensions(dimensions);
		// The count is reset from the number of rows read, overriding any value set by
		// populateDimensionCountProperty.
		dimensionsInfo.setDimCount(dimensions.size());
	}

	/**
	 * 
	 * @param rs
	 * @param generalInfo
	 */
	protected void populateCommonGeneralRecords(IEssMaxlResultSet rs, DatabaseProperties.CommonGeneralInfo generalInfo)
	{
		try
		{
			IEssValueAny colVal;
			colVal = rs.getValue(COLUMN_DB_STATUS);
			if (null != colVal)
			{
				int cubeLoadStatus = (int) DataTypeConversionUtil.longValue(colVal, 0L);
				// A load status not in the map falls back to string 2425.
				Integer mappedValue = CUBE_LOAD_STATUS_LOCALIZATION_MAP.get(cubeLoadStatus);
				generalInfo.setDatabaseState(null == mappedValue ? CalcManagerStrings.getString(2425)
						: CalcManagerStrings.getString(mappedValue.intValue()));
			}
			colVal = rs.getValue(COLUMN_COMMENT);
			if (null != colVal)
			{
				generalInfo.setDescription(colVal.toString());
			}
			// map the MaxL permission name to an access level
			colVal = rs.getValue(COLUMN_PERMISSION);
			if (null != colVal)
			{
				String colValue = colVal.toString();
				// Matching ignores case; a permission name matching none of the five values leaves
				// the access level as it was.
				if (colValue.equalsIgnoreCase(VAL_NO_ACCESS))
				{
					generalInfo.setAccessLevel(ACCESS_NONE);
				}
				else if (colValue.equalsIgnoreCase(VAL_READ))
				{
					generalInfo.setAccessLevel(ACCESS_READ);
				}
				else if (colValue.equalsIgnoreCase(VAL_WRITE))
				{
					generalInfo.setAccessLevel(ACCESS_WRITE);
				}
				else if (colValue.equalsIgnoreCase(VAL_EXECUTE))
				{
					generalInfo.setAccessLevel(ACCESS_CALC);
				}
				else if (colValue.equalsIgnoreCase(VAL_DB_MANAGE))
				{
					generalInfo.setAccessLevel(ACCESS_DBDESIGN);
				}
			}
			colVal = rs.getValue(COLUMN_RETRIEVE_BUFF);
			if (null != colVal)
			{
				// The server value is divided by 1024 in integer arithmetic, e.g. 20480 gives 20,
				// the reverse of updatByteBasedProperty.
				generalInfo.setRetrievalBuffer(DataTypeConversionUtil.longValue(colVal, 0L)
						/ BYTE_CONVERSION);
			}
			colVal = rs.getValue(COLUMN_RETRIEVE_SORT_BUFF);
			if (null != colVal)
			{
				generalInfo.setRetrievalSortBuffer(DataTypeConversionUtil.longValue(colVal, 0L)
						/ BYTE_CONVERSION);
			}
			colVal = rs.getValue(COLUMN_DB_TYPE);
			if (null != colVal)
			{
				generalInfo.setDbType(DataTypeConversionUtil.longValue(colVal, 0L));
				IEssCube.EEssCubeType cubeTypeSM = null;
				// Types 0 and 1 go through sm_fromInt, 3 maps to ASO, and 2 or anything from 4
				// upward maps to NORMAL.
				if (generalInfo.getDbType() < 2L)
				{
					cubeTypeSM = IEssCube.EEssCubeType.sm_fromInt((int) generalInfo.getDbType());
				}
				else if (generalInfo.getDbType() == 3L)
				{
					cubeTypeSM = IEssCube.EEssCubeType.ASO;
				}
				else
				{
					cubeTypeSM = IEssCube.EEssCubeType.NORMAL;
				}
				generalInfo.setDbTypeDesc(CalcManagerStrings.getString(CUBE_TYPE_LOCALIZATION_MAP.get(cubeTypeSM
						.intValue())));
			}
		}
		catch (EssException ee)
		{
			// An EssException from any column stops the remaining columns; fields already set keep
			// their values.
			logMessage(ee);
		}
	}

	/**
	 * 
	 * @param rs
	 * @param statistics
	 */
	protected void populateCommonStatsRecords(IEssMaxlResultSet rs, DatabaseProperties.CommonStatistics statistics)
	{
		try
		{
			IEssValueAny colVal;
			colVal = rs.getValue(COLUMN_USER_CONNECTED);
			if (null != colVal)
			{
				statistics.setConnectionCount(DataTypeConversionUtil.longValue(colVal, 0L));
			}
			// The elapsed time is read from the cube, not the result set.
			statistics.setElapsedCubeTime(this.database.getElapsedCubeTime());
			if (this.database.getElapsedCubeTime() >= 0)
			{
				// Start time is the current epoch seconds minus the elapsed time, e.g. 1,000,000
				// minus 600 gives 999,400; it is set only when the elapsed time is not negative.
				statistics.setDbStartTime((int) (Calendar.getInstance().getTimeInMillis() / 1000L)
						- this.database.getElapsedCubeTime());
			}
		}
		catch (EssException ee)
		{
			logMessage(ee);
		}
	}

	/**
	 * 
	 * @param rs
	 * @param modifications
	 */
	protected void populateModificationRecords(IEssMaxlResultSet rs, DatabaseProperties.Modifications modifications)
	{
		try
		{
			// This formatter is built but not used; the times below use useDateFormat.
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, ResourceUtils
					.getLocale());
			// always 3 records (record_1.......record_3)
			for (int i = 0; i < 3; i++)
			{
				IEssValueAny colVal;
				// Column names are suffixed 1 to 3 while list positions run from 0, so the
				// modifications list must already hold at least three entries.
				colVal = rs.getValue(REQ_TYPE_ + (i + 1));
				if (null != colVal)
				{
					modifications.getModifications().get(i).setOperation(
							getRequestTypeDescription(DataTypeConversionUtil.longValue(colVal, 0L)));
				}
				colVal = rs.getValue(REQ_USER_ + (i + 1));
				if (null != colVal)
				{
					modifications.getModifications().get(i).setUser(colVal.toString());
				}
				colVal = rs.getValue(REQ_START_ + (i + 1));
				// A blank time string is skipped; a non-blank one is parsed with the Date(String)
				// constructor, and any parse failure drops to the catch below, stopping later
				// records.
				if (null != colVal && Util.isNotBlank(colVal.toString()))
				{
					modifications.getModifications().get(i).setStartTime(
							useDateFormat.format(new Date(colVal.toString())));
				}
				colVal = rs.getValue(REQ_END_ + (i + 1));
				if (null != colVal && Util.isNotBlank(colVal.toString()))
				{
					modifications.getModifications().get(i).setEndTime(
							useDateFormat.format(new Date(colVal.toString())));
				}
			}
		}
		catch (Exception anExcp)
		{
			// Any exception, including a short modifications list or a null useDateFormat, is
			// logged rather than thrown.
			logMessage(anExcp);
		}
	}

	/**
	 * 
	 * @param baseCommand
	 * @param value
	 * @param columnName
	 * @throws Exception
	 */
	protected final void updateBooleanBasedProperty(String baseCommand, String value, String columnName)
			throws Exception
	{
		String command;
		// A value that is not a valid boolean sends no command at all.
		if (DataTypeConversionUtil.isValidBoolean(value))
		{
			boolean booleanVal = Boolean.valueOf(value);
			// For example, "true" with column X gives baseCommand followed by " enable ", a space
			// and X.
			command = baseCommand + (booleanVal ? ENABLE : DISABLE) + BLANK_STRING + columnName;
			executeMAXLCommand(command);
		}
	}

	/**
	 * 
	 * @param setCommand
	 * @param value
	 * @param columnName
	 * @throws Exception
	 */
	protected final void updateKBUnitBasedProperty(String setCommand, String value, String columnName)
			throws Exception
	{
		String command;
		// Non-integer values are skipped silently; an integer value gets the "kb" suffix, e.g. 64
		// gives "set X 64kb".
		if (Util.isInteger(value))
		{
			command = setCommand + BLANK_STRING + columnName + BLANK_STRING + value + KB;
			executeMAXLCommand(command);
		}
	}

	/**
	 * 
	 * @param setCommand
	 * @param value
	 * @param columnName
	 * @throws Exception
	 */
	private final void updatByteBasedProperty(String setCommand, String value, String columnName)
			throws Exception
	{
		String command;
		if (Util.isInteger(value))
		{
			// The value is taken as kilobytes and sent as bytes, e.g. 20 becomes 20480.
			command = setCommand + BLANK_STRING + columnName + BLANK_STRING
					+ (Integer.parseInt(value) * BYTE_CONVERSION);
			executeMAXLCommand(command);
		}
	}

	/**
	 * 
	 * @param propertyKeyValueMap
	 * @param baseCommand
	 * @param setCommand
	 * @param collatedExceptionMsgs
	 */
	private void updateCommonGeneralProperties(Map<String, String> propertyKeyValueMap,
			String baseCommand, String setCommand,
			Map<String, String> collatedExceptionMsgs)
	{
		String value;
		// COMMENT
		if (propertyKeyValueMap.containsKey(COLUMN_COMMENT))
		{
			value = propertyKeyValueMap.get(COLUMN_COMMENT);
			try
			{
				updateDatabaseDescription(baseCommand, value);
			}
			catch (Exception exce)
			{
				// Each failure is stored under its column name and the remaining properties are
				// still attempted.
				collatedExceptionMsgs.put(COLUMN_COMMENT, exce.getLocalizedMessage());
			}
		}
		// RETRIEVAL BUFFER
		value = propertyKeyValueMap.get(COLUMN_RETRIEVE_BUFF);
		if (Util.isNotBlank(value))
		{
			try
			{
				 updatByteBasedProperty(setCommand, value,
				 COLUMN_RETRIEVE_BUFF);
			}
			catch (Exception exce)
			{
				collatedExceptionMsgs.put(COLUMN_RETRIEVE_BUFF, exce.getLocalizedMessage());
			}
		}
		// RETRIEVAL SORT BUFFER
		value = propertyKeyValueMap.get(COLUMN_RETRIEVE_SORT_BUFF);
		if (Util.isNotBlank(value))
		{
			try
			{
				 updatByteBasedProperty(setCommand, value,
				 COLUMN_RETRIEVE_SORT_BUFF);
			}
			catch (Exception exce)
			{
				collatedExceptionMsgs
						.put(COLUMN_RETRIEVE_SORT_BUFF, exce.getLocalizedMessage());
			}
		}
	}

	/**
	 * 
	 * @param baseCommand
	 * @param value
	 * @throws Exception
	 */
	private void updateDatabaseDescription(String baseCommand, String value)
			throws Exception
	{
		String updateCommand = BLANK_STRING;
		if (Util.isNotBlank(value))
		{
			// changeQuotedText is applied before wrapping in single quotes.
			String quotedText = DataTypeConversionUtil.changeQuotedText(value);
			updateCommand = baseCommand + BLANK_STRING + COLUMN_COMMENT + BLANK_STRING
					+ SINGLE_QUOTE + quotedText + SINGLE_QUOTE;
		}
		else
		{
			// Blank text produces a pair of empty quotes, which sends an empty comment.
			updateCommand = baseCommand + BLANK_STRING + COLUMN_COMMENT + BLANK_STRING
					+ SINGLE_QUOTE + SINGLE_QUOTE;
		}
		// Both branches build a non-blank command, so it is always executed.
		if (Util.isNotBlank(updateCommand))
		{
			executeMAXLCommand(updateCommand);
		}
	}

	/**
	 * 
	 * @param propertyKeyValueMap
	 * @param collatedExceptionMsgs
	 */
	protected void updateDatabaseCommonProperties(Map<String, String> propertyKeyValueMap,
			Map<String, String> collatedExceptionMsgs)
	{
		if (null == collatedExceptionMsgs)
		{
			// Without a caller map, errors go into a local map the caller never sees.
			collatedExceptionMsgs = new HashMap<String, String>();
		}
		if (!propertyKeyValueMap.isEmpty())
		{
			// DOT closes the application quote and opens the database quote, giving: alter
			// database 'app'.'db'.
			String baseCommand = ALTER_DB + SINGLE_QUOTE + appName + DOT + databaseName + SINGLE_QUOTE;
			String setCommand = baseCommand + SET;
			updateCommonGeneralProperties(propertyKeyValueMap, baseCommand, setCommand, collatedExceptionMsgs);
		}
	}

	/**
	 * 
	 * @param useDateFormat
	 */
	protected void setUseDateFormat(DateFormat useDateFormat)
	{
		this.useDateFormat = useDateFormat;
	}

	/**
	 * 
	 * @return
	 */
	protected DateFormat getUseDateFormat()
	{
		return this.useDateFormat;
	}

	/**
	 * The destination pattern for request times.
	 */
	private static final String REQ_TIME_DEST_FORMAT = "MMM d, yyyy hh:mm:ss aaa z";

	/**
	 * The source pattern that request times must match to be reformatted.
	 */
	private static final String REQ_TIME_SOURCE_FORMAT = "EEE MMM d HH:mm:ss yyyy";

	/**
	 * Both formatters are shared static instances used by every manager.
	 */
	private final static SimpleDateFormat SDF_SOURCE = new SimpleDateFormat(REQ_TIME_SOURCE_FORMAT);

	private final static SimpleDateFormat SDF_DEST = new SimpleDateFormat(REQ_TIME_DEST_FORMAT);

	/**
	 * Set once from the application in the constructor and required to be non-null.
	 */
	protected IEssOlapApplication.EEssDataStorageType storageType;

	protected IEssMaxlSession maxlSession;

	protected IEssCube database;

	protected String appName;

	protected String databaseName;

	/**
	 * Formats request start and end times and may be replaced through the setter; it is not
	 * checked for null.
	 */
	protected DateFormat useDateFormat;

	/**
	 * These maps go from numeric codes to string ids for CalcManagerStrings and are filled by the
	 * constructor.
	 */
	protected static final Map<Integer, Integer> CUBE_ACCESS_LOCALIZATION_MAP = new HashMap<Integer, Integer>();

	protected static final Map<Integer, Integer> CUBE_LOAD_STATUS_LOCALIZATION_MAP = new HashMap<Integer, Integer>();

	protected static final Map<Integer, Integer> CUBE_TYPE_LOCALIZATION_MAP = new HashMap<Integer, Integer>();

	protected static final String ALTER_DB = "alter database ";

	protected static final String BLANK_STRING = " ";

	protected static final String COLUMN_COMMENT = "comment";

	protected static final String COLUMN_DB_STATUS = "db_status";

	protected static final String COLUMN_DB_TYPE = "db_type";

	protected static final String COLUMN_NUM_DIMS = "number_dimensions";

	/**
	 * The column name contains a space rather than an underscore.
	 */
	protected static final String COLUMN_PERMISSION = "minimum permission";

	protected static final String COLUMN_RETRIEVE_BUFF = "retrieve_buffer_size";

	protected static final String COLUMN_RETRIEVE_SORT_BUFF = "retrieve_sort_buffer_size";

	protected static final String COLUMN_USER_CONNECTED = "users_connected";

	protected static final String DENSE = "Dense";

	/**
	 * Spaces on both sides keep the enable and disable keywords apart from the surrounding command
	 * text.
	 */
	protected static final String DISABLE = " disable ";

	protected static final String DISPLAY_DATABASE = "display database '";

	/**
	 * Used between the two names so each one is quoted separately.
	 */
	protected static final String DOT = "'.'";

	protected static final String ENABLE = " enable ";

	protected static final String GET_DBSTATS_DIMENSION = " get dbstats dimension";

	protected static final String KB = "kb";

	protected static final String QUERY_DATABASE = "query database '";

	protected static final String REQ_HISTORY = " request_history";

	protected static final String REQ_END_ = "request_end_";

	protected static final String REQ_START_ = "request_start_";

	protected static final String REQ_TYPE_ = "request_type_";

	protected static final String REQ_USER_ = "request_user_";

	protected static final String SET = " set";

	protected static final String SINGLE_QUOTE = "'";

	protected static final String SPARSE = "Sparse";

	protected static final String UNABLE_TO_GET_APP = "UNABLE_TO_GET_APP";

	protected static final String VAL_DB_MANAGE = "dbmanage";
	
	protected static final String VAL_EXECUTE = "execute";
	
	protected static final String VAL_NO_ACCESS = "no_access";
	
	protected static final String VAL_READ = "read";
	
	protected static final String VAL_WRITE = "write";
	
	/**
	 * Factor between the kilobyte values used here and the byte values the server uses.
	 */
	protected static final int BYTE_CONVERSION = 1024;

	/**
	 * Privilege enums.
	 */
	protected static final short PRIV_APPLOAD = 1 << 8;

	/**
	 * Single-bit privilege flags that combine into the access levels below.
	 */
	protected static final short PRIV_CALC = 1 << 2;

	protected static final short PRIV_DBDESIGN = 1 << 5;

	protected static final short PRIV_DBLOAD = 1 << 4;

	protected static final short PRIV_NONE = 0;

	protected static final short PRIV_READ = 1;

	protected static final short PRIV_WRITE = 1 << 1;
	
	/**
	 * Access levels set from the MaxL minimum permission.
	 */
	protected static final short ACCESS_NONE = 0;
	
	/**
	 * 273 is PRIV_APPLOAD 256 plus PRIV_DBLOAD 16 plus PRIV_READ 1.
	 */
	protected static final short ACCESS_READ = 273;
	
	/**
	 * 275 adds PRIV_WRITE 2 to the read level.
	 */
	protected static final short ACCESS_WRITE = 275;
	
	/**
	 * 279 adds PRIV_CALC 4 to the write level.
	 */
	protected static final short ACCESS_CALC = 279;
	
	/**
	 * 311 adds PRIV_DBDESIGN 32 to the calc level.
	 */
	protected static final short ACCESS_DBDESIGN = 311;
}
