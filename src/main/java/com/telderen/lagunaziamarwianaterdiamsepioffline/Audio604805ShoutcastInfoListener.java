/*
 * Routes one item's ShoutcastFetchTask outcome to Audio604805: info is shown for that item,
 * statuses -3 and -1 record the failed url, and a cancel clears the pending task and item and
 * removes dialog 3.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

final class Audio604805ShoutcastInfoListener implements ShoutcastFetchTask.Callback {

	final Audio604805 audio;
	final AudioItem item;

	Audio604805ShoutcastInfoListener(Audio604805 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int httpStatus) {
		if (httpStatus == -3 || httpStatus == -1) {
			audio.lastFailedUrl = url;
		}
	}

	@Override
	public final void onCancelled() {
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.removeDialog(3);
	}
}
