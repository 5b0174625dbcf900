package com.rsa.sslj.handshake;

/**
 * Base of the handshake tasks. TaskEngine hands each task the queue it runs on before it executes,
 * so follow-up tasks added to context during execute run on that same queue.
 */
public abstract class HandshakeAdapter implements EngineTask {

    /**
     * The queue this task runs on, set by queueSubtasks.
     */
    protected TaskQueue context;

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void queueSubtasks(TaskQueue queue) {
        this.context = queue;
    }
}
