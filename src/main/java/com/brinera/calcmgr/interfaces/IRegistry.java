/*
 * Declares the environment settings a caller can query: server and service URLs, Essbase server
 * and cluster URL lists, database configuration, clustering and cluster sync, environment flags,
 * and UI mode selection.
 */
package com.brinera.calcmgr.interfaces;

import java.util.Properties;

public interface IRegistry {

    public String getCalcManagerUrl();

    public String getWorkspaceUrl();

    public String getDimensionServerUrl();

    public String getEPMAServerUrl();

    public String getPlanningServerUrl();

    public String getHFMServerUrl();

    public String getEssbaseAPSUrl();

    public String[] getEssbaseURLs();

    public String[] getEssbaseClusterURLs();

    public boolean getDBConfig(Properties properties);

    public boolean isCalcClustered();

    public String getHFMScriptUrl();

    public boolean isFusionEnviornment();

    public void setFusionEnviornment(boolean fusionEnviornment);

    public String getSOA_WSDL_Location();

    public String getSP_WSDL_Location();

    public Properties getProperties();

    public void updateCalcVersion(String value);

    public boolean isCloudEnviornment();

    public String getTrustedServiceKey();

    public boolean isBindowsMode();

    /**
     * setBindowsMode and setADFMode take no argument, so each selects its mode outright.
     */
    public void setBindowsMode();

    public void setADFMode();

    public boolean needsClusterSync();
}
