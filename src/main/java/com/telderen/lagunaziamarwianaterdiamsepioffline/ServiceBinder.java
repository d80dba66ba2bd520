package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; they reach the service through serviceRef.
 */
public class ServiceBinder extends Binder {
    /**
     * The service is held weakly, so get() returns null once it has been collected.
     */
    public final WeakReference<Service> serviceRef;

    public ServiceBinder(Service service) {
        serviceRef = new WeakReference<Service>(service);
    }
}
