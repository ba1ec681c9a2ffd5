/*
 * Reads validation results into a ValidationBean. Rule set, rule and variable elements each create
 * a status bean. The bean type comes from the element's type attribute. The element's message
 * child sets the bean's text, and the closing tag adds the bean to the ValidationBean. Error
 * elements add a plain ErrorBean built from their text. Text is reset at every start and end tag,
 * so getStringForNode sees only the text of the element just closed.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.ErrorBean;
import com.brinera.calcmgr.beans.SuccessBean;
import com.brinera.calcmgr.beans.ValidationBean;
import com.brinera.calcmgr.beans.ValidationMessageBean;
import com.brinera.calcmgr.beans.WarningBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Planning validation messages handler
 * 
 */
public class PlanningValidationErrorsHandler extends XmlDefaultHandler
{
    protected ValidationBean validateBean = new ValidationBean();
    /**
     * Holds the status bean of the rule set, rule or variable element still open; it is null
     * between them.
     */
    protected Object curObject;

    public PlanningValidationErrorsHandler()
    {
        super(-1);
    }

    public void startTagElement(String uri, String localName, String qName, Attributes attributes)
    {
        int tagid = getTagID(localName);
        try
        {
            switch (tagid)
            {
            case 19: // rule set
                curObject = getStatusObject(attributes, "RuleSet");
                break;
            case 20: // rule
                curObject = getStatusObject(attributes, "Rule");
                break;
            case 52: // variable
                curObject = getStatusObject(attributes, "Variable");
                break;
            }
        }
        finally
        {
            // Resetting in finally clears the text buffer even if creating the bean throws.
            super.resetText();
        }
    }

    public void endTagElement(String uri, String localName, String qName) throws SAXException
    {
        int tagid = getTagID(localName);
        try
        {
            switch (tagid)
            {

            case 19:
                // The bean is added when its element closes, after any message child has set its
                // text.
                validateBean.addStatus(this.curObject);
                this.curObject = null;
                break;
            case 20:

                validateBean.addStatus(this.curObject);

                this.curObject = null;
                break;
            case 52:

                validateBean.addStatus(this.curObject);
                this.curObject = null;
                break;
            case 59: // message
                // A message outside a status element finds curObject null and is dropped.
                if (this.curObject != null)
                {
                    ((ValidationMessageBean) this.curObject).setMessage(super.getStringForNode());
                }
                break;
            case 60: // error
                // An error element becomes its own ErrorBean holding the element's text; it also
                // clears any pending status bean.
                ErrorBean error = new ErrorBean(super.getStringForNode(), null);
                validateBean.addError(error);
                this.curObject = null;
                break;
            // Tag 57 is the enclosing validation response element, so nothing is done and it is
            // not passed to the base class.
            case 57:
                break;

            default:
                super.endTagElement(tagid);
                break;
            }
        }
        finally
        {
            super.resetText();
        }
    }

    /**
     * The type attribute selects the bean, compared case-insensitively: "success" gives a
     * SuccessBean and "warning" gives a WarningBean. Any other value, or a missing one, gives an
     * ErrorBean, which also records the unresolved names attribute. All three get the application,
     * plan type and name; only the warning and error beans get the error line number.
     */
    protected Object getStatusObject(Attributes attributes, String type)
    {
        String application = attributes.getValue("application");
        String plantype = attributes.getValue("plantype");
        String name = attributes.getValue("name");
        String status = attributes.getValue("type");
        String lineNumber = attributes.getValue("error_line_no");
        if ("success".equalsIgnoreCase(status))
        {
            SuccessBean bean = new SuccessBean(-1, name, type);
            bean.setApplication(application);
            bean.setPlanType(plantype);
            return bean;
        }
        if ("warning".equalsIgnoreCase(status))
        {
            WarningBean bean = new WarningBean(-1, name, type);
            bean.setApplication(application);
            bean.setPlanType(plantype);
            bean.setLineNumber(lineNumber);
            return bean;
        }
        ErrorBean bean = new ErrorBean(-1, name, type);
        bean.setApplication(application);
        bean.setPlanType(plantype);
        bean.setLineNumber(lineNumber);
        bean.setUnResolvedRTPS(attributes.getValue("unresolved_rtp_names"));
        return bean;
    }

    /**
     * Access method for the validateBean property.
     * 
     * @return the current value of the validateBean property
     */
    public ValidationBean getValidateBean()
    {
        return validateBean;
    }

    public void importXML(Object xml) throws Exception
    {
        if (!Util.isObjectEmpty(xml))
        {
            try
            {
                XmlUtil.parse(this, xml);
            }
            finally
            {
                this.curObject = null;
                // Calls the base dispose rather than this.dispose, so validateBean survives the
                // parse and can be read through getValidateBean.
                super.dispose();
            }
        }
    }

    @Override
    public String toString()
    {
        return validateBean.toString();
    }

    @Override
    public void dispose()
    {
        if (validateBean != null)
        {
            this.validateBean.dispose();
            this.validateBean = null;
        }
        this.curObject = null;
        // After this, getValidateBean returns null.
        super.dispose();
    }
}
