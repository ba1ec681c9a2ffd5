/*
 * Declares no members, so it serves only as a marker type.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IDeployXMLGenerator
{
  
}
