/*
 * Removes dialog 3 on Audio604805 and shows a long toast saying track info could not be fetched;
 * no other state changes.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.widget.Toast;

final class Audio604805TrackInfoErrorRunnable implements Runnable {

	final Audio604805 audio;

	Audio604805TrackInfoErrorRunnable(Audio604805 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
