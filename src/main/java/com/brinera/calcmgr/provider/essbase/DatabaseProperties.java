package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Encapsulates all of the data associated with properties of an Essbase database
 * 
 */
public abstract class DatabaseProperties
{
	/** Application Type */
	private int applicationType = 0;
	
	/** FE Type */
	private boolean frontEndType = false;

	/** General Information on the Database */
	private CommonGeneralInfo generalInfo	= new CommonGeneralInfo();

	/** Modifications to the Database */
	private Modifications modifications		= new Modifications();

	/** Dimensions in the Database */
	private Dimensions dimensions			= new Dimensions();

	/** Statistics for the Database */
	private CommonStatistics statistics		= new CommonStatistics();

	/** Essbase Priviliges Constants */
	protected static final short	PRIV_NONE			= 0; 
	/**
	 * Only isolation values 1 and 2 are defined here.
	 */
	protected static final short ACCESS_NONE = 0;
  public static final short ISOLATION_COMMITTED = 1;
  public static final short ISOLATION_UNCOMMITTED = 2;
	
	/**
	 * Default Constructor.
	 */
	public DatabaseProperties()
	{
		// Every sub-object starts non-null; the setters can replace them, including with null.
		super();
	}

	/**
	 * Returns the application type.
	 * 
	 * @return The Application Type
	 */
	public int getApplicationType()
	{
		return this.applicationType;
	}

	/**
	 * Sets the application type.
	 * 
	 * @param appType The Application Type
	 */
	public void setApplicationType(int appType)
	{
		this.applicationType = appType;
	}

	/**
	 * Sets a frontEnd Type.
	 * 
	 * @param frontEndType
	 */
	public void setFrontEndType(boolean frontEndType)
	{
		// Kept separately from the flag of the same name in CommonGeneralInfo; neither updates the
		// other.
		this.frontEndType = frontEndType;
	}

	/**
	 * Gets a frontEnd Type.
	 * 
	 * @return frontEndType
	 */
	public boolean isFrontEndType()
	{
		return this.frontEndType;
	}

  
	/**
	 * General Information on the Database.
	 * 
	 * @return General Information on the Database.
	 */
	public CommonGeneralInfo getGeneralInfo()
	{
		return this.generalInfo;
	}

	/**
	 * Set General Information on the Database.
	 * 
	 * @param info The General Information on the database.
	 */
	public void setGeneralInfo(CommonGeneralInfo info)
	{
		// Stored as given, so a null here makes getGeneralInfo() return null.
		this.generalInfo = info;
	}

	/**
	 * Modifications to the Database.
	 * 
	 * @return Modifications to the Database.
	 */
	public Modifications getModifications()
	{
		return this.modifications;
	}

	/**
	 * Dimensions in the database.
	 * 
	 * @return Dimension in the database.
	 */
	public Dimensions getDimensions()
	{
		return this.dimensions;
	}

	/**
	 * Statistics for the database.
	 * 
	 * @return Statistics for the database.
	 */
	public CommonStatistics getStatistics()
	{
		return this.statistics;
	}
	
	public void setStatistics(CommonStatistics statistics)
	{
		this.statistics = statistics;
	}
	
  /**
   * Each subclass decides how a named property is looked up and what an unknown name returns.
   */
  public abstract String getPropertyValue(String property);

	/**
	 *******************************************************
	 * Class that represent a database's settings.
	 *******************************************************
	 */
	public static class CommonGeneralInfo
	{
		/** description */
		private String	description = new String();

		/** type id */
		private long	dbType = 0;

 		/** type Description*/ 
		private String	dbTypeDesc = "";
		
		/** State of the database */
		private String	databaseState = "Stopped";

		/** Front End Type */
		private boolean	frontEndType = false;

		/** access level */
		private short	accessLevel = 0;

		/** retrieval buffer size */
		private long	retrievalBuffer = 2L;
		
		/** retrieval sort buffer size */
		private long	retrievalSortBuffer = 10L;
	
		/** access level Description */
		private String accessLevelDesc;
		
		/** retrieve buffer size */
		protected static final String	RETRIEVE_BUFFER_SIZE = "retrieve_buffer_size";
		
		/** retrieve sort buffer size */
		protected static final String	RETRIEVE_SORT_BUFFER_SIZE = "retrieve_sort_buffer_size";

		/**
		 * Sets the database's description.
		 * 
		 * @param description The description of the database.
		 */
		public void setDescription(String description)
		{
			this.description = description;
		}

		/**
		 * Returns the description of the database.
		 * 
		 * @return The description of the database.
		 */
		public String getDescription()
		{
			// Starts as an empty string, not null.
			return description;
		}

		/**
		 * Sets the database's type.
		 * 
		 * @param type new type id.
		 */
		public void setType(int type)
		{
			// Writes the same field as setDbType, so getType() and getDbType() always agree.
			this.dbType = type;
		}

		/**
		 * Gets the database's type id.
		 * 
		 * @return The type id of the database's.
		 */
		public long getType()
		{
			return dbType;
		}
		
		/**
		 * Gets the database's type Description.
		 * 
		 * @return The type Description of the database's.
		 */
		public String getDbTypeDesc() {
			return dbTypeDesc;
		}

		/**
		 * Sets the database's type Description.
		 * 
		 * @param dbTypeDesc The type Description of the database's.
		 */
		public void setDbTypeDesc(String dbTypeDesc) {
			this.dbTypeDesc = dbTypeDesc;
		}
		
		/**
		 * Returns the current state of this database.
		 * 
		 * @return The current state of this database.
		 */
		public String getDatabaseState() {
			// Reads "Stopped" until a state is set.
			return databaseState;
		}
		
		/**
		 * Sets the current state of this database.
		 * 
		 * @param dbState The current state of this database.
		 */
		public void setDatabaseState(String dbState) {
			this.databaseState = dbState;
		}		

		/**
		 * Returns the database's type id.
		 * 
		 * @return The type id of the database
		 */
		public long getDbType(){
			return dbType;
		}

		public void setDbType(long type)
		{
			this.dbType = type;
		}

		/**
		 * Sets the frontEndType
		 * 
		 * @param frontEndType new frontEndType.
		 */
		public void setFrontEndType(boolean frontEndType)
		{
			this.frontEndType = frontEndType;
		}

		/**
		 * Gets the database's frontEndType.
		 * 
		 * @return The frontEndType of the database's.
		 */
		public boolean isFrontEndType()
		{
			return frontEndType;
		}

		/**
		 * Sets the database's access level.
		 * 
		 * @param level The level to set.
		 */
		public void setAccessLevel(short level)
		{
			this.accessLevel = level;
		}


		/**
		 * Returns the database's access level.
		 * 
		 * @return The database's access level.
		 */
		public short getAccessLevel()
		{
			return this.accessLevel;
		}

		/**
		 * Sets the Retrieval Buffer's size.
		 * 
		 * @param size The buffer size.
		 */
		public void setRetrievalBuffer(long size)
		{
			// Defaults to 2.
			this.retrievalBuffer = size;
		}

		/**
		 * @return The Retrieval Buffer's size
		 */
		public long getRetrievalBuffer()
		{
			return this.retrievalBuffer;
		}
		
		/**
		 * Sets the Retrieval Sort Buffer's size.
		 * 
		 * @param size The buffer size.
		 */
		public void setRetrievalSortBuffer(long size)
		{
			// Defaults to 10.
			this.retrievalSortBuffer = size;
		}

		/**
		 * @return The Retrieval Sort Buffer's size
		 */
		public long getRetrievalSortBuffer()
		{
			return this.retrievalSortBuffer;
		}
    
    /**
     * Unlike the other descriptions, this starts as null.
     */
    public String getAccessLevelDesc() {
      return accessLevelDesc;
    }

    public void setAccessLevelDesc(String accessLevelDesc) {
      this.accessLevelDesc = accessLevelDesc;
    }


	} // End of class DatabaseProperties.CommonGeneralInfo.

	/**
	 *******************************************************
	 * Class that holds a database's modifications.
	 *******************************************************
	 */
	public static final class Modifications
	{
		private List<Modification> modifications = new ArrayList<Modification>();

		/**
		 * Starts with three empty entries, which getModifications() returns as well. Entries added
		 * later come after them.
		 */
		public Modifications()
		{
			super();
			modifications.add(new Modification());
			modifications.add(new Modification());
			modifications.add(new Modification());
		}

		public void addModification(Modification modification)
		{
			modifications.add(modification);
		}

		public List<Modification> getModifications()
		{
			// Returns the live list, so callers' changes affect this object.
			return this.modifications;
		}

		/**
		 * Keeps only entries with a non-blank user, so the three initial entries are dropped until
		 * their user is set.
		 */
		public List<Modification> getValidModifications()
		{
			List<Modification> validModifications = new ArrayList<Modification>();
			for (Modification aModification : this.modifications)
			{
				if (aModification.isValid())
					validModifications.add(aModification);
			}
			return validModifications;
		}
	} // End of class DatabaseProperties.Modifications.

	/**
	 *******************************************************
	 * Class that represent a database's modification settings.
	 *******************************************************
	 */
	public static final class Modification
	{
		private String	operation	= null;
		private String	user		= null;
		private String	startTime	= null;
		private String	endTime		= null;
		private String	note		= null;

		public Modification()
		{
			super();
		}

		// Accessors
		public String getOperation()
		{
			return operation;
		}

		public String getUser()
		{
			return user;
		}

		public String getStartTime()
		{
			return startTime;
		}

		public String getEndTime()
		{
			return endTime;
		}

		public String getNote()
		{
			return note;
		}

		public void setOperation(String operation)
		{
			this.operation = operation;
		}

		public void setUser(String user)
		{
			this.user = user;
		}

		public void setStartTime(String startTime)
		{
			this.startTime = startTime;
		}

		public void setEndTime(String endTime)
		{
			this.endTime = endTime;
		}

		public void setNote(String note)
		{
			this.note = note;
		}

		public boolean isValid()
		{
			// Only the user decides validity; operation, times and note may still be null.
			return !Util.isBlank(user);
		}

		// End of accessors
	} // End of class DatabaseProperties.Modification.

	/**
	 *******************************************************
	 * Class that encapsulates a database's dimensions.
	 *******************************************************
	 */
	public static final class Dimensions
	{
		/**
		 * Set independently and not derived from the dimension list, so the two may differ. The
		 * list is null until set.
		 */
		private long					dimCount;
		private ArrayList<Dimension>	dimensions;

		public void setDimCount(long dimCount)
		{
			this.dimCount = dimCount;
		}
		public long getDimCount()
		{
			return this.dimCount;
		}
		public void setDimensions(ArrayList<Dimension> dimensions)
		{
			// Stores the given list itself, so later changes to it show here.
			this.dimensions = dimensions;
		}
		public ArrayList<Dimension> getDimensions()
		{
			return this.dimensions;
		}
		/**
		 * The new dimension is not added to the list.
		 */
		public Dimension createDimension()
		{
			return new Dimension();
		}
	} // End of class DatabaseProperties.Dimensions.
	
	/**
	 *******************************************************
	 * Class that encapsulates a dimension's setttings.
	 *******************************************************
	 */
	public static final class Dimension
	{
		private String	name;
		private int		type;
		private String	typeDesc; 
		private long	memberCount;
		private long	storedMemberCount;
		/**
		 * -1 means no level count has been set. Neither constructor changes it.
		 */
		private long levelCount = -1;		
		
		/**
		 * Default Constructor.
		 */
		public Dimension() {
			super();}
		
		/**
		 * Constructor.
		 * 
		 * @param n Set the "Name" of this Dimension.
		 * @param t Set the "Type" of this Dimension.
		 * @param desc Set the "Type Description" of this Dimension.
		 * @param mems Set the "Member Count" of this Dimension.
		 * @param smem Set the "Stored Member Count" of this Dimension.
		 */
		public Dimension(final String n, final int t, final String desc, final long mems, final long smem)
		{
			name 			= n;
			type			= t;
			typeDesc		= desc;
			memberCount		= mems;
			storedMemberCount = smem;
		}
		/**
		 * Return String value of dimension's type Description
		 *
		 * @return The type Description as a string
		 */
		public String getTypeDesc()
		{
			return typeDesc;
		}

		/**
		 * Set the Dimension's Type Description.
		 * 
		 * @param typeDesc The Dimension's new Type Description.
		 */
		public void setTypeDesc(String typeDesc)
		{
			this.typeDesc = typeDesc;
		}

		/**
		 * Set Dimension's name.
		 * 
		 * @param name The Dimension's new name
		 */
		public void setName(String name)
		{
			this.name = name;
		}

		/**
		 * Get Dimension's name.
		 * 
		 * @return The Dimension's name
		 */
		public String getName()
		{
			return name;
		}

		/**
		 * Set Dimension's type.
		 * 
		 * @param type The Dimension's new type.
		 */
		public void setType(int type)
		{
			this.type = type;
		}

		/**
		 * Get Dimension's type.
		 * 
		 * @return The Dimension's type id.
		 */
		public int getType()
		{
			return type;
		}

		/**
		 * Set the Dimension's member count.
		 * 
		 * @param mems Set Dimension's member count.
		 */
		public void setMemberCount(long mems)
		{
			memberCount = mems;
		}

		/**
		 * Get the Dimension's member count.
		 * 
		 * @return The Dimension's member count.
		 */
		public long getMemberCount()
		{
			return memberCount;
		}

		/**
		 * Set the Dimension's stored member count.
		 * 
		 * @param smems Set the Dimension's stored member count.
		 */
		public void setStoredMemberCount(long smems)
		{
			storedMemberCount = smems;
		}

		/**
		 * Get the Dimension's stored member count.
		 * 
		 * @return The Dimension's stored member count.
		 */
		public long getStoredMemberCount()
		{
			return storedMemberCount;
		}
		public void setLevelCount(final long levelCount) {
			this.levelCount = levelCount;
		}
		public long getLevelCount() {
			return levelCount;
		}

	} // End of class DatabaseProperties.Dimension.

	/**
	 *******************************************************
	 * Class that holds a database's statistics.
	 *******************************************************
	 */
	public static class CommonStatistics
	{
		/**
		 * Starts at -1, while connectionCount and dbStartTime start at 0 and statResetTime at
		 * null.
		 */
		private int	 elapsedCubeTime	= -1;

		private long connectionCount;
		
		private Date statResetTime;
		
		private int dbStartTime;
		
		/**
		 * Default Constructor.
		 */
		public CommonStatistics() {
			super();
		}	
		
		/**
		 * Returns the Elapsed time the cube has been running.
		 * 
		 * @return The elapsed time the cube has been running.
		 */
		public int getElapsedCubeTime()
		{
			return elapsedCubeTime;
		}

		public void setElapsedCubeTime(int elapsedCubeTime) {
			this.elapsedCubeTime = elapsedCubeTime;
		}
		
		/**
		 * The number of connections to this database.
		 * 
		 * @return the number of connections to this database.
		 */
		public long getConnectionCount()
		{
			return connectionCount;
		}

		public void setConnectionCount(long connectionCount) {
			this.connectionCount = connectionCount;
		}

		/**
		 * The time of the last reset of the database statistics.
		 * 
		 * @return the time of the last reset of the database statistics.
		 */
		public Date getStatResetTime() {
			return statResetTime;
		}

		public void setStatResetTime(Date statResetTime) {
			this.statResetTime = statResetTime;
		}

		/**
		 * Return the start time of the database.
		 * 
		 * @return The time the database started.
		 */
		public int getDbStartTime() {
			return dbStartTime;
		}

		public void setDbStartTime(int dbStartTime) {
			this.dbStartTime = dbStartTime;
		}
	
		

	} // End of class DatabaseProperties.CommonStatistics.
	

} // End of class DatabaseProperties.
