/*
 * Holds the properties read for an aggregate storage database: a Compressions list of
 * per-dimension compression rows, and a Statistics subclass whose two ordered string maps collect
 * storage stats. The manager fills these objects from MaxL result rows, and the Compression
 * getters then turn blank values into display text.
 */
package com.brinera.calcmgr.provider.essbase;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds ASO database properties info
 * 
 *
 */
public final class ASODatabaseProperties extends DatabaseProperties
{
    /**
     * Basic Constructor
     */
    public ASODatabaseProperties()
	{
		// Sets type code 1 on the base class; the BSO variant sets 0.
		setApplicationType(1);
	}
    
    /**
     * Returns compressions object
     *
     * @return compressions
     */
    public Compressions getCompressions() 
    {
    	// Returns the one Compressions instance created with this object, so rows added through it
    	// are seen by every later reader.
    	return compressions;    	
    }

    /** Compressions information */
    private Compressions compressions = new Compressions();
    
    /**
     * Shown by Compression.getDimension for a blank dimension name; the angle brackets are stored
     * already entity-encoded, matching the escaped form returned for real names.
     */
    private final static String NO_COMPRESSION_DIM = "&lt;No Compression Dimension&gt;"; //$NON-NLS-1$

    /**
     * No property values are available for ASO databases.
     */
	@Override
	public String getPropertyValue(String propName) {
		// Returns "" for any name, even null, because no lookup is done.
		return "";
	}

/**
 * Holds ASO Compression dimension ,dimenstion properties
 * 
 *
 */
    public static final class Compressions
    {
       
        public long getCompressionCount()
        {
        	return compressions.size();
        }

        public void addCompression(Compression compression)
        {
            compressions.add(compression);
        }

        /**
         * Returns the backing list itself, so a caller that changes it changes this object's
         * contents.
         */
        public List<Compression> getCompressions()
        {
            return compressions;
        }

        public void setCurrentCompressionDim(String currentCompressionDim)
        {
            this.currentCompressionDim = currentCompressionDim;
        }

        /**
         * Null until setCurrentCompressionDim is called.
         */
        public String getCurrentCompressionDim()
        {
            return currentCompressionDim;
        }

        // /////////////////////////////////////////////////////////////////////
        // INSTANCE VARIABLES
        // /////////////////////////////////////////////////////////////////////			
        private String currentCompressionDim = null;

        // List of Compression object.
        private List<Compression> compressions = new ArrayList<Compression>();
    }

    /**
     * Holds compression info of an ASO dimension
     *
     */
    public static final class Compression
    {
    	
        public String getDimension()
        {
        	// A blank name, as judged by Util.isBlank, becomes the placeholder constant; any other
        	// name is passed through XmlUtil.escapeHtml before being returned.
        	return Util.isBlank(dimension)?NO_COMPRESSION_DIM:XmlUtil.escapeHtml(dimension);
        }

        public String getIsCompression()
        {
        	// A blank value gives ""; any other value is upper-cased, so "true" returns "TRUE".
        	return Util.isBlank(isCompression)?"":isCompression.toUpperCase();
        }

        public String getLevel0Members()
        {
            // This getter and the three below turn a blank value into "" and otherwise return the
            // raw text unchanged, with no numeric parsing.
            return Util.isBlank(level0Members)?"":level0Members;
        }

        public String getAvgBundleFill()
        {
            return Util.isBlank(avgBundleFill)?"":avgBundleFill;
        }
        
        public String getAvgValueLength()
        {
        	return Util.isBlank(avgValueLength)?"":avgValueLength;
        }
        
        public String getLevel0Mb()
        {
        	return Util.isBlank(level0Mb)?"":level0Mb;
        }

        public Compression(String dimension, String isCompression, String level0Members, String avgBundleFill,
                String avgValueLength,String level0mb)
        {   	
            this.dimension = dimension;
            this.isCompression = isCompression;
            this.level0Members = level0Members;
            this.avgBundleFill = avgBundleFill;
            this.avgValueLength = avgValueLength;
            this.level0Mb= level0mb;
        }

        // /////////////////////////////////////////////////////////////////////
        // INSTANCE VARIABLES
        // /////////////////////////////////////////////////////////////////////
        private String dimension;

        private String isCompression;

        private String level0Members;

        private String avgBundleFill;
        
        private String avgValueLength;
        
        private String level0Mb;
    }
    
    public static final class Statistics extends CommonStatistics
	{
		// /////////////////////////////////////////////////////////////////////
		// INSTANCE VARIABLES
		// /////////////////////////////////////////////////////////////////////
		private Map<String, String> aggStorageStats = new LinkedHashMap<String, String>();
		/**
		 * Insertion-ordered maps keep entries in the order the result rows arrived; a repeated key
		 * replaces the earlier value but keeps its first position.
		 */
		private Map<String, String> aggStorageRunTimeStats = new LinkedHashMap<String, String>();

		// /////////////////////////////////////////////////////////////////////
		// INSTANCE METHODS
		// /////////////////////////////////////////////////////////////////////
		public void addAggStorageStatsEntry(String key, String value)
		{
			aggStorageStats.put(key, value);
		}

		public void addAggStorageRunTimeStatsEntry(String key, String value)
		{
			aggStorageRunTimeStats.put(key, value);
		}

		public Map<String, String> getAggStorageStats()
		{
			// Read-only view over the live map: entries added later still show up, but callers
			// cannot add or remove through it.
			return Collections.unmodifiableMap(aggStorageStats);
		}

		public Map<String, String> getAggStorageRunTimeStats()
		{
			return Collections.unmodifiableMap(aggStorageRunTimeStats);
		}
	}
}
