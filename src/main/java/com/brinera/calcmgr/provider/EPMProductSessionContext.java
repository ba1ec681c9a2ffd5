/*
 * Supplies the EPM product context as one shared instance, created when the class loads and
 * returned by getContext. Its answers are fixed: it hides no application, reports no product
 * context, accepts every product ID, and ignores session parameters and new objects. Only
 * setSourceProduct changes anything, tagging applications in a Fusion environment from their ASO
 * flag and comment.
 */
package com.brinera.calcmgr.provider;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.interfaces.IProductSessionContext;
import com.brinera.calcmgr.metadata.IApplication;

import java.util.Properties;

/**
 * EPM specific class to support other products
 *
 */
public class EPMProductSessionContext implements IProductSessionContext
{
    static EPMProductSessionContext context = new EPMProductSessionContext();
    protected static final int PLANNING_FRON_END_TYPE = 1;
    /**
     * Context name
     */
    public static final String CONTEXT_NAME = "EPM";
    
    /**
     * Object types allowed in the EPM context
     */
    public static final int[] ALLOWED_OBJECT_TYPES = {2, 1, 11, 8, 19};

    /**
     * 
     * @return Returns the singleton class
     */
    public static IProductSessionContext getContext()
    {
        return context;
    }
    
    @Override
    public String getName() 
    {
        return CONTEXT_NAME;
    }
    
    @Override
    public boolean exlcudeApplication(String name, int frontEndType, boolean isASO, String comment, String clusterName)
    {
        // Both branches return false, so no application is excluded, whatever the environment or
        // arguments.
        if(RegistryManager.getInstance().isFusionEnviornment()) 
        { 
           return false;
        }
        
        return false;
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
        // Acts only in a Fusion environment with a non-empty comment. An ASO application becomes
        // FUSION_GL whatever the comment says. Otherwise, a comment equal to Created by BI_SP,
        // ignoring case, makes it FUSION_SP, and any other application keeps its current context.
        if(RegistryManager.getInstance().isFusionEnviornment() && !Util.isEmpty(comment))
        { 
            if(application.isASO())
            {
                application.setProductContext(ProductContext.FUSION_GL);
                CalcManagerTraceMessages.trace(310, new Object[]{application.getName(), "FIN_GL"});
            }
            else if("Created by BI_SP".equalsIgnoreCase(comment))
            {
                application.setProductContext(ProductContext.FUSION_SP);
                CalcManagerTraceMessages.trace(310, new Object[]{application.getName(), "BI_SP"});
            }
        }
    }

    @Override
    public int[] getAllowedObjectTypes() 
    {
        // Returns the shared array itself, which SPProductSessionContext also returns, so changing
        // its elements affects both contexts.
        return ALLOWED_OBJECT_TYPES;
    }
    
    @Override
    public ProductContext getProductContext()
    {
        // Not applicable to EPM
        return null;
    }


    @Override
    public void handleSessionParameter(Properties prop)
    {
    }

    @Override
    public void handleCreateNewObject(Object newObject)
    {
    }

    @Override
    public boolean isDefaultRuleSubType(IApplication application, String ruleType)
    {
        return false;
    }
    
    @Override
    public boolean supportProduct(int productID)
    {
        return true;
    }


    @Override
    public boolean equals(Object o)
    {
        // Compares by identity, which is consistent with the inherited identity hashCode below.
        return this == o;
    }
    
    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
