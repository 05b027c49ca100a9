/*
 * Cancel-request contract polled by AudioCacheMap's save and load.
 */
package com.talrotix.djbadliar;

/**
 * A task that another thread can ask to stop.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
