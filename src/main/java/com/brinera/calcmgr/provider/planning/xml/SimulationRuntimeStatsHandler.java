/*
 * Collects runtime statistics the same way as runtime parameters: each runtimeParameter child is
 * parsed by a SimulationRuntimeParamHandler, and its result is appended when the child closes. The
 * list is created lazily from ArrayListCache.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationRuntimeParameter;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
* SimulationRuntimeStatsHandler.java
* Handles runtime statistics, collected as runtime parameters.
*/
public class SimulationRuntimeStatsHandler extends SimulationReportHandler {

	/**
	 * Stays null until the first runtimeParameter closes, so getRunTimeStats returns null, not an
	 * empty list, when no statistics were read.
	 */
	private List<SimulationRuntimeParameter> runTimeStats = null;

	public SimulationRuntimeStatsHandler() {
		super(1025);
	}
	
	public List<SimulationRuntimeParameter> getRunTimeStats() {
		return this.runTimeStats;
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
				runtimeParamHandler = (SimulationRuntimeParamHandler)getHandler();
				if ( runTimeStats == null ) {
					// Taken from the cache only on first use, so each handler gets one list, and
					// later entries append to it.
					runTimeStats = ArrayListCache.getArrayList();
				}
				this.runTimeStats.add(runtimeParamHandler.getRunTimeParam());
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
