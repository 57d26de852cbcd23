package com.evrazo.mustafa.ceceli;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; it gives them the service itself.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Held weakly so the binder does not keep the service alive; get() may return null.
     */
    final WeakReference<T> service;

    public LocalBinder(final T service) {
        this.service = new WeakReference<>(service);
    }
}
