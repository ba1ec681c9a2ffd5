package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.interfaces.ITemplateBeanReference;
import com.brinera.calcmgr.interfaces.IUserContext;

/**
 * The template reference bean (the use of a template in a rule) that BeanFactory creates for TemplateReferenceBean
 * (registered by CalcMgrServer.initStartup): its template comes from the template designer, by the template's id.
 */
public class ServerTemplateReferenceBean extends TemplateReferenceBean {

	private static final long serialVersionUID = 1L;

	public ServerTemplateReferenceBean() {
	}

	@Override
	public TemplateBean getTemplate() {
		return getTemplate(InternalUserContext.getContext(), true);
	}

	@Override
	public TemplateBean getTemplate(IUserContext userContext, boolean readOnly) {
		if (userContext == null) {
			userContext = InternalUserContext.getContext();
		}
		return (TemplateBean) (readOnly
				? CalcMgrServerService.getTemplateDesigner().getBeanForReadOnly(userContext, getTemplateId())
				: CalcMgrServerService.getTemplateDesigner().getBeanForBrowsing(userContext, getTemplateId()));
	}

	@Override
	public String getTemplateName() {
		return getTemplate().getName();
	}

	/** Templates have no translated names in this server. */
	@Override
	public String getLocalizedTemplateName() {
		return getTemplateName();
	}

	@Override
	public ITemplateBeanReference getTemplateBean() {
		return getTemplate();
	}
}
