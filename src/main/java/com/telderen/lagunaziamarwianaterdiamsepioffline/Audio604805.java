/*
 * Shows a fixed set of audio tracks as a scrollable list with play, pause, previous, next, shuffle
 * and repeat controls, and per-track actions such as setting a sound, sharing and caching.
 * Playback runs in a bound AudioService, and downloads run in a bound AudioCacheService. The
 * activity hands its playlist to AudioService through setPlaylist and sends commands as intents
 * through startService. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio604805_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver applies. onCreate decides how the playlist is obtained, onStart binds
 * both services and registers the receivers, and onStop saves, cancels the cache sync, unbinds and
 * unregisters. Track details come from a two-step dialog flow: a progress dialog (id 3) runs a
 * metadata fetch, and its result opens the info dialog (id 2).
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
 * The activity is its own click listener for the control buttons, and is passed to PlaylistAdapter
 * as both the row click listener and the context menu builder.
 */
public class Audio604805 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean debugEnabled = true;
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Shared by all instances and consulted only by isParentReachable.
   */
  private static AndromoActivity.ParentChecker  parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Set in onCreate from Playlist.needsExpansion and kept across restores. It decides whether
   * onStop saves the list through the manager and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. The first of the service
   * connection or refreshPlaylistView to act on it starts track 0 and then clears it.
   */
  private boolean startPlayback;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Remembers that the refresh spinner should run while the refresh menu item does not exist yet;
   * onCreateOptionsMenu starts it once the item is found.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether the options menu keeps its refresh item. It is true only for playlists that
   * the manager expands.
   */
  private boolean needRefreshAction;
  /**
   * True from the moment the info dialog is shown until it is dismissed or cancelled. It is saved
   * so a recreated activity refills the dialog, and in onCreate it forces a zero-age playlist
   * load.
   */
  boolean showingTrackInfo;
  /**
   * Scroll offset of the info dialog body. It is reset to 0 for each new dialog, read from the
   * live view in onSaveInstanceState, and reapplied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * -1 means not yet looked up. onCreate fills it once from AppInfo.getAppId, and share text uses
   * it as a fallback label.
   */
  int appInfoId = -1;
  /**
   * The menu type 1 to 3 of a sound-setting request that is waiting on a permission; -1 means
   * none. pendingTrackIndex holds the matching row, and every outcome resets both fields to -1.
   */
  private int pendingSetType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The item whose details are being fetched while progress dialog 3 is shown. onPrepareDialog
   * reads it to start the fetch, the completion paths clear it, and it is saved as a parcelable so
   * a restore can restart the fetch.
   */
  AudioItem pendingItem;
  private Toast toast = null;
  private Playlist playlist;
  MetadataTask metadataTask;
  /**
   * Compared against item uris in isNewUrl and kept across restores.
   */
  volatile String lastFailedUrl;
  /**
   * Both colors start as the same translucent white. applyToolbarColor replaces them, and the
   * shuffle and repeat indicators use activeColor when a mode is on and inactiveColor when it is
   * off.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  private TrackInfoCache trackInfoCache;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * serviceBound follows the connection callbacks. serviceBindRequested marks that bindService was
   * called. onStart checks both flags so it never binds twice, and onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean showRingtoneAction = true;
  private boolean showNotificationAction = true;
  private boolean showAlarmAction = true;
  private boolean showShareAction = true;
  private boolean showShareMenu = true;
  /**
   * Current phase of the blink; each timer tick flips it.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();

  /**
   * Captured once in onCreate from the default display.
   */
  private int lastRotation = -1;
  /**
   * Track index passed in the launching intent under AutoPlayTrack, or -1. It takes precedence
   * over startPlayback and is cleared once it has been tried.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Connection to AudioService. serviceBound follows it, and onStop unbinds once a bind was made.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service. The result may be null, which is why the
      // next checks test audioService before using it.
      audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      // Refreshes the seek bar, times and buttons straight away, so the screen shows the service's
      // state before any broadcast arrives.
      updateControls();
      if ((audioService != null) && (isPlayingPlaylist()))
      {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
          startBlinking();
        }

      }

      // Without a local playlist (for example while the manager is still loading) there is nothing
      // to hand over, so only the mode indicators are refreshed. PlaylistManagerReceiver passes
      // the list on later.
      if ((playlist == null) || (audioService == null))
      {
        refreshModes();
        return;
      }
      Playlist servicePlaylist = audioService.getPlaylist();
      // An idle service with no tracks adopts this playlist with autoplay off. If the service
      // already holds an equivalent list, the activity adopts the service's instance instead, so
      // the current index and playback state shown in the rows are the service's own. A different
      // playlist in the service is left untouched.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
      {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);
      }
      else if (playlist.matches(servicePlaylist))
      {

        playlist = servicePlaylist;
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(servicePlaylist);
        }
      }

      // The explicit index from the launching intent wins over the generic start of track 0. Both
      // flags are cleared so a later reconnect does not restart playback.
      if (autoPlayTrackIndex >= 0)
      {
        playTrack(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
        startPlayback = false;
      }
      else if (startPlayback)
      {
        playTrack(0);
        startPlayback = false;
      }

      refreshModes();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService. Each connection points the service at its cache files and
   * starts a new CacheSyncTask, which onStop cancels.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The activity is stored on the task before execute so doInBackground can read the playlist
      // and both services through it.
      audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadCacheIfNeeded("Audio604805_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio604805.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The cached track info is dropped together with the connection.
      trackInfoCache = null;
    }
  };

  /**
   * Ticks while playback is paused and toggles the current-time label on and off. startBlinking
   * starts it and resetBlink stops it and leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // The flag is flipped after it is applied, so the first tick hides the label because
        // blinkVisible starts false.
        blinkVisible = (!blinkVisible);
      }
    }
  });

  /**
   * Moves the seek bar along once a second while the service plays. It reposts itself only while
   * isPlaying is true, so the chain ends on its own after a pause or stop, and updateControls
   * starts it again.
   */
  private Runnable positionUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService == null) || (seekBar == null))
      {
        return;
      }
      int i = audioService.getPosition();

      // A position of -1 shows 0:00. SeekBar clamps the negative progress to its minimum.
      if (i != -1)
      {
        seekBar.setProgress(i);
        setCurrentTime(TimeFormatter.format(i));
      }
      else
      {
        seekBar.setProgress(i);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying())
      {
        // Posting on the seek bar ties the callback to that view, and updateControls removes the
        // old post before adding a new one, so two chains never run at once.
        seekBar.postDelayed(positionUpdater, 1000L);
      }
    }
  };

  /**
   * Always yields "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() +"_event";
  }

  /**
   * Maps the RingtoneManager type constants (1 ringtone, 2 notification, 4 alarm) to a display
   * name for toast messages. Any other value throws, so callers must pass one of these three.
   */
  private String getRingtoneTypeName(int type)
  {
    int i;
    switch (type)
    {
      case 1:
        i = R.string.ringtone;
        break;
      case 2:
        i = R.string.notification_sound;
        break;
      case 4:
        i = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(i);
  }

  /**
   * Builds share text from an item's tags. The title comes first, then the album, artist and year
   * that are present in parentheses, separated by commas. For example, title "Song" with album "A"
   * and year "1999" gives "Song (A, 1999)". A remote item also gets its url appended after a
   * space.
   */
  private String describeTrack(AudioItem item)
  {
    String text = "";

    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));

        text = title;
        // The parentheses are added only when at least one detail exists, so a bare title stays
        // bare.
        if (hasAlbum || hasArtist || hasYear)
        {
          String withDetails = title + " (";
          if (hasAlbum)
          {
            withDetails = withDetails + album;
            if (hasArtist)
            {
              withDetails = withDetails + ", " + artist;
            }
            if (hasYear)
            {
              withDetails = withDetails + ", " + year;
            }
          }
          else if (hasArtist)
          {
            withDetails = withDetails + artist;

            if (hasYear)
              withDetails = withDetails + ", " + year;
          }
          else if (hasYear)
          {
            withDetails = withDetails + year;
          }

          text = withDetails + ")";
        }

        // Only titled items take this path, so the url is never added twice.
        if (item.isRemote())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + item.url;
        }
      }
      else
      {
        // Without a title, the url alone is used. A missing url leaves the text empty.
        String url = item.url;
        if ((url != null) && (url.length() > 0))
        {
          text = item.url;
        }
      }
    }

    // The result always goes through the listening_to format string, even when the text is empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * Sets a sound after the storage permission is in place. type is the menu type 1–3 and
   * doubles as the permission request code, which onRequestPermissionsResult maps back to a
   * ringtone type. The pending fields keep the choice across the request and are cleared once it
   * is answered.
   */
  private void setRingtoneWithPermission(int type, final int position)
  {
    this.pendingSetType = type;
    this.pendingTrackIndex = position;

    // On every API level, writing the sound file needs external storage write access before the
    // type switch below runs.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system suggests a rationale, a confirm dialog explains it first, and the request
      // is made only from its OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Only the positive answer requests the permission, using the pending type as request
            // code; any other answer drops the choice.
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                  Audio604805.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                  pendingSetType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingSetType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingSetType = -1;
            pendingTrackIndex = -1;
          }
        });

        // The pending fields stay set so the dialog callbacks and onRequestPermissionsResult can
        // finish the request.
        return;

      }

      // The menu type doubles as the request code, so the result callback knows which sound type
      // was asked for.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }

    // With the permission already granted, the menu type maps to the RingtoneManager constant.
    // Type 3 becomes TYPE_ALARM, which is 4.
    switch (type)
    {
      case 1:
        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
    }

    // Cleared only after a synchronous attempt. The asynchronous paths above leave the fields for
    // the callbacks to clear.
    this.pendingSetType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * position is a playlist index and type a ringtone type (1, 2 or 4). Each failure shows a
   * long toast. On success the work goes to SetRingtoneService, which reports back through
   * broadcasts to SetRingtoneReceiver.
   */
  private void setRingtone(int position, int type)
  {
    String storageState = Environment.getExternalStorageState();
    AudioItem item;

    // Storage must be mounted before anything else is checked, so the failure message names the
    // requested sound type.
    if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
        Toast.LENGTH_LONG).show();
    }
    else
    {

      if (this.playlist != null)
      {
        // An out-of-range position gives a null item and the "could not get selected item" toast
        // instead of an exception.
        if (playlist.isValidIndex(position))
          item = playlist.itemAt(position);
        else
          item = null;
        if (item != null)
        {
          // A live stream has no fixed file to copy, so every sound type is refused for it.
          if (item.source.isLive())
          {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
          }
          else
          {
            // Only the ringtone type is refused on devices without telephony; notification and
            // alarm sounds still go through.
            if ((!hasPhone()) && (type == RingtoneManager.TYPE_RINGTONE))
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              // The item, the playlist folder and the type are all the service needs, because the
              // activity does no file work itself.
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneIntent);
              return;
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Prepares the info fields for a live stream. When real Shoutcast data exists, the title gets
   * the stream title appended after a blank line, and the details hold five lines: online status,
   * current and unique listeners, peak, maximum and bitrate.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String details;
    // ShoutcastInfo.none() is compared by identity. The empty result from a failed or skipped
    // fetch gives just the item title and no details section.
    if ((info != null) && (info != ShoutcastInfo.none()))
    {
      String property = System.getProperty("line.separator");
      this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + property + property + info.getStreamTitle() : item.title;
      details = new StringBuilder()
        .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(property)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
        .append(property)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(property)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(property)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      details = "";
    }
    this.trackInfoShoutcast = details;
    // Artist, album and year are set empty so onPrepareDialog hides those rows for streams.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Final step of a live-stream fetch, and also the fallback when a file fetch is cancelled. It
   * clears the fetch state, then on the handler's thread closes progress dialog 3, fills the
   * fields and opens info dialog 2 with its scroll position reset.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.metadataTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      // Dialog calls must run on the thread that owns the activity. The handler was created when
      // the activity was constructed, so posted work runs there even when the callback comes from
      // elsewhere.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not dismissed, so the next showDialog(3) builds a new
          // one and its onPrepareDialog starts a new fetch.
          Audio604805.this.removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audio604805.this.showDialog(2);
          isNewUrl(item.url);
        }
      });
    }
  }

  /**
   * Hands a newly loaded or expanded playlist to the service without losing its place. If the
   * service holds a different list instance with the same content, the current track index is
   * carried over to the new list, and the service's playback state is copied onto it.
   */
  private void mergePlaylist(Playlist newPlaylist) {
    if ((this.audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.debugLog();
      // When the service already holds this activity's own list instance, there is no index to
      // carry over, and only the state copy below applies.
      if (!servicePlaylist.isSamePlaylist(this.playlist)) {
        // A service playing unrelated content is left alone: the method returns before
        // setPlaylist.
        if (!servicePlaylist.matches(newPlaylist))
          return;
        int i = servicePlaylist.currentIndex();
        // The service list's own index is trusted only if its item is the one the service reports
        // as current. Otherwise the current item is looked up in the new list, first as an item
        // and then by url.
        if ((i == -1) || (!AudioItem.same(servicePlaylist.itemAt(i), this.audioService.getCurrentItem())))
        {
          AudioItem current = this.audioService.getCurrentItem();
          if (current != null)
          {
            i = newPlaylist.indexOf(current);
            if (i == -1)
            {
              i = newPlaylist.indexOfUrl(current.url);
            }
          }
          else
          {
            i = -1;
          }
        }
        // An index that is not found (-1) leaves the new list's current index as it was.
        if (newPlaylist.isValidIndex(i))
          newPlaylist.setCurrentIndex(i);
      }
      newPlaylist.playbackState = this.audioService.getPlaybackState();
    }
    // Reached when the service had no playlist, held this list, or matched. The new list replaces
    // the service's list in each of these cases.
    this.audioService.setPlaylist(newPlaylist);
    this.audioService.trackIndex = 0;
  }

  /**
   * Asks the playlist manager to load the saved list. maxAgeMillis is the allowed age in
   * milliseconds. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    // The intent names the manager class explicitly, so only Audio604805_PlaylistManager receives
    // the LOAD action. Its result comes back through PlaylistManagerReceiver.
    Intent loadIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.LOAD", null, this, Audio604805_PlaylistManager.class);

    loadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", "Audio604805_playlist.json");
    loadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(loadIntent);
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager. An empty template with the
   * current modes and owner class is placed in the manager first, then EXPAND is sent with the
   * four array ids. The result arrives as PLAYLIST_EXPANDED, and the manager is asked to save it
   * afterwards.
   */
  private void requestPlaylistExpand()
  {
    Intent expandIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio604805_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio604805/playlist_1044414_911592_604805";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    // The template goes to the manager through a static setter rather than the intent, so this
    // call must come before startService.
    Audio604805_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604805_track_files);
    expandIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604805_track_titles);
    expandIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604805_track_descriptions);
    expandIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604805_track_types);
    expandIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", "Audio604805_playlist.json");
    expandIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);
    // Starts the spinner now. PLAYLIST_EXPANDED or an expand error stops it.
    startRefreshProgress();
  }

  /**
   * Shows the current playlist in the list, and may start playback. The adapter is created once
   * and then only given the new playlist, so the scroll state is kept. The saved scroll position
   * is restored from listIndex, which savePrefs writes.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
    {
      return;
    }
    // The adapter receives this activity as context, row click listener and context menu builder.
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604805));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    int index;
    if (prefs != null)
    {
      index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null)
    {
      // Without a bound service, the autoplay and startPlayback requests stay pending for
      // onServiceConnected.
      if (this.audioService == null)
      {
        return;
      }
      // Playback starts only if the service is stopped, or paused on some other playlist. A paused
      // track of this same list is not restarted, so a resumed session keeps its place.
      if (autoPlayTrackIndex >= 0)
      {

        boolean isPlaylist = this.playlist.matches(this.audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylist)))
        {
          playTrack(autoPlayTrackIndex);
        }
        // Cleared whether or not playback started, so the request is used once.
        autoPlayTrackIndex = -1;

      }
      else if (startPlayback)
      {
        boolean isPlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlaylist)))
        {
          playTrack(0);
        }

      }
      else
      {
        return;
      }
      // Reached after either autoplay branch, so a handled autoplay index also clears the generic
      // start request.
      startPlayback = false;
    }
  }

  /**
   * Tints the shuffle button: SEQUENTIAL uses the dimmed color and SHUFFLE the active one. Any
   * other mode is reset to the dimmed plain icon and returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    int color;
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (indicator != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.inactiveColor;
          break;

        case SHUFFLE:
          color = this.activeColor;
          break;

        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to both the local and the service playlist and saves it as
   * PLAYLIST_MODE. It toasts only when a message is given, so menu calls pass null and stay
   * silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist serviceList;
    if (audioService != null)
    {
      serviceList = audioService.getPlaylist();
    }
    else
    {
      serviceList = null;
    }
    if (serviceList != null)
    {
      serviceList.shuffleMode = mode;

      // When shuffling, the service list first tries to copy the local order so the rows and the
      // playback order agree. It shuffles on its own only if copyShuffleOrder returns false or
      // there is no local list.
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        if (playlist != null)
        {
          if (!serviceList.copyShuffleOrder(playlist))
          {
            serviceList.shuffle();
          }

        }
        else
          serviceList.shuffle();
      }
    }

    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getShuffleMode reads the new value straight away, for
        // example in the next onPrepareOptionsMenu.
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Chooses the repeat icon and tint: OFF shows the plain icon dimmed, ONE_TRACK the repeat-one
   * icon in the active color, and ALL_TRACKS the plain icon in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    int color;
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

    if (indicatorRepeat != null)
    {
      switch (mode)
      {
        case OFF:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.inactiveColor;
          break;

        case ONE_TRACK:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.activeColor;
          break;

        case ALL_TRACKS:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.activeColor;
          break;

        default:
          indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode on the service first and then on the local list, redraws the indicator
   * and saves the mode as REPEAT_MODE. As with shuffle, a null message means no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * One Toast object is reused and retexted, so quick repeated taps replace the visible message
   * instead of queueing several.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * The same click listener serves both buttons, and the callback tells them apart by the which
   * argument. A back press or outside tap goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Named preferences shared under a fixed file name hold the shuffle and repeat modes. The list
   * position uses getPreferences, which is private to this activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF when the key is absent. valueOf throws
   * IllegalArgumentException for a stored name that is not a RepeatMode. Only when no preferences
   * object exists does it fall back to the playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences sharedPreferences = getPrefs();
    Playlist.RepeatMode mode = null;
    Playlist.RepeatMode modePref;
    if (sharedPreferences != null) {
      modePref = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      modePref = mode;
    }

    if (modePref == null)
    {
      if (this.playlist != null)
      {
        return playlist.repeatMode;
      }
      if (audioService != null)
      {
        return audioService.getRepeatMode();
      }

      return Playlist.RepeatMode.OFF;
    }
    return modePref;
  }

  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;

    if (prefs != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }

    if (shuffleMode == null)
    {
      if (this.playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      return Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row as listIndex so refreshPlaylistView can scroll back to it.
   * When no row is fully visible, -1 is stored as 0. The playback state and current track are
   * written only when a playlist exists.
   */
  private void savePrefs()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (i == -1)
      {
        i = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", i);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only when a service is bound and holds a list matching this activity's. Most control
   * updates and all service broadcasts are gated on it, so a service playing another screen's list
   * leaves this UI idle.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(audioService.getPlaylist()));
  }

  /**
   * From API 23 (M) on, writing system settings needs a separate user grant, checked with
   * Settings.System.canWrite. Earlier versions grant it at install, so the method returns true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * False without a bound cache service or for an empty path. Otherwise it checks that a file
   * exists at that path.
   */
  private boolean isFileCached(String filePath)
  {
    if (audioCacheService != null)
    {
      if ((filePath == null) || (filePath.length() <= 0)) {
        return false;
      }
      return new File(filePath).exists();
    }

    return false;
  }

  /**
   * Null is never new. Only an exact match with lastFailedUrl counts as not new.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(lastFailedUrl));
  }

  /**
   * Stores the pending type and row, then asks the user to allow settings changes. OK opens the
   * system screen with request code 50, and onActivityResult resumes from there. Cancel or dismiss
   * drops the request.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    DialogInterface.OnClickListener listener;
    final DialogInterface.OnCancelListener cancelListener;

    pendingSetType = type;
    pendingTrackIndex = position;
    listener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        // The default branch comes first in source, but cases match by value, so BUTTON_POSITIVE
        // still reaches its own branch.
        switch (which)
        {
          default:

            pendingSetType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingSetType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:

            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

            settingsIntent.setData(Uri.parse("package:com.telderen.lagunaziamarwianaterdiamsepioffline"));
            // Request code 50 is the only code that onActivityResult handles here.
            startActivityForResult(settingsIntent, 50);
        }
      }
    };
    cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingSetType = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * True when no TelephonyManager is available or when it reports a phone type. Wi-Fi-only devices
   * report PHONE_TYPE_NONE and lose the ringtone action.
   */
  private boolean hasPhone()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Shows the refresh spinner by expanding the refresh item's action view. Before the options menu
   * exists, it only records the wish in refreshSpinning for onCreateOptionsMenu.
   */
  private void startRefreshProgress()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      this.refreshSpinning = false;
    }
    else
    {
      this.refreshSpinning = true;
    }
  }

  /**
   * Used on a Stopped state. It looks up the seek bar again if onStop cleared it, then zeroes the
   * bar and the time label.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
    {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null)
    {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Collapsing the action view removes the spinner. The flag is cleared either way, so a later
   * menu build does not restart it.
   */
  private void stopRefreshProgress()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }

    this.refreshSpinning = false;
  }

  /**
   * Brings every playback control in line with the service. The seek bar is looked up again on
   * each call because onStop clears the reference, and the method does nothing while the layout
   * has none.
   */
  private void updateControls()
  {
    int i;
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (this.seekBar == null)
    {
      return;
    }

    // When the service is absent or playing another list, the controls are disabled and shown as
    // empty, blinking stops, and the rows redraw so no row stays marked as playing.
    if ((audioService == null) || (!isPlayingPlaylist()))
    {
      this.seekBar.setEnabled(false);

      this.seekBar.setProgress(0);

      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      resetBlink();

      // recyclerView is set in onCreate, so it exists here. Its adapter may still be null before
      // the playlist arrives.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
      return;
    }

    // The seek bar takes its maximum from the track duration, so the progress values are the same
    // units that getPosition returns and seekTo accepts.
    this.seekBar.setEnabled(true);

    if (audioService.hasTrack())
    {
      this.seekBar.setMax(audioService.getDuration());

      // The title is replaced only when it is missing or shows the no-track text. playTrack clears
      // trackTitleView to force this, and otherwise a now-playing text from a broadcast is kept.
      if ((trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
        setTrackTitle(audioService.getTitle());
      int position = audioService.getPosition();

      if (position != -1)
      {
        this.seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else
      {
        this.seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      // A duration of -1 shows 0:00 for the total.
      i = audioService.getDuration();
      if (i != -1)
      {
        setTotalTime(TimeFormatter.format(i));
      }
      else
      {
        setTotalTime("0:00");
      }

      if (audioService.isPlaying())
      {
        // Removing before posting keeps exactly one position chain running, however often
        // updateControls is called.
        this.seekBar.removeCallbacks(this.positionUpdater);
        this.seekBar.postDelayed(this.positionUpdater, 1000L);
      }
    }
    else {
      this.seekBar.setProgress(0);
    }

    // A new listener is installed on each call. Only user drags seek, and only when this list is
    // the one playing, but the time label follows the drag in both cases.
    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((fromUser) && (audioService != null)) {
          if (isPlayingPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.format(progress));
        }
      }

      @Override
      public final void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar)
      {
      }
    });
    // Runs only on the path where the service plays this list, so the play and pause buttons
    // reflect its current state.
    updatePlayButtons(audioService.isPlaying());
  }

  /**
   * Play and pause always have opposite visibility. Pause is shown only when the service is
   * playing and the playlist is this activity's, so playback of another list shows Play here.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean canShow = playing && isPlayingPlaylist();

    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (canShow)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
      if (canShow)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * These setters look up their view lazily. A missing view only skips the display.
   */
  private void setCurrentTime(String time)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (this.currentTimeView != null)
    {
      this.currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time)
  {
    if (this.totalTimeView == null)
    {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (this.totalTimeView != null)
    {
      this.totalTimeView.setText(time);
    }
  }

  private void setTrackTitle(String trackTitle)
  {
    // statusText is stored even when the view is missing, because it is saved in instance state
    // and compared against the no-track text by the receivers.
    this.statusText = trackTitle;
    if (this.trackTitleView == null)
    {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (this.trackTitleView != null)
    {
      this.trackTitleView.setText(trackTitle);
    }
  }

  /**
   * The list passes to the manager through the static setter and must be set before SAVE starts.
   * The manager answers with PLAYLIST_SAVED, which the receiver accepts without acting on it.
   */
  private void savePlaylistToStore()
  {
    Intent saveIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.action.SAVE", null, this, Audio604805_PlaylistManager.class);

    saveIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.FILENAME", "Audio604805_playlist.json");

    Audio604805_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  private void startBlinking()
  {
    if (this.blinkTimer != null)
    {
      this.blinkTimer.start();
    }
  }

  private void resetBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null))
    {
      this.blinkTimer.stop();

      // The timer may stop while the label is hidden, so the label is made visible again
      // explicitly.
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Redraws both mode indicators from the stored preferences.
   */
  private void refreshModes()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 comes back from the write-settings screen. The grant is checked again instead of
    // trusting the result code; if granted, the pending choice continues to the storage permission
    // step, and otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingSetType != -1) && (this.pendingTrackIndex != -1))
        {
          setRingtoneWithPermission(this.pendingSetType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingSetType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Back handling is left entirely to the base class.
   */
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches the music control buttons by view id. Play always makes this activity's list the
   * service's list before starting. Prev and next go to the service only when it plays this list,
   * and otherwise just move the local cursor.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int i = view.getId();
    Intent playIntent;
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        // Pressing Play takes over the service for this list even if it was playing another one.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.trackIndex = 0;

        playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // The start index is the playlist's current index. It is 0 when no playlist exists, and
        // the service receives whatever currentIndex returns.
        int j = 0;

        if (this.playlist != null)
        {
          j = this.playlist.currentIndex();
        }

        playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX", j);
        // Player type 0 is the value sent with every play and start intent in this file.
        playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        String eventName = getEventName();

        if (eventName != null)
        {
          getActivityTitleForAnalytics();
        }
      }

    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.stop) {
      if (this.audioService != null)
      {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (i == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        // While nothing from this list plays, previous and next only move the highlighted current
        // row, and the rows redraw to show it.
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Each tap toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
      Playlist.ShuffleMode mode = getShuffleMode();

      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode mode;

      mode = getRepeatMode();

      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      switch (mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * RecyclerView reports -1 (NO_POSITION) for a row that is no longer laid out, so negative
   * positions are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);

      String eventName = getEventName();

      if (eventName != null)
        getActivityTitleForAnalytics();
    }
  }

  /**
   * Starts a given row in the service. The local current index moves first so the rows highlight
   * it even if playback cannot start. The item is read through the adapter, and both a real item
   * and a bound service are needed to go on.
   */
  private void playTrack(int track)
  {
    AudioItem trackItem;

    if (playlist != null)
    {
      playlist.setCurrentIndex(track);
    }

    trackItem = null;
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    if (adapter != null)
    {
      trackItem = (AudioItem)adapter.getItem(track);
    }

    if ((trackItem == null) || (audioService == null))
    {
      return;
    }
    // The service always receives this activity's list with autoplay off before PLAY, so the
    // TRACK_INDEX extra indexes into the right list.
    audioService.setPlaylist(this.playlist);
    audioService.trackIndex = 0;
    audioService.setAutoPlay(false);

    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    playIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX", track);
    startService(playIntent);

    // Clearing the view reference makes updateControls treat the title as unset and take the new
    // track's title from the service.
    this.trackTitleView = null;

    // If the service was not bound yet, startService has just created it. Binding with the same
    // intent lets onServiceConnected refresh the controls once it connects.
    if (!this.serviceBound)
    {
      this.serviceBindRequested = true;
      bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateControls();
    }
  }

  /**
   * The group id picks the action and the item id carries the row position, as set in
   * onCreateItemContextMenu. An action that breaks out of the switch still reports the item as
   * handled.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // onCreateItemContextMenu puts the row position in the item id, so -1 means the item came from
    // elsewhere and goes to the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
      // Group 6 asks for track info. Storing the item and showing progress dialog 3 is enough,
      // because onPrepareDialog for id 3 starts the fetch from pendingItem.
      case 6:
      {
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.itemAt(position);
          if (trackItem != null)
          {
            trackItem.source.isLive();
            pendingItem = trackItem;
            showDialog(3);
          }
        }
        return true;
      }

      // Groups 1 to 3 set a ringtone, notification or alarm sound. The settings-write grant is
      // checked first and the storage grant second. A disabled action breaks out and still reports
      // the item as handled.
      case 1:
        if (!this.showRingtoneAction) {
          break;
        }
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, position);
          return true;
        }

        requestWriteSettingsPermission(1, position);
        return true;


      case 2:
        if (!this.showNotificationAction) {
          break;
        }
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, position);
          return true;
        }

        requestWriteSettingsPermission(2, position);
        return true;


      case 3:
        if (!this.showAlarmAction) {
          break;
        }
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, position);
          return true;
        }

        requestWriteSettingsPermission(3, position);
        return true;


      // Shares the row's description as plain text through the system chooser. A missing playlist
      // or item shows a toast, and the method then returns true after the switch.
      case 4:
      {
        if (!this.showShareAction) {
          break;
        }
        Intent sendIntent = null;
        String shareText;
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.itemAt(position);
          if (trackItem != null)
          {
            shareText = describeTrack(trackItem);
            // describeTrack always applies the listening_to format, and the app-label text is used
            // if that result is empty.
            if (shareText.length() == 0)
            {
              shareText = getString(R.string.listening_to, AppInfo.getAppLabel(this, this.appInfoId));
            }
            sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (sendIntent != null)
        {
          startActivity(sendIntent);
          return true;
        }
        break;
      }


      // Group 11 downloads a cacheable, non-live track and then plays it. A pending PLAY intent
      // with the row, playlist id, manager prefix and title is handed to the cache service, which
      // can fire it when the download is done.
      case 11:
      {
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.itemAt(position);
          if ((trackItem != null) && (trackItem.isCacheable()) && (!trackItem.source.isLive()))
          {
            // Each pending intent gets a fresh request code from RequestCodes.next.
            // PendingIntent.getService with equal intents and the same code returns the same
            // token, so distinct codes keep separate downloads from sharing or overwriting one.
            int requestId = RequestCodes.next();

            Playlist currentPlaylist = this.playlist;
            String trackTitle = trackItem.title;
            Intent serviceIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.audio.action.PLAY", null, this, AudioService.class);
            serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TRACK_INDEX", position);
            serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            String managerPrefix = Audio604805_PlaylistManager.getActionPrefix();
            serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

            if ((trackTitle != null) && (!trackTitle.isEmpty()))
            {
              serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TITLE", trackTitle);
            }

            // A pending LOAD intent travels with the play intent, so the playlist can be reloaded
            // from its saved file before the track plays.
            Intent loadIntent = Audio604805_PlaylistManager.buildLoadIntent(this, "Audio604805_playlist.json");
            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

            serviceIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);

            if (pendingPlayIntent != null)
            {
              // A bound cache service is called directly. Otherwise a DOWNLOAD intent with the
              // autoplay extras starts the service on its own.
              if (this.audioCacheService != null)
              {
                this.audioCacheService.startDownload(trackItem.url, false, true, pendingPlayIntent);
              }
              else
              {
                Intent cacheIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", trackItem.url);
                cacheIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(cacheIntent);
              }

            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            String eventName = getEventName();
            if (eventName != null)
            {
              getActivityTitleForAnalytics();
            }
            return true;
          }
        }
        break;
      }


      // Group 12 downloads without playing. It uses the same cacheable and non-live checks as
      // group 11 and the same bound-or-intent choice.
      case 12:
      {
        if (this.playlist == null)
        {
          break;
        }

        AudioItem trackItem = this.playlist.itemAt(position);
        if ((trackItem == null) || (!trackItem.isCacheable()))
        {
          break;
        }

        if (trackItem.source.isLive())
        {
          break;
        }

        if (this.audioCacheService != null)
        {
          this.audioCacheService.startDownloadSimple(trackItem.url);
          return true;
        }

        Intent downloadIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

        downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", trackItem.url);
        downloadIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.AUTOPLAY", false);
        startService(downloadIntent);
        return true;
      }


      // Cancelling needs the bound cache service. Without it the action breaks out and does
      // nothing.
      case 13:
      {
        if ((this.playlist == null) || (this.audioCacheService == null))
        {
          break;
        }

        AudioItem trackItem = this.playlist.itemAt(position);
        if (trackItem != null)
        {
          this.audioCacheService.cancelDownload(trackItem.url);
          return true;
        }
        break;
      }


      // Group 19 removes the row's cached file through the bound service, or through a DELETE
      // intent when none is bound.
      case 19:
      {
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.itemAt(position);
          if (trackItem != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteItem(trackItem.url);
            }
            else
            {
              Intent deleteIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI", trackItem.url);
              startService(deleteIntent);
            }
            return true;
          }
        }
        break;
      }


      // Groups 14 and 15 both simply play the row.
      case 14:
      case 15:
      {
        playTrack(position);
        String eventName = getEventName();
        if (eventName != null)
        {
          getActivityTitleForAnalytics();
        }
        return true;
      }

      // Groups 16 to 18 act only when the row is the service's current track in this same list.
      // Pause and stop go to the service as intents, with autoplay turned off first.
      case 16:
        if (this.audioService != null)
        {
          AudioService audioService = this.audioService;
          if (this.playlist != null)
          {
            boolean isPlaylist;
            isPlaylist = this.playlist.matches(this.audioService.getPlaylist());

            if ((isPlaylist) && (this.playlist.isCurrentItem(position)))
            {
              // Resetting trackIndex and autoplay on the service before pausing matches what
              // playTrack and onServiceConnected do before each hand-over.
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }

          }

        }
        break;


      case 17:
        if (this.audioService != null)
        {
          AudioService audioService = this.audioService;
          if (this.playlist != null)
          {
            boolean isPlaylist;
            isPlaylist = this.playlist.matches(this.audioService.getPlaylist());

            if ((isPlaylist) && (this.playlist.isCurrentItem(position)))
            {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }

          }

        }
        break;


      // Group 18 restarts a track. For the current track it seeks to 0; for any row, with a bound
      // cache service, it also resets the saved progress for the row's url to 0 and redraws the
      // rows.
      case 18:
        if (this.audioService != null)
        {
          AudioService audioService = this.audioService;

          if (this.playlist != null)
          {
            boolean isPlaylist;
            isPlaylist = this.playlist.matches(this.audioService.getPlaylist());

            boolean needRefresh = false;

            if ((isPlaylist) && (this.playlist.isCurrentItem(position)))
            {
              audioService.trackIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (this.audioCacheService != null)
              {
                this.audioCacheService.setItemProgress(this.playlist.urlAt(position), 0);
              }

              needRefresh = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setItemProgress(this.playlist.urlAt(position), 0);
              needRefresh = true;
            }

            if (needRefresh)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }

        }

        break;

      // Unknown group ids go to the base class. Every break above falls through to the return of
      // true after the switch.
      default:
        return super.onContextItemSelected(item);
    }

    // Reached by every case that breaks, so a disabled or failed action still consumes the
    // selection and the menu closes.
    return true;
  }

  /**
   * Builds the long-press menu for a row. The group id encodes the action and the item id the row,
   * which onContextItemSelected decodes. Invalid positions get no menu items.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem selectedItem = this.playlist.itemAt(position);
      if (selectedItem != null)
      {
        contextMenu.setHeaderTitle(selectedItem.title);

        // Track info is offered only when the row has an item. A row without one gets just a
        // generic header.
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, matching the refusal in setRingtone.
      // Notification, alarm and share entries depend only on their flags.
      if ((this.showRingtoneAction) && (hasPhone()))
      {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (this.showNotificationAction) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (this.showAlarmAction) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (this.showShareAction) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  /**
   * Inflates the list menu, shows share as an always-visible icon when enabled, and keeps refresh
   * only for expandable playlists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.showShareMenu)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction)
    {
      // The refresh item is kept so startRefreshProgress and stopRefreshProgress can expand and
      // collapse it. A spinner requested before the menu existed starts now.
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning)
      {
        startRefreshProgress();
      }
    }
    else
    {
      // With no refresh item, startRefreshProgress falls back to setting the flag only.
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels an unfinished metadata fetch so its callback does not post dialogs for a destroyed
   * activity, and stops the blink timer before the activity goes.
   */
  @Override
  protected void onDestroy()
  {
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingItem = null;
    if (this.blinkTimer != null)
    {
      this.blinkTimer.stop();
    }
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Handles menu items by id. Items this code does not mark as handled go on to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent sendIntent;
    boolean handled = false;

    String mode;

    switch (item.getItemId())
    {
      case R.id.refresh:

        // The scroll position is saved before expanding, so refreshPlaylistView can return to the
        // same row when the new list arrives.
        savePrefs();

        requestPlaylistExpand();

        String eventName = getEventName();

        if (eventName != null)
        {
          getActivityTitleForAnalytics();
        }
        handled = true;
        break;
      case R.id.goto_current_track:

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:

        mode = "";
        // The variable mode holds the share text here. When the service has a track, the text is
        // its title in the listening_to format plus the url for remote items; otherwise it
        // describes this list's current item.
        if ((this.audioService != null) && (this.audioService.hasTrack()))
        {
          String streamTitle = this.audioService.getTitle();

          // A title equal to the no-track text is not shared.
          if ((streamTitle != null) && (streamTitle.length() > 0) && (!streamTitle.equals(this.getString(R.string.no_track))))
          {
            mode = this.getString(R.string.listening_to, streamTitle);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            if (currentItem.isRemote())
            {
              if (mode.length() > 0)
              {
                mode = mode + " ";
              }
              mode += currentItem.url;
            }
          }
        }
        else if ((playlist != null) && (playlist.currentIndex() != -1))
        {
          mode = describeTrack(playlist.currentItem());
        }

        // An empty text falls back to the app label in the listening_to format.
        mode = mode.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppLabel(this, appInfoId)) : mode;
        sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", mode);
        startActivity(sendIntent);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle items leave handled false, so after the mode changes the item is still
        // offered to the base class.
        handled = false;
        break;
      case R.id.shuffle_mode_on:

        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // The repeat items change the mode only when a playlist exists. Without one they fall
      // through to the base class.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (this.audioService != null)
        {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }

    if (handled)
    {
      return true;
    }

    // The base class gets the item only when this method did not handle it.
    if (super.onOptionsItemSelected(item))
    {
      return true;
    }
    return false;
  }

  /**
   * The scroll position and playback state are saved each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePrefs();
    this.retainingInstance = false;
  }

  /**
   * Fills a dialog each time it is shown. For id 2 each section (artist, album, year, stream
   * details, description) is shown with its text or hidden together with its heading and divider.
   * For id 3 it starts the metadata fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Section filling needs the inflated view from onCreateDialog and a dialog that is meant to be
    // showing.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty title shows the track_has_no_title text instead of a blank line.
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }

        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }

        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }

        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }

        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Scrolling is posted so it runs after the new text has been laid out. Otherwise the
              // restored offset could exceed the old content height and be clamped.
              scrollView.post(new Runnable()
              {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Audio604805.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }

        }

      }

    }
    else if (id == 3)
    {
      // No pending item means there is nothing to fetch, and the branch at the end closes the
      // progress dialog.
      if (this.pendingItem != null)
      {
        final AudioItem item = this.pendingItem;

        // Live streams get Shoutcast info over the network. An item whose uri equals lastFailedUrl gets
        // the empty info without a fetch.
        if (item.source.isLive())
        {
          if (!isNewUrl(item.url))
          {
            showTrackInfo(item, ShoutcastInfo.none());
            return;
          }

          // pendingItem stays set while the fetch runs, so onSaveInstanceState can store it and a
          // recreated activity restarts the fetch.
          this.pendingItem = item;

          ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new Audio604805ShoutcastInfoListener(this, item));
          this.metadataTask = shoutcastTask;

          shoutcastTask.execute(item.url);
          return;
        }

        // Files read their tags either from the app's assets or over HTTP. Both tasks report to
        // the same callback.
        this.pendingItem = item;

        // Fills the track info fields from the read tags and shows the info dialog.
        MetadataTask.Callback listener = new MetadataTask.Callback()
        {
          @Override
          public void onComplete(AudioInputInfo info)
          {
            Audio604805.this.metadataTask = null;
            Audio604805.this.pendingItem = null;
            trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
            trackInfoAlbum = info.album;
            trackInfoArtist = info.artist;
            trackInfoYear = info.year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            if (handler != null)
            {
              handler.post(new Runnable()
              {
                @Override
                public void run()
                {
                  Audio604805.this.removeDialog(3);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  Audio604805.this.showDialog(2);
                }
              });
            }
          }

          @Override
          public void onCancelled()
          {
            Audio604805.this.showTrackInfo(item, ShoutcastInfo.none());
          }
        };

        // Asset tracks are opened from the app package. The playlist folder, when set, is
        // prefixed: folder "audio" and url "a.mp3" open "audio/a.mp3".
        if (item.needsAssetFile())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          this.metadataTask = assetInfoTask;
          try
          {
            String fileName = item.url;
            String path;
            AssetFileDescriptor afd;
            path = (this.playlist != null) ? this.playlist.folder : null;
            if ((path != null) && (!"".equals(path)))
            {
              fileName = path + "/" + fileName;
            }

            afd = this.getAssets().openFd(fileName);
            assetInfoTask.execute(afd);
          }
          catch (IOException e) {

            // If the asset cannot be opened, the fetch state is cleared and the progress dialog
            // closes without showing any info.
            e.printStackTrace();
            this.metadataTask = null;

            this.pendingItem = null;
            if (this.handler != null)
            {
              this.handler.post(new Runnable()
              {
                @Override
                public void run() {
                  Audio604805.this.removeDialog(3);
                }
              });
            }
          }
        } else {
          // The HTTP task receives the item url directly.
          HttpInfoTask httpTask = new HttpInfoTask(listener);
          this.metadataTask = httpTask;

          httpTask.execute(item.url);
        }

      }
      else if (this.handler != null)
      {
        // Posted rather than called directly, so the dialog is not removed while it is still being
        // prepared.
        this.handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Audio604805.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem shuffleSubMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (shuffleSubMenuItem != null)
        {
          shuffleSubMenuItem.setChecked(true);
        }
      }

    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        int i;
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
        switch (repeatMode)
        {
          case ONE_TRACK:
            i = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            i = R.id.repeat_mode_all;
            break;
          default:
            i = R.id.repeat_mode_off;
        }

        MenuItem repeatSubMenuItem = subMenu.findItem(i);
        if (repeatSubMenuItem != null)
        {
          repeatSubMenuItem.setChecked(true);
        }

      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the menu type from setRingtoneWithPermission. On a grant, codes 1 and 2
   * map to the same ringtone types, and 3 maps to 4 (TYPE_ALARM). A denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(this.pendingTrackIndex, 1);
        }
        break;

      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(this.pendingTrackIndex, 2);
        }
        break;

      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setRingtone(this.pendingTrackIndex, 4);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Pending fields are cleared for every request code, including those passed to the base class.
    this.pendingSetType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * When returning to a stopped activity with a manager-backed list, the manager's recorded status
   * decides what to do: an expanded list is expanded again, and a saved list is reloaded if it is
   * at most a day old.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdHelper.resume();

      PlaylistStatus status = Audio604805_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        requestPlaylistExpand();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
        requestPlaylistLoad(86400000L);
      }

    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration-change restart; onPause sets the flag back to false.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the state that onCreate reads back: the pending fetch item, the failed url, the info
   * dialog fields and scroll offset, the spinner and refresh flags, expandability and the title
   * text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is taken from the live view only while the info dialog shows. Otherwise
    // the last stored value is not written and a restore uses 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  /**
   * Connects to the services and broadcasts each time the screen becomes visible. The audio
   * service is bound with a START intent unless a bind is already active or pending, and the cache
   * service is bound unless connected.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read from the podcast preferences on each start.
    this.playerType = PodcastPreferences.getPlayerType(this);

    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;

      Intent startIntent = new Intent("com.telderen.lagunaziamarwianaterdiamsepioffline.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!this.cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null. onStop unregisters it and sets the
    // field to null, so a start and stop cycle never registers a receiver twice.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.STATE_CHANGED");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.TRACK_CHANGED");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.ERROR");
      // The DEFAULT category is added to each filter, so local broadcasts need the action and at
      // most this category to match.
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();

      if (this.audioServiceReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

      filter.addAction("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // Draws the controls at once from whatever service state is known; the connection callback
    // refreshes them again.
    updateControls();
  }

  /**
   * Undoes onStart in reverse: it saves the manager-backed list, cancels the cache sync, unbinds
   * both services, unregisters the receivers and drops the cached views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Saving is skipped when the manager is already saving, so two saves of the same file do not
    // overlap.
    if (this.playlistExpandable)
    {
      if (!Audio604805_PlaylistManager.isSaving(this))
      {
        savePlaylistToStore();
      }
    }

    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // A bind that was requested but has not connected yet is released too, so the connection is
    // not left registered after the stop.
    if (this.serviceBound || this.serviceBindRequested)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }

    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Cleared so the lazy getters look the views up again after a restart.
    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshProgress();
  }

  /**
   * Derives the control colors. A color of -1 means taking the foreground color of the toolbar
   * theme; otherwise the given color is the active color. The inactive color is a dimmed form of
   * it when a toolbar theme exists. The parameter is then reused to hold that theme id.
   */
  private void applyToolbarColor(int toolbarColor)
  {
    if (toolbarColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrap(this, toolbarTheme));
      }

    }
    else
    {
      this.activeColor = toolbarColor;
    }
    // With no toolbar theme, inactive equals active, so the shuffle and repeat indicators look the
    // same on and off.
    this.inactiveColor = this.activeColor;
    toolbarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarColor != 0)
    {
      this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrap(this, toolbarColor), this.activeColor);
    }
    // Transport buttons and time labels take the active color. Shuffle and repeat start dimmed
    // until refreshModes tints them for the actual mode.
    Object view = (ImageView)findViewById(R.id.play);
    if (view != null)
    {
      ((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.pause);
    if (view != null)
    {
      ((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (TextView)findViewById(R.id.track_title);
    if (view != null)
    {
      ((TextView)view).setTextColor(this.activeColor);
    }

    view = (TextView)findViewById(R.id.time_current);
    if (view != null)
    {
      ((TextView)view).setTextColor(this.activeColor);
    }

    view = (ImageView)findViewById(R.id.prev);
    if (view != null)
    {
      ((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.next);
    if (view != null)
    {
      ((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      ((ImageView)view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      ((ImageView)view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    view = (TextView)findViewById(R.id.time_total);
    if (view != null)
    {
      ((TextView)view).setTextColor(this.activeColor);
    }
  }

  /**
   * primaryColor colors the music controls' background, and -1 keeps it. accentColor goes to
   * applyToolbarColor, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor)
  {
    if (primaryColor != -1)
    {
      this.toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(accentColor);
  }

  /**
   * Leaving the screen through Home triggers nothing here.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Every control and list looked up later lives in the audio_main layout.
   */
  @Override
  protected void setContentView()
  {
    super.setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio604805_activity_title);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Builds the screen and decides where the playlist comes from. A fresh launch builds or loads
   * it, and a recreation restores the dialog and spinner state. The broadcast manager must be set
   * here because onStart registers the receivers with it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio604805_activity_title);

    // The music controls are inflated from a ViewStub. NO_ID keeps the ids inside the inflated
    // layout, so findViewById(R.id.play) and the others resolve below.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // Only play, pause, prev, next, shuffle and repeat get this activity as click listener. The
    // stop id is handled in onClick but is not wired here.
    if (this.playButton == null)
    {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null)
    {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }


    // The list must exist in the layout. Later code calls methods on recyclerView without checking
    // for null.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appInfoId == -1)
    {
      this.appInfoId = AppInfo.getAppId(this);
    }
    boolean havePendingTrackInfo = false;
    // Restores what onSaveInstanceState wrote. havePendingTrackInfo remembers whether a fetch was
    // under way.
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      havePendingTrackInfo = this.pendingItem != null;

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved title is shown again before the service connects, so rotation does not flash the
      // no-track text.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
      {
        setTrackTitle(this.statusText);
      }

      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean isReopening = false;
    Intent intent = getIntent();
    // AutoPlayTrack picks a row to start, and fromNotification marks a reopen that must not start
    // playback by itself.
    if (intent != null)
    {
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      isReopening = intent.getBooleanExtra("fromNotification", false);
    }

    // Playback starts on its own only for a fresh launch that is not a reopen from a notification.
    this.startPlayback = ((savedInstanceState == null) && (!isReopening));
    // If the manager is already loading, the list will arrive by broadcast and nothing is
    // requested again.
    if (!Audio604805_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio604805_track_types, R.array.Audio604805_track_files);

      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;

        // With the info dialog showing or a fetch pending, the load is asked with age 0 instead of
        // one day (86400000 ms).
        long maxAgeMillis = (this.showingTrackInfo) || (havePendingTrackInfo) ? 0L : 86400000L;

        requestPlaylistLoad(maxAgeMillis);
      }
      else
      {
        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);

        // A list that needs no expansion is built synchronously from the four resource arrays with
        // the stored modes, and shown at once.
        builder.id = "Audio604805/playlist_1044414_911592_604805";
        builder = builder.withResources(this, R.array.Audio604805_track_files, R.array.Audio604805_track_titles, R.array.Audio604805_track_descriptions, R.array.Audio604805_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        this.playlist = builder.build();

        this.refreshPlaylistView();
      }

    }
    else
    {

      // On a fresh create during a load, expandability is computed again. A restore keeps the
      // saved values.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = (needRefreshAction = Playlist.needsExpansion(this, R.array.Audio604805_track_types, R.array.Audio604805_track_files));
      }

      // A running expansion gets its spinner back, which the expand broadcast later stops.
      if (Audio604805_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }

    }

    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads load into the content ad container on creation and again through onDelayedAdLoad.
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    if (display != null)
    {
      this.lastRotation = display.getRotation();
    }

    // Theme colors are used until onToolbarSwatchReady supplies a swatch.
    applyToolbarColor(-1);
  }

  /**
   * Dialog 2 is the track info box, and its inflated view is kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress box shown
   * while a fetch runs.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Both closing paths clear showingTrackInfo, so a later save does not reopen the
            // dialog.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
        // request builds a new one and its prepare step starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (Audio604805.this.metadataTask != null)
            {
              Audio604805.this.metadataTask.cancel(true);
              Audio604805.this.metadataTask = null;

              Audio604805.this.pendingItem = null;
              Audio604805.this.removeDialog(3);
            }
          }
        });

        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Applies the playlist manager's answers. LOADED and EXPANDED adopt the manager's list and keep
   * the stored modes, NOT_LOADED falls back to expanding from resources, and ERROR may stop the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String notificationString = intent.getAction();

      if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(notificationString))
      {

        // Computed before the local list is replaced: true when the service has no list or one
        // matching the old local list, which means it should follow the new one.
        boolean isPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager hands the result through the same static slot that savePlaylistToStore and
        // requestPlaylistExpand fill.
        Playlist recommendedList = Audio604805_PlaylistManager.getCurrentPlaylist();

        if (recommendedList != null)
        {
          playlist = recommendedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // mergePlaylist carries the service's place into the new list before the rows redraw.
          mergePlaylist(playlist);

          refreshPlaylistView();
          refreshModes();

          // A loaded list is written back at once, which is meant to refresh the saved copy.
          savePlaylistToStore();

          // A service that followed the old list is given the new instance again.
          if (isPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          updateControls();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            startBlinking();
          }
        }

        return;
      }
      else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(notificationString))
      {
        // Without a usable saved list, the list is rebuilt from the resource arrays.
        requestPlaylistExpand();
      }
      else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(notificationString))
      {
        boolean isPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist recommendedList = Audio604805_PlaylistManager.getCurrentPlaylist();

        if (recommendedList != null)
        {
          playlist = recommendedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);

          refreshPlaylistView();

          refreshModes();

          if (isPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        // The spinner stops even when the manager returned no list.
        stopRefreshProgress();
      }
      else if ((!"com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(notificationString))
        && ("com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604805.PlaylistManager.broadcast.ERROR".equals(notificationString)))
      {
        // The status names a PlaylistStatus constant; valueOf throws for any other string.
        String statusString = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // Only an expand error or a cancelled expand ends the refresh spinner. Load and save
          // errors leave the screen as it is.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status){
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case CANCELLED_EXPANDING:
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.telderen.lagunaziamarwianaterdiamsepioffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Mirrors the service's broadcasts onto the controls, but only while the service plays this
   * activity's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String notificationString = intent.getAction();

      // Broadcasts about another screen's playlist are dropped, so this screen's controls stay as
      // they are.
      if (!isPlayingPlaylist())
      {
        return;
      }
      String statusString = null;

      if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.STATE_CHANGED".equals(notificationString))
      {
        statusString = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.STATE");
        intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PLAYER_TYPE", 0);

        // STATE must carry an AudioService.PlaybackState name for valueOf.
        switch (AudioService.PlaybackState.valueOf(statusString)){
          // Paused keeps the position on screen and blinks the time.
          case Paused:
            updatePlayButtons(false);

            startBlinking();
            break;
          // Playing runs a full updateControls, which also restarts the once-a-second position
          // updates.
          case Playing:
            updateControls();

            updatePlayButtons(true);

            resetBlink();
            break;
          // Stopped zeroes the progress and clears a real title. The no-track text is left as it
          // is.
          case Stopped:
            resetProgress();

            updatePlayButtons(false);

            resetBlink();

            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }
            break;
          // Preparing already shows Pause and the new title, with the time at 0:00, before audio
          // starts.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getTitle());

            updatePlayButtons(true);

            resetBlink();

            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;
          default:
            break;
        }

        // Every state change redraws the rows so the playing marker follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.POSITION_CHANGED".equals(notificationString))
      {
        if (seekBar != null) {
          int newPosition = intent.getIntExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(newPosition);
          setCurrentTime(TimeFormatter.format(newPosition));
        }

      }
      else if ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(notificationString))
      {
        // An empty now-playing text becomes the no-track text. While the service is stopped, a
        // non-empty text is blanked unless the title already shows no-track, which matches the
        // Stopped handling.
        String status = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.NOW_PLAYING_TEXT");

        if ((status == null) || (status.length() == 0))
          statusString = getString(R.string.no_track);
        else {
          statusString = status;
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            statusString = "";
          }
        }

        setTrackTitle(statusString);

      }
      else if ((!"com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.TRACK_CHANGED".equals(notificationString))
        && ("com.telderen.lagunaziamarwianaterdiamsepioffline.broadcast.ERROR".equals(notificationString)))
      {
        // An error message from the service replaces the title; an error without text changes
        // nothing.
        String errorText = intent.getStringExtra("com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ERROR_MESSAGE");
        if (errorText != null)
          setTrackTitle(errorText);
      }
    }
  }

  /**
   * Runs in the background when the cache service connects. It compares every playlist item's
   * cache entry with the files and network rules, and sets the current item's play state. It
   * returns whether anything changed so the rows can be redrawn.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set before execute; the task reads the activity's playlist and services through it from the
     * worker thread.
     */
    Audio604805 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        // The two NetworkPolicy answers are read once per run, so one pass applies one set of
        // rules.
        boolean canNetwork = NetworkPolicy.isDownloadAllowed();
        boolean hasLocalFiles = NetworkPolicy.isQueueAllowed();

        if (activity.audioService != null)
        {
          boolean isShared = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, a placeholder item is compared against every row.
          AudioItem currentItem = isShared ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int itemCount = activity.playlist.size();
          // isCancelled is checked before each item, so the cancel in onStop ends a long pass
          // early.
          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.itemAt(i);
            if (item != null)
            {
              String itemUri = item.url;
              boolean isCurrent = item.isSameAs(currentItem);

              if (activity.audioCacheService.isDownloaded(itemUri))
              {
                CacheItem downloadItem = activity.audioCacheService.getCacheItem(itemUri);
                // A flagged entry keeps its flag only while downloads are allowed and the file
                // still exists.
                if (downloadItem.flagged)
                {
                  if (!((canNetwork) && (activity.isFileCached(downloadItem.filePath))))
                  {
                    activity.audioCacheService.setItemFlag(itemUri, false);
                    changed = true;
                  }
                }
                else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An unflagged DOWNLOADED entry is flagged when its file is usable. Otherwise it
                  // is reset to NONE, so the row stops claiming a download.
                  if ((canNetwork) && (activity.isFileCached(downloadItem.filePath)))
                  {
                    activity.audioCacheService.setItemFlag(itemUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // Uses the state read before the updates above. A queued item is restarted when
                // queueing is allowed and the item is cacheable and not live.
                CacheItem.CacheState cacheState = downloadItem.state;
                if ((hasLocalFiles) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.source.isLive()))
                  {
                    activity.audioCacheService.startDownloadSimple(item.url);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isShared) || (!isCurrent)))
                {
                  // A row still marked PLAYING or STREAMING that the service is not playing is set
                  // to STOPPED.
                  activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current item of the shared list gets STREAMING or PLAYING while playing, or
              // PAUSED. A stopped service leaves its state as it is.
              if ((isShared) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }

                activity.audioCacheService.setItemStatus(itemUri, newState);
                changed = true;
              }
            }
          }

        }
        else
        {
          // With no bound audio service, only the flag and file checks run; play states are not
          // touched.
          int itemCount = activity.playlist.size();

          for (int i = 0; (i < itemCount) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.itemAt(i);

            if (item != null)
            {
              String itemUri = item.url;

              if (activity.audioCacheService.isDownloaded(itemUri))
              {
                CacheItem downloadItem = activity.audioCacheService.getCacheItem(itemUri);
                if (downloadItem.flagged)
                {
                  if ((canNetwork) && (activity.isFileCached(downloadItem.filePath)))
                  {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(itemUri, false);
                }
                else
                {
                  if (downloadItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if ((canNetwork) && (activity.isFileCached(downloadItem.filePath)))
                  {
                    activity.audioCacheService.setItemFlag(itemUri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                }
                // Any change in this branch marks the pass as changed.
                changed = true;
              }

            }

          }

        }

      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }

      // The result is boxed because this task takes untyped parameters and returns an Object.
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // onPostExecute runs on the main thread, so the rows redraw there, and only when the pass
      // was not cancelled, changed something, and the list still exists.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }

      }
    }
  }

}
