/*
 * Collects the dimension elements inside an HFM dimensions element, parsing each one with its own
 * DimensionHandler. Non-null dimensions are gathered into a list borrowed from ArrayListCache, and
 * getDimensions returns them sorted with HFMDimensionSorter. dispose releases the list, so
 * getDimensions must be called before it.
 */
package com.brinera.calcmgr.provider.hfm.xml;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.metadata.CMApplication;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.provider.epma.HFMDimensionSorter;

import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DimensionsHandler extends HFMXmlDefaultHandler {
	
	/**
	 * Borrowed when the handler is created and released only in dispose.
	 */
	private ArrayList<IDimension> dimensions = ArrayListCache.getArrayList();
	private IApplication application;

	public DimensionsHandler() {
		// With no application, each nested DimensionHandler builds its dimension from a null
		// application.
		this(null);
	}

	public DimensionsHandler(CMApplication application) {
		super(1003);
		this.application = application;
	}
	
	@Override
	public void startTagElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		if (tagid == HFM_DIMENSION_NODE_TAG_ID) {
			super.setHandler(localName, new DimensionHandler(application), attributes);
			return;
		}
		super.startTagElement(localName, tagid, attributes);
	}
	
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		if ( tagid == HFM_DIMENSION_NODE_TAG_ID) {
			DimensionHandler handler = (DimensionHandler) super.getHandler();
			if(handler.getDimension() != null){
				dimensions.add(handler.getDimension());
			}
			return;
		} 
		super.endTagElement(tagid);
	}
	
	public IDimension[] getDimensions(){
		IDimension[] dims = this.dimensions.toArray(new IDimension[dimensions.size()]);
		// Sorting works on the copied array, so the list keeps its parse order.
		Arrays.sort(dims, new HFMDimensionSorter());
		return dims;
	}
	
	@Override
	public void dispose() {
		if(dimensions !=null){
			ArrayListCache.releaseList(dimensions);
			dimensions = null;
		}
		application = null;
		super.dispose();
	}

	
	
}
