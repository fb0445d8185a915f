package net.mivorio.dev459376.app647429;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: clients reach the service itself through
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
