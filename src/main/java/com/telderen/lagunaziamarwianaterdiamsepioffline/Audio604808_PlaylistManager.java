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
 * Service that loads, expands, and saves playlists in a worker thread.
 * After a load, expand, or save, it records the new status in shared preferences and
 * broadcasts a local message indicating the result.
 * <p/>
 * Loading, expanding and saving are started with the actions LOAD, EXPAND and SAVE.
 * Sending the action CANCEL cancels loading and expanding.
 */
public class Audio604808_PlaylistManager extends IntentService {
	/** Action to load a playlist */
	private static final String ACTION_LOAD = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.action.LOAD";

	/** Action to expand a loaded playlist */
	private static final String ACTION_EXPAND = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.action.EXPAND";

	/** Action to save the current playlist */
	private static final String ACTION_SAVE = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.action.SAVE";

	/** Action to cancel loading or expanding, handled in onStartCommand() */
	private static final String ACTION_CANCEL = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.action.CANCEL";

	private static final String ACTION_PREFIX = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager.";

	/** Prefix of the names of the intent extras */
	private static final String EXTRA_PREFIX = "com.telderen.lagunaziamarwianaterdiamsepioffline.PlaylistManager.";

	// SharedPreferences tag and key names
	private static final String PREFS_NAME = "com.telderen.lagunaziamarwianaterdiamsepioffline.Audio604808.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/** Name of file to load or save */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** Maximum age of saved file (millisecs) to load; 0 accepts any age */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Default maximum age of saved file to be acceptable: 1 day */
	private static final long DEFAULT_EXTRA_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24L;

	/** Resource identifier of array of files to expand */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** Resource identifier of array of associated titles to add when expanding */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** Resource identifier of array of associated descriptions to add when expanding */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/** Resource identifier of array of track types to associate with the tracks when expanding */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** Flag whether or not to save the expanded playlist after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Unique ID of the playlist loaded, expanded, or saved */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Playlist manager's status */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** Broadcast action to indicate a playlist has been successfully loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action to indicate a playlist hasn't been loaded--for example,
	 * because there is no suitably fresh playlist.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action to indicate an error or cancellation while loading, expanding, or saving */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** Broadcast action to indicate a playlist has been successfully expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action to indicate a playlist has been successfully saved */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Playlist builder, storage object, and broadcast manager */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStorage storage;

	/** The most recently loaded or expanded playlist */
	private static Playlist currentPlaylist;

	/** Current status, also written to shared preferences */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Whether or not loading or expanding has been cancelled */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio604808_PlaylistManager() {
		super("Audio604808_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra
						(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXTRA_MAX_AGE_MILLISECS);

				// A null or empty filename fails at once, without touching storage; the error
				// broadcast then carries no filename extra when it is null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is seen by the flag as well as by the storage and expander
					if (cancelled ||
							((storage != null) && storage.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				String playlistId = null;

				// Expanding works only on a playlist already held in the static currentPlaylist,
				// set by a successful load, an earlier expand, or setCurrentPlaylist().
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;

					// Resource ids default to 0 when the extra is absent, and getStringArray then
					// throws Resources.NotFoundException on the worker thread.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = ((filename != null) && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						if (playlistToExpand != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

									expander.description = playlistToExpand.description;
									expander.source = playlistToExpand.source;
									expander.category = playlistToExpand.category;
									expander.flags = playlistToExpand.flags;

									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked even when the cancelled flag was not set before expanding, because a
					// CANCEL arriving during addTracks or build cancels the expander directly.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);

							// Broadcasting also replaces the shared currentPlaylist with the
							// expanded one, so a later SAVE writes the expanded playlist.
							broadcastPlaylistExpanded(expandedPlaylist);

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	// Load playlist from file and return it unless it is older than the specified age
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				final long currentTimeInMillis = System.currentTimeMillis();
				storage.load(this, filename);

				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long fileAgeMillis = currentTimeInMillis - storage.timestampMillis;
					// A maxAge of 0 or less accepts any age. A negative age means the file's
					// timestamp is in the future and is treated as stale. Example: maxAge 86400000
					// (one day) and a file written 90000000 ms ago gives STALE, so no playlist is
					// returned and PLAYLIST_NOT_LOADED is broadcast.
					if ((maxAgeInMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeInMillis))) {
						// Too old to be used
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is not an error broadcast: the caller receives
				// PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Save playlist to file for future loading */
	private void savePlaylist(Playlist playlist, String filename) {
		// Saving needs both a playlist and a non-empty filename; otherwise ERROR_SAVING is
		// recorded and broadcast without touching storage.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);

			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Cancel unfinished storage work unless saving, and any unfinished expansion
	@Override public void onDestroy() {
		// A save in progress is allowed to finish so the file is not left half written; only
		// reading or writing storage outside of SAVING status is marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(storage != null) &&
				((storage.isLoading()) ||
						(storage.isSaving()))) {
			storage.state = Playlist.PlaylistStorage.State.CANCELLED;
		}

		if ((expander != null) &&
				((expander.isStarted()) ||
						(expander.isRunning()))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel must be handled here rather than in onHandleIntent because IntentService queues
		// intents on one worker thread; a CANCEL queued behind a running LOAD or EXPAND would only
		// be seen after that work finished. Setting the flags here lets the running work see them.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// This flag is never reset, so once set it stays set for this service instance and
			// later LOAD or EXPAND intents still queued are reported as cancelled.
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistStorage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Broadcast that playlist is not loaded
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast that playlist was loaded
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The static currentPlaylist is replaced only once loading has succeeded, so a failed
			// or stale load keeps the previous playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	// Broadcast that playlist was saved
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcast that playlist was expanded
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	// Broadcast error upon loading, expanding, or saving a playlist
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	////////////////////////////////////////////////////////////////////////////////
	/**
	 * Load playlist from playlist saved in file, whatever its age
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio604808_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the freshness check in loadPlaylist().
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/////////////////////////////////////////////////////////////////////////

	@Override public void onCreate() {
		super.onCreate();

		// Must be set before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences
						(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(
						sharedPreferences.getString
								(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so the status is already visible to readStatus() from other
	 * components by the time the following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences playlistStatePrefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistStatePrefs != null) {
			SharedPreferences.Editor playlistStatePrefsEditor = playlistStatePrefs.edit();
			if (playlistStatePrefsEditor != null) {
				playlistStatePrefsEditor.putString(KEY_STATUS, status.name());
				// Status is written before each broadcast so receivers reading it through
				// readStatus() see the outcome they are being told about.
				playlistStatePrefsEditor.commit();
			}
		}
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	// Is a playlist in the process of being loaded or expanded?
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
}
