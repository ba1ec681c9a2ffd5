/*
 * Reads one application element from HFM server XML, filling an application object from its
 * attributes and child properties. When a dimensions element starts, parsing is handed to a nested
 * DimensionsHandler, and when it ends that handler's sorted dimensions are kept. The collected
 * application and dimensions are read through the getters after parsing and before dispose, which
 * clears both.
 */
package com.brinera.calcmgr.provider.hfm.xml;

import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.metadata.IHFMApplication;
import com.brinera.calcmgr.provider.hfm.HFMApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ApplicationHandler extends HFMXmlDefaultHandler {
	
	private IApplication application;
	private IDimension[] dimensions = IDimension.EMPTY_ARRAY;

	public ApplicationHandler() {
		// With no argument a fresh HFMApplication is created to receive the parsed values.
		this( new HFMApplication());
	}
	
	public ApplicationHandler(IApplication application) {
		// Registers this handler for the application element ID.
		super(1002);
		this.application = application;
	}
	
	@Override
	public void startTagElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		if (tagid == HFM_DIMENSIONS_NODE_TAG_ID) {
			// The nested handler takes over every event inside the dimensions element until the
			// matching end tag comes back here.
			super.setHandler(localName, new DimensionsHandler(), attributes);
			return;
		}
		super.startTagElement(localName, tagid, attributes);
	}
	
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		if ( tagid == HFM_DIMENSIONS_NODE_TAG_ID) {
			DimensionsHandler handler = (DimensionsHandler) super.getHandler();
			// The dimensions are taken from the nested handler at its end tag, already sorted by
			// its getDimensions.
			dimensions = handler.getDimensions();
			return;
		} 
		super.endTagElement(tagid);
	}

	@Override
	protected void setProperty(String key, String value) {
		if("cluster".equals(key)){
			// The cluster property goes to the HFM-specific cluster name; any other key is stored
			// as a generic application property.
			application.getInterface(IHFMApplication.class).setClusterName(value);
		}else{
			application.put(key, value);
		}
	}
	
	@Override
	public void setAttributes(Attributes attributes) {
		if (application != null) {
			String name = attributes.getValue("name");
			if (name != null) {
				application.setName(name);
			}
			name = attributes.getValue("OBP");
			if(name != null){
				// Only the text true, in any case, enables OBP; any other value present disables
				// it.
				application.getInterface(IHFMApplication.class).setOBPEnabled("true".equalsIgnoreCase(name));
			}
			name = attributes.getValue("type");
			if(name != null){
				application.setApplicationType(name);
			}
		}
	}
	
	public IApplication getApplication(){
		return application;
	}
	
	public IDimension[] getDimensions(){
		return dimensions;
	}

	@Override
	public void dispose() {
		application = null;
		dimensions = null;
		super.dispose();
	}
	
	
}
