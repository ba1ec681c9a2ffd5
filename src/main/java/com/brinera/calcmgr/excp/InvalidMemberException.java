/*
 * Message 2155 is built from the member name; the member field is filled only by setMember and
 * stays null otherwise.
 */
package com.brinera.calcmgr.excp;

public class InvalidMemberException extends CalcRuntimeException {
	private static final long serialVersionUID = 7310688670834042632L;
	
	private String member = null;
	
	public InvalidMemberException(String member) {
		super(2155, member);
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}
}
