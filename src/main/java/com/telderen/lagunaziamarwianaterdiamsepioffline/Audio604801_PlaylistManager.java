/*
 * Runs playlist work on the single worker thread of an IntentService, taking LOAD, EXPAND and SAVE
 * requests one at a time in the order they arrive. CANCEL is caught on the main thread in
 * onStartCommand, which sets flags and cancels the current loader or expander while the worker is
 * still running. The static currentPlaylist links the steps: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it out, so EXPAND and SAVE need a prior load or setCurrentPlaylist.
 * Each step writes its PlaylistStatus to private SharedPreferences so other components can poll it
 * through readStatus. Each step reports its outcome as a local broadcast.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves the playlist in a background thread.
 */
public class Audio604801_PlaylistManager extends IntentService {
    /**
     * Matches the start of every ACTION_ constant below, but not the EXTRA_ keys, which have no
     * Audio604801 segment.
     */
    public static String getActionPrefix() {
        return "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.";
    }

    /**
     * LOAD, EXPAND (as the save target) and SAVE read this key, and the LOADED, NOT_LOADED, SAVED
     * and ERROR broadcasts set it.
     */
    public static final String EXTRA_FILENAME = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.STATUS";

    /**
     * Read by LOAD, which uses 86400000 ms (24 hours) when the key is absent; zero or a negative
     * value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Read only when the EXPAND intent also has a non-empty EXTRA_FILENAME; without one, nothing
     * is saved.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These carry string-array resource ids for EXPAND; a missing key gives 0, which is passed
     * straight to getStringArray.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * LOAD and CANCEL are private, so other classes build load requests through buildLoadIntent.
     */
    private static final String ACTION_LOAD = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.action.SAVE";
    /**
     * These go out only through LocalBroadcastManager, so only receivers registered with that
     * in-process manager get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.ERROR";

    /**
     * Setting the max age explicitly stops onHandleIntent from falling back to its 24-hour limit;
     * the caller still has to pass the intent to startService.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio604801_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means do not check for stale data.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    // Maintains the status data.
    private volatile PlaylistStatus status;

    // Playlist loader
    private volatile Playlist.PlaylistStorage playlistLoader;

    // Playlist expander
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Convenience reference to the local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; receivers of LOADED or EXPANDED can read the
     * new playlist through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the status into the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status directly from the preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Like the two helpers below, this reflects the last stored status, not whether the service is
     * alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    public Audio604801_PlaylistManager() {
        // The name is given to the IntentService worker thread. Preferences are not touched until
        // the first setStatus call.
        super("Audio604801_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that onHandleIntent, which runs only after onCreate, always has a manager to
        // send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect at once
     * instead of waiting its turn in the queue. The intent is still handed to super, and
     * onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left running while the status is SAVING, so a save in progress is not cut off
     * when the service stops.
     */
    @Override
    public void onDestroy() {
        // If the loader is still busy and we're not saving, attempt to cancel it.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistStorage.State.CANCELLED;
        }
        // Stop any expansion in progress.
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sends its outcome and returns. EXPAND may send EXPANDED and then SAVED; an
     * unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a 24-hour limit, while buildLoadIntent always sends 0.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // If loading or expansion was cancelled, report that instead of the playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending so that a receiver calling getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    // A null playlist without an exception still ends up here; the status set by
                    // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                // If we reached here, no filename was given. Loading failed.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
            if (Audio604801_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local once, so a later setCurrentPlaylist cannot change what this
                // run expands.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistToExpandId = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                    // A missing extra gives resource id 0.
                    final int filesArrayResId = intent.getIntExtra(Audio604801_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(Audio604801_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descsArrayResId = intent.getIntExtra(Audio604801_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trkTypesArrayResId = intent.getIntExtra(Audio604801_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveFilename = intent.getStringExtra(Audio604801_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The flag is read only when a target filename is present.
                    if (saveFilename != null && !"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audio604801_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Check if we were asked to cancel.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets the id and name here, then description, source,
                            // category and flags, and finally the tracks from the four resource
                            // arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (this.playlistExpander != null) {
                                final String[] filenamesArray = resources.getStringArray(filesArrayResId);
                                final String[] titlesArray = resources.getStringArray(titlesArrayResId);
                                final String[] descsArray = resources.getStringArray(descsArrayResId);
                                final String[] trkTypesArray = resources.getStringArray(trkTypesArrayResId);
                                this.playlistExpander.description = playlistToExpand.description;
                                this.playlistExpander.source = playlistToExpand.source;
                                this.playlistExpander.category = playlistToExpand.category;
                                this.playlistExpander.flags = playlistToExpand.flags;
                                expandedPlaylist = this.playlistExpander.addTracks(filenamesArray, titlesArray, descsArray, trkTypesArray).build();
                            }
                        }
                    }

                    // Checked after build() because a CANCEL on the main thread can call cancel()
                    // while addTracks or build is running.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears first, then currentPlaylist is replaced, and only
                        // then the EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast playlist expanded and pass along the expanded playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio604801_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(Audio604801_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // Save the expanded playlist if requested to do so.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    }
                }
                else {
                    // No current playlist, so the error broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
                return;
            }
            if (Audio604801_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist playlistToSave = currentPlaylist;
                final String saveFilename = intent.getStringExtra(Audio604801_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlistToSave, saveFilename);
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. The time is taken
     * before load() so that the load's own duration is not counted in the age. A cancelled but not
     * failed load returns null and leaves the status unchanged; the caller then sees isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistStorage();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = now - playlistLoader.timestampMillis;
                    // Example: with a max of 86400000 and a timestamp 90000000 ms before now, the
                    // age is 90000000, which is over the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age, which also counts as stale.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called only for a fresh, successful load, before the playlist goes back to
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or an empty name fails at once with ERROR_SAVING. Otherwise the playlist is
     * wrapped in a new storage object that replaces playlistLoader, so cancellation and onDestroy
     * act on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistStorage(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // Tell listeners the playlist was saved.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller calls setStatus before this.
     * Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
