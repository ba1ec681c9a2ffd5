/*
 * Collects every application element of an HFM applications document into a list of applications.
 * Each application element is parsed by its own ApplicationHandler, and at its end tag the
 * application is marked deployed and given a deployed URL built from the base URL and its cluster.
 * The list is borrowed from ArrayListCache and released by dispose, so getApplications must be
 * called before dispose.
 */
package com.brinera.calcmgr.provider.hfm.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.net.HttpClientMessage;

import java.util.ArrayList;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ApplicationsHandler extends HFMXmlDefaultHandler {

	private ArrayList<IApplication> applications;
	private String url;

	public ApplicationsHandler() {
		// Without a URL, updateURL passes null to the URL builder for any application that has a
		// cluster.
		this(null);
	}
	
	public ApplicationsHandler(String url) {
		super(1001);
		this.applications =  ArrayListCache.getArrayList();
		this.url = url;
	}
	
	@Override
	public void startTagElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		if (tagid == HFM_APPLICATION_PROP_TAG_ID) {
			super.setHandler(localName, new ApplicationHandler(), attributes);
			return;
		}
		super.startTagElement(localName, tagid, attributes);
	}
	
	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		if ( tagid == HFM_APPLICATION_PROP_TAG_ID) {
			ApplicationHandler handler = (ApplicationHandler) super.getHandler();
			if(handler.getApplication() != null){
				IApplication app = handler.getApplication();
				app.setDeployed(true);
				// Every collected application gets a deployed URL, either the base URL or one
				// extended with its cluster.
				app.setDeployedUrl(updateURL(app, url));
				applications.add(app);
			}
			return;
		} 
		super.endTagElement(tagid);
	}
	
	public IApplication[] getApplications(){
		// Returns a copy, so the array stays usable after dispose releases the backing list.
		return applications.toArray(new IApplication[applications.size()]);
	}
	
	private String updateURL(IApplication application, String url){
		String cluster = (String)application.get(IHFMApplication.CLUSTERNAME_KEY);
		// Applications without a cluster keep the base URL unchanged.
		if(Util.isEmpty(cluster)) return url;
		Properties prp = new Properties();
		prp.setProperty("cluster", cluster);
		// The cluster value is sent under both the cluster and appServer parameters.
		prp.setProperty("appServer", cluster);
		try {
			return HttpClientMessage.getURL(url, prp);
		} catch (Throwable t) {
			GenericLogger.logStackTrace(t);
			// If building the URL fails, the error is logged and the base URL is used instead.
			return url;
		}
	}
	
	@Override
	public void dispose() {
		if(applications != null){
			ArrayListCache.releaseList(applications);
			applications = null;
		}
		super.dispose();
	}

}
