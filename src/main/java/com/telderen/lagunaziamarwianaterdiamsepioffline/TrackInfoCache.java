package com.telderen.lagunaziamarwianaterdiamsepioffline;

/**
 * Keeps the cache state of tracks and tells a listener when one changes.
 */
public interface TrackInfoCache {

    /**
     * The listener gets the key of a track and its new cache state.
     */
    interface CacheListener {
        void onStatusChanged(String itemKey, CacheItem.CacheState status);
    }
}
