package com.mivorio.dev403604.app370661;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process the service itself.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
