package com.telderen.lagunaziamarwianaterdiamsepioffline;

/**
 * Statistics of a Shoutcast stream, as its status page gives them.
 */
public class ShoutcastInfo {
    /**
     * This one instance is shared by every none() call; its public fields stay all zero with an
     * empty title only while no caller changes them.
     */
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one "no statistics" value, compared by identity.
     */
    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
