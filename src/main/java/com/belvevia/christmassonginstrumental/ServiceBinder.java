/*
 * A generic Binder that holds the service instance, so a client bound in the same process can call
 * the service directly.
 */
package com.belvevia.christmassonginstrumental;

import android.os.Binder;

/**
 * The binder a service hands to bound clients, so that they reach the service's public calls.
 * @param <T> the service's class.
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
