/*
 * Lets a bound client reach its service object: the service passes itself in, and clients read
 * serviceReference, which is final and package-visible.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. It holds the service weakly, so a client keeping the
 * binder does not keep a destroyed service alive; clients null-check get().
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
