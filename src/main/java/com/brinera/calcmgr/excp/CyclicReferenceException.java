/*
 * Message 2182 names both beans by their toString text; a null bean throws NullPointerException
 * while the arguments are built, before the superclass constructor runs.
 */
package com.brinera.calcmgr.excp;

import com.brinera.calcmgr.beans.CoreBean;

public class CyclicReferenceException extends CalcRuntimeException {
	static final long serialVersionUID = -8441557985358257043L;

	public CyclicReferenceException(CoreBean parent, CoreBean refereneBean) {
		super(2182, new Object[]{parent.toString(), refereneBean.toString()});
	}
}
