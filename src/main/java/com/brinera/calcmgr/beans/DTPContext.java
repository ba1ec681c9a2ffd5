/*
 * Carries the state needed to apply design-time prompts: the parent bean, user context,
 * application service, outline source, prompt map and script buffer. getDTP looks up a prompt by
 * name and renders it against the outline returned by getOutline. When no outline was given,
 * getOutline resolves one through the application service from the parent bean.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.IOutlineSource;
import com.brinera.calcmgr.utils.CalcScriptStringBuffer;

import java.util.Map;

public class DTPContext {
	private CoreBean parentBean;
	private IUserContext userContext;
	private IApplicationService appService;
	private IOutlineSource outline;
	private Map<String, TemplatePrompt> prompts;
	private CalcScriptStringBuffer buffer;

	public DTPContext(CoreBean parentBean, IUserContext userContext,
			IApplicationService appService, IOutlineSource outline,
			Map<String, TemplatePrompt> prompts,
			CalcScriptStringBuffer buffer) {

		this.parentBean = parentBean;
		this.userContext = userContext;
		this.appService = appService;
		this.outline = outline;

		this.prompts = prompts;

		this.buffer = buffer;
	}

	/**
	 * Takes the rule, user context, service and plan type from the buffer. Prompts stay null here,
	 * so getDTP returns null until setPrompts is called.
	 */
	public DTPContext(CalcScriptStringBuffer buffer) {

		this.parentBean = buffer.getRule();
		this.userContext = buffer.getUserContext();
		this.appService = buffer.getAppService();
		this.outline = buffer.getPlanType();
		this.buffer = buffer;
	}

	public CoreBean getParentBean() {
		return parentBean;
	}

	public void setParentBean(CoreBean parentBean) {
		this.parentBean = parentBean;
	}

	public IUserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(IUserContext userContext) {
		this.userContext = userContext;
	}

	public IApplicationService getAppService() {
		return appService;
	}

	public void setAppService(IApplicationService appService) {
		this.appService = appService;
	}

	/**
	 * An outline set explicitly wins. Otherwise an HFM parent resolves to its application and any
	 * other parent to its plan type. The result is not stored back into the field, so each call
	 * repeats the lookup.
	 */
	public IOutlineSource getOutline() {
		try {
			if (outline != null)
				return outline;

			if (appService == null)
				return null;

			if (parentBean == null)
				return null;

			if (parentBean.isHFM()) {
				return appService.getApplication(parentBean.getProductID(),
						parentBean.getLocation());
			} else {
				return appService.getPlanType(parentBean.getProductID(),
						parentBean.getLocation(), parentBean.getPlanType());
			}
		} catch (Throwable t) {
			// Any failure during the lookup is logged and turns into a null outline instead of
			// propagating.
			GenericLogger.logStackTrace(t);
		}

		return null;
	}

	public void setOutline(IOutlineSource outline) {
		this.outline = outline;
	}

	public Map<String, TemplatePrompt> getPrompts() {
		return prompts;
	}

	public void setPrompts(Map<String, TemplatePrompt> prompts) {
		this.prompts = prompts;
	}

	/**
	 * Returns null when there is no prompt map or when the name has no entry.
	 */
	public String getDTP(String dtpName) {
		if (prompts != null) {
			TemplatePrompt prompt = prompts.get(dtpName);
			if (prompt != null) {
				return prompt.toString(getOutline());
			}
		}

		return null;
	}

	public CalcScriptStringBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(CalcScriptStringBuffer buffer) {
		this.buffer = buffer;
	}

}
