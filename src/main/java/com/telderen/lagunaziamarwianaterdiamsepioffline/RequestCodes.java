package com.telderen.lagunaziamarwianaterdiamsepioffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a different one on every call.
 */
public final class RequestCodes {
    /**
     * The first code is 1001, and numbering restarts with each process.
     */
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
