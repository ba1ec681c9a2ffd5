/*
 * Keeps one shared metadata service and update task as static state under a single lock, and
 * release clears both, ignoring any failure from the service.
 */
package com.brinera.calcmgr.metadata;

import com.brinera.calcmgr.thread.ThreadScheduler;

public class MetadataManager {
  private static MetadataService service = null;
  private static MetadataUpdate updateManager = null;
  private static Object lock = new Object();

  public static void release() {
    synchronized (lock) {
      if (updateManager != null) {
        ThreadScheduler.getInstance().removeTask(updateManager);
        updateManager = null;
      }

      if (service != null) {
        try {
          service.release();
        } catch (Throwable t) {
        }
      }

      // Cleared even if release threw, so the next caller starts without a service.
      service = null;
    }
  }

  public static class MetadataUpdate implements Runnable {
    public void run() {
    }
  }
}
