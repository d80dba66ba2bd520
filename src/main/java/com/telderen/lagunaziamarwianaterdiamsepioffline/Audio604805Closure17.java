package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805Closure17 implements TrackInfoListener {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805Closure17(Audio604805 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dismisses dialog 3 before showing the details in dialog 2.
		audio.removeDialog(3);
		Audio604805.access$5300(audio);
		audio.trackTitle = item.title;
		// A null trackinfo still shows the dialog, with the artist, album and year left empty.
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio604805.access$5100(audio);
		// The flag is set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		Audio604805.access$5500(audio);
		audio.showDialog(2);
	}
}
