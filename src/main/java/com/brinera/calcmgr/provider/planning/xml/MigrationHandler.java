/*
 * Reads a migration XML document. The element with tag id 58 goes to a new XmlImport built from
 * the stored user context and application service, and the status element goes to a
 * ValidationHandler. All other tags fall through to the base handler. The XmlImport is kept in the
 * field xmlImport, and the validation bean is taken when the status element closes. Because of
 * this, getObjects, getXmlImport and getValidateBean only return parsed results after parsing;
 * before that they give an empty array or null.
 */
package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.ValidationBean;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.xml.XmlImport;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MigrationHandler extends PlanningXmlDefaultHandler {
	/* validateBean is its a migration result container */
	private ValidationBean validateBean = null;
	/* application which we are migrating to */
	private XmlImport xmlImport = null;
	
	private IUserContext context;
	private IApplicationService appService;


	public MigrationHandler(IUserContext context, IApplicationService appService) {
		super(MIGRATE_NODE_TAG_ID);
		this.context = context;
		this.appService = appService;
	}

	@Override
	public void startTagElement(String uri, String localName, String qName, Attributes attributes) {
		final int tagid = getTagsID(localName);
		switch(tagid) {
			// Essbase application node
			case 58:
				// The new XmlImport is kept in the field and passed on as the child handler in one
				// step, so getObjects can later read what it imported.
				super.setHandler(localName, xmlImport = new XmlImport(context, appService), attributes);
				break;
			case PLN_STATUS_TAG_ID:
				super.setHandler(localName, new ValidationHandler(), attributes);
				break;
			// The root migrate element needs neither a child handler nor base processing when it
			// opens.
			case MIGRATE_NODE_TAG_ID:
				break;
			default:
				super.startTagElement(localName, tagid, attributes);
				break;
		}
	}

	@Override
	public void endTagElement(String uri, String localName, String qName) throws SAXException {
		final int tagid = getTagsID(localName);
		switch (tagid) {
		//no aggregate had PLN_STATUS_TAG_ID so skipping super call
			case PLN_STATUS_TAG_ID:
				final ValidationHandler h = (ValidationHandler) super.getHandler();
				if ((this.validateBean = h.getValidateBean()) != null)
					this.validateBean.setDisposeList(false);
				break;
			default:
				// The closing tag 58 and the closing migrate element are not special-cased, so
				// they reach the base handler.
				super.endTagElement(tagid);
		}
	}

	public Object[] getObjects() {
		// No tag 58 element was parsed, so there are no imported objects.
		if (this.xmlImport == null) {
			return new Object[0];
		}		
		return this.xmlImport.getAllObjectsArray();
	}


	public ValidationBean getValidateBean() {
		return validateBean;
	}


	public XmlImport getXmlImport() {
		return xmlImport;
	}
	
	@Override
	public void dispose() {
		// The bean and the import are released before super.dispose, so the base cleanup runs
		// last.
		if (this.validateBean != null) {
			this.validateBean.setDisposeList(true );
			this.validateBean.dispose();
			this.validateBean  = null;
		}
		if (this.xmlImport  != null) {
			this.xmlImport.dispose();
			this.xmlImport = null;
		}
		context = null;
		super.dispose();
	}
}
