package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

public final class TaskEngine
{
  private TaskEngine()
  {
  }

  public static void runTask(EngineTask rootTask, HandshakeContext hctx, RecordLayer layer, SSLContextImpl ctx)
  {
    TaskQueue queue = new TaskQueue();
    queue.addIfReady(rootTask);

    runTasks(queue, hctx, layer, ctx);
  }

  /**
   * Tasks run first in, first out until the queue is empty. Each task queues its subtasks before
   * it executes, so they run after it and after any tasks already waiting.
   */
  public static void runTasks(TaskQueue rootQueue, HandshakeContext hctx, RecordLayer layer, SSLContextImpl ctx)
  {
    while (rootQueue.hasTasks()) {
      EngineTask task = rootQueue.removeNext();

      task.queueSubtasks(rootQueue);

      if (Debug.isVerbose()) {
        Debug.println("TaskEngine: " + task.getName() + " running...");
      }

      task.execute(hctx, layer, ctx);

      if (Debug.isVerbose())
        Debug.println("TaskEngine: " + task.getName() + " complete.");
    }
  }
}
