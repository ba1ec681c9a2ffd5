/*
 * Static registry of running jobs, keyed by strings from a counter ("1", "2", ...). The class's
 * static initializer registers a JobStatus MXBean that reads the same map for the job count, job
 * class names and a state report. Removing a job through this class also disposes it.
 */
package com.brinera.calcmgr.job;

import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.common.mbeans.JobStatusMXBean;
import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.interfaces.IJobThread;

import java.util.concurrent.ConcurrentHashMap;

public class JobStatusManager {
  private static ConcurrentHashMap<String, IJobThread> statusMap = new ConcurrentHashMap<String, IJobThread>();

  /**
   * Changed only under the class lock, and pre-incremented, so the first key is "1".
   */
  private static int                                   key       = 0;

  public static final String                           MBEAN_NAME = "JobStatus";
  
  static {
    MBeansManager.getInstance().registerMBean(MBEAN_NAME, new JobStatusMXBean() {

      @Override
      public int getJobCount() {
        return statusMap.size();
      }

      @Override
      public String[] getJobClasses() {
        // Takes a snapshot; toArray gives a right-sized array even if the map changes after size()
        // is read.
        IJobThread[] jobs = statusMap.values().toArray(new IJobThread[statusMap.size()]);
        if(Util.isEmpty(jobs)) {
          return Util.EMPTY_STRINGS;
        }
        String[] values = new String[jobs.length];
        for(int i = 0; i < jobs.length; i++) {
          values[i] = jobs[i].getClass().getSimpleName();
        }
        return values;
      }

      @Override
      public String getState() {
        StringBuilder b = new StringBuilder();
        JobStatusManager.getCurrentState(b);
        return b.toString();
      }
      
    });
  }
  
  public static String addStatusObject(IJobThread thread) {
    String keyText;
    // ++key is not atomic, so it needs the lock; the map is concurrent, so put runs outside it.
    synchronized (JobStatusManager.class) {
      keyText = String.valueOf(++key);
    }
    statusMap.put(keyText, thread);
    return keyText;
  }

  public static void removeStatusObject(String key) {
    // Dispose runs only when a mapping existed, so an unknown or repeated key does nothing.
    IJobThread jobThread = statusMap.remove(key);
    if (jobThread != null) {
      jobThread.dispose();
    }
  }

  public static IJobThread getThread(String key) {
    return statusMap.get(key);
  }

  /**
   * Writes "Job Manager:N", one simple class name per job, then two blank lines; any Throwable is
   * swallowed, so a failed report never reaches the caller.
   */
  public static void getCurrentState(Object stream) {
    try {
      IJobThread[] jobs = statusMap.values().toArray(new IJobThread[statusMap.size()]);
      StreamWriter.writeln(stream, "Job Manager:" + jobs.length);
      if(!Util.isEmpty(jobs)) {
        for(int i = 0; i<jobs.length; i++) {
          StreamWriter.writeln(stream, jobs[i].getClass().getSimpleName());
        }
      }
      StreamWriter.writeln(stream, "");
      StreamWriter.writeln(stream, "");
    }catch(Throwable t) {
    }
  }

}
