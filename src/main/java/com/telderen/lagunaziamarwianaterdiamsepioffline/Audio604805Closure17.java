package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805Closure17 implements MetadataTask.Callback {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805Closure17(Audio604805 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onComplete(AudioInputInfo trackinfo) {
		// Dismisses dialog 3 before showing the details in dialog 2.
		audio.removeDialog(3);
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// A null trackinfo still shows the dialog, with the artist, album and year left empty.
		if (trackinfo != null) {
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.metadataTask = null;
		audio.showDialog(2);
	}

	@Override
	public final void onCancelled() {
		onComplete(null);
	}
}
