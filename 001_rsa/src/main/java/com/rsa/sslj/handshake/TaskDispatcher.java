/*
 * Hands out queued Runnables one at a time and counts how many are running, so a caller can wait
 * for all of them. nextRunnable removes the first task, counts it as active and wraps it so it
 * runs under the access control context captured when the dispatcher was built. The wrapper
 * records any Exception as the failure and decrements the count in every case. awaitCompletion
 * blocks until the count reaches zero.
 */
package com.rsa.sslj.handshake;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Deque;
import java.util.LinkedList;

public class TaskDispatcher
{
  private final AccessControlContext accessControlContext = AccessController.getContext();

  private final Deque<Runnable> queue = new LinkedList<>();
  private int activeCount;
  private Exception failure;

  public synchronized Runnable nextRunnable()
  {
    if (this.queue.isEmpty()) {
      return null;
    }

    // The task is counted before it runs, so awaitCompletion also waits for tasks handed out but
    // not yet started.
    this.activeCount += 1;

    final Runnable task = this.queue.removeFirst();

    return new Runnable() {
      public void run() {
        try {
          AccessController.doPrivileged(new PrivilegedAction()
          {
            public Void runTask() {
              task.run();
              return null;
            }

            public Object run()
            {
              return runTask();
            }
          }
          , TaskDispatcher.this.accessControlContext);
        } catch (Exception e) {
          TaskDispatcher.this.recordFailure(e);
        } finally {
          TaskDispatcher.this.taskFinished();
        }
      }
    };
  }

  public synchronized void awaitCompletion() {
    while (this.activeCount > 0)
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new EngineRuntimeException(e);
      }
  }

  private synchronized void taskFinished()
  {
    this.activeCount -= 1;

    if (this.activeCount == 0)
      notifyAll();
  }

  private synchronized void recordFailure(Exception e)
  {
    this.failure = e;
  }

  public Exception getFailure() {
    return this.failure;
  }

  public void setFailure(Exception failure) {
    this.failure = failure;
  }

  public int getActiveCount() {
    return this.activeCount;
  }

  public Deque<Runnable> getQueue() {
    return this.queue;
  }
}
