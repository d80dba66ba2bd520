package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805Closure16 implements ShoutcastFetchTask.Callback {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805Closure16(Audio604805 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onComplete(ShoutcastInfo shoutcastinfo) {
		audio.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 record the URL as the last one that failed.
		if (i == -3 || i == -1) {
			audio.lastHtml = s;
		}
	}

	@Override
	public final void onCancelled() {
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.removeDialog(3);
	}
}
