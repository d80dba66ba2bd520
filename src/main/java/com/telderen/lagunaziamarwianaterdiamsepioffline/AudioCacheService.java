/*
 * Runs an Android service that owns the in-memory audio cache map for one current cache file. It
 * starts separate loader, saver, updater and downloader services by intent, and turns their local
 * broadcasts back into map changes and its own app-wide broadcasts. Four inner receivers,
 * registered in onCreate, route on the action string and match the reported file against
 * saveFileName, loaderFileName or currentFileName, so replies for other work are ignored.
 * Downloads are counted in activeDownloads and tracked by key in pendingDownloads; the service
 * stays in the foreground while the count is above zero and starts a save when it falls back. Maps
 * are shared by file name through a static registry, and lastChangeTime compared with lastSaveTime
 * decides whether a save is needed.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService
 * Keeps the audio download cache of the current cache file and
 * broadcasts its changes to the rest of the app.
 */

public class AudioCacheService extends Service implements TrackInfoCache {

    // intent actions
    public static final String ACTION_SAVE_CACHE =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.SAVE_CACHE";
    /**
     * Accepted by onStartCommand, whose branch for it does no work, so sending it only starts the
     * service.
     */
    public static final String ACTION_START =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.START";

    /**
     * Handled in onStartCommand by loading the named file, or the current file when the name extra
     * is missing or empty.
     */
    private static final String ACTION_LOAD_CACHE =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.LOAD_CACHE";
    /**
     * Matched in onStartCommand, where its branch is empty.
     */
    private static final String ACTION_SET_ITEM =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.SET_ITEM";
    /**
     * onStartCommand reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and
     * EXTRA_AUTOPLAY_INTENT from this intent and passes them to startDownload.
     */
    public static final String ACTION_DOWNLOAD =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DOWNLOAD";
    /**
     * onStartCommand passes EXTRA_FROM_URI to deleteItem and drops its result.
     */
    public static final String ACTION_DELETE =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DELETE";

    // broadcast actions
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent by broadcastDeleted. EXTRA_FROM_URI holds an item key, or the old cache file name after
     * a merge, and EXTRA_TO_PATH holds the deleted file's path.
     */
    public static final String BROADCAST_DELETED =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.DELETED";
    /**
     * Sent when the downloader or the updater reports a finished download, with the item key and
     * the local path.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent when the downloader reports that a download started for an item of the current file or
     * map.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.DOWNLOADING";
    /**
     * Always carries EXTRA_FILE, which is empty for a general file error. EXTRA_ERROR_MESSAGE is
     * added only when a message is known.
     */
    public static final String BROADCAST_ERROR =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.ERROR";
    /**
     * Sent only when the saver confirms the save this service is waiting for.
     */
    public static final String BROADCAST_SAVED =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.SAVED";
    /**
     * Used for both cancelled saves and cancelled loads; only EXTRA_FILENAME tells which file it
     * was.
     */
    public static final String BROADCAST_CANCELLED =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.CANCELLED";
    /**
     * Sent after a plain load is adopted, or after a merge load folds an old file into the current
     * map.
     */
    public static final String BROADCAST_LOADED =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.LOADED";
    /**
     * Sent for each status change the current map reports through itemListener. EXTRA_STATUS holds
     * the state's enum name and EXTRA_FILE holds the item key.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.broadcast.STATUS_CHANGE";

    // intent extras
    public static final String EXTRA_FILENAME = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FILENAME";
    /**
     * Item key, used as the source of a download and as the key in the map.
     */
    private static final String EXTRA_FROM_URI = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TO_PATH";
    /**
     * Carries a CacheState name, written with name(), so receivers can turn it back with valueOf.
     */
    public static final String EXTRA_STATUS = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.STATUS";
    public static final String EXTRA_FILE = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ONLY_IF_CHANGED";
    /**
     * Set only by loadCacheIfNeeded. The loaded map is then merged into the current one, and the
     * old file is deleted and marked not found.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ERROR_MESSAGE";

    /**
     * Name of the file a save is running for, or empty. While it is set, startSaver refuses a
     * second save of the same name, and the saver receiver clears it on SAVED, CANCELLED or ERROR
     * for that name.
     */
    private String saveFileName;
    /**
     * Name of the file a plain load is running for. loadFile skips a repeat request for it, and
     * the loader receiver clears it when that load ends.
     */
    private String loaderFileName;
    /**
     * File whose map is cacheMap. Downloads and cancels are tagged with it, and saves and loads
     * fall back to it when no name is given.
     */
    private String currentFileName = "";
    /**
     * File to load after the running save finishes. The saver receiver starts it then, and both
     * loadFile and a LOADED broadcast for it clear it.
     */
    private String nextFileName = "";

    // intent action listeners

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so at most one of each is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns file deletions reported by a map into a DELETED broadcast, or into an ERROR broadcast
     * naming the path. It is passed to maps built here and set as deleteListener on registered
     * maps that are adopted.
     */
    private AudioCacheMap.AudioCacheMapListener mapListener = new AudioCacheMap.AudioCacheMapListener()
    {
        @Override
        public void onFileDeleted(String item_key, String path, boolean delete_ok)
        {
            if (delete_ok)
                broadcastDeleted(item_key, path);
            else
                broadcastError(item_key,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * Map of the current file. switchCache and mergeCache replace it and onDestroy nulls it, which
     * is why most methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Runs for each status change the current map reports. It marks the cache changed, broadcasts
     * STATUS_CHANGE, then forwards the change to the optional listener.
     */
    private TrackInfoCache.CacheListener itemListener = new TrackInfoCache.CacheListener()
    {
        @Override
        public void onStatusChanged(String item_key, CacheItem.CacheState status)
        {
            // Updating lastChangeTime first makes hasChangedSinceSave true, so the next
            // conditional save writes this change.
            markChanged();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_STATUS,status.name());
            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,item_key);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Forwarded only when a listener has been set.
            if (listener!=null)
                listener.onStatusChanged(item_key,status);
        }
    };

    private TrackInfoCache.CacheListener listener;

    /**
     * Keys with a download in flight. It is null when empty: removePending drops an empty set and
     * addPending creates a new one.
     */
    private Set<String>pendingDownloads;
    /**
     * Raised by each startDownload call and lowered by finishDownload, which clamps it at zero.
     * The service leaves the foreground when it reaches zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock time in milliseconds of the last change, compared with lastSaveTime by
     * hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save the saver confirmed, copied from saveStartTime by markSaved.
     */
    private long lastSaveTime;
    /**
     * Set when startSaver launches a save; any change after this moment stays unsaved even once
     * that save is confirmed.
     */
    private long saveStartTime;
    /**
     * Built once by buildNotification and reused for the foreground notification and the progress
     * updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Returns the path the current map holds for the key, or an empty string while there is no
     * map.
     */
    public final String getFilePath(String item_key)
    {
        String path = "";
        if (cacheMap!=null)
            path = cacheMap.getPath(item_key);
        return path;
    }

    /**
     * from_uri is an item key, except when mergeCache reports the deletion of an old cache file by
     * its name.
     */
    final void broadcastDeleted(String from_uri, String to_path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,from_uri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,to_path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners which cache file was adopted or merged.
     */
    final void broadcastLoaded(String file_name)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME,file_name);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both save and load cancellations; the file name is the only detail passed on.
     */
    final void broadcastCancelled(String file_name)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME,file_name);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastFileError()
    {
        // broadcast a file error message (not specific)
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,"");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used when a map or FileDeleteTask cannot delete a file; file is the item key or the merged
     * cache file name.
     */
    final void broadcastError(String file, String error)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,error);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from both the downloader receiver and the updater receiver, so one download can
     * produce this broadcast twice when it belongs to both maps.
     */
    final void broadcastDownloaded(String from_uri, String to_path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,from_uri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,to_path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * False for a null key, and false whenever nothing is pending, because pendingDownloads is
     * null then.
     */
    final boolean isPending(String from_uri)
    {
        if (pendingDownloads!=null && from_uri!=null &&
                pendingDownloads.contains(from_uri))
            return true;
        return false;
    }

    /*
    ** Starts the updater service that records the downloaded path in a cache file
    */
    private void startSetDownloaded(String file, String from_uri, String to_path, Intent intent)
    {
        // The updater needs all three values, so nothing is started when any of them is null or
        // empty.
        if (file==null || file.isEmpty())
            return;
        if (from_uri==null || from_uri.isEmpty())
            return;
        if (to_path==null || to_path.isEmpty())
            return;

        // The updater records the path in the named cache file, not in the current map. This is
        // the route for downloads that finished for another file.
        Intent intent_updater = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Copying the downloader intent's extras carries the autoplay flag and pending intent
        // along. The updater receiver later looks for those same extras in the updater's SAVED
        // broadcast.
        if (intent!=null)
            intent_updater.putExtras(intent.getExtras());
        intent_updater.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUDIO_CACHE_FILENAME",file);
        intent_updater.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.KEY",from_uri);
        intent_updater.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PATH",to_path);
        // On Android O and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this,intent_updater);
    }

    private NotificationCompat.Builder buildNotification()
    {
        // Built on first use and kept, so callers only change the text and the progress on the
        // shared builder.
        if (notificationBuilder==null)
        {

            // Uses the "audio_cache" channel that onCreate creates on Android O and later.
            // setOnlyAlertOnce stops repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A save holds the changes made before it started, so later ones still count as unsaved.
     */
    private void markSaved()
    {
        // Example: a save starts at 1000, a change happens at 1500, and SAVED arrives at 2000.
        // lastSaveTime becomes 1000, and 1500 > 1000 still counts as unsaved.
        lastSaveTime = saveStartTime;
    }

    private void removePending(String item_key)
    {
        if (pendingDownloads!=null)
        {
            pendingDownloads.remove(item_key);
            // Dropping the empty set keeps null as the single empty state that isPending and
            // addPending handle.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    private void finishDownload()
    {
        // Receivers also call this for any finished download of the current file, so the clamp
        // keeps extra calls from taking the count below zero.
        activeDownloads--;
        if (activeDownloads<=0)
        {
            activeDownloads = 0;
            // When the last download ends, a save of the current file starts if anything changed
            // since the last confirmed save.
            saveCacheIfChanged();
            // Passing true removes the download notification along with the foreground state.
            stopForeground(true);
        }
    }

    private static String getFileName(String path)
    {
        if (path==null)
            return "";

        // Tries '/' first and uses '\' only when there is no '/'. Example: a/b\c.mp3 gives
        // b\c.mp3, while c:\x\y.mp3 gives y.mp3.
        int pos = path.lastIndexOf('/');
        if (pos<0)
            pos = path.lastIndexOf('\\');

        if (pos>=0)
            path = path.substring(pos+1);

        // A path with no separator comes back unchanged, and a path ending in a separator gives an
        // empty string.
        return path;
    }

    /**
     * Handles the downloader's broadcasts, which can come from any cache file. Each branch acts
     * only when the intent's cache file is the current one or the current map already holds the
     * key. The download is finished on CANCELLED, on ERROR, and on DOWNLOADED for pending or
     * current-file items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The cache file that startDownload tagged the download with; null when the extra is
            // missing, which makes is_current_file false.
            String file = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUDIO_CACHE_FILENAME");
            boolean is_current_file = file!=null && file.equals(currentFileName);

            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String item_key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Empty keys are ignored. A key from another file still updates the current map
                // when the map contains it.
                if (item_key!=null && item_key.length()>0 && (is_current_file ||
                        cacheMap.contains(item_key)))
                {
                    String uri = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cacheMap.setStatus(item_key,CacheItem.CacheState.DOWNLOADING);
                    // Marking the key pending here means its later DOWNLOADED, CANCELLED or ERROR
                    // broadcast calls finishDownload, even when the file is not the current one.
                    addPending(item_key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,item_key);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,uri);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // a file has been downloaded successfully ... store this
            // downloaded audio file in the cache
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String item_key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (item_key!=null && item_key.length()>0)
                {
                    if (is_current_file || cacheMap.contains(item_key))
                    {
                        String uri = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // The downloaded flag and the status are separate fields in the map, so
                        // both are set.
                        cacheMap.setDownloaded(item_key,true);
                        cacheMap.setStatus(item_key,CacheItem.CacheState.DOWNLOADED);

                        // Read before removePending below, which would otherwise make isPending
                        // false for this key.
                        boolean is_pending = is_current_file || isPending(item_key);

                        // call the auto play intent if one was requested
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false))
                        {
                            PendingIntent pending_intent = intent.getParcelableExtra(
                                    AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pending_intent != null)
                            {
                                try {
                                    // A cancelled pending intent is ignored and the download still
                                    // counts as done.
                                    pending_intent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // we tried ....
                                }
                            }
                        }

                        removePending(item_key);
                        broadcastDownloaded(item_key,uri);

                        if (is_pending)
                            finishDownload();
                    }

                    // the download belongs to another cache file, let the updater record it
                    if (!is_current_file)
                    {
                        // Both branches can run for one broadcast: a download tagged with another
                        // file whose key is also in the current map is recorded here and by the
                        // updater.
                        String to_path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        startSetDownloaded(file,item_key,to_path,intent);
                    }

                }
            }

            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String item_key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (item_key!=null && item_key.length()>0 && (is_current_file ||
                        cacheMap.contains(item_key)))
                {
                    long progress = intent.getLongExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PROGRESS_BYTES",0);
                    long max = intent.getLongExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TOTAL_BYTES",0);
                    String uri = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // Only the last segment of the local path is shown as the notification text.
                    String filename = uri!=null ? getFileName(uri) : "";

                    Notification notification = buildNotification()
                            .setContentText(filename)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Reuses the foreground notification id, so progress updates replace the
                    // notification that startForeground showed.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String item_key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (item_key!=null && item_key.length()>0 && (is_current_file ||
                        cacheMap.contains(item_key)))
                {
                    // The status changes for any item the map holds, but the counters change only
                    // for downloads of the current file or pending ones.
                    cacheMap.setStatus(item_key,CacheItem.CacheState.CANCELLED);
                    // remove from queue if it's our file
                    if (is_current_file || isPending(item_key))
                    {
                        removePending(item_key);
                        finishDownload();
                    }
                }
            }

            // broadcast an error to listener
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String item_key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (item_key!=null && item_key.length()>0 && (is_current_file ||
                        cacheMap.contains(item_key)))
                {
                    cacheMap.setStatus(item_key, CacheItem.CacheState.ERROR);
                    String error_msg = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // Without a message, the generic error with an empty file is sent, so that
                    // broadcast does not carry the item key.
                    if (error_msg!=null && error_msg.length()>0)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,error_msg);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE,item_key);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastFileError();

                    // Same finishing rule as CANCELLED; the status is set to ERROR whether or not
                    // the download was counted here.
                    if (is_current_file || isPending(item_key))
                    {
                        removePending(item_key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's result for the save in progress and ignores replies for any other file
     * name. Each of SAVED, CANCELLED and ERROR clears saveFileName and then starts a queued load
     * of nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // "done saving file"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file!=null && file.equals(saveFileName))
                {
                    // Only a confirmed save moves lastSaveTime forward; CANCELLED and ERROR leave
                    // the cache counted as changed.
                    markSaved();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME,file);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared so that startSaver accepts another save of this file.
                    saveFileName = "";

                    // second file waiting to load after first?
                    if (nextFileName != null && nextFileName.length()>0)
                    {
                        // The queued load starts only once this save has ended.
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            // "saving cancelled"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file!=null && file.equals(saveFileName))
                {
                    broadcastCancelled(file);
                    saveFileName = "";
                    if (nextFileName != null && nextFileName.length()>0)
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            // "error saving file"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file!=null && file.equals(saveFileName))
                {
                    broadcastFileError();
                    saveFileName = "";
                    if (nextFileName != null && nextFileName.length()>0)
                    {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. Merge loads, flagged with EXTRA_MERGE_AND_DELETE, are handled
     * apart from plain loads. A plain LOADED is adopted only for the current file, while the other
     * plain results are matched against loaderFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // "done loading file"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file!=null && file.length()>0)
                {
                    // update current cache map with loaded one
                    boolean merge_delete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false);
                    // A merge load folds the old file's map into the current one and deletes the
                    // old file; LOADED is sent only when mergeCache found a registered map for it.
                    if (merge_delete)
                    {
                        if (mergeCache(file))
                        {
                            markChanged();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFileName))
                    {
                        // If a map is registered for the file, switchCache reattaches the
                        // listeners and merges the live map into it when they differ. If none is
                        // registered, loaderFileName still names this file, so the load that
                        // loadFile would start is skipped.
                        switchCache(file, true);

                        // if we loaded this cache out of order, clear next action
                        if (file.equals(nextFileName))
                            nextFileName = "";

                        markChanged();
                        broadcastLoaded(file);
                        // Cleared only after switchCache, so loadFile inside it cannot start the
                        // same load again.
                        loaderFileName = "";
                    }
                }
            }

            // "loading cancelled"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file!=null && file.equals(loaderFileName))
                {
                    broadcastCancelled(file);
                    loaderFileName = "";
                }
            }

            // "file not found"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // couldn't find file.  if this is a merge/delete, add it to the
                // notfound_ preferences so we don't try to load it next time.
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean merge_delete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false);
                if (merge_delete)
                {
                    // markNotFound ignores a null or empty name. Otherwise the file is recorded,
                    // and later loadCacheIfNeeded calls skip it.
                    markNotFound(AudioCacheService.this,file);
                }
                else if (file!=null && file.equals(loaderFileName))
                {
                    broadcastFileError();
                    loaderFileName = "";
                }
            }

            // "error loading file"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                // errors of merge loads are not broadcast
                boolean merge_delete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,false);
                if (!merge_delete && file!=null && file.equals(loaderFileName))
                {
                    broadcastFileError();
                    loaderFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded into another cache file, and finishes
     * the download here when its key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // "done updating file"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.KEY");
                if (from_uri!=null && from_uri.length()>0)
                {
                    String path = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PATH");
                    // Playback starts here only if the updater's broadcast carries the autoplay
                    // flag and a pending intent.
                    boolean do_play = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
                    if (do_play)
                    {
                        PendingIntent pending_intent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pending_intent != null)
                        {
                            try {
                                pending_intent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // we tried ....
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. If the downloader receiver already
                    // handled the key for the current map, it is no longer pending, so the count
                    // is not lowered twice.
                    if (isPending(from_uri))
                    {
                        removePending(from_uri);
                        broadcastDownloaded(from_uri, path);
                        finishDownload();
                    }
                    else
                        broadcastDownloaded(from_uri,path);
                }
            }

            // "updating cancelled"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String from_uri = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.KEY");
                // Unlike SAVED, nothing is broadcast; only a pending key is finished.
                if (from_uri!=null && from_uri.length()>0 && isPending(from_uri))
                {
                    removePending(from_uri);
                    finishDownload();
                }
            }

            // "error updating file"
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String from_uri = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.KEY");
                if (from_uri!=null && from_uri.length()>0 && isPending(from_uri))
                {
                    removePending(from_uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Sets the downloaded flag in the current map; ignored while no map exists.
     */
    public final void setItemFlag(String item_key, boolean flag)
    {
        if (cacheMap != null)
            cacheMap.setDownloaded(item_key, flag);
    }

    /**
     * Sets the status in the current map; ignored while no map exists.
     */
    public final void setItemStatus(String item_key, CacheItem.CacheState status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(item_key, status);
    }

    /**
     * Passes the progress value to the current map; ignored while no map exists.
     */
    public final void setItemProgress(String item_key, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(item_key,progress);
    }

    /**
     * Static registry of maps by cache file name. It outlives any one service instance in the
     * process, and getCacheMap reads it by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void registerCacheMap(String fileName, AudioCacheMap map)
    {
        if (fileName!=null && fileName.length()>0)
        {
            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps!=null)
            {
                // A null map removes the name, since ConcurrentHashMap does not accept null
                // values.
                if (map!=null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName)
    {
        // Returns null for a null or empty name, an unknown name, or before anything was
        // registered.
        if (fileName!=null && fileName.length()>0 && cacheMaps!=null)
            return cacheMaps.get(fileName);
        return null;
    }

    // check if we need to save the new cache map
    private void saveCacheIfChanged()
    {
        // Saves under currentFileName; startSaver does nothing when that name is empty.
        if (hasChangedSinceSave())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    // remember in preferences that a cache file was not found
    // so it isn't loaded again.
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName!=null && fileName.length()>0)
        {
            // Each missing file gets its own "notfound_" boolean key in the private
            // "AudioCacheService" preferences, which loadCacheIfNeeded reads.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor!=null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes to disk in the background, but the new value is visible to
                    // readers at once.
                    editor.apply();
                }
            }
        }
    }

    private void saveCache(String fileName)
    {
            // Saves the current map under the given name, which need not be currentFileName.
            startSaver(fileName, cacheMap);
    }

    private void startSaver(String file_name, AudioCacheMap map)
    {
        // Skipped while a save of the same name is running. A save of a different name replaces
        // saveFileName, and the earlier save's reply is then ignored.
        if (file_name!=null && file_name.length()>0 &&
                map!=null && !file_name.equals(saveFileName))
        {
            Intent intent_saver = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts because the intent carries only the
            // file name.
            registerCacheMap(file_name, map);
            intent_saver.putExtra(AudioCacheService.EXTRA_FILENAME, file_name);
            saveFileName = file_name;
            // Kept so markSaved can date the saved state to when the save began.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent_saver);
        }
    }


    /**
     * If no map is registered for the file, the current map (with merge_old) or a fresh empty map
     * takes over at once and a load is started, and the LOADED broadcast fills it later. If a map
     * is registered, it is reused and the listeners are reattached to it. currentFileName is
     * always updated.
     */
    private void switchCache(String fileName, boolean merge_old)
    {
        AudioCacheMap map = getCacheMap(fileName);
        if (map==null)
        {
            // Without merge_old the previous map is dropped here. setCurrentFile registers it
            // under its name first, so it stays reachable.
            if (!merge_old || cacheMap == null)
                cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(fileName, cacheMap);
            // Starts the load after the map is registered under fileName, so a later LOADED for
            // this file finds it.
            loadFile(fileName);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if (merge_old)
            {
                // Merging a map into itself is skipped.
                if (cacheMap != null && map != cacheMap)
                    map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set on both branches, so a LOADED reply for this file matches currentFileName.
        currentFileName = fileName;
    }

    /**
     * Compares the times of the last change and the start of the last save that reported SAVED,
     * in milliseconds. A change and a save in the same millisecond count as saved.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    private boolean mergeCache(String fileName)
    {
        // if we aren't loading what's current.
        if (fileName!=null && fileName.length()>0 && !fileName.equals(currentFileName))
        {
            // Returns false when no map is registered for the old file; then nothing is merged,
            // deleted or marked.
            AudioCacheMap map = getCacheMap(fileName);
            if (map!=null)
            {
                map.deleteListener = mapListener;
                map.statusListener = itemListener;
                // The old file's map takes in the current map through merge and then replaces it,
                // registered under currentFileName.
                if (map != cacheMap && cacheMap!=null)
                    map.merge(cacheMap);
                cacheMap = map;
                registerCacheMap(currentFileName, cacheMap);

                // delete file in background thread
                File file = getFileStreamPath(fileName);
                // The old cache file sits in the app's private files directory. FileDeleteTask
                // deletes it and reports the outcome through the callback.
                final String path = file.getAbsolutePath();
                if (file.exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean ok) {
                            // The DELETED broadcast names the merged cache file instead of an item
                            // key.
                            if (ok)
                                broadcastDeleted(fileName, path);
                            else
                                broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                }
                // Marked not found even if the deletion later fails, so loadCacheIfNeeded does not
                // merge this file again.
                markNotFound(this,fileName);

                // remove from map if loaded
                if (fileName!=null && fileName.length()>0)
                {
                    // Removing the old name leaves the merged map registered only under
                    // currentFileName.
                    if (cacheMaps != null)
                        cacheMaps.remove(fileName);
                }

                return true;
            }
        }
        return false;
    }

    final void loadFile(String fileName)
    {
        // Does nothing for a null or empty name, or for the file that is already being loaded.
        if (fileName!=null && fileName.length()>0 && !fileName.equals(loaderFileName))
        {
            Intent intent_loader = new Intent(this, AudioCacheLoader.class);
            // string that stores the filename to load
            intent_loader.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loaderFileName = fileName;
            // Started as a plain service, unlike the saver and the updater, which are started as
            // foreground services.
            startService(intent_loader);
            // A direct load of the queued file makes the queued load unnecessary.
            if (fileName.equals(nextFileName))
                nextFileName = "";
        }
    }

    public final void loadCacheIfNeeded(String fileName)
    {
        // Needs a non-null name; an empty name does nothing.
        if (fileName.length() > 0)
        {
            boolean file_not_found = false;
            // only load file if not found already
            if (fileName.length() > 0)
            {
                // Files recorded by markNotFound are skipped.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    file_not_found = prefs.getBoolean("notfound_" + fileName, false);
            }
            // The current file is not merged into itself.
            if (!file_not_found && !fileName.equals(currentFileName))
            {
                Intent intent_loader = new Intent(this, AudioCacheLoader.class);
                // string that stores the filename to load
                intent_loader.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                // set merge_and_delete flag
                intent_loader.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                startService(intent_loader);
            }
        }
    }

    public final void setCurrentFile(String fileName)
    {
        // Needs a non-null name. An empty name, or the name of the current file, changes nothing.
        if (fileName.length() > 0)
        {
            if (cacheMap!=null)
            {
                if (fileName.equals(currentFileName))
                    return;
                // With no current file yet, the live map is kept and merged into the new file's
                // map.
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCache(fileName, true);
                    return;
                }
                // The old map is registered and saved under its own name before the switch, so it
                // can be reused when that file becomes current again.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null. switchCache then reuses a registered map, or
            // creates and loads a fresh one.
            switchCache(fileName, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set first, because the receiver registrations below and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the "audio_cache" channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);

            // The channel is hidden on the lock screen, with no badge, light or vibration, at low
            // importance.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // make sure there is a usable cache map
        if (cacheMap==null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // The field initializer passes only the delete listener, so status changes reach
        // itemListener only from this point on.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver!=null)
            broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null)
            {
                broadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
                // Reset together with registration, so startSaver compares against an empty name
                // rather than null.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null)
            {
                broadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
                // Reset together with registration, so loadFile compares against an empty name
                // rather than null.
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver!=null)
                broadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver!=null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Forgetting the running save means a save started after this point is not blocked by
            // it.
            saveFileName = "";
        }

        if (loaderReceiver!=null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (updaterReceiver!=null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is unregistered, so this instance does not handle the
        // reply to this save.
        saveCacheIfChanged();
        if (cacheMap!=null)
        {
            // Detached so that a map kept in the static registry no longer calls back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returns START_NOT_STICKY for every action, so the system does not restart the service with a
     * null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // called on startService()
        final String action = intent.getAction();

        // that's all for right now
        if (action.equals(ACTION_START))
        {
        }

        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
        {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // Falls back to the current file; if both names are empty, saveCache does nothing.
            if ((file==null || file.length()==0) &&
                    currentFileName!=null && currentFileName.length()>0)
                file = currentFileName;
            boolean only_if_changed = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED,false);
            // Without EXTRA_ONLY_IF_CHANGED the save runs whether or not anything changed.
            if (!only_if_changed || hasChangedSinceSave())
                saveCache(file);
        }

        // load the given (or current) cache file
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((file==null || file.length()==0) &&
                    currentFileName!=null && currentFileName.length()>0)
                file = currentFileName;
            // loadFile ignores a null or empty name and a file that is already loading.
            loadFile(file);
        }

        else if (action.equals(ACTION_SET_ITEM))
        {
        }

        // download an audio file locally
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String item_key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean play_on_download = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // A missing EXTRA_OVERWRITE or EXTRA_AUTOPLAY reads as false, and a missing pending
            // intent as null.
            startDownload(item_key,overwrite,play_on_download,autoplay_intent);
        }

        else if (action.equals(ACTION_DELETE))
        {
            String item_key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(item_key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent arg)
    {
        return true;
    }

    /**
     * Set in onCreate. All broadcasts and receivers here go through it, so they stay inside the
     * app process.
     */
    LocalBroadcastManager broadcastManager;

    public final void cancelDownload(String item_key)
    {
        if (cacheMap != null && item_key!=null && item_key.length()>0)
        {
            CacheItem.CacheState status = cacheMap.getStatus(item_key);
            // Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast
            // then updates the status and the counters.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, item_key);
                cancelIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the current file, as in startDownload, so the cancel matches the
                // download's cache file.
                cancelIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean startDownload(String item_key, boolean force, boolean play, PendingIntent autoplay_intent)
    {
        boolean ok = false;

        // ignore anything we're already working on
        if (isPending(item_key))
            return true;

        // run in the foreground with a notification while downloading
        Notification notification = buildNotification()
            .setContentText("")
            .build();

        // Each call counts one active download and puts the service in the foreground;
        // finishDownload lowers the count and drops the foreground state once it reaches zero,
        // also at once for an item already cached, an empty key or a refused download.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // A missing map, a null or empty key, or a NetworkPolicy refusal leaves ok false, and the
        // count is undone below.
        if (cacheMap != null && item_key!=null && item_key.length()>0)
        {
            ok = true;

            // already in cache?  check for actual file the first time..
            if (!force && cacheMap.isCached(item_key))
            {
                // A cached entry whose file no longer exists falls through and is downloaded
                // again.
                String path = cacheMap.getPath(item_key);
                File file = new File(path);
                if (file.exists())
                {
                    cacheMap.setStatus(item_key, CacheItem.CacheState.READY);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,item_key);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,path);
                    // broadcast status to entire app
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (play && autoplay_intent != null)
                    {
                        try {
                            autoplay_intent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            // we tried ....
                        }
                    }
                    // Undoes this call's count at once, since no download follows.
                    finishDownload();
                    return true;
                }
            }

            // queue up download if needed
            if (NetworkPolicy.isAllowed())
            {
                // get path for entry
                cacheMap.setStatus(item_key, CacheItem.CacheState.QUEUED);
                // Creates the cache directory, if missing, before a path inside it is made for the
                // item.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                String uri = cacheMap.createPath(item_key);
                cacheMap.setPath(item_key,uri);

                // download file onto device
                Intent intent_downloader = new Intent(this, FileDownloader.class);
                intent_downloader.putExtra(AudioCacheService.EXTRA_FROM_URI, item_key);
                intent_downloader.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getPath(item_key));
                intent_downloader.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ACCEPT_HEADER", "audio/*");
                intent_downloader.putExtra(AudioCacheService.EXTRA_AUTOPLAY, play);
                intent_downloader.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent_downloader.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent!=null)
                    intent_downloader.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay_intent);
                // force only skips the in-cache check above; the downloader is told not to
                // overwrite in every case.
                intent_downloader.putExtra(AudioCacheService.EXTRA_OVERWRITE, false); // never overwrite
                ArrayList<String> badMediaTypes = new ArrayList<String>();
                // HTML responses are listed as unacceptable for this download.
                badMediaTypes.add("text/html");
                intent_downloader.putStringArrayListExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.UNACCEPTABLE_MIME_TYPES", badMediaTypes);
                startService(intent_downloader);
                // Marked pending after the downloader starts. Until the download ends, another
                // startDownload for the key returns true at once.
                addPending(item_key);
            }
            else
                ok = false;
        }
        if (!ok)
            finishDownload();
        // True also when the item was already cached, and for a key that was already pending.
        return ok;
    }

    public final boolean startDownloadSimple(String item_key)
    {
        // No forced download, no autoplay and no pending intent.
        return startDownload(item_key,false,false,null);
    }

    private void addPending(String item_key)
    {
        // ArraySet keeps keys unique, so a key added both here and on DOWNLOADING is stored once.
        if (pendingDownloads==null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(item_key);
    }

    public final boolean deleteItem(String item_key)
    {
        boolean ok = true;

        if (cacheMap != null && item_key!=null && item_key.length()>0)
        {
            // only delete what is in the cache
            if (NetworkPolicy.isAllowed() && cacheMap.isCached(item_key))
            {
                // Returns true once a delete starts or the flag is cleared; the deletion's outcome
                // arrives later as a DELETED or ERROR broadcast.
                final String path = cacheMap.getPath(item_key);
                if (path!=null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        final String key_clone = item_key;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean ok)
                            {
                                // The callback can run after onDestroy has nulled cacheMap;
                                // nothing is updated or broadcast then.
                                if (cacheMap == null)
                                    return;
                                if (ok)
                                {
                                    cacheMap.setDownloaded(key_clone, false);
                                    cacheMap.setStatus(key_clone, CacheItem.CacheState.READY);
                                    broadcastDeleted(key_clone, path);
                                }
                                else
                                    broadcastError(key_clone, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        // A file that no longer exists only has its flag cleared and its status
                        // set, with no DELETED broadcast.
                        cacheMap.setDownloaded(item_key, false);
                        cacheMap.setStatus(item_key, CacheItem.CacheState.READY);
                    }
                }
            }
            else
                ok = false;
        }
        else
            ok = false;
        return ok;
    }

    public final CacheItem getCacheItem(String item_key)
    {
        // Falls back to CacheItem.empty() when there is no map, so callers get an item rather than
        // null.
        if (cacheMap!=null)
            return cacheMap.getItem(item_key);
        else
            return CacheItem.empty();
    }

    public final boolean isDownloaded(String item_key)
    {
        // Reports whether the current map contains the key, not its downloaded flag; false while
        // no map exists.
        return cacheMap != null ? cacheMap.contains(item_key) : false;
    }

    public final boolean isCached(String item_key)
    {
        // Uses the same cached test as startDownload and deleteItem; false while no map exists.
        return cacheMap != null ? cacheMap.isCached(item_key) : false;
    }

}
