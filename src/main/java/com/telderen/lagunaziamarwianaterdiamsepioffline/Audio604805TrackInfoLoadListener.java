/*
 * Takes the MetadataTask result for one AudioItem and fills Audio604805's track-info fields from
 * the item and the metadata, then replaces dialog 3 with dialog 2. A cancelled lookup goes through
 * onComplete(null), so it still shows the dialog with only the title and description.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805TrackInfoLoadListener implements MetadataTask.Callback {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805TrackInfoLoadListener(Audio604805 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(AudioInputInfo metadata) {
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null metadata still shows the dialog, with the artist, album and year left empty.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.metadataTask = null;
		audio.showDialog(2);
	}

	@Override
	public final void onCancelled() {
		onComplete(null);
	}
}
