/*
 * Shows one audio playlist as a list with transport controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. The playlist is
 * either built straight from resource arrays or, when it needs expansion, loaded and expanded by
 * the Audio604801_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Both service connections are made in onStart and dropped in onStop.
 * Most UI updates go through refreshPlaybackControls, which enables the seek bar and pause button
 * only while the service is playing a playlist that matches this one. Shuffle and repeat modes
 * live in shared preferences and are pushed to both playlists. When the cache service connects,
 * CacheSyncTask reconciles every track's cache entry with the files on disk and the player state
 * in the background.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays the contents of an Audio playlist.
 * Dialog 2 shows the track info, dialog 3 the progress while the track info is fetched.
 */
public class Audio604801 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean analyticsEnabled;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" theme name.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    static {
        analyticsEnabled = true;
    }

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId. The id is later passed to
     * AppInfo.getAppLabel to build a fallback share text when there is no track to describe.
     */
    int appId = -1;
    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset, so it is null until that dialog
     * has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description area. onSaveInstanceState captures it, onCreate
     * restores it, and a posted scrollTo in onPrepareDialog reapplies it; it is reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * These track-info strings are filled by showTrackInfo for stream info or by the metadata
     * callback for files. They are saved to and restored from the instance bundle and rendered by
     * onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * finishes, fails or is cancelled. It is saved under "GettingTrackInfo", and a non-null value
     * restored in onCreate marks the launch as restarting mid-fetch, which makes the playlist load
     * use max age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Sound-setting request held across the write-settings screen and the permission dialog. The
     * code is the menu group (1 ringtone, 2 notification, 3 alarm) and the index is the playlist
     * position. -1 in either means nothing is pending, and onActivityResult resumes only when both
     * are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Primary color from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the title and time texts. inactiveColor below is the
     * dimmed variant that the shuffle and repeat indicators use when off. applyToolbarColors
     * recomputes both from the toolbar theme or from the swatch accent.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is absent. It is
     * compared with the no_track string to decide whether the service's title may overwrite it,
     * and it is saved across recreation under "StatusText".
     */
    private String statusText;
    /**
     * Several methods call getAdapter on this without a null check, so onCreate must set it before
     * any of them run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. After the service connects, it may be replaced by the service's own
     * object when the two match, so that both sides then refer to one instance.
     */
    private Playlist playlist;
    /**
     * True from onServiceConnected until a disconnect or onStop. serviceBindRequested records that
     * bindService has already been called, so onStart and playTrackAt do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set true when a non-configuration instance is retained, and set back to false in onPause.
     */
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track to start, taken from the "AutoPlayTrack" launch extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
     * it by resetting it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch (no saved state) that did not come from a notification. It asks
     * for track 0 to start once the playlist and the service are both available, and is then
     * cleared.
     */
    private boolean autoPlayPending;
    /**
     * One Toast reused by showToast, so a new message replaces the previous one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Feature switches. The first four gate the matching context-menu entries and their handlers;
     * shareMenuEnabled decides whether the share action stays in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its host field must be
     * set before execute because doInBackground reads everything through it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Player binding. On connect it reconciles the two playlists, runs any pending autoplay and
     * refreshes the controls and the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. audioService can still be null after
            // get, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so they first reflect
            // whatever the service was already playing.
            refreshPlaybackControls();
            // A paused playback of this playlist restarts the blinking of the elapsed-time label,
            // which is how pause is signalled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no list yet, so it gets ours, with trackIndex 0 and autoplay
                // off, and later play intents act on this list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit launch track takes priority over the generic autoplay. Both flags
                // are cleared so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are read back from preferences rather than from the service, so the
            // saved choice is what is shown.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache binding. It points the service at its data files and starts a sync pass over the
     * playlist's cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The service is first given its current cache file name, then asked to load the
            // activity's own cache file if it has not done so already.
            String filename = "audio_cache.dat";
            audioCacheService.setCurrentFile(filename);
            audioCacheService.loadCacheIfNeeded("Audio604801_cache.dat");
            // A new task is created on each connect because an AsyncTask can only be executed
            // once. Its host is set before execute because doInBackground reads everything through
            // host.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio604801.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The info cache reference is dropped together with the binding.
            trackInfoCache = null;
        }
    };
    /**
     * Each tick flips the elapsed-time label between visible and hidden. With timerVisible false,
     * the first tick hides the label and sets the flag, and the next tick shows it again. Pause
     * starts the timer; resetBlink stops it and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timerVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timerVisible = !timerVisible;
            }
        }
    });
    /**
     * Phase of the blink. A tick applies the current value and then flips it.
     */
    private boolean timerVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread.
     * Fetch callbacks use it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * The view fields below are looked up lazily. onStop clears seekBar and trackTitleView, and
     * playTrackAt clears trackTitleView, so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    TrackInfoCache trackInfoCache;
    MetadataTask trackInfoTask;
    volatile String lastFailedUrl;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private int displayRotation = -1;
    /**
     * Polls the service once a second and writes the position into the seek bar and the elapsed
     * label. It reposts itself only while the service reports playing, so the loop ends on pause
     * or stop, and refreshPlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String t = TimeFormatter.format(position);
                        setCurrentTimeText(t);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The 1000 ms delay sets how often the display moves on.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for a track: the title, followed in brackets by whichever of
     * album, artist and year are non-empty, plus the url for remote items. With no title, the url
     * alone is used. For example, title Song with album A and artist B gives "Song (A, B)". The
     * text is then wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // A separator is added only between parts that are present, so an item with only
                // an artist becomes "Song (B)" with no stray comma.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items also get their url, separated by a space, so the shared text points
                // at the stream.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // Without a title, the url stands alone and no bracketed details are added; an
                // item with neither title nor url gives an empty inner text.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so the permission callback and the write-settings round trip can finish
     * it later. type is the menu group (1 ringtone, 2 notification, 3 alarm) and trackIndex is
     * the playlist position of the track.
     */
    private void requestSoundWithPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Saving the sound file needs external storage write access. When access is already
        // granted, the sound is set at once and the pending state is cleared.
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int check = ContextCompat.checkSelfPermission(this, permission);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, a confirm dialog comes first and only OK
            // issues the request. Cancel, a dismissal or any other button clears the pending
            // request.
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (rationale) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = new String[]{permission};
                                // The request code is the menu group, so
                                // onRequestPermissionsResult can map 1, 2 and 3 to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Audio604801.this, permissions, pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                // Same request-code convention without the explanation dialog. The pending index
                // stays set for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Maps menu groups to the RingtoneManager sound types that getSoundTypeName accepts.
            switch (type) {
                case 1:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is sent in
     * milliseconds: onCreate passes 0 when a dialog was showing or a fetch was interrupted, and
     * 86400000 (24 × 60 × 60 × 1000, one day) otherwise. The outcome returns as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        String action = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.action.LOAD";
        Intent manager = new Intent(action, null, this, Audio604801_PlaylistManager.class);
        String extraFilename = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME";
        manager.putExtra(extraFilename, "Audio604801_playlist.json");
        String extraMaxAge = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
        manager.putExtra(extraMaxAge, maxAge);
        this.startService(manager);
    }

    /**
     * Stores stream info for the track-info dialog and opens it. The work is posted to the handler
     * because fetch callbacks may arrive off the UI thread. The title gains the stream title after
     * a blank line when there is one, and a status block lists online state, listeners, peak,
     * maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first marks the fetch as finished, so onSaveInstanceState no longer
        // stores the item as pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // runs onCreateDialog and onPrepareDialog again and starts a new fetch.
                    removeDialog(3);
                    String spacer;
                    // ShoutcastInfo.none() is compared by identity as the no-info marker. In that
                    // case the title is used plainly and the status block is empty, which hides
                    // that section.
                    if (info != null && info != ShoutcastInfo.none()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            spacer = item.title + lineSep + lineSep + info.getStreamTitle();
                        } else {
                            spacer = item.title;
                        }
                        trackInfoTitle = spacer;
                        spacer = "";
                        // A non-zero online value selects the online status line.
                        if (info.online != 0) {
                            spacer += getString(R.string.metadata_status_online);
                        } else {
                            spacer += getString(R.string.metadata_status_offline);
                        }
                        spacer += lineSep;
                        spacer += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        spacer += lineSep;
                        spacer += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        spacer += lineSep;
                        spacer += getString(R.string.metadata_max_listeners, info.maxListeners);
                        spacer += lineSep;
                        spacer += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = spacer;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come only from file metadata, so they are blanked
                    // here and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which renders the fields just set.
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other non-shuffle mode reset the shuffle icon; SHUFFLE keeps the current
     * icon and switches it to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * indicator, and stores the mode under PLAYLIST_MODE for loadShuffleMode. It shows the message
     * only if it is non-empty; the options menu passes null to stay silent.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the mode too, so the order used for playback follows the new
        // setting.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled unless sameTracksAs returns true for the
                // activity's list. Without an activity list, it is reshuffled.
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    shuffleNeeded = !servicePlaylist.sameTracksAs(playlist);
                }
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleMode = "PLAYLIST_MODE";
                editor.putString(shuffleMode, mode.name());
                // commit writes synchronously, so an immediate loadShuffleMode or
                // onPrepareOptionsMenu sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon for each mode: the repeat-one icon for ONE_TRACK and the plain repeat
     * icon otherwise. OFF and unknown modes use the dimmed color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    v.setColorFilter(colorPrimary);
                    color = activeColor;
                    break;
                default:
                    v.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, then updates the
     * indicator and the REPEAT_MODE preference, in the same order as applyShuffleMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatMode = "REPEAT_MODE";
                editor.putString(repeatMode, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog.Builder msg = builder.setMessage(message);
        // Both buttons share confirmListener, which tells them apart by the which argument.
        // Dismissing with back or an outside touch goes to cancelListener instead.
        AlertDialog dialog = msg.setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when it is asked for and
     * the service is playing this playlist; play shows in every other case. Missing buttons are
     * looked up again and skipped if still absent.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean showingPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showingPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl. onPrepareDialog uses it to
     * skip a stream fetch for a url that already failed and to show the dialog without stream info
     * instead.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastFailedUrl);
        }
        return isNew;
    }

    /**
     * A path counts as cached only while the cache service is bound, the path is non-empty, and
     * the file exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Uses the same pending-state convention as requestSoundWithPermission. OK opens the system
     * write-settings screen for this app, and onActivityResult continues from there; cancel clears
     * the request.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
                        Intent intent = new Intent(action);
                        // The package uri narrows the settings screen to this app's entry.
                        intent.setData(Uri.parse("package:com.telderen.lagunaziamarwianaterdiamsepioffline"));
                        // 50 is the request code that onActivityResult checks to resume the sound
                        // request.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        boolean show = message != null && message.length() > 0;
        if (show) {
            if (toast == null) {
                // Created once with empty text; later calls only swap the text and show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the music controls. A color of -1 means the active color is taken from the toolbar
     * theme's foreground. If that theme attribute is missing, the previous activeColor is kept.
     * inactiveColor becomes the theme's dimmed form of activeColor, or equals it when there is no
     * theme. onCreate passes -1 and onToolbarSwatchReady passes the accent.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrap(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, themeId), activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv2 = (ImageView) findViewById(R.id.pause);
        if (iv2 != null) {
            iv2.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        TextView tv2 = (TextView) findViewById(R.id.time_current);
        if (tv2 != null) {
            tv2.setTextColor(activeColor);
        }
        ImageView iv3 = (ImageView) findViewById(R.id.prev);
        if (iv3 != null) {
            iv3.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv4 = (ImageView) findViewById(R.id.next);
        if (iv4 != null) {
            iv4.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start dimmed here. updateShuffleIndicator and updateRepeatIndicator
        // switch them to the active color when a mode is on.
        ImageView iv5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv5 != null) {
            iv5.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iv6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv6 != null) {
            iv6.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv5 = (TextView) findViewById(R.id.time_total);
        if (tv5 != null) {
            tv5.setTextColor(activeColor);
        }
    }

    /**
     * Checks and sends a set-sound request to SetRingtoneService. type is a RingtoneManager type
     * (1 ringtone, 2 notification, 4 alarm), the same values getSoundTypeName expects. A toast
     * ends the attempt when storage is not mounted, the index is invalid, the item is a live
     * stream, or a ringtone is asked for on a device without telephony.
     */
    private void startSetSoundService(int position, int type) {
        // The name lookup in the toast runs only on failure, so an unknown type throws from
        // getSoundTypeName only when storage is missing.
        boolean flag = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!flag) {
            String t = getSoundTypeName(type);
            String message = this.getString(R.string.unable_to_set_no_external_storage, t);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, message, duration).show();
            return;
        }
        // Without a playlist nothing is sent, and a toast reports that there is no playlist.
        if (this.playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.itemAt(position);
            }
            if (item == null) {
                int messageid = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageid, Toast.LENGTH_LONG).show();
                return;
            }
            // A live stream has no file to copy, so it cannot become a system sound.
            boolean isRemote = item.source.isLive();
            if (isRemote) {
                String name = getSoundTypeName(type);
                String message = getString(R.string.unable_to_set_live_stream, name);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            boolean hasTelephony = hasTelephony();
            // type 1 is RingtoneManager.TYPE_RINGTONE. Notification and alarm sounds are allowed
            // without a phone radio.
            if (!hasTelephony && type == 1) {
                int messageid = R.string.unable_to_set_ringtone_on_wifi;
                Toast.makeText(this, messageid, Toast.LENGTH_LONG).show();
                return;
            }
            // The service receives the item itself, the playlist folder and the type. Its outcome
            // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
            String action1 = "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.AUDIO_ITEM";
            String action2 = "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.AUDIO_FOLDER";
            String action3 = "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_TYPE";
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra(action1, item);
            setRingtoneIntent.putExtra(action2, playlist.folder);
            setRingtoneIntent.putExtra(action3, type);
            startService(setRingtoneIntent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback at a list position. The item is looked up through the adapter, so nothing
     * plays before an adapter exists or for an index it cannot resolve. The whole playlist is
     * handed to the service, and the index travels as TRACK_INDEX on the play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local current index moves first, so the list shows the selection even when
            // playback cannot start.
            playlist.setCurrentIndex(index);
        }
        boolean hasItem = false;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            hasItem = true;
        }
        if (hasItem && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Class<? extends AudioService> audioServiceClass = audioService.getClass();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioServiceClass);
            String trackExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX";
            intent.putExtra(trackExtra, index);
            startService(intent);
            // Dropping the cached title view makes setTrackTitleText look it up again.
            trackTitleView = null;
            // If the activity is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the activity type, giving "audio_event".
     */
    private static String analyticsEventName() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Converts a RingtoneManager type to its display name. Any value other than 1, 2 or 4, such as
     * the raw menu group 3, throws, so callers must convert groups first.
     */
    private String getSoundTypeName(int type) {
        int res = 0;
        switch (type) {
            case 1:
                res = R.string.ringtone;
                break;
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(res);
    }

    /**
     * statusText is stored before the view check, so the text survives even while the view is
     * missing and can be saved with the instance state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from its resource arrays. A fresh playlist
     * with the fixed id, the saved modes and this class as owner is handed over through the static
     * setCurrentPlaylist. The intent carries the resource ids of files, titles, descriptions and
     * types, plus the file name to use.
     */
    private void expandPlaylist() {
        String action = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.action.EXPAND";
        Intent expand = new Intent(action, null, this.getApplicationContext(), Audio604801_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio604801/playlist_1044414_911592_604801";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        builder.repeatMode = repeatMode;
        builder.ownerClassName = this.getClass().getName();
        Playlist expanding = builder.build();
        // The manager reads the playlist from this static slot, so it must be set before
        // startService.
        Audio604801_PlaylistManager.setCurrentPlaylist(expanding);
        String extraFilesResId = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILES_RES_ID";
        expand.putExtra(extraFilesResId, R.array.Audio604801_track_files);
        String extraTitlesResId = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TITLES_RES_ID";
        expand.putExtra(extraTitlesResId, R.array.Audio604801_track_titles);
        String extraDescriptionsResId = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        expand.putExtra(extraDescriptionsResId, R.array.Audio604801_track_descriptions);
        String extraTrackTypesResId = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        expand.putExtra(extraTrackTypesResId, R.array.Audio604801_track_types);
        String extraFilenameKey = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME";
        String filename = "Audio604801_playlist.json";
        expand.putExtra(extraFilenameKey, filename);
        String saveAfterExpandingKey = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        // Saving after expansion lets a later startPlaylistLoad find the expanded list in the
        // file.
        boolean trueValue = true;
        expand.putExtra(saveAfterExpandingKey, trueValue);
        this.startService(expand);
        // The refresh spinner runs until PLAYLIST_EXPANDED, or until a cancelled or failed
        // expansion reaches PlaylistManagerReceiver.
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time. It then restores the
     * saved scroll position and handles a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter receives this activity as its click listener and context-menu listener,
        // together with the row layout.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio604801);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackState into the activity's own preferences, and it
        // defaults to row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            String listIndexKey = "listIndex";
            int index = prefs.getInt(listIndexKey, 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay starts only when the service is active, or paused on a different playlist, so a
        // paused playback of this same list is left alone. autoPlayTrack is consumed either way.
        // Without both a playlist and a service, the flags stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean resume = audioService.isActive() || (audioService.isPaused() && !matches);
                if (resume) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                boolean resume = audioService.isActive() || (audioService.isPaused() && !matches);
                if (resume) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the activity's own
     * preferences, which hold the list position and player state.
     */
    private SharedPreferences getPrefs() {
        String preferencesName = "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioActivity";
        SharedPreferences prefs = this.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when it is absent. valueOf throws on a stored name
     * that is not a constant. The fallback chain below applies only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_prefs_name = "REPEAT_MODE";
            String default_mode = Playlist.RepeatMode.OFF.name();
            String modeString = prefs.getString(mode_prefs_name, default_mode);
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        // The fallback prefers the activity's playlist, then the service, and finally OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode_prefs_name = "PLAYLIST_MODE";
            String default_mode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String sm = prefs.getString(mode_prefs_name, default_mode);
            mode = Playlist.ShuffleMode.valueOf(sm);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when there is a playlist. refreshPlaylistView and later launches read these back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is saved.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String listIndexKey = "listIndex";
                    editor.putInt(listIndexKey, listIndex);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        String playerStateKey = "playerState";
                        editor.putString(playerStateKey, playerState.name());
                        int currentTrack = playlist.currentIndex();
                        String currentTrackKey = "currentTrack";
                        editor.putInt(currentTrackKey, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Guard used by the controls, receivers and menus. It is true only when both objects exist and
     * matches reports the service's list as equal to ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean f = false;
        if (audioService != null && playlist != null) {
            f = playlist.matches(audioService.getPlaylist());
        }
        return f;
    }

    /**
     * Below API 23 there is no write-settings permission to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = this;
            canWrite = Settings.System.canWrite(context);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
     * without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * If the menu item does not exist yet, the start is deferred: the flag stays true, and
     * onCreateOptionsMenu starts the spinner once it finds the refresh item.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * The deferred flag is cleared too, so a spinner that has not started yet will not start
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. While the
     * service plays this playlist, the bar is enabled, sized to the duration and positioned.
     * Otherwise everything resets to 0:00, the title shows no_track and blinking stops. The seek
     * bar is looked up on every call because onStop clears it.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title replaces the shown text only when there is no title yet or
                    // the placeholder is showing, so an error or now-playing text from a broadcast
                    // survives.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTitle();
                        setTrackTitleText(title);
                    }
                    int position = audioService.getPosition();
                    // -1 is the service's no-position value; both the bar and the label then start
                    // at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String t = TimeFormatter.format(position);
                        setCurrentTimeText(t);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    duration = audioService.getDuration();
                    String t = "0:00";
                    if (duration != -1) {
                        t = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(t);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Removing first keeps a single updater chain even when this method runs
                        // repeatedly.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the one playing; the label
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar v, int progress, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar v) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar v) {
                    }
                });
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Not playing this playlist: the bar is disabled so a drag cannot seek, and the
                // list redraws to clear any per-row playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                String text = getString(R.string.no_track);
                setTrackTitleText(text);
                resetBlink();
                // The list is redrawn so that rows drop any playing state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends the save request. The playlist itself travels through the static setCurrentPlaylist,
     * which is set before the service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        String action = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.action.SAVE";
        Intent savePlaylist = new Intent(action, null, this, Audio604801_PlaylistManager.class);
        String filename = "Audio604801_playlist.json";
        savePlaylist.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", filename);
        Audio604801_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(savePlaylist);
    }

    /**
     * Stops the blink and makes the label visible at once, so it does not stay hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is still in it.
    private void updatePlaylistBinding(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.debugLog();
                // When the service already holds our current playlist, only the playback state is
                // copied. Otherwise the service's list must match the new one, or the service is
                // left untouched.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by url. For example, if the service plays a track at index 3
                    // that now sits at index 5, indexOf gives 5 and the new list is set to 5.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A result of -1, or any index outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied so that the list shows the service's state on the new
                // object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // trackIndex is reset to 0 after this setPlaylist, as it is after the other
            // setPlaylist calls.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Row taps start that track; negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries whose item id is the row position, so onContextItemSelected reads the position
     * back from getItemId and dispatches on the group: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Info needs a real item, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                int menu_title = R.string.audio_context_menu_title;
                menu.setHeaderTitle(menu_title);
            }
            // The ringtone entry is hidden on devices without a phone, matching the check in
            // startSetSoundService.
            if (ringtoneEnabled && hasTelephony()) {
                int menu_ringtone = R.string.audio_context_menu_ringtone;
                menu.add(1, position, 0, menu_ringtone);
            }
            if (notificationEnabled) {
                int menu_notification_sound = R.string.audio_context_menu_notification_sound;
                menu.add(2, position, 0, menu_notification_sound);
            }
            if (alarmEnabled) {
                int menu_alarm_sound = R.string.audio_context_menu_alarm_sound;
                menu.add(3, position, 0, menu_alarm_sound);
            }
            if (shareEnabled) {
                int menu_share = R.string.audio_context_menu_share;
                menu.add(4, position, 0, menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int title = R.string.Audio604801_activity_title;
        return getString(title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = this.getResources();
        String[] result = resources.getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The theme name is passed to the shared checker.
        String theme = "material";
        boolean reachable = parentChecker.isReachable(this, theme);
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int type, int resultCode,
                                    Intent data) {
        // Return from the write-settings screen. If writing is now allowed, a pending request
        // resumes through requestSoundWithPermission, which still checks storage permission;
        // otherwise it is dropped.
        if (type == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(type, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the music-control buttons by view id; a null view is ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the playlist to the service and asks it to play the list's current index, or
        // index 0 without a playlist. Player type 0 is sent as the extra.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Class<? extends AudioService> audioServiceClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioServiceClass);
                int index = 0;
                if (playlist != null) {
                    index = playlist.currentIndex();
                }
                String trackIndexExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX";
                intent.putExtra(trackIndexExtra, index);
                String playerTypeExtraKey = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE";
                int playerTypeOrdinal = 0;
                intent.putExtra(playerTypeExtraKey, playerTypeOrdinal);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else {
            // Pause and stop go to the service whatever playlist it holds, as long as it is bound.
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.prev) {
                        // While the service plays this list, prev and next are forwarded to it.
                        // Otherwise only the local selection moves and the list redraws; without a
                        // playlist, a toast explains.
                        boolean pcp = isPlayingCurrentPlaylist();
                        if (pcp) {
                            Intent intent = new Intent(audioService.getPrevAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        } else if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio604801.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (id == R.id.next) {
                            boolean pcp = isPlayingCurrentPlaylist();
                            if (pcp) {
                                Intent intent = new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            } else if (playlist != null) {
                                Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                                playlist.advance(reason);
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(Audio604801.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the
                            // saved mode.
                            if (id == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode mode = loadShuffleMode();
                                String message;
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    mode = Playlist.ShuffleMode.SHUFFLE;
                                    message = getString(R.string.audio_shuffle_is_on);
                                } else {
                                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                                    message = getString(R.string.audio_shuffle_is_off);
                                }
                                applyShuffleMode(mode, message);
                            } else {
                                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                                // each step is saved and announced by a toast.
                                if (id == R.id.indicator_repeat) {
                                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                                    String message;
                                    switch (repeatMode) {
                                        case OFF:
                                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                            message = getString(R.string.repeating_current_song);
                                            applyRepeatMode(repeatMode, message);
                                            return;
                                        case ONE_TRACK:
                                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                            message = getString(R.string.repeating_all_songs);
                                            applyRepeatMode(repeatMode, message);
                                            return;
                                        case ALL_TRACKS:
                                            repeatMode = Playlist.RepeatMode.OFF;
                                            message = getString(R.string.repeat_is_off);
                                            applyRepeatMode(repeatMode, message);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action. Handled groups return
        // true; an unknown group, or an id of -1, falls through to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            boolean handled = true;
            int group = item.getGroupId();
            switch (group) {
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    this.playTrackAt(position);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
                // Sound groups 1 to 3 go straight to the permission step when settings may be
                // written, and through the write-settings screen first otherwise.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            this.requestSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            this.requestSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            this.requestSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Share uses describeNowPlaying for the row, falls back to the app label when the
                // text is empty, and sends the result as plain text.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem tmpItem = this.playlist.itemAt(position);
                            if (tmpItem != null) {
                                String shareText = this.describeNowPlaying(tmpItem);
                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getAppLabel(this, appId);
                                    shareText = this.getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                String shareExtra = Intent.EXTRA_TEXT;
                                shareIntent.putExtra(shareExtra, shareText);
                            } else {
                                int flags = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, flags, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int flags = R.string.error_no_playlist;
                            Toast.makeText(this, flags, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Track info stores the item and opens the progress dialog; onPrepareDialog for id
                // 3 starts the actual fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem tmpItem = this.playlist.itemAt(position);
                        if (tmpItem != null) {
                            tmpItem.source.isLive();
                            this.pendingTrackInfoItem = tmpItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download then play, only for cacheable, non-live items. One PendingIntent
                // reloads the playlist file. The other plays this position with the playlist id,
                // the manager prefix and the title, and carries the first one as an extra. Each
                // takes its own code from RequestCodes.next().
                case 11: {
                    AudioItem tmpItem = null;
                    boolean isCacheable = false;
                    if (this.playlist != null) {
                        tmpItem = this.playlist.itemAt(position);
                        if (tmpItem != null) {
                            isCacheable = tmpItem.isCacheable();
                        }
                    }
                    if (isCacheable && !tmpItem.source.isLive()) {
                        int requestCode1 = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = tmpItem.title;
                        String playAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.audio.action.PLAY";
                        Class<? extends AudioService> audioServiceClass = AudioService.class;
                        Intent trackIntent = new Intent(playAction, null, this,
                                audioServiceClass);
                        String trackIndexExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX";
                        trackIntent.putExtra(trackIndexExtra, position);
                        String playerTypeExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE";
                        int playerTypeOrdinal = 0;
                        trackIntent.putExtra(playerTypeExtra, playerTypeOrdinal);
                        if (currentPlaylist != null) {
                            String playlistIdExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_ID";
                            String playlistId = currentPlaylist.id;
                            trackIntent.putExtra(playlistIdExtra, playlistId);
                        }
                        String playlistManagerPrefixExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_MANAGER_PREFIX";
                        String playlistManagerActionPrefix = Audio604801_PlaylistManager.getActionPrefix();
                        trackIntent.putExtra(playlistManagerPrefixExtra, playlistManagerActionPrefix);
                        if (title != null && !title.isEmpty()) {
                            String titleExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TITLE";
                            trackIntent.putExtra(titleExtra, title);
                        }
                        String filename = "Audio604801_playlist.json";
                        Intent loadIntent = Audio604801_PlaylistManager.buildLoadIntent(this, filename);
                        int requestCode2 = RequestCodes.next();
                        PendingIntent onFinished = PendingIntent.getService(this, requestCode2, loadIntent, 0);
                        String playlistLoadIntentExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_LOAD_INTENT";
                        trackIntent.putExtra(playlistLoadIntentExtra, onFinished);
                        // The play intent is given to the cache service as the autoplay intent of
                        // the download; if it cannot be created, a toast reports it and the
                        // download is not started.
                        PendingIntent afterDownload = PendingIntent.getService(this, requestCode1, trackIntent, 0);
                        if (afterDownload != null) {
                            // With a bound cache service, the download starts directly. Otherwise
                            // the same request goes out as a DOWNLOAD intent with the url, the
                            // autoplay flag and the play intent as extras.
                            if (audioCacheService != null) {
                                String url = tmpItem.url;
                                boolean openOnComplete = false;
                                boolean autoPlay = true;
                                audioCacheService.startDownload(url, openOnComplete, autoPlay, afterDownload);
                            } else {
                                String actionDownload = "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(actionDownload, null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                String extraDownloadUrlId = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI";
                                String currentUrl = tmpItem.url;
                                intent.putExtra(extraDownloadUrlId, currentUrl);
                                String key = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY";
                                boolean autoPlay = true;
                                intent.putExtra(key, autoPlay);
                                String key2 = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY_INTENT";
                                intent.putExtra(key2, afterDownload);
                                this.startService(intent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            int flags = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, flags, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
                // Download only, with autoplay off, under the same cacheable and non-live rule.
                case 12: {
                    AudioItem tmpItem = null;
                    boolean isCacheable = false;
                    if (this.playlist != null) {
                        tmpItem = this.playlist.itemAt(position);
                        if (tmpItem != null) {
                            isCacheable = tmpItem.isCacheable();
                        }
                    }
                    if (isCacheable && !tmpItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadSimple(tmpItem.url);
                        } else {
                            String actionDownload = "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DOWNLOAD";
                            Intent downloadIntent = new Intent(actionDownload, null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", tmpItem.url);
                            downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem tmpItem = this.playlist.itemAt(position);
                        if (tmpItem != null) {
                            audioCacheService.cancelDownload(tmpItem.url);
                        }
                    }
                }
                break;
                // Pause (16) and stop (17) act only when the row is the current item of the
                // playlist the service is playing; other rows are ignored.
                case 16:
                    if (audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.matches(audioService.getPlaylist());
                        boolean isSameTrack = false;
                        if (samePlaylist) {
                            isSameTrack = this.playlist.isCurrentItem(position);
                        }
                        if (isSameTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.matches(audioService.getPlaylist());
                        boolean isSameTrack = false;
                        if (samePlaylist) {
                            isSameTrack = this.playlist.isCurrentItem(position);
                        }
                        if (isSameTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Restart: for the current track, the service seeks to 0; for any row with a bound
                // cache service, the stored progress for its url is set to 0. The list redraws
                // when something changed.
                case 18: {
                    boolean updateNeeded = false;
                    if (audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.matches(audioService.getPlaylist());
                        boolean isSameTrack = false;
                        if (samePlaylist) {
                            isSameTrack = this.playlist.isCurrentItem(position);
                        }
                        if (isSameTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                int resumePosition = 0;
                                audioCacheService.setItemProgress(this.playlist.urlAt(position), resumePosition);
                            }
                            updateNeeded = true;
                        } else if (audioCacheService != null) {
                            int resumePosition = 0;
                            audioCacheService.setItemProgress(this.playlist.urlAt(position), resumePosition);
                            updateNeeded = true;
                        }
                    }
                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Deletes the cached copy, either directly through the bound service or by a
                // DELETE intent with the url.
                case 19: {
                    AudioItem tmpItem = null;
                    if (this.playlist != null) {
                        tmpItem = this.playlist.itemAt(position);
                    }
                    if (this.playlist != null && tmpItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(tmpItem.url);
                        } else {
                            String actionDelete = "com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DELETE";
                            Intent deleteIntent = new Intent(actionDelete, null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", tmpItem.url);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }

        boolean result = super.onContextItemSelected(item);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores saved state, then either loads an expandable
        // playlist or builds it from resources, and finally sets the volume stream, the ad and the
        // toolbar colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int title = R.string.Audio604801_activity_title;
        setToolbarTitle(title);

        // The controls layout is inflated into the stub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int id = R.layout.music_controls;
            stub.setLayoutResource(id);
            int inflatedId = View.NO_ID;
            // View.NO_ID keeps the id declared in the inflated layout.
            stub.setInflatedId(inflatedId);
            View inflated = stub.inflate();
            if (inflated == null) {
                int stubVisibility = View.GONE;
                stub.setVisibility(stubVisibility);
            }
        }
        // Every control button sends its clicks to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // setHasFixedSize lets the RecyclerView skip measuring itself again when its items change.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        boolean fixedSize = true;
        this.playlistView.setHasFixedSize(fixedSize);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }
        // Restores the dialog, fetch and refresh state that onSaveInstanceState saved under the
        // same keys.
        boolean restoredInstanceState = savedInstanceState != null;
        boolean restartingFromCrash = false;
        if (restoredInstanceState) {
            // lastFailedUrl is kept under "LastBad7Html", the key onSaveInstanceState writes.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the activity was recreated during an info fetch.
            if (pendingTrackInfoItem != null) {
                restartingFromCrash = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        String extraAutoPlayTrack = "AutoPlayTrack";
        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(extraAutoPlayTrack, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The generic autoplay is wanted only on a fresh launch that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed playlist is built at once from the resource arrays. When the manager is busy, its
        // running job is left alone and only the refresh state is set.
        if (!Audio604801_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio604801_track_types, R.array.Audio604801_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // A copy up to one day old is accepted, unless the info dialog was showing or a
                // fetch was interrupted; then max age 0 is passed.
                if (!showingTrackInfo && !restartingFromCrash) {
                    maxAge = 86400000L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The built playlist gets the fixed id, the saved modes and this class as owner,
                // the same fields that expandPlaylist sets.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio604801/playlist_1044414_911592_604801";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio604801_track_files, R.array.Audio604801_track_titles, R.array.Audio604801_track_descriptions, R.array.Audio604801_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                resourceBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                resourceBuilder.repeatMode = repeatMode;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state, the expandable and refresh flags are derived from the
            // resources; with saved state, the restored values stand.
            if (!restoredInstanceState) {
                playlistExpandable = needRefreshAction = Playlist.needsExpansion(this,
                        R.array.Audio604801_track_types, R.array.Audio604801_track_files);
            }
            // An expansion that is still running shows the spinner again after recreation.
            if (Audio604801_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        int outColor = -1;
        applyToolbarColors(outColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track-info dialog, whose content view is kept for
        // onPrepareDialog, and 3 is the indeterminate progress shown while info is fetched. Any
        // other id goes to the superclass.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);
                // Closing the info dialog in any way clears showingTrackInfo, so it is not
                // reopened after recreation.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog.Builder titled = builder.setTitle(R.string.track_info_dialog_title);
                AlertDialog.Builder viewed = titled.setView(trackInfoView);
                AlertDialog.Builder accepted = viewed.setPositiveButton(android.R.string.ok, listener);
                AlertDialog.Builder cancellable = accepted.setOnCancelListener(cancelListener);
                dialog = cancellable.create();
            }
            break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                int waitMsg = R.string.getting_track_info;
                String msg = getString(waitMsg);
                progress.setMessage(msg);
                progress.setIndeterminate(true);
                // Backing out of the progress dialog cancels the running fetch and removes the
                // dialog, so the next showDialog(3) builds a fresh one.
                DialogInterface.OnCancelListener trackCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(trackCancelListener);
                dialog = progress;
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then pins share as an action or removes it.
        MenuInflater inflater = this.getMenuInflater();
        int menuRes = R.menu.audio_list_options_menu;
        inflater.inflate(menuRes, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int action = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(action);
                if (item != null) {
                    item.setShowAsAction(action);
                    int iconId = R.drawable.ic_share_black_24dp;
                    item.setIcon(iconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be expanded. A spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and the blink, and drops the service reference, so later
        // callbacks see null.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu dispatch. Handled items return true. Unhandled items, and the shuffle
        // entries, which deliberately leave handled false, also reach the superclass.
        int id = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffle = null;
        switch (id) {
            // Refresh saves position and state before expanding again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The go-to-current-track entry only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share prefers the service's title unless it is the placeholder, and adds the url of
            // a remote current item. Otherwise it describes the playlist's current item, and
            // finally it falls back to the app label.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentSong = audioService.getCurrentItem();
                    if (currentSong != null && currentSong.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentSong.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    // Reached only when the service has no track and the playlist has a current
                    // index.
                    AudioItem currentItem = playlist.currentItem();
                    message = this.describeNowPlaying(currentItem);
                }
                if (message.length() == 0) {
                    String appName = AppInfo.getAppLabel(this, appId);
                    message = this.getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String shareExtra = Intent.EXTRA_TEXT;
                shareIntent.putExtra(shareExtra, message);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle entries apply silently; the toggle button is what announces changes.
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffle, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffle, null);
                handled = false;
                break;
            // Repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Returns false only when the superclass also declines the item.
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and state are saved on every pause, so they are there even if the activity does
        // not return.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;
        View header;
        View divider;
        ScrollView sv;
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the track-info fields, and starts the fetch for dialog 3.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // For title, artist, album, year, stream block and description, a missing view is
                // skipped; an empty title shows track_has_no_title.
                int titleId = R.id.title_text;
                tv = (TextView) trackInfoView.findViewById(titleId);
                if (tv != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }
                int artistId = R.id.artist_text;
                int artistHeadingId = R.id.artist_heading;
                int artistLineId = R.id.artist_line;
                View artistHeading = trackInfoView.findViewById(artistHeadingId);
                View artistLine = trackInfoView.findViewById(artistLineId);
                tv = (TextView) trackInfoView.findViewById(artistId);
                // Each section's heading, divider line and text are shown together only when its
                // string is non-empty, and are hidden together otherwise; album, year, stream info
                // and description repeat this pattern.
                boolean found = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (found) {
                    if (artistHeading != null) {
                        int visibility = View.VISIBLE;
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        int visibility = View.VISIBLE;
                        artistLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        String text = trackInfoArtist;
                        tv.setText(text);
                        int visibility = View.VISIBLE;
                        tv.setVisibility(visibility);
                    }
                } else {
                    if (artistHeading != null) {
                        int visibility = View.GONE;
                        artistHeading.setVisibility(visibility);
                    }
                    if (artistLine != null) {
                        int visibility = View.GONE;
                        artistLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        int visibility = View.GONE;
                        tv.setVisibility(visibility);
                    }
                }
                int albumId = R.id.album_text;
                int albumHeadingId = R.id.album_heading;
                int albumLineId = R.id.album_line;
                View albumHeading = trackInfoView.findViewById(albumHeadingId);
                View albumLine = trackInfoView.findViewById(albumLineId);
                tv = (TextView) trackInfoView.findViewById(albumId);
                found = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (found) {
                    if (albumHeading != null) {
                        int visibility = View.VISIBLE;
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        int visibility = View.VISIBLE;
                        albumLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        String text = trackInfoAlbum;
                        tv.setText(text);
                        int visibility = View.VISIBLE;
                        tv.setVisibility(visibility);
                    }
                } else {
                    if (albumHeading != null) {
                        int visibility = View.GONE;
                        albumHeading.setVisibility(visibility);
                    }
                    if (albumLine != null) {
                        int visibility = View.GONE;
                        albumLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        int visibility = View.GONE;
                        tv.setVisibility(visibility);
                    }
                }
                int yearId = R.id.year_text;
                int yearHeadingId = R.id.year_heading;
                int yearLineId = R.id.year_line;
                View yearHeading = trackInfoView.findViewById(yearHeadingId);
                View yearLine = trackInfoView.findViewById(yearLineId);
                tv = (TextView) trackInfoView.findViewById(yearId);
                found = trackInfoYear != null && trackInfoYear.length() > 0;
                if (found) {
                    if (yearHeading != null) {
                        int visibility = View.VISIBLE;
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        int visibility = View.VISIBLE;
                        yearLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        String text = trackInfoYear;
                        tv.setText(text);
                        int visibility = View.VISIBLE;
                        tv.setVisibility(visibility);
                    }
                } else {
                    if (yearHeading != null) {
                        int visibility = View.GONE;
                        yearHeading.setVisibility(visibility);
                    }
                    if (yearLine != null) {
                        int visibility = View.GONE;
                        yearLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        int visibility = View.GONE;
                        tv.setVisibility(visibility);
                    }
                }
                int shoutcastId = R.id.shoutcast_text;
                int shoutcastHeadingId = R.id.shoutcast_heading;
                int shoutcastLineId = R.id.shoutcast_line;
                View shoutcastHeading = trackInfoView.findViewById(shoutcastHeadingId);
                View shoutcastLine = trackInfoView.findViewById(shoutcastLineId);
                tv = (TextView) trackInfoView.findViewById(shoutcastId);
                found = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (found) {
                    if (shoutcastHeading != null) {
                        int visibility = View.VISIBLE;
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastLine != null) {
                        int visibility = View.VISIBLE;
                        shoutcastLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        String text = trackInfoShoutcast;
                        tv.setText(text);
                        int visibility = View.VISIBLE;
                        tv.setVisibility(visibility);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        int visibility = View.GONE;
                        shoutcastHeading.setVisibility(visibility);
                    }
                    if (shoutcastLine != null) {
                        int visibility = View.GONE;
                        shoutcastLine.setVisibility(visibility);
                    }
                    if (tv != null) {
                        int visibility = View.GONE;
                        tv.setVisibility(visibility);
                    }
                }
                int desc_text_id = R.id.description_text;

                int descHeadingId = R.id.description_heading;
                int descLineId = R.id.description_line;
                header = trackInfoView.findViewById(descHeadingId);
                divider = trackInfoView.findViewById(descLineId);
                tv = (TextView) trackInfoView.findViewById(desc_text_id);
                found = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (found) {
                    if (header != null) {
                        int visibility = View.VISIBLE;
                        header.setVisibility(visibility);
                    }
                    if (divider != null) {
                        int visibility = View.VISIBLE;
                        divider.setVisibility(visibility);
                    }
                    if (tv != null) {
                        String text = trackInfoDescription;
                        tv.setText(text);
                        int visibility = View.VISIBLE;
                        tv.setVisibility(visibility);
                        int svId = R.id.scrollview;
                        sv = (ScrollView) trackInfoView.findViewById(svId);
                        if (sv != null) {
                            // Posted so the scroll applies after the view is laid out, restoring
                            // the saved offset.
                            Runnable runner = new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            sv.post(runner);
                        }
                    }
                } else {
                    if (header != null) {
                        int visibility = View.GONE;
                        header.setVisibility(visibility);
                    }
                    if (divider != null) {
                        int visibility = View.GONE;
                        divider.setVisibility(visibility);
                    }
                    if (tv != null) {
                        int visibility = View.GONE;
                        tv.setVisibility(visibility);
                    }
                }
            }
        } else {
            // Dialog 3 starts the fetch for pendingTrackInfoItem. Live items query stream info by
            // url; other items read file metadata from the asset or over http. A null item closes
            // the dialog and shows track_not_playable_error.
            if (id == 3) {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    boolean isRemote = item.source.isLive();
                    if (isRemote) {
                        // A url that failed last time is not fetched again; the dialog opens with
                        // no stream info instead.
                        boolean isNew = isNewUrl(item.url);
                        if (isNew) {
                            pendingTrackInfoItem = item;
                            // Completion goes through showTrackInfo, which posts to the handler;
                            // cancelling only closes the progress dialog.
                            ShoutcastFetchTask.Callback callback = new ShoutcastFetchTask.Callback() {

                                @Override
                                public final void onCancelled() {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }

                                @Override
                                public final void onComplete(ShoutcastInfo result) {
                                    trackInfoTask = null;
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onError(String url, int httpStatus) {
                                    // Only -3 and -1 record the url as the last one that failed.
                                    if (httpStatus == -3 || httpStatus == -1) {
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.url);
                        } else {
                            ShoutcastInfo none = ShoutcastInfo.none();
                            showTrackInfo(item, none);
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // Metadata callbacks post to the handler. A cancelled read still opens the
                        // dialog, showing the item's own title and description.
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public final void onCancelled() {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                final ShoutcastInfo shoutcast = ShoutcastInfo.none();
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            try {
                                                removeDialog(3);
                                            } catch (Exception ignored) {
                                            }

                                            showTrackInfo(item, shoutcast);
                                        }
                                    });
                                }
                            }

                            // Fills every section from the file's tags, clears the stream block,
                            // then opens dialog 2.
                            @Override
                            public final void onComplete(final AudioInputInfo result) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = result.title;
                                            trackInfoAlbum = result.album;
                                            trackInfoArtist = result.artist;
                                            trackInfoDescription = result.description;
                                            trackInfoYear = result.year;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewUrl(item.url);
                                        }
                                    });
                                }
                            }
                        };
                        // Packaged assets are opened through the asset manager; other items go
                        // over http.
                        if (item.needsAssetFile()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filePath = item.url;
                                // The asset path is the item url, prefixed by the playlist folder
                                // when it is set: folder a with url t.mp3 opens a/t.mp3.
                                String fileKey = (playlist != null) ? playlist.folder : null;
                                if (fileKey != null && !"".equals(fileKey)) {
                                    filePath = fileKey + "/" + filePath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads to the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // The fetch is abandoned and the progress dialog is replaced by a
                                // toast.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            String message = getString(R.string.unable_to_get_track_info_no_cache);
                                            showToast(message);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset items are read over http from their url.
                            HttpInfoTask httpTask = new HttpInfoTask(callback);
                            trackInfoTask = httpTask;
                            httpTask.execute(item.url);
                        }
                    }
                } else if (handler != null) {
                    // No item: the progress dialog is removed and a not-playable toast shown.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            String message = getString(R.string.track_not_playable_error);
                            showToast(message);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes before the menu
        // shows.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                int checkedItemId = R.id.shuffle_mode_on;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                }
                menuItem = submenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Anything other than ONE_TRACK or ALL_TRACKS checks the off entry.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = loadRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                menuItem = submenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Permission result for the sound request. The request code is the menu group and is
        // mapped to RingtoneManager types 1, 2 and 4; a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSoundService(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSoundService(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetSoundService(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // The pending state is cleared in every case, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped with an expandable playlist: an EXPANDED status expands again,
        // and a SAVED one reloads the file with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio604801_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is running, so a restore can tell an
        // interrupted fetch apart.
        if (pendingTrackInfoItem != null) {
            String key = "GettingTrackInfo";
            outState.putParcelable(key, pendingTrackInfoItem);
        }
        // Stored even when null, so a restored activity also forgets a failed url.
        outState.putString("LastBad7Html", lastFailedUrl);
        String key = "ShowingTrackInfo";
        outState.putBoolean(key, showingTrackInfo);
        // The scroll offset is taken from the live dialog view, and written only while the dialog
        // is showing.
        if (showingTrackInfo && trackInfoView != null) {
            int scrollViewId = R.id.scrollview;
            View scrollView = trackInfoView.findViewById(scrollViewId);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                String keyScrollY = "TrackInfoScrollY";
                outState.putInt(keyScrollY, trackInfoScrollY);
            }
        }
        String trackInfoTitleKey = "TrackInfoTitle";
        outState.putString(trackInfoTitleKey, trackInfoTitle);
        String trackInfoAlbumKey = "TrackInfoAlbum";
        outState.putString(trackInfoAlbumKey, trackInfoAlbum);
        String trackInfoArtistKey = "TrackInfoArtist";
        outState.putString(trackInfoArtistKey, trackInfoArtist);
        String trackInfoYearKey = "TrackInfoYear";
        outState.putString(trackInfoYearKey, trackInfoYear);
        String trackInfoShoutcastKey = "TrackInfoShoutcast";
        outState.putString(trackInfoShoutcastKey, trackInfoShoutcast);
        String trackInfoDescKey = "TrackInfoDescription";
        outState.putString(trackInfoDescKey, trackInfoDescription);
        String startProgressWhenAction = "StartProgressWhenActionReady";
        outState.putBoolean(startProgressWhenAction, startProgressWhenReady);
        String needRefreshAct = "NeedRefreshAction";
        outState.putBoolean(needRefreshAct, needRefreshAction);
        String playlistExpand = "PlaylistIsExpandable";
        outState.putBoolean(playlistExpand, playlistExpandable);
        String statusTextKey = "StatusText";
        outState.putString(statusTextKey, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the player and cache services unless already bound or requested, registers the
        // three receivers once, and refreshes the controls; onStop undoes each step.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player bind uses the START action with player type 0 and creates the service if
        // needed.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            String action = "com.telderen.lagunaziamarwianaterdiamsepioffline.audio.action.START";
            Intent playIntent = new Intent(action, null, this, AudioService.class);
            String playerTypeExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE";
            int playerTypeDefault = 0;
            playIntent.putExtra(playerTypeExtra, playerTypeDefault);
            bindService(playIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not bound; its connection starts the cache
        // sync.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field to null, so registrations never double up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.STATE_CHANGED");
            String filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(filterAction);
            filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.POSITION_CHANGED";
            filter.addAction(filterAction);
            filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.TRACK_CHANGED";
            filter.addAction(filterAction);
            filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.ERROR";
            filter.addAction(filterAction);
            filterAction = Intent.CATEGORY_DEFAULT;
            filter.addCategory(filterAction);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_SET");
            String filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.ERROR";
            filter.addAction(filterAction);
            filterAction = Intent.CATEGORY_DEFAULT;
            filter.addCategory(filterAction);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            String filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(filterAction);
            filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(filterAction);
            filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(filterAction);
            filterAction = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.ERROR";
            filter.addAction(filterAction);
            filterAction = Intent.CATEGORY_DEFAULT;
            filter.addCategory(filterAction);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are refreshed now and again when the service connects.
        refreshPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // writes of the same file do not overlap.
        boolean saving = Audio604801_PlaylistManager.isSavingOrExpanding(this);
        if (playlistExpandable && !saving) {
            savePlaylist();
        }
        // The cache sync is cancelled so that it stops between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only after a bind was made avoids IllegalArgumentException from unbindService.
        // Both flags reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are forgotten, so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner, so a restart shows it again only if an expansion is still
        // running.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primary,
                                        int accent) {
        // A primary of -1 leaves the controls background as it is.
        if (primary != -1) {
            toolbarColor = primary;
            int id = R.id.music_controls;
            LinearLayout ll = (LinearLayout) findViewById(id);
            if (ll != null) {
                int bkgndColor = toolbarColor;
                ll.setBackgroundColor(bkgndColor);
            }
        }
        // The accent, which may be -1, is passed on, so applyToolbarColors can fall back to the
        // theme.
        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout of this screen, with the list, the controls stub and the ad container.
        int layout = R.layout.audio_main;
        setContentView(layout);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Receives the player's local broadcasts, and ignores all of them while the service
            // plays another playlist, so this list's controls are not driven by other playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.STATE");
                intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Playing refreshes the controls, shows pause and steadies the label.
                    // Preparing shows the new title at 0:00. Stopped resets to 0:00, shows play
                    // and blanks a real title. Paused shows play and starts blinking.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getTitle();
                            setTrackTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            int seekPosition = 0;
                            seekBar.setProgress(seekPosition);
                        }
                        String s = "0:00";
                        setCurrentTimeText(s);
                        break;
                    }
                    case Stopped: {
                        SeekBar sb = seekBar;
                        if (sb == null) {
                            int seekBarResId = R.id.seekbar;
                            seekBar = (SeekBar) findViewById(seekBarResId);
                        }
                        if (seekBar != null) {
                            int seekPosition = 0;
                            seekBar.setProgress(seekPosition);
                        }
                        String s = "0:00";
                        setCurrentTimeText(s);
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                            setTrackTitleText(s);
                        }
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list then redraws so that rows reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the label is formatted from the same value.
                if (seekBar != null) {
                    int key = 0;
                    String extraSeekKey = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.SEEK_POSITION";
                    int seekPosition = intent.getIntExtra(extraSeekKey, key);
                    seekBar.setProgress(seekPosition);
                    String t = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(t);
                }
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the placeholder. A text that arrives while
                // stopped, with a real title on screen, blanks the title instead.
                String nowPlayingText = getString(R.string.no_track);
                String nowPlayingExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.NOW_PLAYING_TEXT";
                String receivedText = intent.getStringExtra(nowPlayingExtra);
                if (receivedText != null && receivedText.length() != 0) {
                    nowPlayingText = receivedText;
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        boolean stopped = state == AudioService.PlaybackState.Stopped;
                        if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without a message the title stays.
                String failedText = null;
                String errorMessageExtra = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ERROR_MESSAGE";
                String errorMessage = intent.getStringExtra(errorMessageExtra);
                if (errorMessage != null) {
                    failedText = errorMessage;
                    setTrackTitleText(failedText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist.RepeatMode repeatMode = null;
            Playlist.ShuffleMode shuffleMode = null;
            // syncService is decided before the playlist field is replaced, so the service's list
            // is updated only if it was empty or matched the old activity list.
            boolean syncService = false;
            // A loaded playlist takes the saved modes and is reconciled with the service, shown,
            // saved back, and pushed to the service when syncService holds. Then the controls and
            // the pause blink are refreshed.
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // The result is read from the manager's static slot; a null value leaves
                // everything as it was.
                final Playlist p = Audio604801_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistBinding(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion.
                expandPlaylist();
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: the same adoption as for a loaded list, without saving it here, since
                // expandPlaylist already asked for saving after expansion, and with the spinner
                // stopped.
                syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                final Playlist p = Audio604801_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistBinding(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604801.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant. Only a cancelled or failed expansion
                // changes the UI, by stopping the spinner.
                final String statusStr = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every field access below goes through it, from
         * the worker thread.
         */
        Audio604801 host;

        /**
         * Reconciles each track's cache entry with the files on disk and the player's state. It
         * stops early when cancelled and returns true if any entry changed, so that onPostExecute
         * redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (this.host.playlist != null && this.host.audioCacheService != null) {
                // With downloads not allowed, cached files are treated as absent.
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                boolean queueAllowed = NetworkPolicy.isQueueAllowed();
                if (this.host.audioService != null) {
                    boolean trackPlaying = this.host.playlist.matches(this.host.audioService.getPlaylist());
                    AudioItem servicePlaying;
                    // servicePlaying is the service's current item when it plays this list, and
                    // otherwise an empty item that the tracks are compared against.
                    if (trackPlaying) {
                        servicePlaying = this.host.audioService.getCurrentItem();
                    } else {
                        servicePlaying = AudioItem.empty();
                    }
                    int size = this.host.playlist.size();
                    // The loop condition checks isCancelled, so onStop's cancel ends the pass
                    // between tracks.
                    for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
                        AudioItem track = this.host.playlist.itemAt(trackIndex);
                        if (track == null) {
                            continue;
                        }
                        String url = track.url;
                        boolean isTrackPlaying = track.isSameAs(servicePlaying);
                        if (this.host.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = this.host.audioCacheService.getCacheItem(url);
                            // A flagged entry whose file is gone, or which downloads no longer
                            // allow, is unflagged. An unflagged DOWNLOADED entry is flagged when
                            // its file exists and reset to NONE otherwise.
                            if (cacheItem.flagged) {
                                boolean present = downloadAllowed && this.host.cachedFileExists(cacheItem.filePath);
                                if (!present) {
                                    this.host.audioCacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean present = downloadAllowed && this.host.cachedFileExists(cacheItem.filePath);
                                if (present) {
                                    this.host.audioCacheService.setItemFlag(url, true);
                                } else {
                                    this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // State taken from the entry fetched above. QUEUED restarts its
                            // download when queueing is allowed, and a PLAYING or STREAMING entry
                            // that is not the service's current track becomes STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.source.isLive()) {
                                    this.host.audioCacheService.startDownloadSimple(track.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!trackPlaying || !isTrackPlaying)) {
                                this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The service's current track becomes STREAMING or PLAYING while playing,
                        // and PAUSED while paused; other player states leave it alone.
                        if (trackPlaying && isTrackPlaying) {
                            if (this.host.audioService.isPlaying()) {
                                if (this.host.audioService.isStreaming()) {
                                    this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (this.host.audioService.isPaused()) {
                                this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the flag and file checks run.
                    int size = this.host.playlist.size();
                    for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++) {
                        AudioItem track = this.host.playlist.itemAt(trackIndex);
                        if (track == null) {
                            continue;
                        }
                        String url = track.url;
                        if (this.host.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = this.host.audioCacheService.getCacheItem(url);
                            if (cacheItem.flagged) {
                                boolean present = downloadAllowed && this.host.cachedFileExists(cacheItem.filePath);
                                if (!present) {
                                    this.host.audioCacheService.setItemFlag(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean present = downloadAllowed && this.host.cachedFileExists(cacheItem.filePath);
                                if (present) {
                                    this.host.audioCacheService.setItemFlag(url, true);
                                } else {
                                    this.host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because this raw AsyncTask returns Object.
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && this.host.playlistView != null) {
                RecyclerView.Adapter adapter = this.host.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
