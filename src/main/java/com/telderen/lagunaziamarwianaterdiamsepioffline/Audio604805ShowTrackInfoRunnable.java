/*
 * Runs on Audio604805 to show its track-info dialog using only the item's title and description,
 * with artist, album, year and the other text blank: removes dialog 3, clears pendingItem and
 * metadataTask, then shows dialog 2.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805ShowTrackInfoRunnable implements Runnable {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805ShowTrackInfoRunnable(Audio604805 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
