/*
 * A validation message whose msgType is set to CalcManagerStrings entry 118 in both constructors,
 * after the superclass constructor has run.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.CalcManagerStrings;

public class SuccessBean extends ValidationMessageBean {
	public SuccessBean(int aMsgID, String aParam, String aType)
	{
		super(aMsgID, aParam, aType);
		msgType = CalcManagerStrings.getString(118);
	}

	public SuccessBean(String aMsgText, String aType)
	{
		super(aMsgText, aType);
		msgType = CalcManagerStrings.getString(118);
	}
}
