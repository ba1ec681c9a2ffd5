/*
 * Gets a single sign-on token from a workspace logon service. getToken reads user and pwd from a
 * URL's query string and posts them over https to the host's /workspace/logon path. It then cuts
 * the token out of the CDATA of the token element in the response. getPostMethod turns a URL's
 * query into form parameters, and executeHttpMethod sends the request and releases its connection.
 * getParams and toURLString convert between query strings and key-value pairs. All methods are
 * static and share no state.
 */
package com.brinera.calcmgr.provider;

import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * WSLogon Web Service clients
 *
 */
public class WSLogon {
	
	public static String getToken(String url) throws Exception
	{
		URL smartViewUrl = new URL(url);
		
		String host = smartViewUrl.getHost();
		String port = String.valueOf(smartViewUrl.getPort() != -1 ? smartViewUrl.getPort() : smartViewUrl.getDefaultPort());
		String query = smartViewUrl.getQuery();
		
		String user = null;
		String pwd = null;
		
		// A pair with no value splits into one element and is skipped. A later user or pwd
		// overrides an earlier one. Values are not URL-decoded, and "pwd=a=b" yields only "a".
		String[] params = query.split("&");
		 if (params != null)
        {
         for (String param : params)
         {
            String[] args = param.split("=");
            if (args != null && args.length > 1)
            {
             if (args[0].equals("user"))
             {
                user = args[1];
             }
             else if (args[0].equals("pwd"))
             {
                pwd = args[1];
             }
            }
         }
        }
		 
		 // Without both credentials no request is made and null is returned.
		 if (user != null && pwd != null)
		 {
			 return getToken(host, port, user, pwd);
		 }
		 
		 return null;
		
	}
	
	public static Properties getParams(String url) throws Exception
	{
		URL smartViewUrl = new URL(url);
				
		String query = smartViewUrl.getQuery();
		
		Properties prop = new Properties();
		
		
		String[] params = query.split("&");
		 if (params != null)
        {
        for (String param : params)
         {
          String[] args = param.split("=");
          if (args != null && args.length > 1)
           {
           // Keys and values are trimmed, and a repeated key keeps its last value.
           prop.setProperty(args[0].trim(), args[1].trim());
           }
         }
        }
		 		
		return prop;
		
		
	}
	
	public static String getToken(String host, String port, String user, String pwd) throws Exception
	{
		// The credentials go under both the userid/password and sso_username/sso_password names.
		// getPostMethod moves them into form parameters, so the posted URL ends at '?'.
		PostMethod postMethod = getPostMethod("https://"
                + host + ":" + port + "/workspace/logon?userid=" + user + "&password=" + pwd + "&sso_username=" + user
                + "&sso_password=" + pwd);
		HttpClient httpClient = new HttpClient();
		
		String ssoToken = workspaceLogin(httpClient, postMethod);
	    
	     // If the response lacks the token tags, the substring call throws, so this method fails
	     // with an exception rather than returning null.
	     ssoToken = getSSOToken(ssoToken, "sToken");
	
		// remove escape characters (\\n) to make it work with java
		ssoToken = ssoToken.replaceAll("\\\\n", "\n");
		
		return ssoToken;
		
	}

	
	 /**
     * Returns valid PostMethod object
     * @param trustedURL post URL; its query parameters become post parameters
     * @return Returns valid PostMethod object
     */
	protected static PostMethod getPostMethod(String trustedURL) {
	       
	        String myURL = trustedURL;
	        // Keep only the part up to and including the '?'
	        int index;
	        if ((index = trustedURL.indexOf("?")) > 0) {
	            myURL = trustedURL.substring(0, index + 1);
	        }
	        
	        PostMethod postMethod = new PostMethod(myURL);
	                
	        // Read  Parameters
	            if (trustedURL.indexOf("=") > 0) {
	                // Takes everything after the first '?'. For example, "a=1&b" adds only a=1.
	                String[] parts = trustedURL.split("\\?");
	                String[] pairs = parts[1].split("\\&");
	                for (int i = 0; i < pairs.length; i++) {
	                    String pair = pairs[i];
	                    String[] nameValue = pair.split("\\=");
	                    if (nameValue.length > 1) {
	                        postMethod.addParameter(nameValue[0], nameValue[1]);
	                    }
	                }
	            }    
	        
	        return postMethod;
	    }

	 private static String workspaceLogin(HttpClient client, HttpMethod method)
			    throws Exception {
			        // Redirects are not followed, so the body read is the logon response itself.
			        method.setFollowRedirects(false);
			        return executeHttpMethod(client, method);
			    }
	 
	 protected static String executeHttpMethod(HttpClient client,
		        HttpMethod method) throws Exception {
		        client.executeMethod(method);
		        String responseBody = method.getResponseBodyAsString();
		        // The body is read before the connection is released.
		        method.releaseConnection();
		        return responseBody;
		    }
	 
	// Extracts the CDATA content of the <token> element; element is not used
	protected static String getSSOToken(String xml, String element) {
	    String startTag = "<token><![CDATA[";
	    String endTag = "]]></token>";
	   
	   // Uses the first start tag and the first end tag, e.g.
	   // "<r><token><![CDATA[abc]]></token></r>" gives "abc".
	   String token = xml.substring(xml.indexOf(startTag) + startTag.length(), xml.indexOf(endTag));
	   return token;

	}
	
	public static String toURLString(Map<Object,Object> args) throws Exception
	{		
		if(args == null) return "";
		
		// The borrowed buffer goes back to the cache in finally, even if Util.toString throws; the
		// string is built before that.
		StringBuilder buf = StringBufferCache.getBuffer();
		
		try {					
			Iterator<?> names = args.keySet().iterator();
			
			while(names.hasNext()) {
				String name = names.next().toString();
				String value = Util.toString(args.get(name));
				
				// '&' goes only between pairs, in the map's iteration order, without encoding,
				// e.g. {a=1, b=2} gives "a=1&b=2".
				if(buf.length() > 0) buf.append("&");
				
				buf.append(name + "=" + value);
			}
				
			return buf.toString();				
		}finally {
			StringBufferCache.releaseBuffer(buf);
		}		
	}
	
}
