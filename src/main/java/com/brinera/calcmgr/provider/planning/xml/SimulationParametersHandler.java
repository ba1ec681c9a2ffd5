/*
 * Gathers the parameters under an element with tag id 2007. Each child with id 2008 gets a fresh
 * SimulationParameterHandler, and its parameter is appended to the list when that child closes.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationParameter;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimulationParametersHandler extends SimulationReportHandler {
	/**
	 * Keeps document order. The getter returns this list itself, so callers share it with the
	 * handler.
	 */
	private ArrayList<SimulationParameter> simulParams = new ArrayList<SimulationParameter>();
	
	public SimulationParametersHandler() {
		super(2007);
	}

	public ArrayList<SimulationParameter>getSimulationParams() {
		return simulParams;
	}
	
	@Override
	public void startTagElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		int tagid = getTagsID(localName);
		switch(tagid) {
			case 2008:
				super.setHandler(localName, new SimulationParameterHandler(), attributes);
				break;
			default:
				super.startTagElement(localName, tagid, attributes);
		}
	}

	@Override
	public void endTagElement(final String uri, final String localName, final String qName) throws SAXException {
		int tagid = getTagsID(localName);
		switch(tagid) {
			case 2008:
				final SimulationParameterHandler simulParamHandler = (SimulationParameterHandler) getHandler();
				this.simulParams.add(simulParamHandler.getRunTimeParam());
				break;
			default:
				super.endTagElement(tagid);
		}
	}
	
	@Override
	public void dispose() {
		// Adds nothing to the base cleanup, so the collected list stays as it is.
		super.dispose();
	}
	
}
