/*
 * Runs the audio playlist screen. It lists the tracks in a RecyclerView, mirrors a bound
 * AudioService on the play, pause, seek and time controls, and sends each user command to that
 * service as an intent. Audio604808_PlaylistManager loads, expands and saves the playlist, and its
 * results come back as local broadcasts that replace the playlist field and hand the new list to
 * the service. onStart binds the playback and cache services and registers the receivers, and
 * onStop undoes that, so service fields must be null-checked. After the cache service connects,
 * CacheSyncTask reconciles each item's cache state in the background.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.Manifest;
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
 * Media player activity class.
 */
public class Audio604808 extends AndromoActivity implements View.OnClickListener,
                                                              PlaylistAdapter.ItemClickListener,
                                                              PlaylistAdapter.ContextMenuListener {
  /**
   * BroadcastReceiver for receiving broadcasts from AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Handles the playback service's local broadcasts by action. The playlist check below turns
     * every one of them into a no-op while the service holds another list, so this screen never
     * shows another list's state, position or errors.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();


      // isPlayingThisPlaylist is also false while audioService or playlist is still null, for
      // example before the binding completes. Broadcasts arriving then are dropped, and
      // onServiceConnected later redraws everything through updatePlaybackUi.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.STATE");
        int playerType = intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a name that is not a PlaybackState constant
        // and NullPointerException when the extra is missing, so this action must always carry the
        // state extra.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

        switch (playbackState) {
          // Preparing shows the service's title and the pause button at once, and zeroes the bar
          // and the time label so the previous track's position does not linger while the next one
          // loads.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            // Passing true is enough here because updatePlayPauseButtons repeats the same-playlist
            // check before showing Pause.
            updatePlayPauseButtons(true);


            resetBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");

            break;

          case Stopped:
            // onStop nulls seekBar, so a Stopped broadcast can arrive with no cached reference;
            // the view is looked up again before it is reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById((R.id.seekbar));
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            resetBlink();

            // The title is wiped only when it isn't already the no-track text, so a no-track label
            // put up by updatePlaybackUi stays visible while a real track title is cleared.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          case Playing:
            // Playing goes through updatePlaybackUi, which also sets the duration, restarts the
            // one-second seekUpdater loop and fills in a missing title.
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();

            break;

          // Paused is the only state that starts the blink timer; resetBlink, used by every
          // other state, stops it and leaves the time visible.
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }

            break;
        }

        // Every state change redraws the rows so the current track's row reflects the new state.
        // onCreate assigns recyclerView before onStart registers this receiver.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position goes straight into the bar whose max updatePlaybackUi took from
          // getDuration, so both use the service's units; a missing extra counts as 0.
          int seekPosition = intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.NOW_PLAYING_TEXT");

        // A missing or empty text falls back to the no-track string.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            AudioService.PlaybackState pbState = audioService.getPlaybackState();

            // When the service is stopped and a real title is on screen, the incoming text is
            // blanked, the same as the Stopped branch does to the title.
            if ((pbState == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }

        setTrackTitle(nowPlayingText);
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ERROR_MESSAGE");

        // A missing message leaves the title alone. Otherwise the error replaces it, and because
        // statusText now holds the error, updatePlaybackUi will not overwrite it with the service
        // title while trackTitleView is still cached.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }


  /**
   * Syncs the cache state of the playlist items with the cached files and the current playback state.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute(), because doInBackground reaches the playlist, both services and
     * the file check only through this reference. The cache connection assigns it right after
     * constructing the task.
     */
    protected Audio604808 activity;


    /**
     * Nothing to release on cancel. onStop calls cancel(true), and both loops below stop at their
     * next isCancelled check.
     */
    @Override
    protected void onCancelled() {}

    /**
     * Runs on a background thread and returns true when any item's cache flag or state was
     * changed, so onPostExecute knows whether the list must redraw. There are two passes: a full
     * one against the service's current track, and a file-only one when no playback service is
     * bound.
     */
    @Override
    protected Object doInBackground(Object[] arg0) {
      boolean update = false;

      if ((activity.playlist != null) && (activity.cacheService != null)) {
        // When downloads are not allowed, no cached file counts as usable, so every flagged item
        // loses its flag and every downloaded one drops to NONE below.
        boolean enableCaching = NetworkPolicy.isDownloadAllowed();
        // The queue policy only decides whether QUEUED items get their download started in this
        // pass.
        boolean canDownload = NetworkPolicy.isQueueAllowed();


        if (activity.audioService != null) {
          // When the service holds a different list, currentItem is the empty item. Every later
          // test also requires isSameList, so no item of this list is treated as current.
          boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();

          // The loop also ends early once cancel() has been called.
          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.itemAt(i);

            if (item != null) {
              String uri = item.url;
              boolean isCurrentItem = item.isSameAs(currentItem);

              // Only items the cache service reports as downloaded are reconciled here; any item
              // can still take the current-track state further down.
              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                CacheItem.CacheState state;

                // A flagged item keeps its flag only while caching is enabled and its file still
                // exists.
                if (cacheItem.flagged) {
                  // The cached file must still be usable, otherwise the item is no longer cached.
                  boolean useCache = enableCaching && activity.isCachedFileAvailable(cacheItem.filePath);

                  if (!useCache) {
                    activity.cacheService.setItemFlag(uri, false);
                    update = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileFound = enableCaching && activity.isCachedFileAvailable(cacheItem.filePath);

                  if (fileFound) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }

                  update = true;
                }

                // The download and stop checks below read the state held by this cacheItem object
                // after the calls above.
                state = cacheItem.state;

                // A QUEUED item starts downloading only when the queue policy allows it, and only
                // for cacheable, non-live items.
                if (canDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.source.isLive()) {
                    activity.cacheService.startDownloadSimple(item.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  // Example: the service plays item 2 of this list while item 5 is still marked
                  // PLAYING from earlier; item 5 fails isCurrentItem and is set to STOPPED.
                  if (!isSameList || !isCurrentItem) {
                    // Track is no longer the one being played
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    update = true;
                  }
                }
              }

              // Update the current track's state based on the current AudioService state.
              if (isSameList && isCurrentItem) {
                CacheItem.CacheState newState;

                // The current item follows the service: STREAMING or PLAYING while it plays,
                // PAUSED while it is paused.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                } else {
                  // When the service is neither playing nor paused, the current item keeps its
                  // state, and setItemStatus and the update flag are skipped.
                  continue;
                }

                activity.cacheService.setItemStatus(uri, newState);
                update = true;
              }
            }
          }
        } else {
          // If the audio service is not available just go through and update the cached file info
          int size = activity.playlist.size();

          for (int i = 0; (i < size) && !isCancelled(); i++) {
            AudioItem item = activity.playlist.itemAt(i);

            if (item != null) {
              String uri = item.url;

              if (activity.cacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                // With no service there is no current track, so only the flag and file checks run,
                // and PLAYING or STREAMING states stay as they are.
                if (cacheItem.flagged) {
                  boolean useCache = enableCaching && activity.isCachedFileAvailable(cacheItem.filePath);

                  if (!useCache) {
                    activity.cacheService.setItemFlag(uri, false);
                  } else {
                    // A flagged item whose file is still usable needs no change and does not
                    // trigger a redraw.
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileFound = enableCaching && activity.isCachedFileAvailable(cacheItem.filePath);

                  if (fileFound) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                } else {
                  // Any other state, such as QUEUED, is left untouched without the service and
                  // triggers no redraw.
                  continue;
                }

                update = true;
              }
            }
          }
        }
      }

      // The raw AsyncTask type returns Object, so the flag is boxed here and cast back in
      // onPostExecute.
      return Boolean.valueOf(update);
    }

    @Override
    protected void onPostExecute(Object result) {
      // Notify the list adapter if the cache states have changed.
      Boolean update = (Boolean) result;

      // This runs on the main thread, so the adapter may be touched. A task cancelled in onStop
      // skips the redraw even when its background work had already finished.
      if (!isCancelled() && update && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }


  /**
   * BroadcastReceiver for receiving broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }


  /**
   * BroadcastReceiver for broadcasts from AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }


  /**
   * BroadcastReceiver for receiving broadcasts from the playlist manager service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Reacts to the playlist manager service. A load or expansion result replaces the playlist
     * field with the manager's current playlist, keeps this screen's shuffle and repeat modes, and
     * passes the list to the service when the service is free for it. A missing saved list
     * triggers an expansion.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Stays true unless the checks below find the service missing or busy with a different list.
      boolean updateService = true;

      if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Only hand the new playlist to the service if it isn't busy with a different playlist.
        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
          // This is also false for a null audioService, so the later setPlaylist call only runs
          // with a bound service.
          updateService = false;
        }

        // Preserve the current shuffle mode and repeat mode values.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // A null result leaves the old playlist, the views and the service unchanged.
        Playlist newList = Audio604808_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          // The modes are written onto the new list after it is assigned, so the values read from
          // preferences win over whatever the loaded file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Run before the adapter refresh so the new list already carries the service's current
          // index and playback state when its rows are drawn.
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save a copy of the updated playlist.
          savePlaylist();

          // audioService is non-null here because a null service set updateService to false.
          // trackIndex is reset to 0 on every hand-over in this class.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          // Redraws the controls from the service against the new list, which can restart the seek
          // update loop.
          updatePlaybackUi();

          // Force the blinking timer to start if audio is paused.
          if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                 .equals(action)) {
        // Automatically expand the playlist if not already loaded.
        expandPlaylist();
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                 .equals(action)) {
        // Same busy-service test as for a loaded playlist.
        if ((audioService == null) ||
            ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
          updateService = false;
        }

        // Preserve the current shuffle mode and repeat mode values.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Unlike the loaded case, nothing is saved here; expandPlaylist already asked the manager
        // to save after expanding.
        Playlist newList = Audio604808_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        // This runs even when the manager returned no list, so the refresh spinner never stays on
        // after an expansion result.
        stopRefreshAnimation();
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_SAVED"
                 .equals(action)) {
        // Playlist saved, do nothing for now.
      } else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.ERROR"
                 .equals(action)) {
        // valueOf throws for a status name that is not a PlaylistStatus constant; a missing extra
        // skips the switch.
        String statusName = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            // Only an expanding failure or cancel ends the refresh animation; load and save errors
            // leave the UI unchanged.
            case CANCELLED_EXPANDING:
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }


  private static boolean configured = true;
  /**
   * Shared checker used to determine whether the parent activity can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * The three receivers are non-null only between onStart and onStop. onStart creates each one
   * only when it is null, so none is registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set in onCreate; all three receivers register through this local, in-process broadcast
   * manager.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Remember the track metadata values here so the dialog can be updated when it is re-shown.
   */
  int trackInfoScrollY;
  /**
   * showTrackInfo fills these fields, onSaveInstanceState and onCreate carry them across
   * recreation, and onPrepareDialog copies them into the views of dialog 2.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Recycler views and data members
   */
  protected RecyclerView recyclerView;
  /**
   * Created in onCreate. savePlaybackPosition reads the first fully visible row from it, and
   * refreshPlaylistView scrolls it back there.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * The running track-info fetch started by onPrepareDialog for dialog 3. It is cleared by
   * showTrackInfo, by cancelling the progress dialog, by an asset open failure and in onDestroy.
   */
  MetadataTask metadataTask;
  /**
   * The track whose info is being fetched. It is saved in the instance state, so a fetch cut off
   * by recreation marks the track info as pending in onCreate.
   */
  AudioItem pendingItem;
  /**
   * Read and written from callbacks that may run on other threads, hence volatile; it is compared
   * against item URIs in isNewUrl.
   */
  volatile String lastFailedUrl;
  /**
   * Set in onServiceConnected and kept after a disconnect or the unbind in onStop; only onDestroy
   * clears it. Code that must target this list therefore also checks isPlayingThisPlaylist.
   */
  private AudioService audioService;
  /**
   * The list this screen shows. onCreate, the playlist receiver and onServiceConnected replace it;
   * the last one does so when the service already holds an equivalent list.
   */
  private Playlist playlist;
  private TrackInfoCache metadataCache;
  /**
   * Set when the cache binding connects; cacheConnected, not this field, says whether the binding
   * is live.
   */
  private AudioCacheService cacheService;
  /**
   * A fresh sync task from each cache connection; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;
  /**
   * The refresh menu item, kept only when needRefreshAction is true. While it is null,
   * startRefreshAnimation defers the spinner through startProgressWhenReady.
   */
  private MenuItem refreshItem;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused, so a new status message replaces the one showing instead of queueing
   * behind it.
   */
  private Toast statusToast = null;
  /**
   * The last text passed to setTrackTitle. It is compared with the no-track string to tell whether
   * a real title is showing, and it is saved across recreation.
   */
  private String statusText;
  /**
   * serviceBound is true from connection until onStop or a disconnect. bindRequested covers the
   * time from bindService to onStop, including a connection still pending. Together they prevent a
   * second bind and decide whether onStop unbinds.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean cacheConnected;
  /**
   * True when the track resources need expansion by the playlist manager; it decides whether
   * onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
   */
  private boolean needRefreshAction;
  private int toolbarColor;
  /**
   * applyToolbarColors replaces both values. activeColor tints the controls and the active
   * indicators, and inactiveColor tints the dimmed indicators.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * Variables for the track controls
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * The visibility the next blink tick applies, flipped on each tick.
   */
  private boolean blinkVisible = false;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView trackTitleView;
  private View trackInfoView;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
   * onServiceConnected or refreshPlaylistView can act first uses it once and resets it.
   */
  private int autoPlayTrack = -1;
  /**
   * Service callbacks for the audio playback service.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    // Handles a completed bind: it stores the service, redraws, reconciles the playlist with the
    // service's list and then runs any pending auto-play.
    @Override
    public void onServiceConnected(ComponentName name, IBinder rawBinder) {
      // Once the service has connected, save the binder to the service so we can communicate directly.
      ServiceBinder binder = (ServiceBinder) rawBinder;

      // The binder's reference yields the service through get(), and the result is null-checked
      // before use further down.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Update the UI to show what's currently playing and update the buttons.
      updatePlaybackUi();

      // Force the blinking timer to start if audio is paused.
      if ((audioService != null) && isPlayingThisPlaylist()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      // Assign the active playlist to the audio service
      if ((playlist != null) && (audioService != null)) {
        Playlist serviceList = audioService.getPlaylist();

        // A service with no list, or an empty one, simply takes this screen's list without
        // auto-play.
        if ((serviceList == null) || (serviceList.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(serviceList)) {
          playlist = serviceList;
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }

        // An explicit AutoPlayTrack index wins over first-launch auto-play, and both are cleared
        // so the track starts only once. Example: launched with AutoPlayTrack 4, playTrackAt(4)
        // runs and both are reset. Without a playlist they stay set for refreshPlaylistView.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          initialAutoPlay = false;
        } else if (initialAutoPlay) {
          playTrackAt(0);
          initialAutoPlay = false;
        }
      }

      // The icons are refreshed even without a playlist; the modes come from preferences first.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag drops; audioService keeps its reference.
      serviceBound = false;
    }
  };
  /**
   * Marker for when the activity first started up (onCreate() invoked with no saved instance state information).
   */
  private boolean initialAutoPlay;
  /**
   * Stores the cache service on connect, opens its data files and starts a fresh CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder rawBinder) {
      // Once the service has connected, save the binder to the service so we can communicate directly.
      ServiceBinder serviceBinder = (ServiceBinder) rawBinder;

      cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheConnected = true;
      // The sync task is started only after these two calls, so its isDownloaded queries run
      // against the data this connection asked to load.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadCacheIfNeeded("Audio604808_cache.dat");

      // A new task on every connection, since an AsyncTask instance can run only once.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio604808.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheConnected = false;
      metadataCache = null;
    }
  };
  /**
   * Toggles the visibility of the current time text while playback is paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the label's visibility. Without the view nothing flips, and blinking
      // continues from the same phase once the view is found.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service position into the bar and the label, and reposts itself every second while
   * the service is playing.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public void run() {
      // Returning without reposting ends the loop when no service is known.
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position = audioService.getPosition();
        String currentTime;

        // -1 from getPosition means there is no position. The label then shows 0:00, and the bar
        // receives -1, which the progress bar clamps to its minimum.
        if (position != -1) {
          seekBar.setProgress(position);
          currentTime = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(position);
          currentTime = "0:00";
        }

        setCurrentTimeText(currentTime);

        // Syncs the seek bar every second.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekUpdater, 1000);
        }
      }
    }
  };
  /**
   * Set when a refresh starts before the menu exists, so onCreateOptionsMenu starts the spinner
   * later; it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Set to true by onRetainCustomNonConfigurationInstance().
   */
  private boolean retainingInstance;
  /**
   * True while dialog 2 is showing or should be shown again. Its OK button or a cancel clears it.
   * It is saved across recreation, and in onCreate it forces a maximum playlist age of 0.
   */
  boolean showingTrackInfo;
  /**
   * When requesting permission, the request code is saved.
   */
  private int pendingRequestCode = -1;
  /**
   * When requesting permission, the track index is saved.
   */
  private int pendingTrackIndex = -1;
  /**
   * The app id behind the fallback share text. It starts at -1, so onCreate always fills it.
   */
  int sharingSource = -1;

  /**
   * Returns the user-visible "now playing" text for the specified audio item.
   *
   * @param item The item to query.
   *
   * @return  The user visible now-playing string.
   */
  private String getNowPlayingText(AudioItem item) {
    // Builds "title (album, artist, year)", leaving out empty parts, and appends the URL for
    // remote items; without a title only the URL is used. Example: title Song, no album, artist
    // Band, year 1999 gives "Song (Band, 1999)", and title alone gives "Song". The result is then
    // wrapped by the listening_to format string.
    String nowPlayingText = "";

    // Default "now playing" text includes audio item information
    if (item != null) {
      String trackTitle = item.title;

      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String trackAlbum = item.album;
        String trackArtist = item.artist;
        String trackYear = item.year;
        boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
        boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
        boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

        if (hasAlbum || hasArtist || hasYear) {
          nowPlayingText = trackTitle + " (";
          if (hasAlbum) {
            nowPlayingText += trackAlbum;
            if (hasArtist) {
              nowPlayingText += ", " + trackArtist;
            }

            if (hasYear) {
              nowPlayingText += ", " + trackYear;
            }
          } else if (hasArtist) {
            nowPlayingText += trackArtist;
            if (hasYear) {
              nowPlayingText += ", " + trackYear;
            }
          } else if (hasYear) {
            nowPlayingText += trackYear;
          }

          nowPlayingText += ")";
        } else {
          nowPlayingText = trackTitle;
        }

        // The text is never empty at this point because a title was present, so the space is
        // always added before the URL.
        if (item.isRemote()) {
          // Append stream URI as well.
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }

          nowPlayingText += item.url;
        }
      } else {
        // With no title, a null or empty URL leaves an empty text to be wrapped by the format
        // string.
        String uri = item.url;

        if ((uri != null) && (uri.length() > 0)) {
          nowPlayingText = item.url;
        }
      }
    }

    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  /**
   * Sets the track at the specified index as the current ringtone, notification, or alarm sound once the storage
   * permission is granted.
   *
   * @param action The request: 1 for ringtone, 2 for notification sound, 3 for alarm sound.
   * @param index  The index of the track to set the sound from.
   */
  private void setSoundWithPermission(final int action, final int index) {
    // Check if permission is granted.
    pendingRequestCode = action;
    // The action and index are stored before the check so the dialog and
    // onRequestPermissionsResult can read them. The granted path clears them again right after
    // setAsSound.
    pendingTrackIndex = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED) {
      // Any action other than 1, 2 or 3 does nothing, but the pending values are still cleared.
      switch (action) {
        case 1: {
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2: {
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3: {
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else {
      // Permission is not granted. See if a justification needs to be displayed.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // OK requests the permission with pendingRequestCode as the request code, which
        // onRequestPermissionsResult maps back to a sound type; any other button clears the
        // pending request.
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // User selected "Yes"
                ActivityCompat.requestPermissions(Audio604808.this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                // User selected "No" or canceled
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // User canceled
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);

        showConfirmDialog(message, confirmListener, cancelListener);
      } else {
        // No need to provide an explanation, so just prompt the user.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
      }
    }
  }

  /**
   * Loads the playlist from a file.
   *
   * @param maxAge  The maximum age of the playlist file in milliseconds.
   */
  private void loadPlaylist(long maxAge) {
    // Asks the manager service to load the saved playlist file. The answer comes back through
    // playlistReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
    Intent playlistIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio604808_PlaylistManager.class);

    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME",
                            "Audio604808_playlist.json");
    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAge);
    startService(playlistIntent);
  }

  /**
   * Called when a track-info fetch ends. The dialog work is posted to handler, which was created
   * with the activity, so it runs on the main thread whichever thread calls this.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Track metadata download is complete, it's no longer pending.
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          String trackTitle;
          String trackAlbum;
          String trackArtist;
          String trackYear;
          String trackShoutcast;

          // The progress dialog (3) is removed first so it does not stay behind the info dialog.
          removeDialog(3);

          // A null info or the none() value means there is no stream metadata, and only the item's
          // title is shown.
          if ((info == null) || (info == ShoutcastInfo.none())) {
            // No Shoutcast metadata
            trackTitle = item.title;
            trackAlbum = "";
            trackArtist = "";
            trackYear = "";
            trackShoutcast = "";
          } else {
            // With metadata, the stream title goes two line breaks under the item title, and the
            // status, listeners, peak, maximum and bitrate each take one line of the
            // trackShoutcast text. Album, artist and year stay empty for streams.
            String rowSeparator = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0) {
              trackTitle = item.title + rowSeparator + rowSeparator + info.getStreamTitle();
            } else {
              trackTitle = item.title;
            }

            trackAlbum = "";
            trackArtist = "";
            trackYear = "";
            trackShoutcast = getString(
                                 (info.online != 0) ?
                                 R.string.metadata_status_online :
                                 R.string.metadata_status_offline) +
                             rowSeparator +
                             getString(
                                 R.string.metadata_current_listeners,
                                 info.currentListeners,
                                 info.uniqueListeners) + rowSeparator +
                             getString(R.string.metadata_peak_listeners, info.peakListeners) + rowSeparator +
                             getString(R.string.metadata_max_listeners, info.maxListeners) + rowSeparator +
                             getString(R.string.metadata_bitrate, info.bitrate);
          }

          Audio604808.this.trackInfoTitle = trackTitle;
          Audio604808.this.trackInfoAlbum = trackAlbum;
          Audio604808.this.trackInfoArtist = trackArtist;
          Audio604808.this.trackInfoYear = trackYear;
          Audio604808.this.trackInfoShoutcast = trackShoutcast;
          Audio604808.this.trackInfoDescription = item.description;
          // A new dialog starts scrolled to the top; onSaveInstanceState records the real offset
          // later.
          Audio604808.this.trackInfoScrollY = 0;

          // Update actual views
          showingTrackInfo = true;
          // showDialog(2) calls onPrepareDialog, which copies the fields above into the views, so
          // they must be set first.
          showDialog(2);

          isNewUrl(item.url);
        }
      });
    }
  }

  /**
   * Applies the mode to both the screen's list and the service's list, stores it under
   * PLAYLIST_MODE, which getShuffleMode reads first, and optionally shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;

      // The service list is shuffled separately only when there is no local list or sameTracksAs
      // reports different tracks.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if ((playlist == null) || !serviceList.sameTracksAs(playlist)) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit updates the in-memory preferences before returning, so the next getShuffleMode
        // call, for example from onPrepareOptionsMenu, sees the new value.
        editor.commit();
      }
    }

    if ((statusMessage != null) && (statusMessage.length() > 0)) {
      showToast(statusMessage);
    }
  }

  /**
   * SHUFFLE only recolors the current drawable; SEQUENTIAL and any other value also reset it to
   * the shuffle icon with the dimmed color.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SHUFFLE: {
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * The service receives the mode through setRepeatMode, not through a field on its list; the
   * local list and the REPEAT_MODE preference are updated too, and getRepeatMode reads the
   * preference first.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((statusMessage != null) && (statusMessage.length() > 0)) {
      showToast(statusMessage);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    // Highlight the repeat indicator icon if anything other than Repeat Off is selected.
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      switch (repeatMode) {
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ONE_TRACK: {
          // Only ONE_TRACK swaps in the repeat-one icon; the other modes use the plain repeat
          // icon.
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case OFF: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Both buttons go to the same listener, which tells them apart by the which argument; back
   * presses and outside taps go to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Ask the user for confirmation.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Example: the service is playing another screen's list, so isPlaying is forced to false and
    // this screen shows Play.
    if (!isPlaying || !isPlayingThisPlaylist()) {
      isPlaying = false;
    }

    // If playing, hide the Play button and show the Pause button
    if (playButton == null) {
      // Button references are looked up on first use and then kept.
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns true if the cached file with the specified name exists.
   */
  private boolean isCachedFileAvailable(String fileName) {
    // Besides a non-empty path to an existing file, it needs the cache service, so with no service
    // bound every cached file counts as unavailable.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
           new File(fileName).exists();
  }

  /**
   * True when the URI differs from the last one stored in lastFailedUrl; null is never new.
   */
  private boolean isNewUrl(String url) {
    if (url == null) {
      return false;
    }

    // Example: while lastFailedUrl is null, every non-null URL counts as new.
    return !url.equals(lastFailedUrl);
  }

  /**
   * Explains the request, then opens the system write-settings screen for this app. The stored
   * action and index are resumed in onActivityResult under the same request code, 50.
   */
  private void requestWriteSettings(final int action, final int index) {
    // Save the request code and track index for later.
    pendingRequestCode = action;
    pendingTrackIndex = index;

    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // User selected "Yes"
            Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

            // The package URI points the settings screen at this app's own entry.
            writeSettings.setData(Uri.parse("package:com.telderen.lagunaziamarwianaterdiamsepioffline"));
            startActivityForResult(writeSettings, 50);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default: {
            // User selected "No" or canceled
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // User canceled
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(message, confirmListener, cancelListener);
  }

  /**
   * Makes the service's playlist point at the same track as the new playlist, then hands the new playlist to the
   * service.
   */
  private void syncServicePlaylist(Playlist newList) {
    if ((audioService != null) && (newList != null)) {
      Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null) {
        Playlist.debugLog();

        // When isSamePlaylist fails, the index is carried over only if matches reports the lists
        // as equivalent. Otherwise the method returns without passing newList to the service.
        if (!serviceList.isSamePlaylist(playlist)) {
          if (!serviceList.matches(newList)) {
            return;
          }

          // First check the service's current playlist
          int trackIndex = serviceList.currentIndex();

          // The service list's own index is trusted only when its item there equals the service's
          // current item. Otherwise that item is searched for in newList, first with indexOf and
          // then by URL. Example: the service plays URL U, and newList holds U at index 5, so
          // newList's current index becomes 5.
          if ((trackIndex == -1) ||
              !AudioItem.same(serviceList.itemAt(trackIndex), audioService.getCurrentItem())) {
            // See if we can find the service item in the new playlist.
            AudioItem serviceItem = audioService.getCurrentItem();

            if (serviceItem != null) {
              trackIndex = newList.indexOf(serviceItem);
              if (trackIndex == -1) {
                // Try matching by URI
                trackIndex = newList.indexOfUrl(serviceItem.url);
              }
            } else {
              trackIndex = -1;
            }
          }

          // An index of -1, meaning nothing was found, leaves newList's current index as it was.
          if (newList.isValidIndex(trackIndex)) {
            newList.setCurrentIndex(trackIndex);
          }
        }

        // Update the new playlist with the service's current playback state.
        newList.playbackState = audioService.getPlaybackState();
      }

      // This is also reached when the service had no list, so a bound service always ends up
      // holding newList.
      audioService.setPlaylist(newList);
      audioService.trackIndex = 0;
    }
  }

  /**
   * Null or empty messages are ignored; the one shared toast is created on first use.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }


    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * A selectedColor of -1 takes the toolbar theme's foreground color, or keeps the previous
   * activeColor if no theme is set. The inactive color is the theme's dimmed form of activeColor,
   * or equal to it without a theme. onCreate passes -1, and onToolbarSwatchReady passes the swatch
   * text color.
   */
  private void applyToolbarColors(int selectedColor) {
    if (selectedColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context wrappedContext = ThemeUtils.wrap(this, themeId);

        activeColor = ThemeUtils.getForegroundColor(wrappedContext);
      }
    } else {
      activeColor = selectedColor;
    }

    inactiveColor = activeColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context wrappedContext = ThemeUtils.wrap(this, themeId);

      inactiveColor = ThemeUtils.getDimmedColor(wrappedContext, activeColor);
    }

    // Play, pause, previous, next and the texts get activeColor. The shuffle and repeat indicators
    // get inactiveColor until their update methods color them by mode.
    ImageView playButton = (ImageView) findViewById(R.id.play);

    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);

    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);

    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);

    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Checks, in order, for mounted external storage, a loaded playlist, a valid index, a non-live
   * item and, for ringtones, telephony. Each failure shows a toast and stops. Otherwise
   * SetRingtoneService receives the item, the playlist folder and the sound type.
   */
  private void setAsSound(int trackIndex, int soundType) {
    String sdCard = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(sdCard)) {
      if (playlist != null) {
        AudioItem item;

        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.itemAt(trackIndex);
        } else {
          item = null;
        }

        if (item != null) {
          if (item.source.isLive()) {
            // Live stream, unable to set as ringtone
            CharSequence message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }

          // If the device doesn't have telephony, skip the ringtone
          if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // Create an intent to pass to the service with all of the data it needs for processing
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.AUDIO_FOLDER",
                                 playlist.folder);
          serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_TYPE",
                                 soundType);
          startService(serviceIntent);
        } else {
          // Item not found
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        // Playlist not found
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // SD card is not available
      CharSequence message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }


    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Moves the playlist's current index, gives the whole list to the service and starts it with a
   * play intent carrying the index. The adapter lookup only confirms the index exists, and nothing
   * is sent without a service.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

    if ((item != null) && (audioService != null)) {
      // Pass the selected track to the playback service.
      AudioService serviceRunner = audioService;

      serviceRunner.setPlaylist(playlist);
      serviceRunner.trackIndex = 0;
      serviceRunner.setAutoPlay(false);

      // Start the media playback service - in playback mode
      Intent playIntent = new Intent(serviceRunner.getPlayAction(),
                                     null,
                                     this,
                                     serviceRunner.getClass());

      // Specify the track to play.
      playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached title view makes the next updatePlaybackUi replace the title with the
      // service's title.
      trackTitleView = null;

      // bindRequested is set before bindService so onStop unbinds even when the connection never
      // completes; the redraw then waits for onServiceConnected.
      if (!serviceBound) {
        bindRequested = true;
        // Bind to the service
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      updatePlaybackUi();
    }
  }

  /**
   * Lowercases the literal and appends a suffix, giving audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns the label string for the specified sound type. Throws IllegalArgumentException if the type is invalid.
   */
  private String getSoundTypeLabel(int soundType) {
    int typeName;

    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE: {
        typeName = R.string.ringtone;

        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        typeName = R.string.notification_sound;

        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        typeName = R.string.alarm_sound;

        break;
      }

      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }

    return getString(typeName);
  }

  /**
   * statusText is updated even when the view cannot be found, so later no-track comparisons stay
   * correct.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }


    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Publishes an empty playlist with this screen's id, modes and owner class as the manager's
   * current list. It then asks the manager to expand it from the four resource arrays and save the
   * result; PLAYLIST_EXPANDED delivers it.
   */
  private void expandPlaylist() {
    // Request a play list refresh
    Intent playlistIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio604808_PlaylistManager.class);

    // Build a new playlist based on the Audio604808 source. Tell the playlist manager service to expand it.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    builder.id = "Audio604808/playlist_1044414_911592_604808";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    // Set before startService, so the manager already holds this list when it handles EXPAND.
    Audio604808_PlaylistManager.setCurrentPlaylist(builder.build());

    // Set the intent parameters for the resource arrays with the feed or file information for the playlist.
    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio604808_track_files);
    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio604808_track_titles);
    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio604808_track_descriptions);
    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio604808_track_types);
    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME",
                            "Audio604808_playlist.json");
    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);
    startService(playlistIntent);
    // The spinner stops on the expanded broadcast or on an expansion error or cancel status.
    startRefreshAnimation();
  }

  /**
   * Fills or updates the adapter, restores the saved scroll position and runs pending auto-play
   * once the service is known. Without a recyclerView nothing happens.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // Create or update the adapter depending on whether it exists yet or not.
    if (recyclerView.getAdapter() == null) {
      // The adapter gets this activity as its context and as both its click and context-menu
      // listener.
      RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio604808);

      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to the saved list index.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null) {
      // Restores the row that savePlaybackPosition stored in onPause, or 0 when none was stored.
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play from here needs the service. Until it connects, onServiceConnected handles the
    // pending index or the first-launch play.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.matches(audioService.getPlaylist());
        boolean playerStopped = audioService.isStopped();

        // Example: a stopped service plays the track; a service paused on this same list is left
        // alone; a playing service is never interrupted. autoPlayTrack is cleared in every case.
        if (playerStopped || (audioService.isPaused() && !isSameList)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (initialAutoPlay) {
        boolean isSameList = playlist.matches(audioService.getPlaylist());
        boolean playerStopped = audioService.isStopped();

        if (playerStopped || (audioService.isPaused() && !isSameList)) {
          playTrackAt(0);
        }
      } else {
        // With no pending auto-play nothing else changes, and initialAutoPlay stays as it is.
        return;
      }

      // Cleared after either auto-play branch, whether or not a track started.
      initialAutoPlay = false;
    }
  }

  /**
   * A named preferences file that holds the shuffle and repeat modes. getPreferences in
   * savePlaybackPosition writes to a separate per-activity file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // Try to get a preference value first.
    SharedPreferences prefs = getPrefs();
    // The stored preference always decides, with OFF when nothing is stored. valueOf throws for a
    // stored name that is not a RepeatMode constant.
    Playlist.RepeatMode repeatMode = (prefs != null) ?
                                    Playlist.RepeatMode.valueOf(
                                        prefs.getString("REPEAT_MODE",
                                                        Playlist.RepeatMode.OFF.name())) :
                                    null;

    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }

      if (audioService != null) {
        return audioService.getRepeatMode();
      }

      // Default to Repeat Off if a playlist is not active yet.
      repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Try to get a preference value first.
    SharedPreferences prefs = getPrefs();
    // Same as getRepeatMode, defaulting to SEQUENTIAL when nothing is stored under PLAYLIST_MODE.
    Playlist.ShuffleMode shuffleMode = (prefs != null) ?
                                      Playlist.ShuffleMode.valueOf(
                                          prefs.getString("PLAYLIST_MODE",
                                                          Playlist.ShuffleMode.SEQUENTIAL.name())) :
                                      null;

    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }

      if (audioService != null) {
        return audioService.getShuffleMode();
      }

      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row (0 if there is none) and, with a playlist, its playback
   * state name and current index. It runs in onPause and before a manual refresh.
   */
  private void savePlaybackPosition() {
    // Save the current playlist state.
    if (layoutManager != null) {
      SharedPreferences prefs;
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          // Save the scroll position
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            // Save the current player state.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service holds a list matching this screen's list. It gates receiver
   * updates, button states, seeking and whether next and previous go to the service; it does not
   * say whether audio is playing.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playing = (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());

    return playing;
  }

  /**
   * Before API 23 it always returns true, so requestWriteSettings is only reached on newer
   * versions.
   */
  private boolean canWriteSettings() {
    // Settings.System.canWrite() can only be used starting with M.
    return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true);
  }

  private boolean hasTelephony() {
    // A device without a phone type can't use ringtones.
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
    if (tm != null) {
      if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        return false;
      }
    }

    return true;
  }

  /**
   * With the menu built, the refresh action view is expanded now. Otherwise the flag asks
   * onCreateOptionsMenu to start it.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    // The deferred request is also cleared, so a menu built later does not start the spinner.
    startProgressWhenReady = false;
  }

  /**
   * Re-finds seekBar on every call because onStop nulls it. With this list in the service, the bar
   * is enabled and synced with the track; otherwise every control is reset to its no-track
   * default.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The service title is written only when the view reference was cleared or no real title
          // is showing, so an error message shown by the receiver survives later redraws.
          if ((trackTitleView == null) ||
              (statusText == null) ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTitle());
          }

          int position = audioService.getPosition();
          String currentTime;

          if (position != -1) {
            seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }

          setCurrentTimeText(currentTime);

          int duration = audioService.getDuration();
          // A duration of -1 shows 0:00, although the bar's max was already set to the raw value.
          String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

          setTotalTimeText(totalTime);

          // Syncs the seek bar every second.
          if (audioService.isPlaying()) {
            // removeCallbacks first, so repeated calls never run two update loops at once.
            seekBar.removeCallbacks(seekUpdater);
            seekBar.postDelayed(seekUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The user is able to seek forward and backward with this seekbar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar bar) {}

          @Override
          public void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        // The rows redraw so none keeps showing a playing state once the service no longer holds
        // this list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Publishes the current playlist as the manager's current list, then asks the manager to write
   * it to the JSON file; the result returns as PLAYLIST_SAVED or an ERROR status.
   */
  private void savePlaylist() {
    // Save the playlist to a file.
    Intent playlistIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio604808_PlaylistManager.class);
    String playlistFileName = "Audio604808_playlist.json";

    playlistIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME",
                            playlistFileName);

    Audio604808_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Stops the blink timer and leaves the current time visible; Paused is the only state that
   * starts the timer.
   */
  private void resetBlink() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id is the row index, which onContextItemSelected
   * reads back. An invalid index leaves the menu empty.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if ((playlist != null) && playlist.isValidIndex(index)) {
      AudioItem item = playlist.itemAt(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires telephony, the same test setAsSound applies.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2,
                 index,
                 0,
                 R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3,
                 index,
                 0,
                 R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed before onStart registers the receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio604808_activity_title);

    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);

    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps the id it declares, and the stub's id is not
      // transferred to it.
      musicStub.setInflatedId(View.NO_ID);

      View controlsView = musicStub.inflate();

      if (controlsView != null) {}
      else {
        musicStub.setVisibility(View.GONE);
      }
    }

    // Play, pause, previous, next, shuffle and repeat all go to onClick, which dispatches on the
    // view id.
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // sharingSource starts at -1, so this always runs on creation.
    if (sharingSource == -1) {
      sharingSource = AppInfo.getAppId(this);
    }

    boolean trackInfoPending;

    // Restore the state saved before a configuration change
    if (savedInstanceState != null) {
      // trackInfoPending is true when the info dialog was showing or a fetch was running at save
      // time, and it forces a maximum age of 0 below.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // Reads the same key that onSaveInstanceState writes.
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored title is shown at once; updatePlaybackUi can replace it later.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    boolean fromNotification = false;

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Only a fresh launch that did not come from the notification auto-plays the first track.
    this.initialAutoPlay = (savedInstanceState == null) && !fromNotification;

    // Load the saved playlist, or build it from the resources if it can't be expanded.
    if (!Audio604808_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable list goes through the manager: it is loaded from the file, and on
      // PLAYLIST_NOT_LOADED it is expanded.
      playlistExpandable = Playlist.needsExpansion(this,
                                                 R.array.Audio604808_track_types,
                                                 R.array.Audio604808_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Example: a normal start passes 86400000 ms (24 hours); a start with track info showing
        // or pending passes 0.
        long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

        loadPlaylist(maxAge);
      } else {
        // Non-expandable playlist, load directly from local resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // A non-expandable list is built synchronously from the four resource arrays, so the view
        // can be filled straight away.
        builder.id = "Audio604808/playlist_1044414_911592_604808";

        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                                                                         R.array.Audio604808_track_files,
                                                                         R.array.Audio604808_track_titles,
                                                                         R.array.Audio604808_track_descriptions,
                                                                         R.array.Audio604808_track_types);

        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, the list arrives later through the receiver. The flags are
      // recomputed only on a fresh start, since a restored bundle already holds them.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.needsExpansion(this,
                                                                       R.array.Audio604808_track_types,
                                                                       R.array.Audio604808_track_files);
      }

      // Only an expansion in progress starts the spinner; a load in progress does not.
      boolean isRefreshing = Audio604808_PlaylistManager.isExpanding(this);

      if (isRefreshing) {
        startRefreshAnimation();
      }
    }

    // Allow pop-up volume controls
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load the content ad.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 applies the theme colors until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }

  /**
   * A restarted screen with an expandable list re-reads the manager's last status. EXPANDED runs
   * the expansion again, SAVED reloads the file with the 24-hour limit, and any other status
   * changes nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.resume();

      PlaylistStatus status = Audio604808_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Reverses onStart: it saves an expandable list, cancels the sync task, unbinds both services,
   * unregisters the receivers and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();


    // The save is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audio604808_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      // cancel(true) may interrupt the task's thread; its loops also stop at their isCancelled
      // checks.
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding here and binding in onStart keeps the service connection to the visible period,
    // also when the bind is still pending or the service has disconnected.
    if (serviceBound || bindRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheConnected) {
      unbindService(cacheConnection);
      cacheConnected = false;
    }

    // Unregister for broadcasts
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // updatePlaybackUi and setTrackTitle look these views up again on the next use.
    trackTitleView = null;
    seekBar = null;

    // The deferred spinner request is also cleared.
    stopRefreshAnimation();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The scroll position and track state are saved each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();

    retainingInstance = false;
  }

  /**
   * Cancels any track-info fetch and the blink timer, and drops the service reference before the
   * activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;

    if (blinkTimer != null) {
      blinkTimer.stop();
    }

    audioService = null;
    super.onDestroy();
  }

  /**
   * Every value written here is read back in onCreate under the same key.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the dialog is showing; otherwise no offset is
    // written and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * 50 is the request code requestWriteSettings uses. If writing settings is now allowed, the
   * stored request continues into the storage permission step; otherwise it is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Request codes 1 to 3 are the actions setSoundWithPermission passed on. The track index comes
   * from the pending field, and both pending values are cleared whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }

      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }

      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Removes the share item or the refresh item when disabled. refreshItem is kept so the spinner
   * can be started and stopped later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      // Enable the share menu option
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Disable the share menu option
      menu.removeItem(R.id.share);
    }

    // Starts an animating refresh progress view if a refresh is pending.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }


    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entry matching the current modes, read fresh from preferences each time the
   * menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Update the shuffle and repeat modes
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        int selectedMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                   R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleMenuItem = shuffleSubMenu.findItem(selectedMode);

        if (shuffleMenuItem != null) {
          shuffleMenuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();

      if (repeatSubMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectedMode;

        switch (repeatMode) {
          case OFF: {
            selectedMode = R.id.repeat_mode_off;
            break;
          }


          case ONE_TRACK: {
            selectedMode = R.id.repeat_mode_single;
            break;
          }


          case ALL_TRACKS: {
            selectedMode = R.id.repeat_mode_all;
            break;
          }

          default: {
            selectedMode = R.id.repeat_mode_off;
            break;
          }
        }

        MenuItem repeatMenuItem = repeatSubMenu.findItem(selectedMode);

        if (repeatMenuItem != null) {
          repeatMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Binds the playback and cache services and registers the three receivers, each only when not
   * already done, then redraws the controls.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // If not already bound to the audio service, bind to it now.
    if (!serviceBound && !bindRequested) {
      // Set before the call, so another onStart before the connection arrives does not bind a
      // second time.
      bindRequested = true;

      Intent serviceIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);

      serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the cache service as well; onStop unbinds it.
    if (!cacheConnected) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Listen for broadcasts from the audio service.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.STATE_CHANGED");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver((BroadcastReceiver) audioReceiver, filter);
      }
    }

    // Listen for broadcasts from the service that sets the ringtone, etc.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver((BroadcastReceiver) ringtoneReceiver, filter);
      }
    }

    // Listen for notifications from the playlist manager service about whether the playlist is loaded or not.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver((BroadcastReceiver) playlistReceiver, filter);
      }
    }

    // audioService may still be the object from an earlier binding, so the controls can show its
    // state before the new connection arrives.
    updatePlaybackUi();
  }

  /**
   * A handled item returns true. The shuffle entries leave handled false, so the base class also
   * receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;

    switch (id) {
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }

      case R.id.stop: {
        // Stop playback
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
                                         null,
                                         this,
                                         audioService.getClass());

          startService(stopIntent);
        }

        handled = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }

      // Repeat menu choices are ignored while there is no playlist.
      case R.id.repeat_mode_all: {
        // Repeat the whole playlist.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_off: {
        // Don't repeat.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

        break;
      }

      case R.id.repeat_mode_single: {
        // Repeat the current track.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;
      }

      // The share text is the service's title and, for remote items, its URL when the service has
      // a track. Otherwise it is the local current item through getNowPlayingText, and with
      // neither it falls back to the app label.
      case R.id.share: {
        String text = "";

        if ((audioService != null) && audioService.hasTrack()) {
          // Get the currently playing text from the audio service
          String trackTitle = audioService.getTitle();

          if ((trackTitle != null) && (trackTitle.length() > 0) &&
              !trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }

          // Check if the URI needs to be appended to the text
          AudioItem currentItem = audioService.getCurrentItem();

          if ((currentItem != null) && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }

            text = text + currentItem.url;
          }
        } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
          text = getNowPlayingText(playlist.currentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getAppLabel(this, sharingSource));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.refresh: {
        // Save the playlist playback position first, then refresh it.
        savePlaybackPosition();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }

      default: {
        break;
      }
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Dispatches the control buttons by view id. Without this list in the service, next and previous
   * only move the local index.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();

    switch (id) {
      case R.id.next: {
        // With this list in the service, next goes to the service as an intent. Otherwise only the
        // local current index advances and the rows redraw, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
                                         null,
                                         this,
                                         audioService.getClass());

          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

        break;
      }

      case R.id.prev: {
        if (isPlayingThisPlaylist()) {
          Intent previousIntent = new Intent(audioService.getPrevAction(),
                                             null,
                                             this,
                                             audioService.getClass());

          startService(previousIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }

        break;
      }

      case R.id.play: {
        // Play always hands the local list to the service again and starts the local current
        // index, or index 0 with no playlist.
        if (audioService != null) {
          AudioService serviceRunner = audioService;

          serviceRunner.setPlaylist(playlist);
          serviceRunner.trackIndex = 0;

          // Start the media playback service - in playback mode
          Intent playIntent = new Intent(serviceRunner.getPlayAction(),
                                         null,
                                         this,
                                         serviceRunner.getClass());

          // Specify the track to play and player type first.
          playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX",
                              (playlist != null) ? playlist.currentIndex() : 0);
          playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }

        break;
      }

      case R.id.pause: {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());

          startService(pauseIntent);
        }

        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
                                         null,
                                         this,
                                         audioService.getClass());

          startService(stopIntent);
        }

        break;
      }

      // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new mode.
      case R.id.indicator_shuffle: {
        // Toggle the shuffle mode
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }

        break;
      }

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      case R.id.indicator_repeat: {
        // Toggle through the three repeat modes
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case ALL_TRACKS: {
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          }

          case ONE_TRACK: {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          }

          case OFF: {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          }

          default: {
            break;
          }
        }

        break;
      }

      default: {
        break;
      }
    }
  }

  @Override
  public void onItemClick(int index) {
    // Negative indexes, such as the -1 of an unbound row, are ignored.
    if (index < 0) {
      return;
    }

    playTrackAt(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio604808_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Dialog 3 is an indeterminate progress dialog shown while a fetch runs, and cancelling it
   * cancels the fetch. Dialog 2 wraps the info layout kept in trackInfoView, and onPrepareDialog
   * fills it again each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 3: {
        // Progress shown while the track info is loading
        ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Only a running fetch is cancelled here; removeDialog makes the next showDialog(3)
            // build a fresh dialog.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        dialog = progressDialog;

        break;
      }

      case 2: {
        // Track info dialog
        LayoutInflater inflater = LayoutInflater.from(this);

        trackInfoView = (View) inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });


        dialog = builder.create();

        break;
      }

      default: {
        dialog = super.onCreateDialog(id);

        break;
      }
    }

    return dialog;
  }

  /**
   * For dialog 3 it starts the fetch that suits pendingItem; for dialog 2 it copies the track info
   * fields into the views.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 3: {
        AudioItem item = this.pendingItem;

        if (item != null) {
          if (item.source.isLive()) {
            // Live streams get Shoutcast metadata only while their URI differs from lastFailedUrl;
            // otherwise empty info is shown at once.
            if (isNewUrl(item.url)) {
              this.pendingItem = item;

              ShoutcastInfoListener streamListener = new ShoutcastInfoListener(this, item);
              ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(streamListener);

              metadataTask = shoutcastTask;
              shoutcastTask.execute(item.url);
              return;
            }

            showTrackInfo(item, ShoutcastInfo.none());
            return;
          }

          this.pendingItem = item;

          TrackInfoLoadListener trackListener = new TrackInfoLoadListener(this, item);

          // Asset items open a descriptor relative to the playlist folder. Example: folder audio
          // and url a.mp3 give audio/a.mp3, and an empty or null folder uses the url alone.
          if (item.needsAssetFile()) {
            AssetInfoTask assetTask = new AssetInfoTask(trackListener);

            metadataTask = assetTask;

            try {
              String fileName = item.url;
              String folder = (playlist != null) ? playlist.folder : null;
              String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

              assetTask.execute(getAssets().openFd(path));
              return;
            } catch (IOException e) {
              e.printStackTrace();
              metadataTask = null;
              this.pendingItem = null;

              if (handler != null) {
                handler.post(new ShowTrackInfoRunnable(this, item));
              }

              return;
            }
          }

          // All other items go to HttpInfoTask with their URL.
          HttpInfoTask remoteTask = new HttpInfoTask(trackListener);

          metadataTask = remoteTask;
          remoteTask.execute(item.url);
          return;
        }

        // With no pending item, an error runnable is posted instead of a fetch.
        if (handler != null) {
          handler.post(new TrackInfoErrorRunnable(this));
        }

        break;
      }

      case 2: {
        // Nothing is refilled unless the dialog is meant to be showing and its view exists.
        if (!showingTrackInfo || (trackInfoView == null)) {
          return;
        }

        String s;

        // Update the dialog view with whatever metadata the item has
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (title != null) {
          // Each later section (artist, album, year, stream metadata, description) is shown only
          // when its text is non-empty, and its heading, line and text are hidden together
          // otherwise.
          s = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
              trackInfoTitle : getString(R.string.track_has_no_title);
          title.setText(s);
        }

        View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
        View artistView = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistTitle != null) {
            artistTitle.setVisibility(View.VISIBLE);
          }

          if (artistView != null) {
            artistView.setVisibility(View.VISIBLE);
          }

          if (artist != null) {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistTitle != null) {
            artistTitle.setVisibility(View.GONE);
          }

          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }

          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }

        View albumTitle = trackInfoView.findViewById(R.id.album_heading);
        View albumView = trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumTitle != null) {
            albumTitle.setVisibility(View.VISIBLE);
          }

          if (albumView != null) {
            albumView.setVisibility(View.VISIBLE);
          }

          if (album != null) {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumTitle != null) {
            albumTitle.setVisibility(View.GONE);
          }

          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }

          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }

        View yearTitle = trackInfoView.findViewById(R.id.year_heading);
        View yearView = trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearTitle != null) {
            yearTitle.setVisibility(View.VISIBLE);
          }

          if (yearView != null) {
            yearView.setVisibility(View.VISIBLE);
          }

          if (year != null) {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearTitle != null) {
            yearTitle.setVisibility(View.GONE);
          }

          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }

          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastTitle != null) {
            shoutcastTitle.setVisibility(View.VISIBLE);
          }

          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.VISIBLE);
          }

          if (shoutcast != null) {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastTitle != null) {
            shoutcastTitle.setVisibility(View.GONE);
          }

          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }

          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }

        View descTitle = trackInfoView.findViewById(R.id.description_heading);
        View descView = trackInfoView.findViewById(R.id.description_line);
        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descTitle != null) {
            descTitle.setVisibility(View.VISIBLE);
          }

          if (descView != null) {
            descView.setVisibility(View.VISIBLE);
          }

          if (description != null) {
            description.setText(trackInfoDescription);
            description.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // The scroll is restored through post so it runs after layout, when the content has
              // a height to scroll into.
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descTitle != null) {
            descTitle.setVisibility(View.GONE);
          }

          if (descView != null) {
            descView.setVisibility(View.GONE);
          }

          if (description != null) {
            description.setVisibility(View.GONE);
          }
        }

        break;
      }
    }
  }

  /**
   * The group id chooses the action and the item id is the row index, as set in
   * onCreateItemContextMenu; an id of -1 goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    int id = aItem.getItemId();

    if (id == -1) {
      return super.onContextItemSelected(aItem);
    }

    int category = aItem.getGroupId();

    switch (category) {
      case 6: {
        // Show track info
        if (playlist != null) {
          // The info dialog (3) starts the fetch for pendingItem in onPrepareDialog.
          AudioItem item = playlist.itemAt(id);

          if (item != null) {
            item.source.isLive();
            pendingItem = item;
            showDialog(3);
          }
        }

        return true;
      }

      case 1: {
        // Set as ringtone
        if (ringtoneEnabled) {
          // Setting a sound first needs permission to write settings. Without it,
          // requestWriteSettings runs, and onActivityResult later continues with
          // setSoundWithPermission.
          if (canWriteSettings()) {
            setSoundWithPermission(1, id);
          } else {
            requestWriteSettings(1, id);
          }

          return true;
        }

        break;
      }

      case 2: {
        // Set as notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, id);
          } else {
            requestWriteSettings(2, id);
          }

          return true;
        }

        break;
      }

      case 3: {
        // Set as alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, id);
          } else {
            requestWriteSettings(3, id);
          }

          return true;
        }

        break;
      }

      case 4: {
        // Share track
        if (shareEnabled) {
          Intent intent = null;

          if (playlist != null) {
            AudioItem item = playlist.itemAt(id);

            if (item != null) {
              String text = getNowPlayingText(item);

              if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppLabel(this, sharingSource));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }

        break;
      }

      case 11: {
        // Download the track and play it once it is available.
        if (playlist != null) {
          AudioItem item = playlist.itemAt(id);

          if ((item != null) && item.isCacheable() && !item.source.isLive()) {
            // Two separate request codes keep the reload and auto-play PendingIntents apart,
            // because PendingIntents with the same request code and equal intents resolve to one.
            int requestCode = RequestCodes.next();
            Playlist currentList = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.audio.action.PLAY",
                                           null,
                                           this,
                                           AudioService.class);

            playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX", id);
            playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);

            if (currentList != null) {
              playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_ID",
                                  currentList.id);
            }

            playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604808_PlaylistManager.getActionPrefix());

            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TITLE", title);
            }

            // The play intent carries the track index, playlist id, manager prefix, title and a
            // PendingIntent for reloading the playlist file, and is then wrapped as the auto-play
            // PendingIntent passed to the download.
            Intent loadIntent = Audio604808_PlaylistManager.buildLoadIntent(this, "Audio604808_playlist.json");

            playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound cache service gets a direct call; otherwise the same request goes out as a
            // DOWNLOAD intent with auto-play on.
            if (cacheService != null) {
              cacheService.startDownload(item.url, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DOWNLOAD",
                                                 null,
                                                 getApplicationContext(),
                                                 AudioCacheService.class);

              downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", item.url);
              downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY_INTENT",
                                      autoplayIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }

        break;
      }

      case 12: {
        // Queue a download of the track
        if (playlist != null) {
          AudioItem item = playlist.itemAt(id);

          if ((item != null) && item.isCacheable() && !item.source.isLive()) {
            // A direct call when bound; otherwise a DOWNLOAD intent without auto-play.
            if (cacheService != null) {
              cacheService.startDownloadSimple(item.url);
              return true;
            }

            // Use an intent when not bound to the service
            Intent downloadIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);

            downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", item.url);
            downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }

        break;
      }

      case 13: {
        // Cancel a queued download
        if ((playlist != null) && (cacheService != null)) {
          AudioItem item = playlist.itemAt(id);

          if (item != null) {
            cacheService.cancelDownload(item.url);
            return true;
          }
        }

        break;
      }

      case 14:
      case 15: {
        playTrackAt(id);

        getEventName();
        getActivityTitleForAnalytics();
        return true;
      }

      case 16: {
        // Pause the track if it's the current one
        if ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(id)) {
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());

          startService(pauseIntent);
          return true;
        }

        break;
      }

      case 17: {
        // Stop the track if it's the current one
        if ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(id)) {
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);

          Intent stopIntent = new Intent(audioService.getStopAction(),
                                         null,
                                         this,
                                         audioService.getClass());

          startService(stopIntent);
          return true;
        }

        break;
      }

      case 18: {
        // Rewind the track to the start
        if ((audioService != null) && (playlist != null)) {
          boolean changed = false;

          // The current track seeks to 0 and its saved progress is reset; any other track only has
          // its saved progress reset, and only with the cache service bound.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(id)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setItemProgress(playlist.urlAt(id), 0);
            }

            changed = true;
          } else if (cacheService != null) {
            cacheService.setItemProgress(playlist.urlAt(id), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }

        break;
      }

      case 19: {
        // Delete the downloaded file
        if (playlist != null) {
          AudioItem item = playlist.itemAt(id);

          if (item != null) {
            if (cacheService != null) {
              cacheService.deleteItem(item.url);
              return true;
            }

            // Use an intent when not bound to the service
            Intent deleteIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DELETE",
                                             null,
                                             getApplicationContext(),
                                             AudioCacheService.class);

            deleteIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", item.url);
            startService(deleteIntent);
            return true;
          }
        }

        break;
      }

      default: {
        return super.onContextItemSelected(aItem);
      }
    }

    // Every group handled by this switch ends here with true, even when its conditions let nothing
    // happen.
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    boolean valid;

    valid = parentChecker.isReachable(this, "material");
    return valid;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A background of -1 leaves the controls' background unchanged. textColor goes to
   * applyToolbarColors, where -1 selects the theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout musicLayout = (LinearLayout) this.findViewById(R.id.music_controls);

      if (musicLayout != null) {
        musicLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(textColor);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Enable ads
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
