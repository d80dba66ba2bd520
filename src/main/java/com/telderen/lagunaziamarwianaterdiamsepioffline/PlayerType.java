package com.telderen.lagunaziamarwianaterdiamsepioffline;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    /**
     * The only mode; any switch over this type has a single case.
     */
    STREAM
}
