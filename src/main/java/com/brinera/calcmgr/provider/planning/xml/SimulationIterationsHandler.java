/*
 * Gathers every element with tag id 2006 inside the element with id 2005 into a list in document
 * order. Each of those elements is parsed by its own SimulationIterationHandler.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.SimulationIteration;
import com.brinera.calcmgr.common.ArrayListCache;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SimulationIterationsHandler extends SimulationReportHandler {
	/**
	 * Taken from ArrayListCache rather than created directly.
	 */
	ArrayList<SimulationIteration> iterations = ArrayListCache.getArrayList();
	
	public SimulationIterationsHandler() {
		super(2005);
	}

	@Override
	public void startTagElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		int tagid = getTagsID(localName);
		switch (tagid) {
			case 2006:
				super.setHandler(localName, new SimulationIterationHandler(), attributes);
				break;
			default:
				super.startTagElement(localName, tagid, attributes);
		}
	}

	@Override
	public void endTagElement(final String uri, final String localName, final String qName) throws SAXException {
		final int tagid = getTagsID(localName);
		switch (tagid) {
			case 2006:
				final SimulationIterationHandler h = (SimulationIterationHandler) getHandler();
				// Appended when each iteration element closes, after its rules, parameters and
				// statistics have been set.
				this.iterations.add(h.getIteration());
				break;
			default:
				super.endTagElement(tagid);
		}
	}

	public ArrayList<SimulationIteration> getIterations() {
		// Returns the handler's own list, not a copy, so the caller and this handler share it.
		return this.iterations;
	}

}
