/*
 * Checks members against the given dimensions and returns those judged invalid; it may throw.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IMemberValidator
{
  public abstract String[] getInvalidMembers(String[] members, String[] dimensions)
    throws Exception;
}
