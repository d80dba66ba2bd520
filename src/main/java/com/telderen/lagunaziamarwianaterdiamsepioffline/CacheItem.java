package com.telderen.lagunaziamarwianaterdiamsepioffline;

/**
 * Cache entry of one track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The file is downloaded.
     */
    public boolean flagged;
    /**
     * Absolute path of the downloaded file.
     */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /**
     * Playback position to resume from, in milliseconds.
     */
    public int progress;

    /**
     * A new entry with state NONE, an empty path rather than null, and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
