/*
 * Streams an HTTP response body into a sibling ".part" file and renames it onto the target only
 * when the whole body was read without a cancel. The status and media type are checked before any
 * byte is read. Byte progress goes to the caller's listener at intervals it chooses, and the
 * listener's answer can stop the copy.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a url into a file over HTTP.
 */
public final class DownloadHelper {

    /**
     * setTotalBytes is called once before any onProgress, with 0 when the server sends no length.
     */
    public interface ProgressListener {
        void setTotalBytes(long total);

        int getNotifyInterval();

        /**
         * Returns true when the download is cancelled.
         */
        boolean onProgress(long bytesSoFar);
    }

    private DownloadHelper() {
    }

    /**
     * Blocks until the file is written. Throws with a readable message on a failed request or a
     * response of an unacceptable media type, and leaves no partial file behind; a cancel reported
     * by the listener ends the download quietly.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For example, "track.mp3" is first written as "track.mp3.part".
        File part = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before this
            // line.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing Content-Type
            // becomes "".
            String mediaType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mediaType)) {
                throw new IOException("Unacceptable media type " + mediaType + " for " + url);
            }
            // getContentLength gives -1 for an unknown length, which is clamped to 0.
            long total = Math.max(connection.getContentLength(), 0);
            listener.setTotalBytes(total);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long count = 0;
            long nextReport = listener.getNotifyInterval();
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                // The cancel flag is tested before each read, so no bytes are read after the
                // listener returns true.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    count += n;
                    // With an interval of 65536 and a total of 100000, reports come at the first
                    // count of 65536 or more, then at 100000 because count equals total.
                    if (count >= nextReport || count == total) {
                        cancelled = listener.onProgress(count);
                        nextReport = count + listener.getNotifyInterval();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // On cancel the rename is skipped, the part file is deleted below and the target is
            // left untouched, with no exception.
            if (!cancelled && !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // After a successful rename the part file no longer exists, so this only removes
            // partial data after a failure or a cancel.
            part.delete();
            connection.disconnect();
        }
    }
}
