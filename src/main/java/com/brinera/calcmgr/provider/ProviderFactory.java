package com.brinera.calcmgr.provider;

import com.brinera.calcmgr.common.ConfigurationManager;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.enums.Products;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IProvider;
import com.brinera.calcmgr.provider.epma.EPMAProvider;
import com.brinera.calcmgr.provider.essbase.CustomEssbaseProvider;
import com.brinera.calcmgr.provider.essbase.EssbaseProvider;
import com.brinera.calcmgr.provider.hfm.CustomHFMProvider;
import com.brinera.calcmgr.provider.hfm.HFMProvider;
import com.brinera.calcmgr.provider.planning.CustomPlanningProvider;
import com.brinera.calcmgr.provider.planning.PlanningProvider;

import java.lang.reflect.Constructor;

/**
 *          <p>
 *          Creates product providers from the given credentials
 *          </p>
 */
public class ProviderFactory
{
    /**
     * Every provider class, including custom ones, needs a public constructor taking (token, user,
     * url) as three Strings.
     */
    private static Class<?>[] providerConstructorArgs = {String.class, String.class, String.class};
    
    /**
     * Defaults, replaceable per product through setProviderClass.
     */
    private static Class<?> epmaProviderClass = EPMAProvider.class;
    private static Class<?> planningProviderClass = PlanningProvider.class;
    private static Class<?> hfmProviderClass = HFMProvider.class;
    private static Class<?> essbaseProviderClass = EssbaseProvider.class;
    
    /**
     * Creates a provider for specified product using the credentials of the user context
     * @param product
     * @param context user context
     * @return The provider created
     */
 
    public static IProvider getProvider(Products product, IUserContext context)
    {
        // Passes a null URL to the provider constructor.
        return getProvider(product, context, null);
    }
    

    /**
     * Specifies custom provider class
     * @param product
     * @param cl provider class
     */
    public static void setProviderClass(Products product, Class<?> cl) 
    {
        // The class is not checked here. One without the three-String constructor, or not
        // implementing IProvider, makes later getProvider calls return null.
        switch(product) 
        {
            case EPMA:
                ProviderFactory.epmaProviderClass = cl;
                break;
            case PLANNING:
                ProviderFactory.planningProviderClass = cl;
                break;
            case HFM:
                ProviderFactory.hfmProviderClass = cl;
                break;
            case ESSBASE:
                ProviderFactory.essbaseProviderClass = cl;
                break;
                
            default:
                // Products values other than these four are rejected; a null product throws
                // NullPointerException from the switch.
                throw new IllegalArgumentException();
        }
    }
    
    /**
     * Gets the provider class to be used based on product type
     * @param product
     * @return provider class to be used
     */
    private static Class<?> getProviderClass(Products product) 
    {
        // When the product's server URL property is set, the Custom class is returned and any
        // class set through setProviderClass is ignored. EPMA has no such override.
        String url = null;
        switch(product) 
        {
            case EPMA:
                return epmaProviderClass;
            case PLANNING:
                url = ConfigurationManager.getProperty("PLANNING_SERVER_URL");
                if(url == null) 
                {
                    return planningProviderClass;
                }
                return CustomPlanningProvider.class;
            case HFM:
                url = ConfigurationManager.getProperty("HFM_SERVER_URL");
                if(url == null) 
                {
                    return hfmProviderClass;
                }
                return CustomHFMProvider.class;
            case ESSBASE:
                url = ConfigurationManager.getProperty("WORKSPACE_URL");
                if(url == null) 
                {
                    return essbaseProviderClass;
                }
                return CustomEssbaseProvider.class;
            default:
                throw new IllegalArgumentException();
        }
        
    }
    
    /**
     * Creates a provider for specified product using the credentials of the user context
     * @param product
     * @param context user context
     * @param url
     * @return The provider created
     */
    public static IProvider getProvider(Products product, IUserContext context, String url)
    {
        // Token and user come from the context; the URL argument is passed through unchanged, null
        // included.
        switch(product) 
        {
            case EPMA:
                return createProvider(getProviderClass(Products.EPMA), context.getUserToken(), context.getUserID(), url);
            case PLANNING:
                return createProvider(getProviderClass(Products.PLANNING), context.getUserToken(), context.getUserID(), url);
            case HFM:
                return createProvider(getProviderClass(Products.HFM), context.getUserToken(), context.getUserID(), url);
            case ESSBASE:
                return createProvider(getProviderClass(Products.ESSBASE), context.getUserToken(), context.getUserID(), url);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * 
     * @param token
     * @param user
     * @param workspaceURL
     * @return Required provider
     */
    public static IProvider getEPMAProvider(String token, String user, String workspaceURL)
    {
        return createProvider(getProviderClass(Products.EPMA), token, user, workspaceURL);
    }

    /**
     * 
     * @param token
     * @param user
     * @param workspaceURL
     * @return Required provider
     */
    public static IProvider getPlanningProvider(String token, String user, String workspaceURL)
    {
        return createProvider(getProviderClass(Products.PLANNING), token, user, workspaceURL);
    }
    
    public static IProvider getHFMProvider(String token, String user, String workspaceURL)
    {
        return createProvider(getProviderClass(Products.HFM), token, user, workspaceURL);
    }
    
    /**
     * 
     * @param token
     * @param user
     * @param workspaceURL
     * @return Required provider
     */
    public static IProvider getEssbaseProvider(String token, String user, String workspaceURL)
    {
        return createProvider(getProviderClass(Products.ESSBASE), token, user, workspaceURL);
    }

    /**
     * 
     * @param user Non-null
     * @param provider
     */
    public static void unregister(String user, IProvider provider)
    {
    }
    
    /**
     * Creates a new provider based on the parameters passed
     * @param providerClass
     * @param token
     * @param user
     * @param url
     * @return The new provider or null in case of errors
     */
    private static IProvider createProvider(Class<?> providerClass, String token, String user, String url) 
    {
        // Any failure is logged and becomes a null return, so callers must check for null. This
        // covers a missing constructor, an exception from the constructor, or a class that is not
        // an IProvider.
        try
        {
            // getConstructor finds only public constructors whose parameters are exactly three
            // Strings.
            Constructor<?> constructor = providerClass.getConstructor(providerConstructorArgs);
            IProvider provider = (IProvider) constructor.newInstance(token, user, url);
            return provider;
        }
        catch(Throwable t)
        {
            GenericLogger.logStackTrace(t);
            return null;
        }
    }

    
}
