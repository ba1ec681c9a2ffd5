/*
 * Posts calc XML, from a file or a string, to the planning server's calc_validate action with the
 * SSO token and application name, and turns the reply into exceptions. A 200 reply whose
 * ValidationHandler report is non-empty throws a ValidationException, and any other status throws
 * one that carries the status code. Returning normally means the server reported nothing.
 */
package com.brinera.calcmgr.provider.planning;

import com.brinera.calcmgr.beans.ErrorBean;
import com.brinera.calcmgr.beans.ValidationBean;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ValidationException;
import com.brinera.calcmgr.net.HttpClientMessage;
import com.brinera.calcmgr.provider.planning.xml.ValidationHandler;

import java.io.File;

/**
 * <code>PlanningValidator</code> is the interface to the external validation
 * mechanism provided by Oracle's Planning server.
 */
public class PlanningValidator {
	private static final String CALC_VALIDATE = "calc_validate";

	private String url;

	private String token;

	public PlanningValidator(String url, String token) {
		this.url = url;
		this.token = token;
	}

	public void validate(String application, File xmlFile, boolean showAllErrors)
			throws Exception {
		doValidate(application, xmlFile, showAllErrors);
	}

	public void validate(String application, String xml, boolean showAllErrors)
			throws Exception {
		doValidate(application, xml, showAllErrors);
	}

	/**
	 * Both validate overloads come here, and the File or String is passed unchanged to
	 * postMessage.
	 */
	private void doValidate(String application, Object xmlObject,
			boolean showAllErrors) throws Exception {
		HttpClientMessage message = new HttpClientMessage(url);
		message.setSSOToken(token);
		message.setAction(CALC_VALIDATE);
		message.setApplication(application);
		message.postMessage(xmlObject);
		int rc = message.getResponseCode();
		if (rc == 200) {
			String xml = message.getResponseAsString();

			// The raw reply is written through FileUtils under DEBUG_DIR before it is parsed.
			FileUtils.writeXMLFile("DEBUG_DIR", "validate_status",
					xml);

			if (xml != null && xml.length() > 0) {
				ValidationHandler handler = new ValidationHandler();
				try {
					handler.importXML(xml);

					// The report is aggregated by validationHandler from the
					// XML string sent by the planning server
					String msg = handler.toString();

					if (!Util.isEmpty(msg)) {
						ValidationBean valBean = handler.getValidateBean();
						int status = valBean.getStatus();
						if (!showAllErrors) {
							ErrorBean[] errors = valBean.getErros();
							if (!Util.isEmpty(errors)) {
								for (int i = 0; i < errors.length; i++) {
									ErrorBean error = errors[i];
									if (error.getLineNumber() > 0) {
										ValidationException ve = new ValidationException(
												msg, false, status);
										ve
												.setBeginLine(error
														.getLineNumber());
										ve.setEndLine(error.getLineNumber());
										throw ve;
									}
								}
							}
						}

						// The aggregated report is wrapped in message 2129, and all of the
						// handler's errors are attached.
						msg = CalcManagerStrings
								.getString(
										2129,
										new Object[] { msg });
						ValidationException excp = new ValidationException(msg,
								false, status);
						excp.setErrors(handler.getErrors());
						throw excp;
					}
				} finally {
					// The handler is disposed even when one of the exceptions above is thrown.
					handler.dispose();
				}
			}
		} else {
			throw new ValidationException(
					2130,
					new Object[] { String.valueOf(rc) });
		}
	}

	public void release() {
		url = null;
		token = null;
	}
}
