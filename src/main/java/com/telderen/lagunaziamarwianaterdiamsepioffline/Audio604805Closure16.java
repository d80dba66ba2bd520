package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805Closure16 implements ShoutcastFetchTask.Callback {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805Closure16(Audio604805 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		Audio604805.access$3300(audio, item, shoutcastinfo);
	}

	@Override
	public final void onShoutcastError(String s, int i) {
		// Only error codes -3 and -1 record the URL as the last one that failed.
		if (i == -3 || i == -1) {
			audio.lastFailedUrl = s;
		}
	}
}
