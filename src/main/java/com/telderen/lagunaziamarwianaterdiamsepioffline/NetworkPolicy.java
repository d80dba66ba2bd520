package com.telderen.lagunaziamarwianaterdiamsepioffline;

/**
 * What the offline cache may do. This app ships with downloading, using and re-queueing cached
 * tracks all switched on.
 */
public final class NetworkPolicy {
    private static final boolean DOWNLOADS_ENABLED = true;

    private NetworkPolicy() {
    }

    /**
     * Downloads may be queued and downloaded files deleted.
     */
    public static boolean isAllowed() {
        return DOWNLOADS_ENABLED;
    }

    /**
     * Downloaded files may be used.
     */
    public static boolean isDownloadAllowed() {
        return DOWNLOADS_ENABLED;
    }

    /**
     * Queued downloads may be started again.
     */
    public static boolean isQueueAllowed() {
        return DOWNLOADS_ENABLED;
    }
}
