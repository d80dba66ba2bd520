/*
 * Reads the title, album, artist and year of the track at the first url given to execute, on a
 * background thread. The callback gets the result on the main thread, or onCancelled when the tags
 * cannot be read.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on a web server from its url.
 */
public class HttpInfoTask extends MetadataTask<String, AudioInputInfo> {
    private final Callback callback;

    public HttpInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInputInfo doInBackground(final String... urls) {
        return readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The empty map sends no extra request headers.
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(AudioInputInfo info) {
        deliver(info, callback);
    }
}
