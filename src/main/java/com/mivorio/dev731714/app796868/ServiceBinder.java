package com.mivorio.dev731714.app796868;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's bound services hand to their clients: it only carries the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
