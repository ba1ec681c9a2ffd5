/*
 * Holds a value that expires unless refreshed. Each instance is a ThreadScheduler task polled at
 * its expireIn interval; run unregisters it and calls expired once more than expireIn has passed
 * since the last stamp. timeStamp refreshes and re-registers; with add set to false nothing is
 * scheduled until add or timeStamp is called.
 */
package com.brinera.calcmgr.thread;

import java.util.concurrent.TimeUnit;

public abstract class TimedObject<T> implements Runnable
{

    private T object;
    private long expireIn;
    private long time;
    
    public TimedObject(T object,int expireIn, TimeUnit unit)
    {
        this(object,expireIn,unit,true);
    }
    public TimedObject(T object,int expireIn, TimeUnit unit,boolean add)
    {
        this.object = object;
        this.expireIn = unit.toMillis(expireIn);
        if (add)
        {
            timeStamp();
        }
        else
        {
            time = System.currentTimeMillis();
        }
    }
    
    public void timeStamp()
    {
        time = System.currentTimeMillis();
        add();
    }
    
    public void add()
    {
        // Removing first keeps one queue entry per object.
        remove();
        ThreadScheduler.getInstance().addTask(this,expireIn, TimeUnit.MILLISECONDS);
    }
    
    public void remove()
    {
        ThreadScheduler.getInstance().removeTask(this);
    }

    public abstract void expired();
    
    public T getObject()
    {
        return object;
    }

    public void setObject(T object)
    {
        this.object = object;
    }

    public void run()
    {
        if (System.currentTimeMillis()-time > expireIn)
        {
            remove();
            expired();
        }
    }

}
