/*
 * Downloads one URL per queued intent to a file or directory on the worker thread, reporting each
 * stage through local broadcasts that carry the request's own extras. onHandleIntent reads the
 * request and calls download, which resolves the target file, holds a Wi-Fi lock, broadcasts
 * DOWNLOADING and hands a DownloadProgressListener to DownloadHelper; onHandleIntent then sends
 * DOWNLOADED, CANCELLED or ERROR. Cancel intents are acted on in onStartCommand, on the main
 * thread, so they reach the running download without waiting in the queue. The volatile fields and
 * the listener's cancelled flag are the state those two threads share.
 */
package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("UnusedDeclaration")
public class FileDownloader extends IntentService
{
	public static final String ACTION_CANCEL = "com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.action.CANCEL";
	public static final String BROADCAST_CANCELLED = "com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.telderen.lagunaziamarwianaterdiamsepioffline.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_ACCEPT_HEADER = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.PROGRESS_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TIMESTAMP";
	public static final String EXTRA_TO_PATH = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TO_PATH";
	public static final String EXTRA_TOTAL_BYTES = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telderen.lagunaziamarwianaterdiamsepioffline.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Set in onCreate, which runs before any intent arrives, so every broadcast below can use it.
	 */
	LocalBroadcastManager broadcastManager;
	private volatile String currentUrl;
	private volatile long lastTimestamp;
	DownloadProgressListener progressListener;
	private volatile boolean stopRequested;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the target file when it was downloaded or, with overwrite false, already exists.
	 * Returns null when url or toPath is null, or after an IOException, in which case an ERROR
	 * broadcast has already gone out. If toPath is an existing directory, the file name is guessed
	 * from the URL and the file is placed inside it; a null guess throws IllegalArgumentException
	 * out of this method.
	 */
	private File download(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		if (url != null && toPath != null)
		{
			File file = new File(toPath);
			if (file.isDirectory())
			{
				String filename = URLUtil.guessFileName(url, null, null);
				if (filename != null)
				{
					file = new File(file, filename);
				}
				else
				{
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// With overwrite false, an existing file is returned untouched and no DOWNLOADING or
			// PROGRESS broadcast is sent.
			if (overwrite || !file.exists())
			{
				WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
					WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try
				{
					if (lock != null)
					{
						// Without reference counting, the single release in finally frees the
						// lock.
						lock.setReferenceCounted(false);
						try
						{
							// A failed acquire is only logged, and the download goes on without
							// the lock.
							lock.acquire();
						}
						catch (UnsupportedOperationException e)
						{
							e.printStackTrace();
						}
					}

					// Broadcasts report the absolute path of the resolved file, not the directory
					// that was passed in.
					toPath = file.getAbsolutePath();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (originalIntent != null)
					{
						// Receivers get every extra of the request back so they can match the
						// broadcast to it; the keys put after this replace any of the same name.
						broadcastIntent.putExtras(originalIntent.getExtras());
					}
					broadcastIntent.putExtra(EXTRA_FROM_URI, url);
					broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(broadcastIntent);

					DownloadProgressListener progressListener = new DownloadProgressListener(url, new Intent(originalIntent));
					// Published in the field so onStartCommand and onDestroy, on other threads,
					// can set its cancelled flag while DownloadHelper runs.
					this.progressListener = progressListener;
					DownloadHelper.download(url, file, acceptHeader, unacceptableMimeTypes, progressListener);

					return file;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					broadcastError(url, e.getMessage(), originalIntent);
				}
				finally
				{
					// isHeld skips the release when acquire failed.
					if (lock != null && lock.isHeld())
					{
						lock.release();
					}
				}
			}
			else
			{
				return file;
			}
		}
		return null;
	}

	private void broadcastCancelled(String url, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String url, String errorMessage, Intent originalIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, url);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stopping the service mid-download flags the running listener, so its next onProgress
		// returns true. The field is read once into a local so the null check and the write use
		// the same listener.
		stopRequested = true;
		DownloadProgressListener progressListener = this.progressListener;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel has done its work in onStartCommand and only ends its turn in the queue here.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		// Reset for each request, so a cancel that arrived before this request started does not
		// stop it.
		stopRequested = false;
		currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
		// Kept so onStartCommand can ignore cancels stamped earlier than this request; a missing
		// extra gives 0, which turns that check off.
		lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// overwrite defaults to true when the extra is missing.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (currentUrl != null && toPath != null)
		{
			File file = download(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// A cancel wins over the result: CANCELLED is sent even if download returned a file. A
			// null file without a cancel sends nothing more, because download has already
			// broadcast the error.
			if (stopRequested)
			{
				broadcastCancelled(currentUrl, intent);
			}
			else if (file != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_DOWNLOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, currentUrl);
				broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else
		{
			// Reached only when the URL or the target path extra is missing.
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, which is how a cancel reaches
		// the download that onHandleIntent is running.
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// Example: a cancel stamped 100 while the current request is stamped 200 gives
				// applyFilter false, so it is ignored; if either stamp is 0, time does not filter
				// the cancel.
				boolean applyFilter = !(timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp);

				// a cancel without a URI always applies; one with a URI must match and not predate the current download
				boolean matches = false;
				// An empty fromUri fails the length check below and cancels nothing.
				if (fromUri == null)
				{
					matches = true;
				}
				else if (fromUri.length() > 0 && fromUri.equals(currentUrl) && applyFilter)
				{
					matches = true;
				}
				if (matches)
				{
					stopRequested = true;
					DownloadProgressListener progressListener = this.progressListener;
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}
					// The service goes on with the downloads queued after this one.
				}
			}
		}
		// Every intent, including a cancel, is still passed to the superclass, which queues it for
		// onHandleIntent and stops the service once the queue is done.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Holds one download's URL and request extras and turns DownloadHelper's progress callbacks
	 * into PROGRESS broadcasts; other threads stop it through its cancelled flag.
	 */
	private final class DownloadProgressListener implements DownloadHelper.ProgressListener
	{
		volatile boolean cancelled;
		private Intent originalIntent;
		private String fromUri;
		private long totalBytes;

		DownloadProgressListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getNotifyInterval()
		{
			// Five percent of the total, but never below 2097152 bytes. Example: for 100,000,000
			// bytes the interval is 5,000,000; for 10,000,000 bytes, 500,000 is too small, so
			// 2097152 is used. Before setTotalBytes is called, totalBytes is 0 and the interval is
			// 2097152.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled, no more PROGRESS broadcasts go out and true is returned to the
			// caller.
			if (!cancelled)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
				{
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				// Stays 0 in the broadcast until setTotalBytes has been called.
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}

}
