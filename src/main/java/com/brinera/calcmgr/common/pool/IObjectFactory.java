/*
 * Creates the objects a pool hands out when it needs new ones.
 */
package com.brinera.calcmgr.common.pool;

public interface IObjectFactory <T> {
    public T createObject();
}
