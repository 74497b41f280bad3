package com.meltevex.nocopyrightsounds;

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

/**
 * An {@link IntentService} subclass that downloads a file and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;
	ProgressReporter progressReporter;

	/**
	 * Results are broadcast by a local intent using {@link LocalBroadcastManager#sendBroadcast}.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Initializes local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Sets cancelled flag.
	 */
	@Override
	public void onDestroy() {
		// Flags the running download so Downloader stops at its next progress callback.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Cancels the download if extra FROM_URI is missing, or if it matches the currently running download
	 * and TIMESTAMP is not older than the current task's timestamp.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel can reach the download that onHandleIntent is
		// running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.meltevex.nocopyrightsounds.FileDownloader.action.CANCEL")) {
				final String cancelUri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
				final long cancelTimestamp = intent.getLongExtra("com.meltevex.nocopyrightsounds.extra.TIMESTAMP", 0);

				// timestamps are only compared when both are non-zero
				boolean timestampReady = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

				// a missing uri cancels any download; otherwise it must match the currently running uri and the timestamp must be ready
				boolean cancelRequested = cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampReady);
				// E.g. while a task stamped 500 runs for the same uri, a cancel stamped 400 is
				// ignored; 500, 600 or a missing stamp stops it.
				if (cancelRequested) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					// Reports the uri of the running download, not the requested one, with the
					// cancel intent's extras.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// The intent still goes to IntentService, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; here its missing TO_PATH would be reported as an error.
		if ("com.meltevex.nocopyrightsounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in fields so onStartCommand can match cancel requests against this download.
		fromUri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
		// A missing timestamp gives 0, which turns off the timestamp check for cancels.
		timestamp = intent.getLongExtra("com.meltevex.nocopyrightsounds.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.meltevex.nocopyrightsounds.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			// invalid parameters
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = startDownload(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation takes precedence even when a file was returned.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (file != null) {
			// Also sent for an existing file skipped because overwrite is false.
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	/**
	 * Do the actual downloading here.  "toPath" may be a directory or a file name.  When it is a directory, a filename
	 * is guessed.  But if "!overwrite" and the file already exists, the existing file is returned.
	 */
	private File startDownload(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);

		if (file.isDirectory()) {
			// if we're given a directory to store our file, see if we can guess a filename
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, fileName);
		}

		if (!overwrite && file.exists()) {
			// file already exists and we aren't overwriting
			return file;
		}

		final WifiManager.WifiLock wifiLock;
		final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			// acquire a full WifiLock
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it however often
				// acquire ran.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is logged and the download proceeds without the lock.
					e.printStackTrace();
				}
			}

			broadcastDownloading(fromUri, file.getAbsolutePath(), intent);

			// start the download
			progressReporter = new ProgressReporter(fromUri, new Intent(intent));
			// progressReporter is kept in a field before this call so onStartCommand and onDestroy
			// can flag it; the copied intent carries the caller's extras into progress broadcasts.
			Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressReporter);

			return file; // normal exit returns file, all other exits return null or throw an exception

		} catch (IOException e) {
			// Only IOException is reported as an error broadcast; the method then returns null.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);

		} finally {
			// release lock
			if (wifiLock != null && wifiLock.isHeld()) {
				// isHeld guards against releasing a lock whose acquire failed; this runs on every
				// exit, including exceptions.
				wifiLock.release();
			}
		}

		return null;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			// As in every broadcast here, the caller's extras are copied first so the values set
			// below override any of the same name.
			downloadingIntent.putExtras(intent.getExtras());
		}
		downloadingIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", fromUri);
		downloadingIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadingIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		Intent downloadIntent = new Intent();
		downloadIntent.setAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.DOWNLOADED");
		downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			downloadIntent.putExtras(intent.getExtras());
		}
		downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadIntent);
	}

	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			cancelledIntent.putExtras(intent);
		}
		cancelledIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			errorIntent.putExtras(intent);
		}
		errorIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Saves the progress of a download, then reports progress using local broadcasts.
	 * See {@link com.meltevex.nocopyrightsounds.Downloader.ProgressListener}.
	 */
	private final class ProgressReporter implements Downloader.ProgressListener {
		private String fromUri;
		private Intent originalIntent;
		/**
		 * Set from the main thread by onStartCommand and onDestroy, read during the download, hence volatile.
		 */
		volatile boolean cancelled;
		private long totalBytes;

		/**
		 * Stores progress of a downloading file, which is reported through a {@link LocalBroadcastManager}
		 * @param fromUri URI being downloaded
		 * @param originalIntent the intent bundle to pass through
		 */
		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * E.g. 100 MB total gives 5 MB between reports; 10 MB or an unset total of 0 gives the 2
		 * MB floor.
		 */
		@Override
		public final int getReportInterval() {
			// bytes between progress reports: 5% of the total, at least 2MB
			return Math.max((int) (totalBytes * 0.05), 2 * 1048576);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progress) {
			if (cancelled) {
				// returning true will cancel Downloader
				return true;
			}
			broadcastProgress(fromUri, progress, totalBytes, originalIntent);
			// the flag may have been set from another thread meanwhile
			return cancelled;
		}
	}

	/**
	 * Broadcast download progress
	 * @param fromUri URI of download
	 * @param progressBytes downloaded so far
	 * @param totalBytes total bytes in the download
	 * @param intent the intent bundle to pass through
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
		Intent progressIntent = new Intent();
		progressIntent.setAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.PROGRESS");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			progressIntent.putExtras(intent.getExtras());
		}
		progressIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", fromUri);
		progressIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PROGRESS_BYTES", progressBytes);
		progressIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(progressIntent);
	}
}
