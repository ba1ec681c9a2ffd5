/*
 * Runs periodic work through one shared instance. addTask queues ThreadTask entries; the first
 * call creates a three-thread pool and schedules this object's run every SLEEP_TIME milliseconds,
 * and each run submits the tasks whose interval has elapsed to that same pool. removeTask shuts
 * the pool down once the queue is empty, so a later addTask builds a new one. addRepeatableTask
 * bypasses the queue and uses a separate single-thread executor. The instance registers with
 * ShutdownManager so shutDown can stop both executors.
 */
package com.brinera.calcmgr.thread;

import com.brinera.calcmgr.core.ShutdownManager;
import com.brinera.calcmgr.interfaces.IShutdown;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadScheduler implements Runnable,IShutdown
{

    /**
     * Polling period: intervals are only checked on these ticks, so any interval shorter than this
     * is in effect stretched to it.
     */
    private static final int SLEEP_TIME = 5000;

    private static ThreadScheduler scheduler = new ThreadScheduler();
    private static final ScheduledExecutorService repeatService = Executors.newScheduledThreadPool(1);
    private static ScheduledExecutorService service = null;
    private ConcurrentLinkedQueue<ThreadTask> tasks = new ConcurrentLinkedQueue<ThreadTask>();

    private ThreadScheduler()
    {
        ShutdownManager.add(this);
    }

    public void addRepeatableTask(Runnable runnable,int timeInterval,TimeUnit unit)
    {
        repeatService.scheduleAtFixedRate(runnable,0,timeInterval,unit);
    }

    /**
     * Synchronized with removeTask so creating and discarding the pool cannot interleave. The
     * interval is kept in milliseconds because ThreadTask compares it against
     * System.currentTimeMillis.
     */
    synchronized public void addTask(Runnable runnable,long timeInterval,TimeUnit unit)
    {
        if (service == null)
        {
            service = Executors.newScheduledThreadPool(3);
            // The first tick runs at once (delay 0), and polling takes one of the three pool
            // threads while it runs.
            service.scheduleAtFixedRate(scheduler,0,SLEEP_TIME, TimeUnit.MILLISECONDS);
        }
        tasks.add(new ThreadTask(runnable, unit.toMillis(timeInterval)));
    }

    synchronized public void removeTask(Runnable runnable)
    {
        if (!tasks.isEmpty())
        {
            Iterator<ThreadTask> it = tasks.iterator();
            ThreadTask aTask = null;
            while (it.hasNext())
            {
                aTask = it.next();
                // Matches by reference, so only the exact Runnable given to addTask is removed,
                // and only its first entry.
                if (aTask.task == runnable)
                {
                    tasks.remove(aTask);
                    break;
                }
            }
        }
        // Runs even when nothing matched, so calling this on an empty queue also drops the pool;
        // shutdown lets tasks already submitted finish.
        if (tasks.isEmpty())
        {
            if (service != null)
            {
                service.shutdown();
            }
            service = null;
        }
    }

    public void run()
    {
        if (tasks.isEmpty())
        {
            return;
        }

        try
        {
            // Snapshot, so every task in this tick is checked against one time while other threads
            // add or remove entries.
            ThreadTask[] aTasks = tasks.toArray(new ThreadTask[tasks.size()]);
            long cuTime = System.currentTimeMillis();
            for (ThreadTask aTask :  aTasks)
            {
                if (aTask.checkRun(cuTime))
                {
                    service.submit(aTask.task);
                }
            }
        }
        catch (Throwable e)
        {
        }
    }

    public static ThreadScheduler getInstance()
    {
        return scheduler;
    }

    public class ThreadTask
    {
        Runnable task;
        long interval;
        long timestamp;

        ThreadTask(Runnable task, long interval)
        {
            this.task = task;
            this.interval = interval;
            timestamp = System.currentTimeMillis();
        }

        /**
         * Restarts the interval when it reports due: with interval 3000 and timestamp 0,
         * checkRun(5000) returns true and sets timestamp to 5000.
         */
        boolean checkRun(long curTime)
        {
            if (curTime-timestamp >= interval)
            {
                timestamp = curTime;
                return true;
            }
            return false;
        }

        public boolean equals(Object o)
        {
            if (o == this)
            {
                return true;
            }

            if (!(o instanceof ThreadTask))
            {
                return false;
            }

            return this.task == ((ThreadScheduler.ThreadTask)o).task;
        }

        /**
         * A constant hash stays consistent with equals, which compares only the wrapped Runnable
         * by reference.
         */
        public int hashCode()
        {
            return 1000;
        }

    }
    public void shutDown()
    {
        if (repeatService != null)
        {
            repeatService.shutdownNow();
        }
        if (service != null)
        {
            service.shutdownNow();
        }
        
    }
}
