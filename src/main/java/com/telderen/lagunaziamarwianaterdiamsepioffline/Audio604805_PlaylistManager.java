/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so the static readStatus and isLoading-style
 * helpers can report progress to other components. A playlist that loads or expands successfully
 * is kept in the static currentPlaylist, which EXPAND and SAVE then read, so these need a prior
 * LOAD or a call to setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand: it
 * raises the cancelled flag, cancels the active storage and builder, and stops the service, and
 * onHandleIntent checks these flags once its work returns.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio604805_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; written by a successful LOAD or EXPAND and
     * by setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError sends its current value, so updateStatus must run before each broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand on the main thread; the worker reads it after a load
     * and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast method
     * can rely on it being set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can mark the storage
     * currently in use as cancelled.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    /**
     * Builder for the latest EXPAND, kept in a field so the main thread can cancel it while tracks
     * are being added.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio604805_PlaylistManager() {

        // The name given to IntentService names its worker thread.
        super("Audio604805_PlaylistManager");
    }

    /**
     * @param context
     *            context used to build the intent
     * @param filename
     *            the name of the file to load the playlist from
     *
     * @return an Intent that will trigger a LOAD action intent to this service
     */
    /*package*/ static Intent buildLoadIntent(Context context, String filename) {

        // Explicit intent aimed at this class, so it reaches onHandleIntent's LOAD branch.
        Intent intent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.LOAD", null, context, Audio604805_PlaylistManager.class);
        intent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip its freshness check, so a stored playlist of any
        // age is accepted.
        intent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * @param filename
     *            the name of the file to load the playlist from
     * @param maxAgeMillis
     *            maximum allowed age of the playlist in milliseconds; 0 means no maximum age and the loaded playlist will always be used
     * @return the loaded Playlist, or null if loading failed or the stored playlist was too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore == null) {

            return playlist;
        }

        try {

            // The time is taken before load, so time spent reading the file does not count toward
            // the playlist's age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);

            // A failed load returns null as ERROR_LOADING; onHandleIntent then reports a cancelled
            // one as CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {

                updateStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // With a max age of one day (86,400,000 ms), a timestamp 90,000,000 ms old gives diff
            // > max and yields STALE with null; a timestamp in the future gives a negative diff
            // and is also STALE.
            long diff = now - playlistStore.timestampMillis;
            if (maxAgeMillis > 0l && (diff < 0 || diff > maxAgeMillis)) {
                // the stored playlist is not fresh and the caller did not want old playlists either
                updateStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is set only after getPlaylist succeeds, and AudioService is told before
            // onHandleIntent broadcasts PLAYLIST_LOADED.
            playlist = playlistStore.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first or
            // NOT_FOUND would never be recorded; the null result leads to a PLAYLIST_NOT_LOADED
            // broadcast carrying this status.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * @param context
     *            context to use to access preferences
     * @return the saved status
     */
    /*package*/ static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when no status has been written yet; the stored string always comes
        // from name() in updateStatus, so valueOf gets a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager", MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {

            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return a prefix to be prefixed to the action names
     */
    public static String getActionPrefix() {

        // Every action and broadcast string in this class begins with this prefix, followed by
        // "action." or "broadcast.".
        return "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.";
    }

    /**
     * Sets the last playlist.
     *
     * @param playlist
     *            the playlist to remember; if {@code null}, then no playlist is
     *            remembered
     */
    /* package */static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later EXPAND or SAVE works on without running
        // a LOAD.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to the given filename.
     *
     * @param playlist
     *            the playlist to be saved
     * @param filename
     *            the filename to save the playlist to; can be null in which
     *            case the playlist is not saved
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // An empty filename is treated like null; ERROR_SAVING is recorded first so the error
        // broadcast carries it.
        if (null == playlist || null == filename || "".equals(filename)) {
            // can't save a null playlist or save to a null filename
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the storage alone, so a save already in
        // progress is not cancelled when the service is destroyed.
        updateStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistStorage(playlist);
        if (playlistStore == null) {

            return;
        }
        try {

            // Only after save returns without an exception are SAVED recorded and PLAYLIST_SAVED
            // sent with the filename.
            playlistStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent saved = new Intent();
            saved.setAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates status.
     */
    private void updateStatus(PlaylistStatus status) {

        // The field is updated for this instance and the preference for readers elsewhere; commit
        // writes synchronously, so readStatus sees the new value once this returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error condition.
     */
    private void broadcastError(String filename, String playlistId) {

        // The status extra is always present; the filename and playlist id extras are added only
        // when non-null, so receivers must allow for either being absent.
        Intent error = new Intent();
        error.setAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {

            error.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {

            error.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    /**
     * @return the last loaded playlist, or null if none has been loaded yet
     */
    /*package*/static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /*package*/static boolean isExpanding(ContextWrapper context) {

        // All three checks read the persisted status, not the field, so they work from any
        // component even when the service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving below also counts it as saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Storage that is loading or saving is marked cancelled unless the status is SAVING; a
        // running or started expansion is cancelled too.
        if (status != PlaylistStatus.SAVING && null != playlistStore && (playlistStore.isLoading() || playlistStore.isSaving())) {
            // not saving and trying to save or load the playlist
            playlistStore.state = Playlist.PlaylistStorage.State.CANCELLED;
        }

        if (null != expander && (expander.isStarted() || expander.isRunning())) {
            // trying to expand the playlist
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            // Each action is handled entirely within this call, and IntentService delivers the
            // next intent only after it returns.
            final String action = intent.getAction();

            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is written first so isLoading reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME");
                // Without the extra the max age defaults to one day; buildLoadIntent always sets
                // it to 0.
                final long maxAge = intent.getLongExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips the load and leads straight to ERROR_LOADING
                // and an error broadcast.
                if (null != filename && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns and takes priority, so even a
                    // loaded playlist is reported as CANCELLED_LOADING.
                    if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled())) {

                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {

                        if (null != playlist) {

                            Intent loaded = new Intent();
                            loaded.setAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {

                        // The status extra (STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist)
                        // tells receivers why no playlist was produced.
                        Intent loaded = new Intent();
                        loaded.setAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        loaded.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.STATUS", status.name());
                        loaded.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {

                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.EXPAND".equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);

                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean save = false;
                Playlist expanded = null;
                // Takes a local copy of the static field, so a concurrent setCurrentPlaylist
                // cannot change the source partway through the expansion.
                Playlist source = currentPlaylist;

                if (null != source) {

                    String playlistId = source.id;

                    filesResId = intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME");
                    // Saving happens only when a non-empty filename is given and
                    // SAVE_AFTER_EXPANDING is true.
                    save = null != filename && !"".equals(filename) && intent.getBooleanExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This cancellation check comes before any resources are read, so a cancel
                    // that arrives early skips the build entirely.
                    if (cancelled) {

                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (null != source) {

                        Resources resources = getResources();
                        if (null != resources) {

                            // The builder is stored in the field before tracks are added, so
                            // onStartCommand can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {

                                // Each resource-id extra must name a string-array resource; the id
                                // defaults to 0 when the extra is absent.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // The expanded playlist keeps the source's description, source,
                                // category and flags, while its tracks come from the four arrays.
                                builder.description = source.description;
                                builder.source = source.source;
                                builder.category = source.category;
                                builder.flags = source.flags;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancellation during addTracks is reported even
                    // when a playlist was produced.
                    if (null != expander && expander.isCancelled()) {

                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expanded) {

                        // EXPANDED is recorded, AudioService is notified, currentPlaylist is
                        // replaced and the broadcast is sent, in that order, before any save.
                        updateStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        if (null != expanded) {

                            Intent loaded = new Intent();
                            loaded.setAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            loaded.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(loaded);
                        }

                        if (save) {

                            // savePlaylist then moves the status on to SAVING and SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expanded, filename);
                        }
                    } else {

                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.SAVE".equals(action)) {

                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null && "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // to be handled synchronously in the service's main thread,
            // not asynchronously in its worker thread
            cancelled = true;
            if (null != playlistStore) {

                playlistStore.state = Playlist.PlaylistStorage.State.CANCELLED;
            }
            if (null != expander) {

                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which runs its own cancellation checks.
            stopSelf();
        }

        // The CANCEL intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
