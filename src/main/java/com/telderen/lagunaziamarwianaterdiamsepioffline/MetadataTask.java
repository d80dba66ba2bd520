package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's information in the background and hands it back on the main thread; nothing
 * is handed back once the task is cancelled.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Callback {
        /**
         * The information could not be read.
         */
        void onCancelled();

        void onComplete(AudioInputInfo result);
    }

    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * The tags of a track, or null when they cannot be read.
     */
    static AudioInputInfo readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A data source that cannot be opened throws a RuntimeException, which ends in a null
            // result.
            source.setOn(retriever);
            AudioInputInfo info = new AudioInputInfo();
            // A tag missing from the track comes back as null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release runs on both the success and failure paths.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    static void deliver(AudioInputInfo info, Callback callback) {
        // A null result is reported as onCancelled, so callers get exactly one of the two calls.
        if (info != null) {
            callback.onComplete(info);
        } else {
            callback.onCancelled();
        }
    }
}
