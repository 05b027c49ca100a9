/*
 * Records a cancel request in a volatile field, so a task polling isCancelled on another thread
 * sees it.
 */
package com.talrotix.djbadliar;

/**
 * Cancellable that only records the request; the task checks it as it goes.
 */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
