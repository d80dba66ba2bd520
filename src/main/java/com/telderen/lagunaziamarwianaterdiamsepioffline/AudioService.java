/*
 * Plays one playlist with a single MediaPlayer, driven by start intents (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT) and by bound screens through LocalBinder and the public methods. prepare builds
 * a fresh player for each track and prepares it asynchronously; onPrepared starts it, onCompletion
 * moves on or stops, and errors go through fail. Each state change is copied into the playlist and
 * broadcast locally, along with title, track and position changes. A PLAY for a list the service
 * lacks sends that list's load intent and waits for a loader thread to hand the list over through
 * the static instance.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist handed to it by an audio screen and reports its state with
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The constant names travel as strings in STATE_CHANGED broadcasts, so renaming one changes
     * what receivers get.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Same text as AudioCacheSaver.PREFIX. The actions and extras built from it are what screens
     * and receivers match on.
     */
    private static final String PREFIX = "com.telderen.lagunaziamarwianaterdiamsepioffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * Holds a PendingIntent that loads the named list, used when a PLAY names a list the service
     * does not hold.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because the static hand-over
     * methods read it on loader threads.
     */
    private static volatile AudioService instance;

    /**
     * The track played by a PLAY request that names none.
     */
    public int trackIndex;
    /**
     * Uses the main looper, so adopted lists touch the playlist and player on the same thread as
     * the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String title;
    private boolean streaming;
    private boolean autoPlay;
    /**
     * Holds the id of the list a PLAY is waiting for, paired with pendingTrackIndex. It is null
     * when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Used when no playlist is held; setRepeatMode also copies it into the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Called on a PlaylistManager thread with a list it loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on a PlaylistManager thread with the expanded list.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Dropped when no service is running or the list is null; nothing is queued for later.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(playlist);
                }
            });
        }
    }

    /**
     * A PLAY that waited for its playlist to load plays once the list with tracks arrives, unless
     * a screen has turned auto play off meanwhile.
     */
    private void adoptPlaylist(Playlist loaded) {
        // Both hand-over paths end here. Example: a PLAY waits for id "x". A loaded "x" with 0
        // tracks changes nothing and the wait stays; an expanded "x" with 12 tracks then passes
        // and plays pendingTrackIndex.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.size() > 0) {
            // Cleared first so that a second hand-over of the same list, such as the expanded one
            // after the loaded one, does not restart playback.
            pendingPlaylistId = null;
            // setPlaylist resets trackIndex to 0, so the waiting index is played instead.
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, and low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that hand-overs posted during teardown find no service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, trackIndex is used, which setPlaylist resets to 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The service waits only when the PLAY carries both the id and the load intent and the
            // held list is missing or different; otherwise it plays from the held list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent after a download with no screen holding the list: load it, then play.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // adoptPlaylist acts only while this stays true, so setAutoPlay(false) from a
                // screen cancels the wait.
                autoPlay = true;
                // Screens get the awaited track's title before the list loads.
                if (intent.getStringExtra(EXTRA_TITLE) != null) {
                    title = intent.getStringExtra(EXTRA_TITLE);
                    broadcastNowPlaying();
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver, so the wait is dropped.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses. The notification stays, but the service leaves the
            // foreground.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            // stopSelf lets the service end once no screen is bound; onDestroy then clears the
            // instance.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // advance and previous report whether the current track moved. With no playlist,
            // nothing moves and the action does nothing.
            boolean moved = playlist != null && (ACTION_NEXT.equals(action)
                    ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous());
            if (moved && state == PlaybackState.Stopped) {
                // Stopped, only the current track moves; the screens redraw on the state broadcast.
                setState(PlaybackState.Stopped);
            } else if (moved) {
                // Whether playing, paused or preparing, the new current track is prepared and
                // starts in onPrepared, so a paused player goes on to play the new track.
                prepare(playlist.currentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index (the current or first one for an invalid index). The track already
     * loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        // With no list or an empty one, nothing happens and the state stays.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with 5 tracks, index 7 is invalid. A valid current index 2 plays track 2;
        // otherwise track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        AudioItem item = playlist.itemAt(index);
        playlist.setCurrentIndex(index);
        // Same url and source while not stopped: a paused track resumes, and a playing or
        // preparing one is left alone instead of restarting.
        if (player != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                showNotification();
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // Only one player exists at a time, so the old one is freed before the new one is built.
        releasePlayer();
        currentItem = item;
        title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.needsAssetFile()) {
                // Example: folder "music" and url "a.mp3" open the asset "music/a.mp3".
                String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                // A downloaded copy is played when there is one. streaming holds only for a
                // network track with no copy.
                String cached = cachedPath(item);
                streaming = cached == null && item.isRemote();
                player.setDataSource(cached != null ? cached : item.url);
            }
            setState(PlaybackState.Preparing);
            broadcastNowPlaying();
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The downloaded file of a cached track, or null to play it from its url.
     */
    private static String cachedPath(AudioItem item) {
        // Only the map registered as "audio_cache.dat" is consulted; until it is registered, every
        // track plays from its url.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // Live, asset and file tracks never use the cache, and a downloaded entry whose file is
        // gone plays from its url.
        if (item.isCacheable() && map != null && map.isCached(item.url) && new File(map.getPath(item.url)).exists()) {
            return map.getPath(item.url);
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        title = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    private void fail() {
        stop();
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.track_not_playable_error));
        broadcast(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The position broadcast here is the start of the track, and showNotification puts the
        // service in the foreground.
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition();
        showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance reports whether there is a track to go on with; if there is none, playback
        // stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            prepare(playlist.currentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition();
    }

    /**
     * The state is mirrored into the playlist so that holders of the list see it; PLAYER_TYPE is
     * always 0 here.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent changed = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcast(changed);
    }

    private void broadcastNowPlaying() {
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title);
        broadcast(text);
    }

    private void broadcastPosition() {
        Intent position = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        // getPosition gives -1 without a loaded track, which is sent as 0.
        position.putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(getPosition(), 0));
        broadcast(position);
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs in the foreground with the track's title; a tap reopens the screen owning the list.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
            // replaced each time. NEW_TASK is needed to start an activity from a service.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        trackIndex = 0;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The service's own mode answers when no list is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public int getPosition() {
        // Returns -1 unless a track is playing or paused; a preparing player is not asked.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        // Returns false once playback has stopped, whatever the last track was.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getTitle() {
        return title != null ? title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
