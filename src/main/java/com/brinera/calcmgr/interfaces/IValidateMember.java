/*
 * Checks member names against dimensions. validateMembers takes arrays of members and dimensions
 * and returns a string array.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IValidateMember
{
  public abstract boolean isMemberValid(String member)
    throws Exception;
  
  public abstract String[] validateMembers(String[] members, String[] dimensions)
    throws Exception;
  
  public abstract boolean validateMember(String member, String dimension)
    throws Exception;
}
