/*
 * Tests the audio cache from start to finish under Robolectric. AudioCacheService queues and
 * downloads tracks from web, writes and reloads its cache file, cancels and deletes downloads, and
 * refuses bad replies. setUp serves 2,500,000 seeded random bytes at /tide.ogg, records the cache
 * and downloader broadcasts, and samples the download notification's progress on each PROGRESS
 * broadcast. Each test starts work by intent or by a direct call, runs it with device.idle or
 * deliverStarts, and then checks the status broadcasts, the files on disk, the saved cache file
 * and web's request count.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TrackArrays is loaded as a shadow class for every test; one test calls TrackArrays.use to set
 * the tracks of Audio604801.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArrays.class)
public class CacheTest {
    /**
     * Prefix of the AudioCacheService action and broadcast names, built on Device.PREFIX.
     */
    private static final String CACHE = Device.PREFIX + "AudioCache.";
    private final Device device = new Device();
    /**
     * Recorded intents for the six actions passed to device.record; statuses and count only read
     * this list.
     */
    private List<Intent> broadcasts;
    /**
     * One value for each PROGRESS broadcast that arrives while the download notification is
     * showing.
     */
    private final List<Integer> notifiedProgress = new ArrayList<>();
    private HttpStandIn web;
    private byte[] song;

    @Before
    public void setUp() throws IOException {
        web = new HttpStandIn(0);
        song = new byte[2500000];
        // A fixed seed gives the same bytes on every run, so file contents can be compared
        // exactly; 2,500,000 bytes is more than 2,097,152, the least first progress value that the
        // download test accepts.
        new Random(7).nextBytes(song);
        web.put("/tide.ogg", "audio/ogg", song);
        broadcasts = device.record(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.ALREADY_IN_CACHE", Device.PREFIX + "FileDownloader.broadcast.CANCELLED");
        IntentFilter progress = new IntentFilter(Device.PREFIX + "FileDownloader.broadcast.PROGRESS");
        // With CATEGORY_DEFAULT in the filter, PROGRESS intents match whether or not they carry
        // that category.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is read when the broadcast arrives, so each value is the
                // progress shown at that step; a broadcast with no notification showing adds
                // nothing.
                Notification shown = shadowOf((NotificationManager) cache().getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                if (shown != null) {
                    notifiedProgress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }, progress);
    }

    @After
    public void tearDown() {
        web.close();
    }

    private AudioCacheService cache() {
        return device.service(AudioCacheService.class);
    }

    /**
     * Walks the broadcasts in order, keeps STATUS_CHANGE intents whose FILE extra equals key, and
     * drops a state equal to the one before it: QUEUED, QUEUED, DOWNLOADING gives [QUEUED,
     * DOWNLOADING].
     */
    private List<String> statuses(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String state = intent.getStringExtra(Device.PREFIX + "extra.STATUS");
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(Device.PREFIX + "extra.FILE"))
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * Counts recorded intents whose action ends with actionEnd; each suffix used in the tests
     * matches only one of the recorded actions.
     */
    private int count(String actionEnd) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += intent.getAction().endsWith(actionEnd) ? 1 : 0;
        }
        return n;
    }

    private Intent download(String url) {
        return new Intent(CACHE + "action.DOWNLOAD", null, device.app, AudioCacheService.class)
                .putExtra(Device.PREFIX + "extra.FROM_URI", url);
    }

    /**
     * Creates the parent directories; present true also creates an empty file, and false leaves
     * only a path with nothing on disk.
     */
    private static File file(String path, boolean present) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        if (present) {
            new FileOutputStream(file).close();
        }
        return file;
    }

    @Test
    public void eachScreenBindsTheCacheAndItsSyncTaskChecksTheFiles() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        String dir = map.getDirectory();
        String[][] screens = {{"Audio604801", "laguna_dawn.ogg", "marwian_tide.ogg", "terdiam_evening.ogg"},
                {"Audio604805", "sepio_breeze.ogg", "harbour_lights.ogg", null},
                {"Audio604808", "quiet_lagoon.ogg", "night_current.ogg", null}};
        for (String[] screen : screens) {
            map.setPath(screen[1], file(dir + "/" + screen[1], true).getPath());
            map.setDownloaded(screen[1], true);
            map.setPath(screen[2], file(dir + "/" + screen[2], false).getPath());
            map.setDownloaded(screen[2], true);
        }
        map.setPath("terdiam_evening.ogg", file(dir + "/terdiam_evening.ogg", true).getPath());
        map.setStatus("terdiam_evening.ogg", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        for (String[] screen : screens) {
            // Opening each screen must flag the track whose file exists, leave the one with the
            // missing file unflagged, and set notfound_<screen>_cache.dat in the AudioCacheService
            // preferences.
            device.open(Class.forName(Device.PREFIX + screen[0]).asSubclass(AndromoActivity.class), null);
            assertTrue(screen[0], cache().getCacheItem(screen[1]).flagged);
            assertFalse(screen[0], cache().getCacheItem(screen[2]).flagged);
            assertTrue(device.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + screen[0] + "_cache.dat", false));
        }
        // A DOWNLOADED status with an existing file is enough to be flagged, without
        // setDownloaded.
        assertTrue(cache().getCacheItem("terdiam_evening.ogg").flagged);
    }

    @Test
    public void aDownloadIsQueuedFetchedWrittenAndThenPlayed() throws IOException {
        String url = web.url("/tide.ogg");
        TrackArrays.use("Audio604801", new String[]{url, "Tide", "", "remote"});
        device.open(Audio604801.class, null);
        Intent play = new Intent(Device.PREFIX + "audio.action.PLAY", null, device.app, AudioService.class)
                .putExtra(Device.PREFIX + "extra.TRACK_INDEX", 0)
                .putExtra(Device.PREFIX + "extra.PLAYLIST_ID", "Audio604801/playlist_1044414_911592_604801")
                .putExtra(Device.PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 2,
                        Audio604801_PlaylistManager.buildLoadIntent(device.app, "Audio604801_playlist.json"), 0));
        PendingIntent autoplay = PendingIntent.getService(device.app, 1, play, 0);
        device.app.startService(download(url).putExtra(Device.PREFIX + "extra.AUTOPLAY", true)
                .putExtra(Device.PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        device.idle();

        // Only the first three states are fixed; more may follow after DOWNLOADED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url).subList(0, 3));
        assertEquals("audio/*", web.lastAccept);
        assertArrayEquals(song, Files.readAllBytes(new File(cache().getFilePath(url)).toPath()));
        assertTrue(cache().isCached(url));
        // The test expects two progress values: the first from 2,097,152 up to but below the full
        // size, then 2,500,000 at the end.
        assertEquals(2, notifiedProgress.size());
        assertTrue(notifiedProgress.get(0) >= 2097152 && notifiedProgress.get(0) < song.length);
        assertEquals(song.length, (int) notifiedProgress.get(1));
        AudioService player = device.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Tide", player.getCurrentItem().title);
        assertFalse(player.isStreaming());

        // After playback is stopped, asking again with autoplay must broadcast ALREADY_IN_CACHE
        // once, stop the foreground state, play again and make no second request, so web.requests
        // stays at 1.
        device.app.startService(new Intent(player.getStopAction(), null, device.app, AudioService.class));
        device.idle();
        cache().startDownload(url, false, true, autoplay);
        device.idle();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(1, web.requests.get());
    }

    @Test
    public void theCacheIsSavedLoadedAndUpdatedSoADownloadIsKnownAfterARestart() throws Exception {
        device.open(Audio604801.class, null);
        String url = web.url("/tide.ogg");
        cache().startDownloadSimple(url);
        device.idle();
        assertTrue(device.app.getFileStreamPath("audio_cache.dat").exists());
        String path = cache().getFilePath(url);

        // A change made while a save is written counts as unsaved, so a save of changes writes it.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, device.app, AudioCacheService.class);
        map.setStatus(url, CacheItem.CacheState.QUEUED);
        device.app.startService(save);
        device.deliverStarts();
        // Polls every 10 ms, 501 times at most, so about 5 seconds, until the written file shows
        // QUEUED; if it never does, the assertion below decides the result.
        int wait = 0;
        do {
            Thread.sleep(10);
        } while (savedState(url) != CacheItem.CacheState.QUEUED && wait++ < 500);
        map.setStatus(url, CacheItem.CacheState.ERROR);
        device.idle();
        device.app.startService(new Intent(save).putExtra(Device.PREFIX + "extra.ONLY_IF_CHANGED", true));
        device.idle();
        assertEquals(CacheItem.CacheState.ERROR, savedState(url));

        // Clearing the registered map leaves the file as the only record, so the restarted service
        // must find url cached at the same path.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ServiceController<AudioCacheService> restarted = Robolectric.buildService(AudioCacheService.class).create();
        restarted.get().setCurrentFile("audio_cache.dat");
        device.idle();
        assertTrue(restarted.get().isCached(url));
        assertEquals(path, restarted.get().getFilePath(url));
        restarted.destroy();

        web.put("/lights.ogg", "audio/ogg", song);
        String other = web.url("/lights.ogg");
        String otherPath = new AudioCacheMap(null).createPath(other);
        // FileDownloader is run directly with AUDIO_CACHE_FILENAME, so its result goes to
        // Audio604805_cache.dat. Opening Audio604805 must then add that entry to the open cache
        // and remove the file.
        device.app.startService(new Intent(device.app, FileDownloader.class)
                .putExtra(Device.PREFIX + "extra.FROM_URI", other).putExtra(Device.PREFIX + "extra.TO_PATH", otherPath)
                .putExtra(Device.PREFIX + "extra.AUDIO_CACHE_FILENAME", "Audio604805_cache.dat"));
        device.idle();
        assertTrue(AudioCacheMap.read(device.app, "Audio604805_cache.dat").isCached(other));
        device.open(Audio604805.class, null);
        assertTrue(cache().isCached(other));
        assertFalse(device.app.getFileStreamPath("Audio604805_cache.dat").exists());
    }

    /**
     * The state of a key in the saved cache file, null while the file cannot be read.
     */
    private CacheItem.CacheState savedState(String key) {
        // The file is read again on each call, so polling sees each save as soon as it lands.
        try {
            return AudioCacheMap.read(device.app, "audio_cache.dat").getStatus(key);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndADeletedOneIsRemoved() throws Exception {
        device.open(Audio604801.class, null);
        String url = web.url("/tide.ogg");
        web.put("/lights.ogg", "audio/ogg", song);
        String queued = web.url("/lights.ogg");
        web.hold = new CountDownLatch(1);
        cache().startDownloadSimple(url);
        cache().startDownloadSimple(queued);
        // deliverStarts is repeated until it returns false, so both start intents reach the
        // service.
        while (device.deliverStarts()) {
            continue;
        }
        // Waits at most about 5 seconds for the first request to reach web before cancelling.
        for (int wait = 0; wait < 500 && web.requests.get() == 0; wait++) {
            Thread.sleep(10);
        }
        cache().cancelDownload(url);
        device.deliverStarts();
        web.hold.countDown();
        device.idle();
        // The cancelled url must end CANCELLED with one downloader CANCELLED broadcast and no
        // file, while the queued download still completes.
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(url).state);
        assertEquals(1, count("FileDownloader.broadcast.CANCELLED"));
        assertFalse(new File(cache().getFilePath(url)).exists());
        assertTrue(cache().isCached(queued));

        // With hold cleared, the same url downloads again; DELETE must then remove its file, set
        // it back to READY and broadcast DELETED once.
        web.hold = null;
        cache().startDownloadSimple(url);
        device.idle();
        File downloaded = new File(cache().getFilePath(url));
        assertTrue(downloaded.exists());
        device.app.startService(new Intent(CACHE + "action.DELETE", null, device.app, AudioCacheService.class)
                .putExtra(Device.PREFIX + "extra.FROM_URI", url));
        device.idle();
        assertFalse(downloaded.exists());
        assertFalse(cache().isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache().getCacheItem(url).state);
        assertEquals(1, count("DELETED"));
    }

    @Test
    public void aWebPageOrAMissingFileIsRefusedWithAnError() {
        device.open(Audio604801.class, null);
        web.put("/page.ogg", "text/html; charset=utf-8", "<html></html>".getBytes());
        String page = web.url("/page.ogg");
        String missing = web.url("/missing.ogg");
        device.app.startService(download(page));
        device.app.startService(download(missing));
        device.idle();
        for (String url : new String[]{page, missing}) {
            assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(url).state);
            assertFalse(new File(cache().getFilePath(url)).exists());
        }
        List<String> errors = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(CACHE + "broadcast.ERROR") && intent.hasExtra(Device.PREFIX + "extra.ERROR_MESSAGE")) {
                errors.add(intent.getStringExtra(Device.PREFIX + "extra.ERROR_MESSAGE"));
            }
        }
        // The charset parameter is dropped from the media type in the message, and a missing path
        // is reported as HTTP 404.
        assertEquals(Arrays.asList("Unacceptable media type text/html for " + page, "HTTP 404 for " + missing), errors);
    }

    @Test
    public void withoutWritableStorageNothingIsQueuedAndWithoutStorageNoDownloadIsUsed() throws Exception {
        device.open(Audio604801.class, null);
        String url = web.url("/tide.ogg");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(cache().startDownloadSimple(url));
        device.idle();
        assertEquals(0, web.requests.get());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setPath("laguna_dawn.ogg", file(map.getDirectory() + "/laguna_dawn.ogg", true).getPath());
        map.setDownloaded("laguna_dawn.ogg", true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        device.open(Audio604801.class, null);
        assertFalse(cache().isCached("laguna_dawn.ogg"));
    }
}
