package com.telderen.lagunaziamarwianaterdiamsepioffline;

/**
 * Tags read from a track; any of them may be null.
 */
public class AudioInputInfo {
    /**
     * The track info dialog takes its title and description from the AudioItem, not from here.
     */
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
}
