/*
 * Collects the beans reachable from a parent bean, keyed so that each appears once, by walking its
 * tree with a BeanIterator that follows references and template references. Scripts met on the way
 * are scanned for macros. Each bean a macro names is added and walked in turn, so
 * getDescendants(CoreBean) and add call each other until no unseen key is left. All these walks
 * share one list, which getDescendants returns.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.excp.ObjectNotExistsException;
import com.brinera.calcmgr.interfaces.IApplicationService;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;
import com.brinera.calcmgr.metadata.Product;
import com.brinera.calcmgr.parser.MacroHelper;

public class BeanDescendants {
	protected CoreBean parentBean;
	protected CoreBean stopAtBean;
	/**
	 * Keyed by bean key, so a bean reached twice is stored once; this also stops the macro
	 * recursion on cycles.
	 */
	protected CHashList<Long, CoreBean> list = new CHashList<Long, CoreBean>();
	protected boolean bAllDesc = false;

	protected IUserContext userContext;
	protected IApplicationService appService;
	protected boolean forReadOnly = false;

	public BeanDescendants(IUserContext userContext, IApplicationService appService, CoreBean parentBean) {
		this(userContext, appService, parentBean, null, false);
	}

	public BeanDescendants(IUserContext userContext, IApplicationService appService, CoreBean parentBean,
			CoreBean stopAtBean) {
		this(userContext, appService, parentBean, stopAtBean, false);
	}

	public BeanDescendants(IUserContext userContext, IApplicationService appService, CoreBean parentBean,
			CoreBean stopAtBean, boolean bAllDesc) {
		this.parentBean = parentBean;
		this.stopAtBean = stopAtBean;
		this.bAllDesc = bAllDesc;
		this.userContext = userContext;
		this.appService = appService;
	}

	public CoreBean[] getDescendants() {
		getDescendants(this.parentBean);
		return list.toArray(new CoreBean[list.size()]);
	}

	private void getDescendants(CoreBean parent) {
		BeanIterator it = new BeanIterator(this.userContext) {
			@Override
			protected int compareBeanTo(ScriptComponentBean sc) {
				// A non-zero result from BeanIterator's own check is passed on unchanged, and that
				// script is not read for macros.
				int ret = super.compareBeanTo(sc);
				if (ret != 0)
					return ret;
				if (Product.getProduct(sc).supportMacros())
					addMacros(sc);

				return ret;
			}

			@Override
			public int compareBeanTo(CoreBean bean) {
				// The parent, a bean already listed and stopAtBean each return 1 instead of 0, and
				// stopAtBean is added first. Non-shared beans are not recorded.
				if (parentBean.isEqual(bean))
					return 1;

				if(bean.isShared())
				{
	
				if (list.containsKey(bean.getKey()))
					return 1;
	
				list.add(bean.getKey(), bean);
	
				if (stopAtBean != null && stopAtBean.equals(bean))
					return 1;
	
				checkBean(bean);
				}
				return 0;
			}
		};
		
		// The callback returns before checkBean for the parent, so the parent's own script is
		// scanned here.
		checkBean(parent);
				
		it.setAllowAllDescandants(this.bAllDesc);
		it.setCoreBeanOnly(true);
		it.setIncludeReference(true);
		it.setSharedBeanOnly(true);
		it.setTranslateReference(true);
		it.setTranslateTemplateReference(true);
		it.setIncludeTemplateReference(true);
		it.setAllowUnique(true);
		it.setForReadOnly(this.forReadOnly);
		it.iterate(parent);
	}

	private void addMacros(RuleBean rb) {
		String script = rb.getScript();
		if (MacroHelper.hasMacros(script)) {
			MacroResolver mr = new MacroResolver(userContext, appService, rb);
			// A macro that names a missing object is reported as a message, and any other failure
			// is logged; in either case the resolver is disposed and the walk goes on.
			try {
				add(MacroHelper.findMacros(rb.getProductID(), rb.getLocation(), rb.getPlanType(), script, mr));
			} catch (ObjectNotExistsException e) {
				MessageManager.addMessage(e.getMessage());
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			} finally {
				mr.dispose();
			}
		}
	}

	private void addMacros(ScriptComponentBean sb) {
		String script = sb.getScript();
		if (MacroHelper.hasMacros(script)) {
			// Unlike the rule version, this resolver is bound to parentBean rather than to the
			// script component.
			MacroResolver mr = new MacroResolver(userContext, appService, this.parentBean);
			try {
				add(MacroHelper.findMacros(sb.getProductID(), sb.getLocation(), sb.getPlanType(), script, mr));
			} catch (ObjectNotExistsException e) {
				MessageManager.addMessage(e.getMessage());
			} catch (Throwable t) {
				GenericLogger.logStackTrace(t);
			} finally {
				mr.dispose();
			}
		}
	}

	private void checkBean(CoreBean bean) {
		if (bean instanceof RuleBean) {
			if (bean.isScript()) {
				if (Product.getProduct(bean).supportMacros())
					addMacros((RuleBean) bean);
			}
		} else if (bean instanceof ScriptComponentBean) {
			if (Product.getProduct(bean).supportMacros())
				addMacros((ScriptComponentBean) bean);
		}
	}

	void add(Object[] objects) {

		if (Util.isEmpty(objects))
			return;

		for (Object obj : objects) {
			if (obj instanceof CoreBean) {
				CoreBean cb = (CoreBean) obj;
				// A bean named by a macro is added without the walk's shared check and is then
				// walked itself.
				if (this.parentBean.isEqual(cb))
					continue;

				if (!list.containsKey(cb.getKey())) {
					list.add(cb.getKey(), cb);
					getDescendants(cb);
				}
			}

			if (obj instanceof IReference) {
				IReference ref = (IReference) obj;
				// The reference is checked under its own key but stored under the resolved bean's
				// key; a failure to resolve is logged and the object is skipped.
				if (!list.containsKey(ref.getKey())) {
					try {
						CoreBean cb = ref.getCoreBean(userContext);
						list.add(cb.getKey(), cb);
						getDescendants(cb);
					} catch (Throwable t) {
						GenericLogger.logStackTrace(t);
					}
				}
			}
		}
	}

	public void setForReadOnly(boolean forReadOnly) {
		this.forReadOnly = forReadOnly;
	}

	/**
	 * After dispose the list is null, so getDescendants cannot run again.
	 */
	public void dispose() {
		if (this.list != null) {
			this.list.clear();
			this.list = null;
		}
	}
}
