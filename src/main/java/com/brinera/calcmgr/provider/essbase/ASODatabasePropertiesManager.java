/*
 * Gathers aggregate storage database properties by sending MaxL statements for the cube's
 * application and database, then copying the result rows into an ASODatabaseProperties.
 * getDatabaseProperties runs five steps in a fixed order, each in its own try block, so a failing
 * step leaves its section empty while the later steps still run. Order matters: the first step
 * installs the Statistics object that the stats step casts and fills. The dimension step also
 * creates the entries that the level step matches by name. Updates go through the inherited
 * common-property update, which gathers error messages into a map.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlResultSet;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.CalcMgrLogger;
import com.brinera.calcmgr.common.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ASODatabasePropertiesManager extends DatabasePropertiesManager
{				
	/**
	 * The log object
	 */
	protected final static CalcMgrLogger logger = CalcMgrLogger.getLogger(ASODatabasePropertiesManager.class);
	
	/**
	 * Each suffix starts with a space because it follows the closing quote of a name, e.g. query
	 * database 'App'.'Db' list aggregate_storage compression_info.
	 */
	private final static String LIST_ASO_RUNTIME_INFO = " list aggregate_storage runtime_info";
	private final static String LIST_ASO_COMPRESSION_INFO = " list aggregate_storage compression_info";	
	private final static String LIST_ASO_LEVEL_INFO = " list aso_level_info";	
	private final static String LIST_ASO_STORAGE_INFO = " list aggregate_storage storage_info";	
	
	private static final String QUERY_APPLICATION = "query application \'"; //$NON-NLS-1$
	public static String[] getTuneableDatabaseProperties()
	{
		// No ASO property is offered as tunable, so this returns the shared empty array.
		return Util.EMPTY_STRINGS;
	}


	public ASODatabasePropertiesManager(IEssMaxlSession maxlSession,
			IEssCube database, DateFormat useDateFormat) {
		super(maxlSession, database, useDateFormat);
		// storageType is inherited and checked after super(...) has run; a manager for any non-ASO
		// database is rejected with IllegalArgumentException.
		if (!storageType.equals(IEssOlapApplication.EEssDataStorageType.ASO))
		{
			throw new IllegalArgumentException();
		}

	}


	
	@Override
	public DatabaseProperties getDatabaseProperties()
	{
		logger.entering();

		try
		{
			ASODatabaseProperties databaseProps = new ASODatabaseProperties();

			// Populate Display database properties.
			try
			{
				IEssMaxlResultSet rs = getMAXLResultSet(maxlSession, "display database '" + 
																	database.getApplicationName() + 
																	"'.'" +
																	database.getName() +
																	"'" + 
																	" request_history");
				poulateMAXLBasedProperties(rs, databaseProps);

				// An access code missing from the map gives null, which falls back to string id
				// 2425.
				Integer mappedeValue = CUBE_ACCESS_LOCALIZATION_MAP.get(database.getCubeAccess().intValue());

				databaseProps.getGeneralInfo().setAccessLevelDesc(
									(null == mappedeValue ? CalcManagerStrings
											.getString(2425)
											: CalcManagerStrings
													.getString(mappedeValue)));
			}
			catch (Exception e)
			{

			}

			// Populate dimension properties.
			try
			{
				IEssMaxlResultSet rs = getMAXLResultSet(maxlSession, "query database '" 
						+ database.getApplicationName() 
						+ "'.'" 
						+ database.getName() 
						+ "'" 
						+ " get dbstats dimension");

				populateDimensionProperties(rs, databaseProps);
					
				
			}
			catch (Exception e)
			{
			}
			try
			{
			    populateStatsProperties(databaseProps);
			}
			catch (Exception e)
			{

			}
			try
			{
                populateCompressionProperties(databaseProps);
            }
            catch (Exception e)
            {

            }
			try
			{
                populateDimensionLevelProperties(databaseProps);
            }
            catch (Exception e)
            {

            }


			// Returned even when every step failed, so sections may be partly or wholly empty.
			return databaseProps;
		}
		finally
		{
			logger.exiting();
		}
	}
	
	@Override
	public Map<String, String> updateDatabaseProperties(Map<String, String> propertyKeyValueMap)
	{
		logger.entering();

		Map<String, String> collatedExceptionMsgs = new HashMap<String, String>();

		try
		{
			// An empty map returns an empty result without contacting the server; a null map
			// throws NullPointerException here.
			if (!propertyKeyValueMap.isEmpty())
			{
				// Update DB Common properties.
				updateDatabaseCommonProperties(propertyKeyValueMap, collatedExceptionMsgs);

			}
		}
		finally
		{
			logger.exiting();
		}

		return collatedExceptionMsgs;
	}
		
	/**
	 * Builds a new Compressions that no properties object holds; columns 1 to 6 feed the
	 * Compression constructor in order.
	 */
	public ASODatabaseProperties.Compressions populateCompressionProperties() throws Exception{
		
		ASODatabaseProperties.Compressions compressions = new ASODatabaseProperties.Compressions();
		
		IEssMaxlResultSet rs = getMAXLResultSet(maxlSession, "query database '" 
				+ database.getApplicationName() 
				+ "'.'" 
				+ database.getName() 
				+ "'" + LIST_ASO_COMPRESSION_INFO);
		
	  while (rs.next()) {		
			compressions.addCompression(new ASODatabaseProperties.Compression(rs.getString(1), rs.getString(2), rs.getString(3), 
						rs.getString(4)	, rs.getString(5), rs.getString(6)));
		}
		
		
		return compressions;
	}
	private void populateAggStorageStats(ASODatabaseProperties dbProps) throws Exception
    {
		ASODatabaseProperties.Statistics statsProps = (ASODatabaseProperties.Statistics)dbProps.getStatistics();
	
		IEssMaxlResultSet rs = getMAXLResultSet(maxlSession, "query database '" 
				+ database.getApplicationName() 
				+ "'.'" 
				+ database.getName() 
				+ "'" + LIST_ASO_RUNTIME_INFO);
		
		while (rs.next()) {
			String colName = rs.getString(1);
			String colVal = rs.getString(2); 
			// Keeps the text before the first '.', so "1024.00" stores "1024". A value with no '.'
			// makes substring throw, which ends the loop and, through populateStatsProperties,
			// also skips the storage_info query.
			statsProps.addAggStorageStatsEntry(colName, colVal.substring(0, colVal.indexOf('.')));
		}
		
	
    }
	
	private void populateDimensionLevelProperties(ASODatabaseProperties dbProps) throws Exception
	{
		DatabaseProperties.Dimensions dimensions = dbProps.getDimensions();
		
		IEssMaxlResultSet rs = getMAXLResultSet(maxlSession, "query database '" 
				+ database.getApplicationName() 
				+ "'.'" 
				+ database.getName() 
				+ "'" + LIST_ASO_LEVEL_INFO);
		
		ArrayList<DatabaseProperties.Dimension> allDimensions = dimensions.getDimensions() ;
		String dimName = "";
		long level = 0;
		while (rs.next()) {
			 dimName = rs.getString(1);
			 // The level is parsed as a double from the value's text, so "4.0" gives 4 and 4.7
			 // truncates to 4.
			 level = new Double(rs.getValue(2).getObject().toString()).longValue();
			 // Every dimension whose name matches ignoring case gets the level; a row naming no
			 // known dimension changes nothing.
			 for (DatabaseProperties.Dimension aDimension: allDimensions)
			 {
				if (aDimension.getName().equalsIgnoreCase(dimName))
				{					
					aDimension.setLevelCount(level);
				}				
			 }
		}
		
	
}
	private void populateCompressionProperties(ASODatabaseProperties dbProps) throws Exception{
		
		// Rows are appended to the existing list, so running this twice on one object doubles the
		// entries.
		ASODatabaseProperties.Compressions compressions = dbProps.getCompressions();
		
		
		IEssMaxlResultSet rs = getMAXLResultSet(maxlSession, "query database '" 
				+ database.getApplicationName() 
				+ "'.'" 
				+ database.getName() 
				+ "'" + LIST_ASO_COMPRESSION_INFO);
		
	  while (rs.next()) {		 
			compressions.addCompression(new ASODatabaseProperties.Compression(rs.getString(1), rs.getString(2), rs.getString(3), 
						rs.getString(4)	, rs.getString(5), rs.getString(6)));
		}	
		
	}
	 private void poulateMAXLBasedProperties(IEssMaxlResultSet rs, ASODatabaseProperties dbProps) throws Exception
	    {
	        DatabaseProperties.CommonGeneralInfo generalInfo = dbProps.getGeneralInfo();
	        DatabaseProperties.Dimensions dimensions = dbProps.getDimensions();
	        ASODatabaseProperties.Statistics statistics = new ASODatabaseProperties.Statistics();
	        DatabaseProperties.Modifications modifications = dbProps.getModifications();
	       
	        dbProps.setStatistics(statistics);

	        // Only the first row is read; an empty result leaves these sections at their defaults,
	        // though the new Statistics is already installed.
	        if (rs.next())
	        {
	            populateModificationRecords(rs, modifications);
	            populateCommonGeneralRecords(rs, generalInfo);
	            populateCommonStatsRecords(rs,statistics);
	            populateDimensionCountProperty(rs, dimensions);

	        }
	    }
	 private void populateStatsProperties(ASODatabaseProperties dbProps) throws Exception
     {
	        populateAggStorageStats(dbProps);
	        // Shares one try with the call above, so an exception there means this query is never
	        // sent.
	        populateStorageRunTimeStats(dbProps);	       
	        

     }
	 private void populateStorageRunTimeStats(ASODatabaseProperties dbProps)throws Exception
	 {		  
		 ASODatabaseProperties.Statistics statsProps = (ASODatabaseProperties.Statistics)dbProps.getStatistics();
			// Targets the application rather than the database; both columns are stored as text,
			// and a repeated key overwrites the earlier value.
			IEssMaxlResultSet rs = getMAXLResultSet(maxlSession, QUERY_APPLICATION 
					+ database.getApplicationName()
					+ "'" + LIST_ASO_STORAGE_INFO);
		  while (rs.next()) {
			  statsProps.addAggStorageRunTimeStatsEntry(rs.getString(1), rs.getString(2));
			 }	
	 }
}
