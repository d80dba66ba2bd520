package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.os.Environment;

/**
 * Whether the download cache can work now. Downloaded tracks are kept on external storage (see
 * AudioCacheMap.getDirectory), so the cache follows the state of that storage.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /**
     * Downloads may be queued and downloaded files deleted: the storage is writable.
     */
    public static boolean isAllowed() {
        // MEDIA_MOUNTED means readable and writable; read-only storage fails this.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files may be used: the storage can be read.
     */
    public static boolean isDownloadAllowed() {
        String state = Environment.getExternalStorageState();
        // Also true for read-only storage, where files can be read but not written.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads may be started again: the storage is writable.
     */
    public static boolean isQueueAllowed() {
        // Uses the same writable-storage rule as isAllowed.
        return isAllowed();
    }
}
