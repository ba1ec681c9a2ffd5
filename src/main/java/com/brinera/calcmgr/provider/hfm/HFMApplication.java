/*
 * Concrete HFM application that keeps its settings in the key-value store inherited through get
 * and put, and forwards server work to an HFMProvider or a MetadataProvider. Every constructor
 * passes 34 as the EPMA argument. Boolean settings are stored as Boolean objects, with defaults
 * applied on read. The user-defined function list is cached under LIST_KEY until refresh clears
 * it. Methods that cast getProvider() to HFMProvider require the provider to be of that type.
 */
package com.brinera.calcmgr.provider.hfm;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.functions.FunctionStore;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.metadata.IMember;
import com.brinera.calcmgr.metadata.Product;

/**
 * Default functionalities classes for HFM Application
 *  
 * 
 */
public class HFMApplication extends DefaultHFMApplication {

    static final long serialVersionUID = -4915311999299429435L;

    private static final String EPMA_TYPE = "epma";

    public HFMApplication() {
        // The no-argument form leaves the product null.
        super(null, 34);
    }

    public HFMApplication(Product product) {
        super(product, 34);
    }

    public HFMApplication(Product product, IApplication app) {
        super(product, app, 34);
    }

    @Override
    public boolean isClassic() {
        // An application counts as classic unless its type equals "epma" ignoring case. For
        // example, "EPMA" gives false, while "Classic" or a null type gives true.
        return !EPMA_TYPE.equalsIgnoreCase(getApplicationType());
    }

    @Override
    public FunctionStore getUserDefinedList() throws Exception {
        // Returns the cached list when present. Otherwise it fetches the list from the deployed
        // URL with the provider's token.
        FunctionStore fs = (FunctionStore) get(LIST_KEY);
        if (fs != null) {
            return fs;
        }
        MetadataProvider prov = new MetadataProvider(getDeployedUrl(),
                getProvider().getToken());
        fs = prov.getUserDefinedLists(this);
        // A null result is not cached, so each call retries the server until a list comes back.
        if (fs != null) {
            put(LIST_KEY, fs);
        }
        return fs;
    }

    @Override
    public void setUserDefinedList(FunctionStore store) {
        // Storing null here clears the cache, so the next getUserDefinedList call fetches again.
        put(LIST_KEY, store);
    }

    @Override
    public String extractEPMIRegions(String stream) throws Exception {
        HFMProvider provider = (HFMProvider) getProvider();
        return provider.extractEPMIRegions(this, stream);
    }

    @Override
    public String loadEPMIRegions(String stream) throws Exception {
        HFMProvider provider = (HFMProvider) getProvider();
        return provider.loadEPMIRegions(this, stream);
    }

    @Override
    public String launchHFMTask(String taskType, String xml) throws Exception {
        HFMProvider provider = (HFMProvider) getProvider();
        return provider.launchHFMTask(this, taskType, xml);
    }

    @Override
    public String getClusterName() {
        String cluster = (String) get(CLUSTERNAME_KEY);
        // A value that Util.isEmpty rejects is replaced by an empty string before being returned.
        if (!Util.isEmpty(cluster)) {
            return cluster;
        } else
            return "";
    }

    @Override
    public void setClusterName(String clusterName) {
        super.put(CLUSTERNAME_KEY, clusterName);
    }

    @Override
    public boolean isOBPEnabled() {
        Object o = get(OBP_KEY);
        // When no value is stored, getDimensions is called and the key is read again, so a value
        // stored during that load is picked up. A failure there is only logged and leads to false.
        if (o == null) {
            try {
                getDimensions();
            } catch (Throwable t) {
                GenericLogger.logStackTrace(t);
            }
        }
        o = get(OBP_KEY);
        // Accepts either a Boolean or a string. For example, Boolean.TRUE and "TRUE" give true,
        // while "yes" or a missing value gives false.
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        } else if (o instanceof String) {
            if ("true".equalsIgnoreCase(o.toString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setOBPEnabled(boolean OBPEnabled) {
        super.put(OBP_KEY, OBPEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public void refresh() throws Exception {
        // The cached function list is dropped before the superclass refresh, so the next
        // getUserDefinedList call reloads it from the server.
        put(LIST_KEY, null); // clear FS for refresh
        super.refresh();
    }

    @Override
    public boolean getEnableLogging() {
        return getBoolean(LOGGING_KEY, false);
    }

    @Override
    public void setEnableLogging(boolean enableLogging) {
        super.put(LOGGING_KEY, enableLogging ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public boolean getEnableTimer() {
        return getBoolean(TIMER_KEY, false);
    }

    @Override
    public void setEnableTimer(boolean enableTimer) {
        super.put(TIMER_KEY, enableTimer ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public int getBlockConversionOption() {
        // Defaults to 2 when no option has been stored.
        return getInteger(BLOCK_CONVERSION_OPTION_KEY, 2);
    }

    @Override
    public void setBlockConversionOption(int blockConvOption) {
        super.put(BLOCK_CONVERSION_OPTION_KEY, new Integer(blockConvOption));
    }

    /**
     * Returns an object of the given type. If <code>IHFMApplication</code> is
     * passed return the HFMApplication object.
     * 
     * @see IApplication#getInterface(Class)
     */
    public <T> T getInterface(Class<T> type) throws IllegalArgumentException {
        // Only IHFMApplication is served, by casting this object. Any other class throws
        // IllegalArgumentException.
        if (IHFMApplication.class.equals(type)) {
            return type.cast(this);
        }
        throw new IllegalArgumentException();
    }

    static public String getAbbrevation(String dimName, String conSolID) {
        // The consolidation ID is lower-cased and looked up in dimensionSymbolMap. An unmapped ID
        // falls back to Util.dQuoteString of the dimension name followed by "#", and a null ID
        // yields an empty string. For example, an unmapped ID with dimName Entity gives
        // Util.dQuoteString("Entity") plus "#".
        String abr = null;
        if (conSolID != null) {
            abr = dimensionSymbolMap.get(conSolID.toLowerCase());
            if (abr == null) {
                abr = Util.dQuoteString(dimName) + "#";
            }
            return abr;
        } else {
            return "";
        }
    }

    @Override
    public IMember[] findMembers(IDimension dim, String criteria,
            String searchText) {
        HFMProvider provider = (HFMProvider) getProvider();
        // The dimension ID is turned into a string by concatenation, and dim must be non-null.
        IMember[] mems = provider.findMembers(this, "" + dim.getDimensionID(),
                criteria, searchText);
        return mems;
    }

    @Override
    public String[][] enumProperties(IDimension dim) {
        String[][] props = (String[][]) null;
        // Any failure is logged and null is returned, so callers must be ready for a null table.
        try {
            HFMProvider provider = (HFMProvider) getProvider();
            props = provider.enumProperties(this, "" + dim.getDimensionID());
        } catch (Throwable t) {
            GenericLogger.logStackTrace(t);
        }
        return props;
    }
}
