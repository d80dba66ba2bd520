/*
 * Saves one registered cache map to its file on the service's worker thread and reports SAVED or
 * ERROR by local broadcast, with the file name sent back as an extra. While it runs, it holds a
 * foreground notification. Its PREFIX, EXTRA_FILENAME and runInForeground are shared by
 * AudioCacheLoader and AudioCacheUpdater.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String PREFIX = "com.telderen.lagunaziamarwianaterdiamsepioffline.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * This differs from AudioService's id 1, so the cache notification does not replace the
     * playback one.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a cache writer goes to the foreground at once.
     */
    static void runInForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any queued request is handled.
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            // A name with no registered map is reported as ERROR, the same as a failed write.
            if (map == null) {
                throw new IOException("No cache map for " + fileName);
            }
            map.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well as the foreground status.
        stopForeground(true);
        super.onDestroy();
    }
}
