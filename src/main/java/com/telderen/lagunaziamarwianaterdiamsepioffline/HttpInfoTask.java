package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
    protected AudioInputInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInputInfo info) {
        deliver(info, callback);
    }
}
