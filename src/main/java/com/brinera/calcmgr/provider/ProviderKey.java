/*
 * Identifies a provider by user, class name, URL and product context, so that equal keys match in
 * hash-based lookups. The user is lower-cased on construction, so keys that differ only in the
 * case of the user compare equal and hash alike.
 */
package com.brinera.calcmgr.provider;

import com.brinera.calcmgr.common.Util;

/*
 * Key identifying a particular provider.
 */
public class ProviderKey
{
    String user;
    String clName;
    String url = null;
    String prdCtx = null;

    public ProviderKey(String user, String clName, String url) 
    {
            this(user, clName, url, null);
    }
    
    /**
     * 
     * @param user non-null
     * @param clName non-null
     * @param url
     * @param prdCtx Product context
     */
    public ProviderKey(String user, String clName, String url, String prdCtx) 
    {
        // user and clName must be non-null, because toLowerCase here and clName.hashCode below
        // would throw on null.
        this.user = user.toLowerCase();
        this.clName = clName;
        this.url = url;
        this.prdCtx = prdCtx;
    }
    
    @Override
    public int hashCode()
    {
        int result = 0;
        result = user.hashCode();
        result = result*31 + clName.hashCode();
        // A null url or prdCtx is skipped rather than hashed. For example, a key with both null
        // hashes to user.hashCode()*31 + clName.hashCode().
        if(url != null)
        {
            result = result*31 + url.hashCode();
        }
        
        if(prdCtx != null) //!! This can be null
        {
            result = result*31 + prdCtx.hashCode();
        }
        return result;
    }    
    
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        
        if(!(o instanceof ProviderKey))
        {
            return false;
        }
        
        ProviderKey pk = (ProviderKey)o;
        if (!user.equalsIgnoreCase(pk.user) || !clName.equals(pk.clName)) 
        {
            return false;
        }
        
        if (!Util.compare(prdCtx, pk.prdCtx, false))
        {
            return false;
        }
        
        return Util.compare(url, pk.url, false);
    }
    
    @Override
    public String toString()
    {
        return "{user:" + user + ", class: " + clName + ", URL: " + url + " ctx: " + prdCtx + "}";
    }
}
