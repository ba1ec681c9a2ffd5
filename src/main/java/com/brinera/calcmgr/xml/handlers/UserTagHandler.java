/*
 * Builds a UserBean or GroupBean from a USER element, choosing the class from the type attribute
 * and then filling in the id, name and identity.
 */
package com.brinera.calcmgr.xml.handlers;

import com.brinera.calcmgr.beans.GroupBean;
import com.brinera.calcmgr.beans.UserBean;

import org.xml.sax.Attributes;

public class UserTagHandler extends XmlDefaultHandler 
{
	/**
	 * With the no-argument constructor this stays null until setAttributes runs, so setProperty
	 * depends on that order.
	 */
	protected UserBean bean;
	
	public UserTagHandler()
	{
		super(63); // USER
	}
	
	public UserTagHandler(UserBean bean)
	{
		super(63); // USER
		this.bean = bean;
	}
	
	@Override
	public void setProperty(String key, String value)
	{
		bean.setProperty(key, value);
	}
	
	public UserBean getBean()
	{
		return bean;
	}
	
	@Override
    public void setAttributes(Attributes attributes)
    {
		String uType = super.getType(attributes);
		// A missing type gives a plain user. Otherwise UserBean.isUser on the parsed type chooses
		// between user and group, and any bean passed to the constructor is replaced.
		if (uType!=null) {
			int type = UserBean.getType(uType);
			if (UserBean.isUser(type)) {
				bean = new UserBean();
			} else {
				bean = new GroupBean();
			}
		} else {
			bean = new UserBean();
		}
		bean.setUserid(super.getId(attributes));
		bean.setName(super.getName(attributes));
		bean.setIdentity(attributes.getValue("identity"));
	}
	
	@Override
	public void dispose()
	{
		bean = null;
		super.dispose();
	}
}
