/*
 * Supplies the BI_SP product context, which in a Fusion environment shows only non-ASO
 * applications whose comment is Created by BI_SP. Unlike the EPM and GL contexts, getContext
 * returns a new instance on each call, and each instance keeps its own calc type.
 * handleSessionParameter must run first to read OP_CALC_TYPE from the session properties.
 * handleCreateNewObject then stamps that type onto new rules and sequences, and
 * isDefaultRuleSubType compares against it. Static helpers map rule subtype keys to their
 * localized labels and back.
 */
package com.brinera.calcmgr.provider;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.KeyValue;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.enums.ProductContext;
import com.brinera.calcmgr.core.RegistryManager;
import com.brinera.calcmgr.interfaces.IProductSessionContext;
import com.brinera.calcmgr.metadata.IApplication;

import java.util.Properties;

/**
 * BI_SP specific class to support other products
 *
 */
public class SPProductSessionContext implements IProductSessionContext
{
    public static final String CONTEXT_NAME = "BI_SP";
    private static final String OP_CALC_TYPE_PRP = "OP_CALC_TYPE";
    public static final String COMMENT_TEXT = "Created by BI_SP";
    
    /**
     * Stays null until handleSessionParameter runs, and becomes null again if the properties lack
     * OP_CALC_TYPE. While it is null, new objects are left untouched and isDefaultRuleSubType
     * compares against null.
     */
    private String calcType = null;

    public static IProductSessionContext getContext()
    {
        // A fresh instance per call keeps each session's calc type separate. Because equals
        // compares identity, two results of this method are never equal.
        return new SPProductSessionContext();
    }
    
    @Override
    public String getName() 
    {
        return CONTEXT_NAME;
    }
    
    @Override
    public boolean exlcudeApplication(String name, int frontEndType, boolean isASO, String comment, String clusterName)
    {
        if(RegistryManager.getInstance().isFusionEnviornment())
        {
            // In Fusion, ASO applications are always hidden. A non-ASO application stays visible
            // only when its comment equals COMMENT_TEXT ignoring case, so Created by bi_sp is
            // kept, while a null, empty or other comment is traced and hidden.
            if(isASO)
            {
                return true;
            }
            else
            {
                if(!Util.isEmpty(comment)) 
                {
                    if(COMMENT_TEXT.equalsIgnoreCase(comment))
                    {
                        return false;
                    }
                }

                CalcManagerTraceMessages.trace(99, name);
                return true;
            }
        }
        
        // No application should be visible outside Fusion environment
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
        // Checks isBSO here, whereas exlcudeApplication tests !isASO. The comment must also match
        // COMMENT_TEXT, ignoring case.
        if(RegistryManager.getInstance().isFusionEnviornment() && application.isBSO())
        { 
            if(!Util.isEmpty(comment) && COMMENT_TEXT.equalsIgnoreCase(comment)) 
            {
                application.setProductContext(ProductContext.FUSION_SP);
                CalcManagerTraceMessages.trace(310, new Object[]{application.getName(), CONTEXT_NAME});
            }
        }
    }

    @Override
    public int[] getAllowedObjectTypes() 
    {
        return EPMProductSessionContext.ALLOWED_OBJECT_TYPES;
    }
    
    @Override
    public ProductContext getProductContext()
    {
        return ProductContext.FUSION_SP;
    }


    @Override
    public void handleSessionParameter(Properties prop)
    {
        // prop must be non-null. A missing OP_CALC_TYPE entry resets calcType to null.
        this.calcType = prop.getProperty(OP_CALC_TYPE_PRP);
    }

    @Override
    public void handleCreateNewObject(Object newObject)
    {
        if(calcType == null)
        {
            return;
        }
        
        // Only rule and sequence objects receive the calc type, stored under the same OP_CALC_TYPE
        // property name; other objects are ignored.
        if(newObject instanceof RuleBean || newObject instanceof SequenceBean)
        {
            ((CoreBean)newObject).setProperty(OP_CALC_TYPE_PRP, calcType);
        }
    }
    
    
    /**
     * Gets rule types for SP Application
     * @return rule types
     */
    public static KeyValue<String, String>[] getRuleSubtypes()
    {
        // Builds a new array on each call, pairing six fixed keys with labels looked up from
        // CalcManagerStrings, so the labels reflect whatever that lookup returns at call time.
        @SuppressWarnings("unchecked")
        KeyValue<String, String> calcTypes[] = new KeyValue[] {
                new KeyValue<String, String>("DRIVER", CalcManagerStrings.getString(618)),
                new KeyValue<String, String>("WHAT_IF", CalcManagerStrings.getString(619)),
                new KeyValue<String, String>("DATA_VALIDATION", CalcManagerStrings.getString(620)),
                new KeyValue<String, String>("CONSTRAINT", CalcManagerStrings.getString(621)),
                new KeyValue<String, String>("USER_DEFINED", CalcManagerStrings.getString(622)),
                new KeyValue<String, String>("INTERNAL", CalcManagerStrings.getString(623))
        };
        
        return calcTypes;
    }

    @Override
    public boolean isDefaultRuleSubType(IApplication application, String ruleType)
    {
        // The application argument is not used; only the session calc type and ruleType decide the
        // result.
        if(Util.compare(calcType, ruleType, true))
        {
            return true;
        }
        
        return false;
    }


    @Override
    public boolean supportProduct(int productID)
    {
        return productID == 3;
    }


    /**
     * 
     * @return property used to define rule type
     */
    public static String getRuleSubtypeProperty() 
    {
        return OP_CALC_TYPE_PRP;
    }


    /**
     * Retrieves rule type (key) from value
     * @param value Non-null
     * @return Key for given value
     */
    public static String getRuleSubtypeFromValue(String value) 
    {
        KeyValue<String, String>[] calcTypes = getRuleSubtypes();
        for(KeyValue<String, String> k : calcTypes)
        {
            // Matches the label ignoring case and returns the first key found; for example, the
            // DRIVER label yields DRIVER. Returns null when no label matches.
            if(k.getValue().equalsIgnoreCase(value))
            {
                return k.getKey();
            }
        }
        
        return null;
    }
    
    
    /**
     * Retrieves rule type (value) from key
     * @param key Non-null
     * @return Value for given key
     */
    public static String getRuleSubtypeValueFromKey(String key) 
    {
        KeyValue<String, String>[] calcTypes = getRuleSubtypes();
        for(KeyValue<String, String> k : calcTypes)
        {
            // Key matching ignores case, so driver finds the DRIVER label. A null or unknown key
            // returns null.
            if(k.getKey().equalsIgnoreCase(key))
            {
                return k.getValue();
            }
        }
        
        return null;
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
