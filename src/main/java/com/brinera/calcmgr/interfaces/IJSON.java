package com.brinera.calcmgr.interfaces;

/**
 * Implemented by types that can render themselves as JSON text.
 */
public abstract interface IJSON
{
  public abstract String toJSON();
}
