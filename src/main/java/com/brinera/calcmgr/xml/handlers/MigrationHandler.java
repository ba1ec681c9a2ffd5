/*
 * Drives a migration import by sending two kinds of top-level elements to their own handlers. A
 * validation response goes to a PlanningValidationErrorsHandler, whose ValidationBean is kept when
 * its element closes. An application element goes to a new XmlImport, kept so its objects can be
 * read later. Call importXML first, then read results through getObjects, getValidateBean or
 * getXmlImport.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ValidationBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.xml.XmlImport;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MigrationHandler extends XmlDefaultHandler
{
    private IUserContext context;
    private IApplicationService appService;

    private ValidationBean validateBean = null;
    private XmlImport xmlImport = null;

    public MigrationHandler(IUserContext context, IApplicationService appService)
    {
        super(-1);
        this.context = context;
        this.appService = appService;
    }

    @Override
    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        // Any tag id other than 57 or 58 is ignored at start; nothing is delegated to the base
        // class.
        case 57: // validation response
            super.setHandler(localName, new PlanningValidationErrorsHandler(), attributes);
            break;
        case 58: // application
            // The assignment keeps the XmlImport after its element ends; a second application
            // element replaces the first.
            super.setHandler(localName, xmlImport = new XmlImport(this.context, this.appService), attributes);
            break;
        default:
            break;
        }
    }

    @Override
    public void endTagElement(String uri, String localName, String qName) throws SAXException
    {
        int tagid = getTagID(localName);
        switch (tagid)
        {
        case 57:
            PlanningValidationErrorsHandler h = (PlanningValidationErrorsHandler) super.getHandler();
            validateBean = h.getValidateBean();
            break;
        default:
            // Tag 58 has no case here, so the end of an application element goes through the base
            // class.
            super.endTagElement(tagid);
            break;
        }
    }

    public Object[] getObjects()
    {
        // Returns an empty array when no application element was parsed or importXML has not run.
        if (xmlImport == null) return new Object[0];
        return xmlImport.getAllObjectsArray();
    }

    public ValidationBean getValidateBean()
    {
        return this.validateBean;
    }

    public XmlImport getXmlImport()
    {
        return xmlImport;
    }

    @Override
    public void importXML(Object xml) throws Exception
    {
        if (!Util.isObjectEmpty(xml))
        {
            XmlUtil.parse(this, xml);
            // dispose runs only when parse returns normally; an exception from parse skips it.
            this.dispose();
        }
    }
}
