/*
 * Wraps a service object so onServiceConnected can cast the binder and call that service directly.
 */
package com.talrotix.djbadliar;

import android.os.Binder;

/**
 * Binder that hands a bound client in this process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
