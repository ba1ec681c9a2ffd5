package com.brinera.calcmgr.provider.essbase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds Caches & transactions related BSO database properties info
 * 
 *
 */
public final class BSODatabaseProperties extends DatabaseProperties
{
    /**
     * Basic Constructor
     */
    public BSODatabaseProperties()
	{
		// BSO databases are tagged with application type 0. ASODatabaseProperties uses 1.
		setApplicationType(0);
	}

    /**
     * Returns caches object
     * 
     * @return caches
     */
    public Caches getCaches()
    {
        // These getters return the nested objects created with this instance. None is ever
        // replaced, so callers fill them in place.
        return caches;
    }

    /**
     * Returns transactions object
     * 
     * @return transactions
     */
    public Transactions getTransactions()
    {
        return transactions;
    }

    /**
     * @return the storgae
     */
    public Storage getStorgae()
    {
        return storgae;
    }

    /**
     * @return the currency
     */
    public Currency getCurrency()
    {
        return currency;
    }

    /** Caches information */
    private Caches caches = new Caches();

    /** Transactions configuration */
    private Transactions transactions = new Transactions();

    /** Storage configuration */
    private Storage storgae = new Storage();

    /** Currency configuration */
    private Currency currency = new Currency();

    /**
     * Holds bso application related general info.
     * 
     *
     */
    public static final class GeneralInfo extends CommonGeneralInfo
    {
        /**
         * Sets whether to load auto or from Batch load
         * 
         * @param load
         * 
         */
        public void setAutoLoad(boolean load)
        {
            autoLoad = load;
        }

        /**
         * Returns whether Auto or Batch load
         * 
         * @return true or false
         */
        public boolean getAutoLoad()
        {
            return autoLoad;
        }

        /**
         * Sets whether to load Loadable or not
         * 
         * @param load
         */
        public void setLoadable(boolean load)
        {
            loadable = load;
        }

        /**
         * Returns whether Loadable or not
         * 
         * @return true or false
         */
        public boolean getLoadable()
        {
            return loadable;
        }

        /**
         * Sets to aggregate missing values while aggregation
         * 
         * @param agg
         * 
         */
        public void setCalcNoAggMissing(boolean agg)
        {
            calcNoAggMissing = agg;
        }

        /**
         * Returns whether aggregate missing values while aggregation
         * 
         * @return true or false
         */
        public boolean getCalcNoAggMissing()
        {
            return calcNoAggMissing;
        }

        // /////////////////////////////////////////////////////////////////////
        // INSTANCE METHODS
        // /////////////////////////////////////////////////////////////////////
        /**
         * Sets whether to create new database block even though new value of a
         * data block at cube level is #Missing
         * 
         * @param crBlk
         */
        public void setCalcCreateBlock(boolean crBlk)
        {
            calcCreateBlock = crBlk;
        }

        /**
         * Returns whether Create block or not
         * 
         * @return true or false
         */
        public boolean getCalcCreateBlock()
        {
            return calcCreateBlock;
        }

        /**
         * Sets calculate Average after missing
         * 
         * @param noAvgMissing
         */
        public void setCalcNoAvgMissing(boolean noAvgMissing)
        {
            calcNoAvgMissing = noAvgMissing;
        }

        /**
         * Gets calculate Average after missing
         * 
         * @return true or false
         */
        public boolean getCalcNoAvgMissing()
        {
            return calcNoAvgMissing;
        }

        /**
         * @param twoPass
         *            the calcTwoPass to set
         */
        public void setCalcTwoPass(boolean twoPass)
        {
            this.calcTwoPass = twoPass;
        }

        /**
         * @return the calcTwoPass
         */
        public boolean getCalcTwoPass()
        {
            return calcTwoPass;
        }

        // /////////////////////////////////////////////////////////////////////
        // INSTANCE VARIABLES
        // /////////////////////////////////////////////////////////////////////	
        private boolean autoLoad = true;

        /**
         * Defaults hold until a setter runs: autoLoad, this flag and calcNoAggMissing start true,
         * and the three remaining calc flags start false.
         */
        private boolean loadable = true;

        private boolean calcNoAggMissing = true;
        
        private boolean calcNoAvgMissing = false;

        private boolean calcCreateBlock = false;
        
        private boolean calcTwoPass = false;
        
        
        
    }

    /**
     * Populates property value from cached object.
     */
    @Override
    public String getPropertyValue(String propName)
    {
    	// Starts empty, so any unmatched name, including one that differs only in letter case,
    	// returns an empty string.
    	String propValue = "";
        // propName must not be null, since equals is called on it. Only four names are recognised:
        // the two cache constants and the two retrieve buffer names. Cache values come from the
        // setting fields, not the current ones. They read 0 before their setter is called, and a
        // setting of 0 reads back as 1.
        if (propName.equals(Caches.INDEX_CACHE_SIZE))
            propValue = String.valueOf(caches.getIndexCacheSetting());

        else if (propName.equals(Caches.DATA_CACHE_SIZE))
            propValue = String.valueOf(caches.getDataCacheSetting());

        else if (propName.equals("retrieve_buffer_size"))
            propValue = String.valueOf(getGeneralInfo().getRetrievalBuffer());

        else if (propName.equals("retrieve_sort_buffer_size"))
            propValue = String.valueOf(getGeneralInfo().getRetrievalSortBuffer());
        
        // Numbers come back as decimal text, e.g. a data cache setting of 3072 gives "3072".
        return propValue;
    }

    /**
     * Holds BSO db stats info
     * 
     *
     */
    public static final class Statistics extends CommonStatistics
    {

        /**
         * Returns number of total blocks used.
         * 
         * @return number of total blocks used
         */
        public double getTotalBlocks()
        {
            // Block counts are doubles, so counts past the int range are held without overflow.
            // Above 2^53, however, not every whole number is exact.
            return totalBlocks;
        }

        /**
         * Sets number of total blocks used.
         * 
         * @param totalBlocks
         * 
         */
        public void setTotalBlocks(double totalBlocks)
        {
            this.totalBlocks = totalBlocks;
        }

        /**
         * Returns actual Block size
         * 
         * @return actualBlockSize
         */
        public int getActualBlockSize()
        {
            // Returns the stored value times 8, e.g. a stored 100 gives 800. The int product wraps
            // once the stored value exceeds 268435455, and passing this result back into the
            // setter multiplies it by 8 again.
            return actualBlockSize * 8;
        }

        /**
         * Sets actual Block size
         * 
         * @param actualBlockSize
         * 
         */
        public void setActualBlockSize(int actualBlockSize)
        {
            // Stored unscaled. The factor of 8 is applied only on read.
            this.actualBlockSize = actualBlockSize;
        }

        /**
         * Returns potentialBlocks
         * 
         * @return potentialBlocks
         */
        public double getPotentialBlocks()
        {
            return potentialBlocks;
        }

        /**
         * Sets potentialBlocks
         * 
         * @param potentialBlocks
         * 
         */
        public void setPotentialBlocks(double potentialBlocks)
        {
            this.potentialBlocks = potentialBlocks;
        }

        /**
         * Returns nonMissingLeafBlocks
         * 
         * @return nonMissingLeafBlocks
         */
        public double getNonMissingLeafBlocks()
        {
            return nonMissingLeafBlocks;
        }

        /**
         * Sets nonMissingLeafBlocks
         * 
         * @param nonMissingLeafBlocks
         * 
         */
        public void setNonMissingLeafBlocks(double nonMissingLeafBlocks)
        {
            this.nonMissingLeafBlocks = nonMissingLeafBlocks;
        }

        /**
         * Returns nonMissingNonLeafBlocks
         * 
         * @return nonMissingNonLeafBlocks
         */
        public double getNonMissingNonLeafBlocks()
        {
            return nonMissingNonLeafBlocks;
        }

        /**
         * Sets nonMissingNonLeafBlocks
         * 
         * @param nonMissingNonLeafBlocks
         * 
         */
        public void setNonMissingNonLeafBlocks(double nonMissingNonLeafBlocks)
        {
            this.nonMissingNonLeafBlocks = nonMissingNonLeafBlocks;
        }

        /**
         * Returns blockDensity
         * 
         * @return blockDensity
         */
        public double getBlockDensity()
        {
            return blockDensity;
        }

        /**
         * Sets blockDensity
         * 
         * @param blockDensity
         * 
         */
        public void setBlockDensity(double blockDensity)
        {
            this.blockDensity = blockDensity;
        }

        /**
         * Returns sparseDensity
         * 
         * @return sparseDensity
         */
        public double getSparseDensity()
        {
            return sparseDensity;
        }

        /**
         * Sets sparseDensity
         * 
         * @param sparseDensity
         * 
         */
        public void setSparseDensity(double sparseDensity)
        {
            this.sparseDensity = sparseDensity;
        }

        /**
         * Returns compressionRatio
         * 
         * @return compressionRatio
         */
        public double getCompressionRatio()
        {
            return compressionRatio;
        }

        /**
         * Sets compressionRatio
         * 
         * @param compressionRatio
         * 
         */
        public void setCompressionRatio(double compressionRatio)
        {
            this.compressionRatio = compressionRatio;
        }

        /**
         * Returns clusterRatio
         * 
         * @return clusterRatio
         */
        public double getClusterRatio()
        {
            return clusterRatio;
        }

        /**
         * Sets clusterRatio
         * 
         * @param clusterRatio
         * 
         */
        public void setClusterRatio(double clusterRatio)
        {
            this.clusterRatio = clusterRatio;
        }

        // /////////////////////////////////////////////////////////////////////
        // INSTANCE VARIABLES
        // /////////////////////////////////////////////////////////////////////	
        private double totalBlocks = 0d;

        /**
         * All statistics start at 0 until set. actualBlockSize is the only int and is the only one
         * scaled on read.
         */
        private int actualBlockSize = 0;

        private double potentialBlocks = 0d;

        private double nonMissingLeafBlocks = 0d;

        private double nonMissingNonLeafBlocks = 0d;

        private double blockDensity = 0d;

        private double sparseDensity = 0d;

        private double compressionRatio = 0d;

        private double clusterRatio = 0d;

    }

    /**
     * Holds database cache settings
     * 
     * 
     */
    public static final class Caches
    {
        /**
         * Sets data file cache setting
         * 
         * @param cache
         * 
         */
        public void setDataFileCacheSetting(long cache)
        {
            // A setting of 0 is stored as 1, so this getter never returns 0 once the setter has
            // run. Other values, negatives included, are kept as given.
            dataFileCacheSetting = (cache == 0) ? 1 : cache;
        }

        /**
         * Gets data file cache setting
         * 
         * @return dataFileCacheSetting
         */
        public long getDataFileCacheSetting()
        {
            return dataFileCacheSetting;
        }

        /**
         * Sets data cache setting
         * 
         * @param cache
         * 
         */
        public void setDataCacheSetting(long cache)
        {
            // Same rule as the data file cache: setDataCacheSetting(0) followed by
            // getDataCacheSetting() gives 1.
            dataCacheSetting = (cache == 0) ? 1 : cache;
        }

        /**
         * Gets data cache setting
         * 
         * @return dataCacheSetting
         * 
         */
        public long getDataCacheSetting()
        {
            return dataCacheSetting;
        }

        /**
         * Sets index cache setting
         * 
         * @param cache
         * 
         */
        public void setIndexCacheSetting(long cache)
        {
            // The 0-to-1 rule applies here too. getPropertyValue reads this field for
            // index_cache_size.
            indexCacheSetting = (cache == 0) ? 1 : cache;
        }

        /**
         * Gets index cache setting
         * 
         * @return indexCacheSetting
         * 
         */
        public long getIndexCacheSetting()
        {
            return indexCacheSetting;
        }

        /**
         * Sets index page setting
         * 
         * @param page
         * 
         */
        public void setIndexPageSetting(long page)
        {
            // The page setting follows the same 0-to-1 rule as the cache settings.
            indexPageSetting = (page == 0) ? 1 : page;
        }

        /**
         * Gets index page setting
         * 
         * @return indexPageSetting
         * 
         */
        public long getIndexPageSetting()
        {
            return indexPageSetting;
        }

        /**
         * Sets data file cache current
         * 
         * @param cache
         * 
         */
        public void setDataFileCacheCurrent(long cache)
        {
            // Current values are stored as given with no 0-to-1 substitution, so 0 stays 0.
            dataFileCacheCurrent = cache;
        }

        /**
         * Gets data file cache current
         * 
         * @return dataFileCacheCurrent
         * 
         */
        public long getDataFileCacheCurrent()
        {
            return dataFileCacheCurrent;
        }

        /**
         * Sets data cache current
         * 
         * @param cache
         * 
         */
        public void setDataCacheCurrent(long cache)
        {
            dataCacheCurrent = cache;
        }

        /**
         * Gets data cache current
         * 
         * @return dataCacheCurrent
         * 
         */
        public long getDataCacheCurrent()
        {
            return dataCacheCurrent;
        }

        /**
         * Sets index cache current
         * 
         * @param cache
         * 
         */
        public void setIndexCacheCurrent(long cache)
        {
            indexCacheCurrent = cache;
        }

        /**
         * Gets index cache current
         * 
         * @return indexCacheCurrent
         * 
         */
        public long getIndexCacheCurrent()
        {
            return indexCacheCurrent;
        }

        /**
         * Sets index page current
         * 
         * @param page
         * 
         */
        public void setIndexPageCurrent(long page)
        {
            indexPageCurrent = page;
        }

        /**
         * Gets index page current
         * 
         * @return indexPageCurrent
         * 
         */
        public long getIndexPageCurrent()
        {
            return indexPageCurrent;
        }

        /**
         * Sets cache memory locking
         * 
         * @param lock
         * 
         */
        public void setCacheMemLocking(boolean lock)
        {
            this.cacheMemLocking = lock;
        }

        /**
         * Gets cache memory locking
         * 
         * @return cacheMemLocking
         * 
         */
        public boolean getCacheMemLocking()
        {
            return cacheMemLocking;
        }

        // /////////////////////////////////////////////////////////////////////
        // INSTANCE VARIABLES
        // /////////////////////////////////////////////////////////////////////	
        private boolean cacheMemLocking = false;

        /**
         * Settings read 0 only before their setter has been called.
         */
        private long dataFileCacheSetting = 0;

        private long dataCacheSetting = 0;

        private long indexCacheSetting = 0;

        private long indexPageSetting = 0;

        private long dataFileCacheCurrent = 0;

        private long dataCacheCurrent = 0;

        private long indexCacheCurrent = 0;

        private long indexPageCurrent = 0;

        // Cache setting names
        public static final String INDEX_CACHE_SIZE = "index_cache_size";

        /**
         * These names are also the keys getPropertyValue matches exactly, case included.
         */
        public static final String DATA_CACHE_SIZE = "data_cache_size";
    }

    /**
     * Holds database transactions related details
     * 
     * 
     */
    public static final class Transactions
    {
        /**
         * @param level
         *            the isolationLevel to set
         */
        public void setIsolationLevel(short level)
        {
            // Stored as given with no range check.
            isolationLevel = level;
        }

        /**
         * @return the isolationLevel
         */
        public short getIsolationLevel()
        {
            return isolationLevel;
        }

        /**
         * @param blocks
         *            the commitBlocks to set
         */
        public void setCommitBlocks(long blocks)
        {
            commitBlocks = blocks;
        }

        /**
         * @return the commitBlocks
         */
        public long getCommitBlocks()
        {
            return commitBlocks;
        }

        /**
         * @param rows
         *            the commitRows to set
         */
        public void setCommitRows(long rows)
        {
            commitRows = rows;
        }

        /**
         * @return the commitRows
         */
        public long getCommitRows()
        {
            return commitRows;
        }

        /**
         * @param img
         *            the preImage to set
         */
        public void setPreImageAccess(boolean img)
        {
            preImage = img;
        }

        /**
         * @return the preImage
         */
        public boolean getPreImageAccess()
        {
            return preImage;
        }

        /**
         * @param time
         *            the timeOut to set
         */
        public void setTimeOut(long time)
        {
            timeOut = time;
        }

        /**
         * @return the timeOut
         */
        public long getTimeOut()
        {
            return timeOut;
        }

        /**
         * Defaults until set are isolation level 1, commit blocks 3000, commit rows 0, pre-image
         * access on and time-out 0.
         */
        private short isolationLevel = 1;

        private long commitBlocks = 3000;

        private long commitRows = 0;

        private boolean preImage = true;

        private long timeOut = 0;
    }

    /**
     * Holds database storage settings
     *
     */
    public static final class Storage
    {

        /**
         * @return the compressionType
         */
        public long getCompressionType()
        {
            return compressionType;
        }

        /**
         * @param compressionType
         *            the compressionType to set
         */
        public void setCompressionType(long compressionType)
        {
            this.compressionType = compressionType;
        }

        /**
         * @return the ioAccessMode
         */
        public long getIoAccessMode()
        {
            return ioAccessMode;
        }

        /**
         * @param ioAccessMode
         *            the ioAccessMode to set
         */
        public void setIoAccessMode(long ioAccessMode)
        {
            this.ioAccessMode = ioAccessMode;
        }

        /**
         * @return the pendingIOAcessMode
         */
        public long getPendingIOAcessMode()
        {
            return pendingIOAcessMode;
        }

        /**
         * @param pendingIOAcessMode
         *            the pendingIOAcessMode to set
         */
        public void setPendingIOAcessMode(long pendingIOAcessMode)
        {
            this.pendingIOAcessMode = pendingIOAcessMode;
        }

        /**
         * All three storage values start at 0 until set. No mapping to named modes happens in this
         * class.
         */
        private long compressionType;

        private long ioAccessMode;

        private long pendingIOAcessMode;
    }

    /**
     * Holds database currency settings
     *
     */
    public static final class Currency
    {
        /**
         * @param name
         *            the currencyDbName to set
         */
        public void setCurrencyDbName(String name)
        {
            // Stored as given, so a null replaces the empty-string default.
            currencyDbName = name;
        }

        /**
         * @return the currencyDbName
         */
        public String getCurrencyDbName()
        {
            return currencyDbName;
        }

        /**
         * @param typeMember
         *            the currencyTypeMember to set
         */
        public void setCurrencyTypeMember(String typeMember)
        {
            currencyTypeMember = typeMember;
        }

        /**
         * @return the currencyTypeMember
         */
        public String getCurrencyTypeMember()
        {
            return currencyTypeMember;
        }

        /**
         * @param convType
         *            the currencyConvType to set
         */
        public void setCurrencyConvType(long convType)
        {
            currencyConvType = convType;
        }

        /**
         * @return the currencyConvType
         */
        public long getCurrencyConvType()
        {
            return currencyConvType;
        }

        /**
         * @param convTypeDesc
         *            the currencyConvTypeDesc to set
         */
        public void setCurrencyConvTypeDesc(String convTypeDesc)
        {
            currencyConvTypeDesc = convTypeDesc;
        }

        /**
         * @return the currencyConvTypeDesc
         */
        public String getCurrencyConvTypeDesc()
        {
            return currencyConvTypeDesc;
        }

        /**
         * @param cntyDim
         *            the currencyCountryDim to set
         */
        public void setCurrencyCountryDim(String cntyDim)
        {
            currencyCountryDim = cntyDim;
        }

        /**
         * @return the currencyCountryDim
         */
        public String getCurrencyCountryDim()
        {
            return currencyCountryDim;
        }

        /**
         * @param catDim
         *            the currencyCategoryDim to set
         */
        public void setCurrencyCategoryDim(String catDim)
        {
            currencyCategoryDim = catDim;
        }

        /**
         * @return the currencyCategoryDim
         */
        public String getCurrencyCategoryDim()
        {
            return currencyCategoryDim;
        }

        /**
         * @param partDim
         *            the currencyPartitionDim to set
         */
        public void setCurrencyPartitionDim(String partDim)
        {
            currencyPartitionDim = partDim;
        }

        /**
         * @return the currencyPartitionDim
         */
        public String getCurrencyPartitionDim()
        {
            return currencyPartitionDim;
        }

        /**
         * @param timeDim
         *            the currencyTimeDim to set
         */
        public void setCurrencyTimeDim(String timeDim)
        {
            currencyTimeDim = timeDim;
        }

        /**
         * @return the currencyTimeDim
         */
        public String getCurrencyTimeDim()
        {
            return currencyTimeDim;
        }

        /**
         * 
         * @return currencyCubes
         */
        public List<String> getCurrencyCubes()
        {
            // Returns the backing list, so changes made through it and through addCurrencyCube are
            // shared.
            return currencyCubes;
        }

        /**
         * Replaces the currency cubes list.
         * 
         * @param currencyCubes
         */
        public void getCurrencyCubes(List<String> currencyCubes)
        {
            // Keeps the caller's list reference rather than copying it, so later changes by the
            // caller show here. After a null argument, addCurrencyCube throws
            // NullPointerException.
            this.currencyCubes = currencyCubes;
        }

        public void addCurrencyCube(String currencyCube)
        {
            // Duplicates are allowed and the order of addition is kept.
            currencyCubes.add(currencyCube);
        }

        private String currencyDbName = "";

        private String currencyTypeMember = "";

        /**
         * Defaults to 0 until set.
         */
        private long currencyConvType;

        /**
         * This is the only string here that defaults to null. The others start as empty strings.
         */
        private String currencyConvTypeDesc;

        private String currencyCountryDim = "";

        private String currencyTimeDim = "";

        private String currencyCategoryDim = "";

        private String currencyPartitionDim = "";

        private List<String> currencyCubes = new ArrayList<String>();
    }
}
