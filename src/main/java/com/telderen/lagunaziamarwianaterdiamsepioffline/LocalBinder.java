package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Service;

/**
 * ServiceBinder typed by the service it is returned from.
 */
public class LocalBinder<S extends Service> extends ServiceBinder {
    /**
     * The type parameter only limits what may be passed in here.
     */
    public LocalBinder(S service) {
        super(service);
    }
}
