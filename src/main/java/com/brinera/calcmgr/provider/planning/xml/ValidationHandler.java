package com.brinera.calcmgr.provider.planning.xml;

import com.brinera.calcmgr.beans.ErrorBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.xml.XmlUtil;
import com.brinera.calcmgr.xml.handlers.PlanningValidationErrorsHandler;

/**
 * Handler of the validation and deployment status XML that Planning sends back: one Success,
 * Warning or ErrorBean per rule, rule set or variable (see PlanningValidationErrorsHandler).
 * The messages stay available after importXML until dispose.
 */
public class ValidationHandler extends PlanningValidationErrorsHandler
{
	public ValidationHandler()
	{
		super();
	}

	@Override
	public void importXML(Object xml) throws Exception
	{
		if (!Util.isObjectEmpty(xml))
		{
			XmlUtil.parse(this, xml);
		}
	}

	/**
	 * @return the errors, with their line numbers, for a ValidationException
	 */
	public ValidationException.Error[] getErrors()
	{
		ErrorBean[] errors = validateBean.getErros();
		ValidationException.Error[] result = new ValidationException.Error[errors.length];
		for (int i = 0; i < errors.length; i++)
		{
			result[i] = new ValidationException.Error(errors[i].toString(), errors[i].getLineNumber());
		}
		return result;
	}
}
