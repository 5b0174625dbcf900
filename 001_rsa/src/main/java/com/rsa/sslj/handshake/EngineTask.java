package com.rsa.sslj.handshake;

public abstract interface EngineTask
{
  public abstract String getName();

  /**
   * TaskQueue queues a task only when this returns 0.
   */
  public abstract int getState();

  public abstract void queueSubtasks(TaskQueue queue);

  public abstract void execute(HandshakeContext hctx, RecordLayer layer, SSLContextImpl ctx);
}
