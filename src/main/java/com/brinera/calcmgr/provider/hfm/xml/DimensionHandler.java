/*
 * Builds one dimension from a dimension element of HFM XML, taking its identity, class, alias,
 * abbreviation and order from attributes and further settings from child properties. A nested
 * members element is parsed by a MembersHandler whose result is stored on the dimension at the end
 * tag. When built from an application, a new CMDimension is created for it; dispose drops the
 * reference.
 */
package com.brinera.calcmgr.provider.hfm.xml;

import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.metadata.CMDimension;
import com.brinera.calcmgr.metadata.IApplication;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.provider.hfm.HFMApplication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DimensionHandler extends HFMXmlDefaultHandler {

	private IDimension dimension;
	private static final String ORDER = "Order";
	
	public DimensionHandler() {
		this( (IDimension) null);
	}

	public DimensionHandler(IApplication application) {
		this (new CMDimension(application, null));
	}
	
	public DimensionHandler(IDimension dimension) {
		super(1004);
		this.dimension = dimension;
	}
	
	@Override
	public void startTagElement(String namespaceURI, String localName,
			String qName, Attributes attributes) {
		int tagid = getTagsID(localName);
		if (tagid == HFM_MEMBERS_NODE_TAG_ID) {
			super.setHandler(localName, new MembersHandler(), attributes);
			return;
		}
		super.startTagElement(localName, tagid, attributes);
	}
	
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		int tagid = getTagsID(localName);
		if ( tagid == HFM_MEMBERS_NODE_TAG_ID) {
			MembersHandler handler = (MembersHandler) super.getHandler();
			// The members are set on the dimension only when the members element closes, after the
			// nested handler has collected all of them.
			dimension.setMembers(handler.getMembers());
			return;
		} 
		super.endTagElement(tagid);
	}
	
	@Override
	protected void setProperty(String key, String value) {
		if(DimensionHandler.ORDER.equalsIgnoreCase(key)){
			// A non-numeric Order value throws NumberFormatException from parseInt; the same
			// applies to the order attribute below.
			dimension.setOrderIndex(Integer.parseInt(value));
		}else if("UseForCurrency".equalsIgnoreCase(key)){
			// currency dimensions get the internal names of the custom dimensions
			if("From".equalsIgnoreCase(value)){
				// Only From and To change the internal name; other values, and keys other than
				// these two, are ignored.
				dimension.setInternalName("Custom1");
			}else if("To".equalsIgnoreCase(value)){
				dimension.setInternalName("Custom2");
			}
		}
	}
	
	@Override
	public void setAttributes(Attributes attributes) {
		String text = attributes.getValue("id");
		if (!Util.isEmpty(text)) {
			dimension.setDimensionID(Integer.parseInt(text));
		}
		text = attributes.getValue("name");
		if (!Util.isEmpty(text)) {
			dimension.setName(text);
			// The original name keeps the name attribute even when an alias later replaces the
			// display name.
			dimension.setOrigName(text);
		}
		text = attributes.getValue("type");
		if (!Util.isEmpty(text)) {
			dimension.setDimensionClass(text);
		}
		text = attributes.getValue("alias");
		if (!Util.isEmpty(text)) {
			dimension.setAlias(text);
			// An alias overrides the display name, so the abbreviation below is computed from the
			// alias.
			dimension.setName(text);
		}
		// A computed abbreviation is always set first, then replaced when a symbol is given.
		dimension.setAbrrevation(HFMApplication.getAbbrevation(dimension.getName(), dimension.getDimensionClass()));
		text = attributes.getValue("symbol");
		if (!Util.isEmpty(text)) {
			// For example, name Entity, alias Ent and symbol E give name Ent, original name Entity
			// and abbreviation E#.
			dimension.setAbrrevation(text+"#");
		}
		text = attributes.getValue("order");
		if (!Util.isEmpty(text)) {
			dimension.setOrderIndex(Integer.parseInt(text));
		}
	}
	
	public IDimension getDimension(){
		return dimension;
	}

	@Override
	public void dispose() {
		dimension = null;
		super.dispose();
	}
	
	
}
