/*
 * Wraps a local service in a weak reference for the clients bound to it.
 */
package com.mivorio.dev405493.app925706;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client's
 * connection does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get returns null once the service has been collected, so readers must check the result
     * before use.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
