/*
 * Deletes every given path on a background thread and then passes one flag to the callback on the
 * main thread. The flag is false if any existing file could not be deleted.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted. The compound &= still evaluates delete for every
            // later path after a failure.
            ok &= !file.exists() || file.delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onDeleted(ok);
    }
}
