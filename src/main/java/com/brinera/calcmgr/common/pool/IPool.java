/*
 * Lends objects and takes them back; disposeObject handles any object the pool does not keep.
 */
package com.brinera.calcmgr.common.pool;

import java.util.concurrent.TimeUnit;

public interface IPool <T> {
    public T getObject();
    public T getObject(long waitTime, TimeUnit waitTimeUnit);
    public void releaseObject(T object);
    public void disposeObject(T object);
}
