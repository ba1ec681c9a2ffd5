/*
 * Message 2236 is built from the member name; the member field is separate and holds only what
 * setMember last stored, null before that.
 */
package com.brinera.calcmgr.excp;

public class InvalidAttributeMemberException extends CalcRuntimeException {
	private static final long serialVersionUID = -518100909104674292L;
	
	private String member = null;
	
	public InvalidAttributeMemberException(String member) {
		super(2236, member);
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}
}
