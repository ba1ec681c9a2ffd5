package com.brinera.calcmgr.provider;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.interfaces.IProductSessionContext;
import com.brinera.calcmgr.metadata.IApplication;

import java.util.Properties;

public class GLProductSessionContext implements IProductSessionContext
{
    /**
     * Single eagerly created instance; equals compares by identity.
     */
    static GLProductSessionContext context = new GLProductSessionContext();
    
    public static final String FUSION_CLUSTER_NAME = "essbase_fa_cluster";
    public static final String CONTEXT_NAME = "FIN_GL";
    
    /**
     * Same as the first three entries of EPMProductSessionContext.ALLOWED_OBJECT_TYPES.
     */
    private static final int[] ALLOWED_OBJECT_TYPES = {2, 1, 11};

    public static IProductSessionContext getContext()
    {
        return context;
    }
    
    @Override
    public String getName() 
    {
        return CONTEXT_NAME;
    }
    
    /**
     * Returns if a given application needs to be part of application list
     * @param name
     * @param frontEndType non-negative
     * @param isASO
     * @param comment application comments
     * @param clusterName cluster name
     * @return True, if current application is not supported by product context
     */
    @Override
    public boolean exlcudeApplication(String name, int frontEndType, boolean isASO, String comment, String clusterName)
    {
        // Checks run in this order, and the first that fails excludes the application: Fusion
        // environment, ASO, non-empty comment, name not starting with "ADB", matching cluster.
        if(RegistryManager.getInstance().isFusionEnviornment())
        {
            if(!isASO)
            {
                return true;
            }
            else
            {
                if(Util.isEmpty(comment))
                {
                    CalcManagerTraceMessages.trace(93, name);
                    return true;
                }
                
                // Case-sensitive prefix test; name must be non-null here.
                if(name.startsWith("ADB"))
                {
                    CalcManagerTraceMessages.trace(94, name);
                    return true;
                }
                
                // Skips only the cluster test; the comment and ADB checks above still apply.
                if(ConfigurationManager.getProperty("DISABLE_GL_CLUSTER_CHECK", false))
                {
                    return false;
                }
                
               if(!Util.compare(clusterName, FUSION_CLUSTER_NAME, true))
                {
                    CalcManagerTraceMessages.trace(95, new Object[]{name, clusterName});
                    return true;
                }
            }
            
            return false;
        }
        // No applications should be visible when not in Fusion environment
        return true;
    }
    
    /**
     * Sets the source product for a given application object based on the application properties
     * @param application app Non-null
     * @param comment app comment
     * @param clusterName cluster name
     */
    @Override
    public void setSourceProduct(IApplication application, String comment, String clusterName)
    {
        // Unlike exlcudeApplication, the ADB prefix and cluster name are not checked, so any ASO
        // application with a comment is marked FUSION_GL.
        if(RegistryManager.getInstance().isFusionEnviornment() && !Util.isEmpty(comment) && application.isASO())
        {
            application.setProductContext(ProductContext.FUSION_GL);
            CalcManagerTraceMessages.trace(310, new Object[]{application.getName(), CONTEXT_NAME});
        }
    }

    @Override
    public int[] getAllowedObjectTypes() 
    {
        return ALLOWED_OBJECT_TYPES;
    }
    
    @Override
    public ProductContext getProductContext()
    {
        return ProductContext.FUSION_GL;
    }


    @Override
    public void handleSessionParameter(Properties prop)
    {
        // This is not applicable                
    }

    @Override
    public void handleCreateNewObject(Object newObject)
    {
        // This is not applicable
    }

    @Override
    public boolean isDefaultRuleSubType(IApplication application, String ruleType)
    {
        return false;
    }

    @Override
    public boolean supportProduct(int productID)
    {
        // SPProductSessionContext accepts the same single ID.
        return productID == 3;
    }
    
    @Override
    public boolean equals(Object o)
    {
        return this == o;
    }
    
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
