/*
 * Reads a bundled asset's tags off the UI thread. doInBackground points the retriever handed to
 * readTags at the first descriptor's byte range, and onPostExecute passes the result to the
 * callback through deliver.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, AudioInputInfo> {
    private final Callback callback;

    public AssetInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInputInfo doInBackground(final AssetFileDescriptor... afds) {
        try {
            return readTags(new Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(afds[0].getFileDescriptor(), afds[0].getStartOffset(), afds[0].getLength());
                }
            });
        } finally {
            // The descriptor is closed whether or not reading succeeded, and a failure to close is
            // ignored.
            try {
                afds[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInputInfo info) {
        deliver(info, callback);
    }
}
