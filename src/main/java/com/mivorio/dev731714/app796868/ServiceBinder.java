package com.mivorio.dev731714.app796868;

public class ServiceBinder<T> extends android.os.Binder
{
    public final java.lang.ref.WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new java.lang.ref.WeakReference<T>(service);
    }
}
