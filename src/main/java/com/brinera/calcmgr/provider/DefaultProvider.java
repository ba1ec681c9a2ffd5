/*
 * Holds what a provider is built from: an access token, a user name and a server URL, all taken by
 * the three-argument constructor.
 */
package com.brinera.calcmgr.provider;

public class DefaultProvider
{
    protected String token;
    protected String user;
    protected String url; 
    
    public DefaultProvider(String token, String user, String url) 
    {
        this.token = token;
        this.user = user;
        this.url = url;
    }

    public String getURL()
    {
        return url;
    }

    
    public String getToken()
    {
        return token;
    }
    
    public String getUser()
    {
        return user;
    }
    
    /**
     * Only subclasses or this package can replace the URL, while any caller can replace the token.
     */
    protected void setUrl(String url)
    {
        this.url = url;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

}
