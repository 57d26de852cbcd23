package com.evrazo.mustafa.ceceli;

/**
 * Receives the result of a background task on the main thread.
 */
public interface TaskCompletedListener<T> {
    /**
     * T is the task's result type, for example IcyMetadata for StreamLoadTask.
     */
    void onTaskCompleted(T data);
}
