/*
 * Fills one VariableUsage from an element's attributes and properties, adopting a caller-supplied
 * usage or creating one, and hands it out through getUsage; VariableUsagesHandler reads it back
 * when each usage element ends.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.VariableUsage;

import org.xml.sax.Attributes;

public class VariableUsageHandler extends XmlDefaultHandler {
	VariableUsage usage = null;

	// constructor
	public VariableUsageHandler() {
		this(null);
	}

	public VariableUsageHandler(Object obj) {
		super(48);
		if (obj instanceof VariableUsage) {
			this.usage = (VariableUsage) obj;
		} else {
			this.usage = new VariableUsage();
		}
	}

	// get the variable usage
	public VariableUsage getUsage() {
		return this.usage;
	}

	@Override
	public void setProperty(String key, String value) {
		// Every property goes straight to the usage with no filtering or parsing.
		this.usage.setProperty(key, value);
	}

	@Override
	public void setAttributes(Attributes attrs) {
		int id = super.getId(attrs);
		String name = super.getName(attrs);
		this.usage.setId(id);
		this.usage.setName(name);
	}

	@Override
	public void setObject(Object object) {
		if (object instanceof VariableUsage) {
			this.usage = (VariableUsage) object;
		}
	}

	@Override
	protected void resetHandler() {
		// Only a disposed handler, whose usage was nulled, gets a new VariableUsage here.
		if (this.usage == null) {
			this.usage = new VariableUsage();
		}
		super.resetHandler();
	}

	@Override
	public void dispose() {
		this.usage = null;
		super.dispose();
	}
}
