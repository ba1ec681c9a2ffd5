/*
 * Fills a Function from a function element. The name comes from the element's attributes, and
 * other properties reach the function through setProperty. Each argument child goes to a
 * sub-handler, and its result is appended when that child closes.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.expressions.Function;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Tag Handler to import and export tag elements for a Function Object.
 */
public class FunctionTagHandler extends XmlDefaultHandler {
	/**
	 * Function being built; null after dispose.
	 */
	Function function;

	public FunctionTagHandler() {
		this(new Function());
	}

	public FunctionTagHandler(Function function) {
		// function tag
		super(24);
		this.function = function;
	}

	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 50: // argument
			setHandler(localName, attributes);
			break;
		default:
			super.startTagElement(localName, tagid, attributes);
			break;
		}
	}

	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagID(localName);
		switch (tagid) {
		case 50: // argument
			// One argument is added per closing argument tag, in document order; the cast requires
			// the registered handler to be an ArgumentTagHandler.
			ArgumentTagHandler h = (ArgumentTagHandler) getHandler();
			function.addArgument(h.getArgument());
			break;
		default:
			super.endTagElement(tagid);
			break;
		}
	}

	public void setAttributes(Attributes attributes) {
		function.setName(getName(attributes));
	}

	protected void setProperty(String key, String value) {
		function.setProperty(key, value);
	}

	public Function getFunction() {
		return function;
	}

	public void dispose() {
		function = null;
		super.dispose();
	}

}
