/*
 * Builds one SimulationIteration from an element with tag id 2006. The id attribute becomes the
 * iteration id. Child elements with ids 2003, 2009 and 2011 go to the rules, runtime-parameter and
 * runtime-statistics handlers, and each result is set on the iteration when that child closes. All
 * other elements fall to the base handler.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationIteration;
import com.brinera.calcmgr.common.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimulationIterationHandler extends SimulationReportHandler {
	
	SimulationIteration iteration = null;
	
	public SimulationIterationHandler() {
		super(2006);
		// Created up front so that setAttributes and the end-tag steps always have an iteration to
		// fill.
		iteration = new SimulationIteration();
	}

	@Override
	public void startTagElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		int tagid = getTagsID(localName);
		switch(tagid) {
			case 2003:
				super.setHandler(localName, new SimulationRulesHandler(), attributes);
				break;
			case 2009:
				super.setHandler(localName, new SimulationRuntimeParamsHandler(), attributes);
				break;
			case 2011:
				super.setHandler(localName, new SimulationRuntimeStatsHandler(), attributes);
				break;
			default:
				super.startTagElement(localName, tagid, attributes);
		}
	}
	
	@Override
	public void setAttributes(final Attributes attributes) {
		String id = attributes.getValue("id");
		// A missing or empty id leaves the iteration id unset; a non-numeric id makes
		// Integer.parseInt throw NumberFormatException.
		if (!Util.isEmpty(id)){
			this.iteration.setId(Integer.parseInt(id));
		}
	}
		
	@Override
	public void endTagElement(final String uri, final String localName, final String qName) throws SAXException {
		final int tagid = getTagsID(localName);
		switch (tagid) {
			case 2003:
				final SimulationRulesHandler rulesHandler = (SimulationRulesHandler) getHandler();
				this.iteration.setSimulationRules(rulesHandler.getSimulationRules());
				break;
			case 2009:
				final SimulationRuntimeParamsHandler paramsHandler = (SimulationRuntimeParamsHandler) getHandler();
				this.iteration.setRunTimeParams(paramsHandler.getRunTimeParams());
				break;
			case 2011:
				final SimulationRuntimeStatsHandler statsHandler = (SimulationRuntimeStatsHandler) getHandler();
				this.iteration.setRunTimeStats(statsHandler.getRunTimeStats());
				break;
			default:
				super.endTagElement(tagid);
		}
	}

	public SimulationIteration getIteration() {
		return iteration;
	}

}
