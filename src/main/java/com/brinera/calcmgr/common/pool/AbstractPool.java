/*
 * Keeps a set number of factory-made objects for reuse and counts how they move. The constructor
 * calls makeQueue and then init, which puts capacity new objects into the queue through
 * addToQueue. Subclasses supply the queue type and how objects are taken out. releaseObject puts a
 * returned object back only while the queue holds fewer than capacity items, and otherwise hands
 * it to disposeObject.
 */
package com.brinera.calcmgr.common.pool;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractPool <T> implements IPool <T> {
    
    protected IObjectFactory <T> factory;
    
    protected Queue <T> queue;
    
    protected int capacity;

    private AtomicLong taken = new AtomicLong(0);
    
    private AtomicLong released = new AtomicLong(0);
    
    private AtomicLong discarded = new AtomicLong(0);
    
    private AtomicLong failed = new AtomicLong(0);
    
    private AtomicLong added = new AtomicLong(0);

    /**
     * makeQueue and init run before any subclass constructor body, so overrides must not rely on
     * fields that the subclass sets there.
     */
    public AbstractPool (IObjectFactory <T> factory, int capacity) {
        this.factory = factory;
        this.capacity = capacity;
        makeQueue(capacity);
        init(capacity);
    }
    
    @Override
    public void releaseObject(T object) {
    	// With capacity 2 and two objects already queued, a third release goes to disposeObject;
    	// capacity 0 sends every release there.
    	if (capacity > 0 && queue.size() < capacity) {
    		addToQueue(object);
    		released();
    	} else {
    		disposeObject(object);
    		discarded();
    	}
    }
    
    protected abstract void makeQueue(int capacity);
    
    protected abstract void addToQueue (T object);

    protected void init (int capacity) {
    	for (int i = 0; i < capacity; ++i) {
    		addToQueue(factory.createObject());
    	}
    }
    
    protected void taken() {        
        if (taken != null) {
            taken.incrementAndGet();
        }
    }
    
    protected void released() {
        if (released != null) {
            released.incrementAndGet();
        }
        
    }
    
    protected void discarded() {
        if (discarded != null) {
            discarded.incrementAndGet();
        }
    }
    
    protected void failed() {
        if (failed != null) {
            failed.incrementAndGet();
        }
    }
    
    protected void added() {
        if (added != null) {
            added.incrementAndGet();
        }
    }
    
    public String toString() {
        return "Taken: " + taken.get() + " Released: " + released.get() + " Discarded: " + discarded.get() + " Failed: " + failed.get() + " Added: " + added.get();
    }
}
