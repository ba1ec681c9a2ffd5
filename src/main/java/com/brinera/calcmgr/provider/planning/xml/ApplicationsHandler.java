/*
 * Parses a list of application elements into IApplication objects. Each element with tag id 1002
 * is handed to a fresh ApplicationHandler, and the finished application is collected when that
 * element ends. Each collected application is marked deployed and given a deployed URL, made from
 * the base url plus an appname query parameter. The backing list comes from ArrayListCache and is
 * given back to it in dispose.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.IApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ApplicationsHandler extends PlanningXmlDefaultHandler {

    private static final String APPNAME_QUERY_STRING = "appname";

    private ArrayList<IApplication> applications;
    private String url;

    public ApplicationsHandler() {
        this(null);
    }

    public ApplicationsHandler(String url) {
        super(1001);
        applications = ArrayListCache.getArrayList();
        this.url = url;
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
        int tagid = getTagsID(localName);
        if (tagid == 1002) {
            super.setHandler(localName, new ApplicationHandler(), attributes);
        }
        else {
            super.startTagElement(localName, tagid, attributes);
        }
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException {
        int tagid = getTagsID(localName);
        if (tagid == 1002) {
            ApplicationHandler handler = (ApplicationHandler) super.getHandler();
            if (handler.getApplication() != null) {
                IApplication app = handler.getApplication();
                app.setDeployed(true);
                try {
                    // Both the parameter name and the application name are URL-encoded as UTF-8.
                    // For example, a base url of /app and the name Plan 1 give
                    // /app?appname=Plan+1.
                    app.setDeployedUrl(url + "?" + URLEncoder.encode(APPNAME_QUERY_STRING, "UTF-8") + "=" + URLEncoder.encode(app.getName(), "UTF-8"));
                }
                catch (UnsupportedEncodingException ex) {
                    app.setDeployedUrl(url + "?" + APPNAME_QUERY_STRING + "=" + app.getName());
                }
                applications.add(app);
            }
        }
        else {
            super.endTagElement(tagid);
        }
    }

    public IApplication[] getApplications() {
        // Returns a new array, in the order in which the application elements closed.
        return applications.toArray(new IApplication[applications.size()]);
    }

    public void dispose() {
        if (applications != null) {
            ArrayListCache.releaseList(applications);
            applications = null;
        }
        super.dispose();
    }
}
