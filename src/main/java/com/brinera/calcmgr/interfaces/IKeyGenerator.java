/*
 * Maps a value of type V to a key of type K.
 */
package com.brinera.calcmgr.interfaces;

public abstract interface IKeyGenerator<K, V>
{
  public abstract K generateKey(V value);
}
