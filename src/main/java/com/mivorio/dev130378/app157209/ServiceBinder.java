package com.mivorio.dev130378.app157209;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<S> extends Binder {
    /**
     * The reference is weak, so a client holding the binder does not keep the service alive; get()
     * returns null once the service is collected.
     */
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
