/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched,
 * using the owner as the toast's context.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio604808 owner;

    TrackInfoErrorRunnable(Audio604808 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,  Toast.LENGTH_LONG).show();
    }
}
