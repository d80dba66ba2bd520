package com.telderen.lagunaziamarwianaterdiamsepioffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a Shoutcast stream from its server's status page (/7.html). A failure
 * is reported with onError and the failing url, then onComplete with ShoutcastInfo.none(): -1
 * when the server cannot be reached, -3 when the reply is not a status line, otherwise the HTTP
 * status.
 */
public class ShoutcastFetchTask extends MetadataTask<String, ShoutcastInfo> {

    public interface Callback {
        void onCancelled();

        void onComplete(ShoutcastInfo info);

        void onError(String url, int httpStatus);
    }

    private final Callback callback;
    private String failedUrl;
    private int failedStatus;

    public ShoutcastFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first url is read.
        String streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            // The status page uses the stream's protocol, host and port; a port of -1, when the
            // url has none, means the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer a browser with the status page rather than the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            // Each timeout is ten seconds, and a timeout is an IOException that reports -1.
            connection.setReadTimeout(10000);
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return fail(streamUrl, status);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reading stops once 8192 bytes are held; one last read can add 1024, so at most
                // 9215 bytes are kept.
                for (int n; body.size() < 8192 && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                return parse(streamUrl, body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(streamUrl, -1);
        }
    }

    /**
     * The status line: current listeners, stream status, peak, maximum, unique listeners, bitrate
     * and the song title.
     */
    private ShoutcastInfo parse(String streamUrl, String page) {
        // Tags are removed and the split stops at 7 fields, so commas in the title stay:
        // "3,1,9,50,2,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return fail(streamUrl, -3);
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            // The page gives the fields in a different order from their declaration in
            // ShoutcastInfo.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return fail(streamUrl, -3);
        }
    }

    private ShoutcastInfo fail(String url, int status) {
        failedUrl = url;
        failedStatus = status;
        return ShoutcastInfo.none();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onError, when a failure was recorded, always comes before onComplete, which gets
        // ShoutcastInfo.none() on failure.
        if (failedUrl != null) {
            callback.onError(failedUrl, failedStatus);
        }
        callback.onComplete(info);
    }
}
