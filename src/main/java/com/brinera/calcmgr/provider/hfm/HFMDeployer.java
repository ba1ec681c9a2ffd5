/*
 * Posts deployment content for one application to a server URL with an SSO token through
 * HttpClientMessage. The request carries the calc_classic_deploy action, the current locale and a
 * header XML built from the application and cluster names. A deployment counts as successful only
 * when the status is 200 and the response body is empty. The content and the response body are
 * also written through FileUtils under DEBUG_DIR. release clears the URL and token, so deploy must
 * not be called afterwards.
 */
package com.brinera.calcmgr.provider.hfm;

import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.DeploymentException;
import com.brinera.calcmgr.net.HttpClientMessage;

/**
 * This class is responsible for deploying calc line metadata through WS
 *  
 *
 */
public class HFMDeployer {

    private static final String PARTIAL_DEPLOY_ACTION = "calc_classic_deploy";

    private String url;

    private String token;

    public HFMDeployer(String url, String token) {
        this.url = url;
        this.token = token;
    }

    /**
     * Deploy the application by invoking its
     * calc_classic_deploy action.
     * @param application name of application
     * @param cluster name of cluster
     * @param xml deployment content
     * @throws Exception if fails to deploy
     * @return status
     */
    public Object deploy(String application, String cluster, Object xml)
            throws Exception {
        HttpClientMessage request = new HttpClientMessage(url);
        try {
            request.setSSOToken(token);
            request.setAction(PARTIAL_DEPLOY_ACTION);
            request.setApplication(application);
            request.setLanguage(ResourceUtils.getLocale().toString());
            request.setRequestHeader(
                            "awb-header-xml",
                            MetadataProvider.getApplicationHeaderXML(
                                            application, cluster), true);
            request.setContentType("text/xml; charset=UTF-8");
            // The outgoing content is written before the post, so it is recorded even when the
            // request later fails.
            FileUtils.writeXMLFile("DEBUG_DIR", "deploy_output", xml);
            request.postMessage(xml);
            int rc = request.getResponseCode();
            String msg = request.getResponseAsString();
            // A non-200 status reports the response body as the failure message.
            if (rc != 200) {
                DeploymentException.throwException(msg);
            }
            FileUtils.writeXMLFile("DEBUG_DIR", "deploy_status", msg);
            // Any text returned with a 200 status is also treated as an error, so success means an
            // empty body.
            if (!Util.isEmpty(msg)) {
                DeploymentException.throwException(msg);
            }
        } catch (DeploymentException ex) {
            // A DeploymentException is rethrown as is, so it does not pass through the general
            // handler below, which reports other failures by their message only.
            throw ex;
        } catch (Throwable t) {
            DeploymentException.throwException(t.getMessage());
            return "";
        } finally {
            // The request is released on every path, including after an exception.
            request.release();
        }
        // A successful deployment always returns an empty string.
        return "";
    }

    public void release() {
        url = null;
        token = null;
    }
}
