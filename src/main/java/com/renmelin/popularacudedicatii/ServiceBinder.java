package com.renmelin.popularacudedicatii;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service through a weak reference, which
 * yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The service is held weakly, so it is never kept alive by a client; check get() for null on
     * every use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
