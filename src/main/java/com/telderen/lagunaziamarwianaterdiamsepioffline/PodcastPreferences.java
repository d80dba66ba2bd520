/*
 * Static access to app settings kept in the default shared preferences; the class cannot be
 * instantiated.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // stored string.
        return PlayerType.valueOf(name);
    }
}
