/*
 * Wraps the service in a weak reference, so the binder alone does not keep it alive; get() may
 * return null.
 */
package com.veltedor.ringtonayam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind; the client reads the service from serviceReference.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
