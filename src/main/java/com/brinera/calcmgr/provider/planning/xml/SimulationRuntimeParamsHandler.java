/*
 * Collects runtime parameters: each runtimeParameter child is parsed by its own
 * SimulationRuntimeParamHandler, and when that child closes, its parameter is appended here, so
 * the list keeps document order. Other tags go to the base class's generic handling.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationRuntimeParameter;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimulationRuntimeParamsHandler extends SimulationReportHandler {
	
	/**
	 * Starts empty, so an element with no runtimeParameter children yields an empty list, never
	 * null.
	 */
	private ArrayList<SimulationRuntimeParameter> runTimeParams = new ArrayList<SimulationRuntimeParameter>();
	
	public SimulationRuntimeParamsHandler() {
		super(RUNTIMEPARAMS_NODE_ID);
	}

	public ArrayList<SimulationRuntimeParameter> getRunTimeParams() {
		return this.runTimeParams;
	}
	
	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		switch (tagid){
			case RUNTIMEPARAM_NODE_ID:
				super.setHandler(localName, new SimulationRuntimeParamHandler(), attributes);
				break;
			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}
	
	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		SimulationRuntimeParamHandler runtimeParamHandler;
		switch (tagid){
			case RUNTIMEPARAM_NODE_ID:
				// The cast expects getHandler to return the child handler installed at the
				// matching start tag.
				runtimeParamHandler = (SimulationRuntimeParamHandler)getHandler();
				this.runTimeParams.add(runtimeParamHandler.getRunTimeParam());
				break;
			default:
				super.endTagElement(tagid);
				break;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
	}
}
