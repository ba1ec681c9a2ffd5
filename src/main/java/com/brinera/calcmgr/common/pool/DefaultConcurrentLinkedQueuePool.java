/*
 * Backs the pool with a non-blocking ConcurrentLinkedQueue. When the queue is empty, getObject may
 * sleep once and retry, then falls back to the factory instead of returning null. Objects made
 * that way are counted as added rather than taken, and on release they join the queue if it is
 * below capacity.
 */
package com.brinera.calcmgr.common.pool;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class DefaultConcurrentLinkedQueuePool <T> extends AbstractPool <T> {

    protected long waitTime;
    
    protected TimeUnit waitTimeUnit;

    /**
     * Leaves waitTimeUnit null, so getObject() skips the sleep and creates an object at once when
     * the queue is empty.
     */
    public DefaultConcurrentLinkedQueuePool(IObjectFactory <T> factory, int capacity) {
        super(factory, capacity);
    }

    public DefaultConcurrentLinkedQueuePool(IObjectFactory <T> factory, int capacity, long waitTime, TimeUnit waitTimeUnit) {
        super(factory, capacity);
        this.waitTime = waitTime;
        this.waitTimeUnit = waitTimeUnit; 
    }

    @Override
    public T getObject() {
        return getObject(waitTime, waitTimeUnit);
    }
    
    @Override
    public T getObject(long waitTime, TimeUnit waitTimeUnit) {
        T object = queue.poll();
        if (object == null) {
            if (waitTimeUnit != null) {
                try {
                    // The sleep is a fixed pause, not a wait for a release; if interrupted, the
                    // flag is restored and the second poll still runs.
                    waitTimeUnit.sleep(waitTime);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                object = queue.poll();
            }
            // nothing pooled: create a new object instead
            if (object == null) {
                object = factory.createObject();
                super.added();
                return object;
            }
        } 
        
        super.taken();
        return object;
    }

    @Override
    public void disposeObject(T object) {
    }

    @Override
    protected void makeQueue(int capacity) {
        queue = new ConcurrentLinkedQueue <T> ();
    }
    
    @Override
    protected void addToQueue(T object) {
        ConcurrentLinkedQueue <T> que = (ConcurrentLinkedQueue<T>)queue;
        que.offer(object);
    }

}
