/*
 * Holds flags for timer, logging and comments plus an editing flag, and writes them as property
 * nodes of a "globalsettings" element. The constructor reads the first three from per-application
 * user settings, so the setters can later override what was loaded. The editing flag is never
 * loaded and stays false until setForEditing is called.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.core.CalcMgrConstants;
import com.brinera.calcmgr.core.CalcMgrServerService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.interfaces.IXMLGenerator;
import com.brinera.calcmgr.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HFMGlobalSettingsBean  implements IXMLGenerator
{
    protected boolean enableTimer;
    protected boolean enableLogging;
    protected boolean enableComments;
    protected boolean forEditing;

    public HFMGlobalSettingsBean(IUserContext userContext, String application)
    {
        // These defaults remain when no application is given or when a settings lookup fails.
        enableTimer = false;
        enableLogging = false;
        enableComments = true;
        forEditing = false;

        if (application != null)
        {
            enableTimer   = getBooleanApplicationProperty(userContext, application, "timer", false);
            enableLogging = getBooleanApplicationProperty(userContext, application, "logging", false);
            enableComments = getBooleanApplicationProperty(userContext, application, "comments", true);
        }
        
    }
    
    /**
     * Builds an application-scoped key from the short name and reads it through the settings
     * designer; any exception is logged and the given default returned instead.
     */
    private boolean getBooleanApplicationProperty(IUserContext userContext, String application, String key, boolean defaultValue)
    {
        try
        {
            key = CalcMgrConstants.getApplicationPropertyKey(application, key);
            return CalcMgrServerService.getSettingsDesigner().getBooleanUserSettingsValue(userContext, null, key, defaultValue);
        }
        catch (Exception e)
        {
            GenericLogger.logStackTrace(e);
        }
        
        return defaultValue;
    }

    @Override
    public Element generateXML(Document document) 
    {
        Element node = document.createElement("globalsettings");
        XmlUtil.createPropertyNode(document, node, "timer", enableTimer ? "true" : "false");
        // The logging flag is written under the name "logger", although it is read from settings
        // under "logging".
        XmlUtil.createPropertyNode(document, node, "logger", enableLogging ? "true" : "false");
        XmlUtil.createPropertyNode(document, node, "comments", enableComments ? "true" : "false");
        
        // The editing property is written only when true; otherwise it is left out rather than
        // written as "false".
        if (forEditing)
        {
            XmlUtil.createPropertyNode(document, node, "editing", "true");
        }
        
        return node;
    }

    
    public boolean isEnableTimer()
    {
        return enableTimer;
    }

    public void setEnableTimer(boolean enableTimer)
    {
        this.enableTimer = enableTimer;
    }

    public boolean isEnableLogging()
    {
        return enableLogging;
    }

    public void setEnableLogging(boolean enableLogging)
    {
        this.enableLogging = enableLogging;
    }


    public boolean isEnableComments()
    {
        return enableComments;
    }

    public void setEnableComments(boolean enableComments)
    {
        this.enableComments = enableComments;
    }

    public boolean isForEditing()
    {
        return forEditing;
    }

    public void setForEditing(boolean forEditing)
    {
        this.forEditing = forEditing;
    }
}
