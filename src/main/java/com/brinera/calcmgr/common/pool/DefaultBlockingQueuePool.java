/*
 * Backs the pool with an unbounded LinkedBlockingQueue, so objects come only from the prefill in
 * the constructor and from releases. getObject waits without limit, while the timed form waits up
 * to the given time and counts a miss as failed.
 */
package com.brinera.calcmgr.common.pool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DefaultBlockingQueuePool <T> extends AbstractPool <T> {
    public DefaultBlockingQueuePool(IObjectFactory <T> factory, int capacity) {
        super(factory, capacity);
    }

    @Override
    public T getObject() {
        LinkedBlockingQueue <T> que = (LinkedBlockingQueue<T>)queue;
        T object = null;
        try {
            // On interrupt the flag is restored and null is returned without counting a take.
            object = que.take();
            super.taken();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return object;
    }

    @Override
    public T getObject(long waitTime, TimeUnit waitTimeUnit) {
        LinkedBlockingQueue <T> que = (LinkedBlockingQueue<T>)queue;
        T object = null;
        try {
            if ((object = que.poll(waitTime, waitTimeUnit)) != null)
                super.taken();
            else
                super.failed();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return object;
    }

    @Override
    public void disposeObject(T object) {
    }

    @Override
    protected void makeQueue(int capacity) {
        // Capacity is ignored here and the limit is kept by releaseObject instead, so put never
        // has to wait.
        queue = new LinkedBlockingQueue <T> ();
    }
    
    @Override
    protected void addToQueue(T object) {
        LinkedBlockingQueue <T> que = (LinkedBlockingQueue<T>)queue;
        try {
            que.put(object);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
