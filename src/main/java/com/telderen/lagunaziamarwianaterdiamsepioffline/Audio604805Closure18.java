package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805Closure18 implements Runnable {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805Closure18(Audio604805 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio604805.access$5300(audio);
		Audio604805.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio604805.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
