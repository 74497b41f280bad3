/*
 * Android service that owns the current audio cache map, a record of cached items keyed by uri,
 * and runs the work around it through other services and local broadcasts. Callers reach it
 * through intents handled in onStartCommand or through the binder's public methods. It starts
 * AudioCacheSaver and AudioCacheLoader to write and read named cache files, FileDownloader to
 * fetch items, and AudioCacheUpdater to update files that are not current. Their results come back
 * as local broadcasts to the four inner receivers, which update the map, the pending set and the
 * download counter, then re-announce each outcome as an AudioCache broadcast. A static table
 * passes map objects by file name, and a foreground notification is held while any started
 * download is still counted.
 */
package com.meltevex.nocopyrightsounds;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AsyncLoader {

	/**
	 * Maps by cache file name, static so that getCacheMap can reach them without a service
	 * instance. putCacheMap creates the table lazily. The ConcurrentHashMap takes no null values,
	 * so a null map removes the entry instead.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the file that cacheMap belongs to. It is empty until changeFile runs, and while it
	 * is empty a SAVE_CACHE or LOAD_CACHE without a name is ignored. Each download is tagged with
	 * it so its result can be matched to the right map.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save in flight. startSave skips a second save of the same name, and the saver
	 * receiver acts only on results for this name. It is null until onCreate sets it to empty.
	 */
	private String savingFileName;
	/**
	 * A load to start once the current save reports, whatever its outcome. startLoad and a
	 * matching LOADED result clear it.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the load in flight, compared the same way by startLoad and the loader receiver.
	 */
	private String loadingFileName;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of started downloads still holding the foreground notification. startDownload
	 * increments it, and every result handler decrements it and clamps it at zero. Reaching zero
	 * saves pending changes and leaves the foreground state.
	 */
	private int activeDownloads;
	private AsyncLoader.Listener callback;
	/**
	 * Uris whose download has started but not yet reported an end. It is set back to null whenever
	 * it empties, and isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Time of the last SAVED result. Together with lastChangeTime it decides hasUnsavedChanges.
	 */
	private long lastSavedTime;
	/**
	 * Stamped on every map status change and after each applied load.
	 */
	private long lastChangeTime;
	/**
	 * Set in onCreate. Every broadcast in and out goes through it, so the events stay inside the
	 * app process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is attached to
	 * each map that becomes current.
	 */
	private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
		@Override
		public void onDeleteResult(String key, String filePath, boolean success) {
			if (success) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * A map exists from construction, so calls made before onCreate still find one. onCreate
	 * replaces it only if it is null or EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From Android O a notification needs a channel, and NOTIFICATION_CHANNEL_ID is the one
		// the download builder posts to. The channel has low importance, is hidden on the lock
		// screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel notificationChannel = new NotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// With this listener set, every status change marks the map as changed and is
		// re-broadcast.
		cacheMap.statusListener = statusListener;

		// Each receiver is registered once per service instance. onDestroy unregisters it and
		// nulls the field.
		if (downloaderReceiver == null) {

			// Download lifecycle events sent by FileDownloader.
			intentFilter = new IntentFilter("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			intentFilter = new IntentFilter("com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Reset so that no save counts as in flight.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			intentFilter = new IntentFilter("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			// Results of AudioCacheUpdater, which updates downloads for files that were not
			// current.
			IntentFilter updaterFilter = new IntentFilter("com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder holding this service, so clients call its public
		// methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM take no action beyond having the service started.
		String action = intent.getAction();
		if (action.equals("com.meltevex.nocopyrightsounds.AudioCache.action.START")) {

		} else if (action.equals("com.meltevex.nocopyrightsounds.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to the current file. If both are empty,
			// startSave ignores the request.
			String saveFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
			if (saveFile == null || saveFile.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					saveFile = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, the save runs only if a change is newer than the last
			// SAVED result.
			if (intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.ONLY_IF_CHANGED", false)) {
				if (hasUnsavedChanges()) {
					saveFile(saveFile);
				}
			} else {
				saveFile(saveFile);
			}
		} else if (action.equals("com.meltevex.nocopyrightsounds.AudioCache.action.LOAD_CACHE")) {
			String loadFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
			if (loadFile == null || loadFile.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					loadFile = currentFileName;
				}
			}
			startLoad(loadFile);
		} else if (action.equals("com.meltevex.nocopyrightsounds.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD")) {
			// The extras are passed straight to startDownload. A missing uri makes it return
			// false, and nothing is started.
			String downloadUri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT");

			startDownload(downloadUri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.meltevex.nocopyrightsounds.AudioCache.action.DELETE")) {
			String deleteUri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
			deleteFromCache(deleteUri);
		}
		return START_NOT_STICKY; // Prevent service from requesting to be restarted
	}

	/**
	 * Used when the last download ends and in onDestroy.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSave(currentFileName, cacheMap);
		}
	}

	private void saveFile(String fromFile) {
		startSave(fromFile, cacheMap);
	}

	/**
	 * The saver gets only the file name, so the map is first registered under that name in the
	 * static table. A save of the name already in flight is skipped. A different name replaces
	 * savingFileName, after which results for the earlier name are ignored by the saver receiver.
	 * The saver is started as a foreground service.
	 */
	private void startSave(String toFile, AudioCacheMap cacheMap) {
		if (toFile != null && toFile.length() > 0 && cacheMap != null) {
			if (!toFile.equals(savingFileName)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(toFile, cacheMap);
				saveIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILENAME", toFile);
				savingFileName = toFile;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	/**
	 * A load of the name already in flight is skipped. Starting a load of the queued name also
	 * clears the queue.
	 */
	final void startLoad(String fromFile) {
		if (fromFile != null && fromFile.length() > 0) {
			if (!fromFile.equals(loadingFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILENAME", fromFile);
				loadingFileName = fromFile;
				startService(loadIntent);
				if (fromFile.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * A null or empty name is ignored. A null map removes the name's entry.
	 */
	public static void putCacheMap(String toFile, AudioCacheMap cacheMap) {
		if (toFile != null && toFile.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(toFile, cacheMap);
				} else {
					cacheMaps.remove(toFile);
				}
			}
		}
	}

	/**
	 * Returns null if the name is empty, if the table has not been created yet, or if no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String fromFile) {
		AudioCacheMap cacheMap = null;
		if (fromFile != null && fromFile.length() > 0) {
			if (cacheMaps != null) {
				cacheMap = cacheMaps.get(fromFile);
			}
		}
		return cacheMap;
	}

	/**
	 * SharedPreferences file that holds the notfound_ flags.
	 */
	private static final String SERVICE_PREFS_NAME = "AudioCacheService";
	/**
	 * Shared by the channel created in onCreate and the download notification builder.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Starts a merge-and-delete load of another cache file, unless it is the current file or its
	 * notfound_ flag is set. The flag is set once such a merge succeeds or the file is reported
	 * missing, so later calls skip the file. The filename must not be null.
	 */
	public final void loadIfNotFound(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences loadPrefs = getSharedPreferences(SERVICE_PREFS_NAME, MODE_PRIVATE);
				if (loadPrefs != null) {
					notFound = loadPrefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (notFound == false && !filename.equals(currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILENAME", filename);
				loadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * With no map registered under the name, a placeholder becomes current at once and a load
	 * starts: an empty map, or with merge set the current one. The later LOADED broadcast calls
	 * back here with merge set, so entries added meanwhile are merged into the loaded map.
	 */
	private void switchCurrent(String newFileName, boolean mergeExisting) {
		AudioCacheMap newMap = getCacheMap(newFileName);
		if (newMap == null) {
			if (!mergeExisting) cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			putCacheMap(newFileName, cacheMap);
			startLoad(newFileName);
		} else {
			// A registered map may have had its listeners cleared by onDestroy, so they are
			// attached again.
			newMap.listener = mapListener;
			newMap.statusListener = statusListener;
			if (mergeExisting && cacheMap != null && newMap != cacheMap) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFileName = newFileName;
	}

	/**
	 * Returns early for the current name. When leaving a named file, its map is registered and
	 * saved under the old name first. When no file was set, merge is true, so entries gathered
	 * without a name carry into the new file. If cacheMap is null, nothing is saved and
	 * switchCurrent starts from an empty map.
	 */
	public final void changeFile(String filename) {
		if (filename.length() > 0) {
			boolean merge = false;
			if (cacheMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					merge = true;
				} else {
					putCacheMap(currentFileName, cacheMap);
					saveFile(currentFileName);
				}
			}
			switchCurrent(filename, merge);
		}
	}

	/**
	 * Both times start at zero, so this is false until some status change happens.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSavedTime);
	}

	/**
	 * The set is created lazily. The receivers drop it back to null when they empty it.
	 */
	private void addPending(String uri) {
		if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri) {
		boolean ret = false;
		if (pendingDownloads != null && uri != null) {
			ret = pendingDownloads.contains(uri);
		}
		return ret;
	}

	public final boolean downloadFile(String uri) {
		return startDownload(uri, false, false, null);
	}

	/**
	 * Built once and reused. Callers set content text and progress on the same builder, so a
	 * setting not overwritten carries over into later notifications.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true if the uri is already pending, if its cached file still exists, or if a
	 * download was started. Returns false if there is no map, the uri is empty, or CachePrefs
	 * reports caching disabled. A cached entry whose file is gone falls through to a new download.
	 * An existing file is marked READY, announced with ALREADY_IN_CACHE, and triggers autoplay
	 * right away.
	 */
	public final boolean startDownload(String downloadUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPending(downloadUri)) {
			return true;
		}
		if (cacheMap != null && downloadUri != null && downloadUri.length() > 0) {
			if (!overwrite && cacheMap.isCached(downloadUri)) {
				String cachePath = cacheMap.getPath(downloadUri);
				File cacheFile = new File(cachePath);
				if (cacheFile.exists()) {
					cacheMap.setStatus(downloadUri, CacheItem.CacheState.READY);
					Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyInCacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", downloadUri);
					alreadyInCacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH", cachePath);
					localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
					if (autoPlay && autoPlayIntent != null) {
						try {
							autoPlayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// if the sender is already canceled
						}
					}
					return true;
				}
			}
			if (CachePrefs.isEnabled()) {
				Notification downloadNotification = getNotificationBuilder()
						.setContentText("")
						.build();
				// All downloads share one notification id, so startForeground only updates the one
				// notification, while the counter records each start.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, downloadNotification);
				// With the QUEUED status, cancelDownload can act before the downloader reports
				// DOWNLOADING.
				cacheMap.setStatus(downloadUri, CacheItem.CacheState.QUEUED);
				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();
				// The target path is created and stored in the map before the download starts, so
				// the downloader writes to the path the map records.
				String newPath = cacheMap.createPath(downloadUri);
				cacheMap.setPath(downloadUri, newPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", downloadUri);
				downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH", cacheMap.getPath(downloadUri));
				downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", autoPlay);
				// Tags the download with the current file. The receivers compare this tag to
				// decide whether the result updates the current map or goes to AudioCacheUpdater.
				downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT", autoPlayIntent);
				downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.OVERWRITE", false);
				// Asks the downloader to refuse responses of type text/html.
				ArrayList<String> blockTypes = new ArrayList<String>();
				blockTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.meltevex.nocopyrightsounds.extra.UNACCEPTABLE_MIME_TYPES", blockTypes);
				startService(downloadIntent);
				// Added after the downloader is started. The DOWNLOADING handler adds the uri
				// again, which does nothing for a uri already in the set.
				addPending(downloadUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled, through the downloader's CANCEL action. The
	 * outcome arrives later as a CANCELLED broadcast.
	 */
	public final void cancelDownload(String downloadUri) {
		if (cacheMap != null && downloadUri != null && downloadUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(downloadUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.meltevex.nocopyrightsounds.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", downloadUri);
				cancelIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the map has the uri cached and caching is enabled, before the
	 * asynchronous delete has finished. Success or failure arrives later as DELETED or ERROR. If
	 * the file is already gone, the entry is cleared and marked READY without any broadcast. An
	 * empty path still returns true and changes nothing.
	 */
	public final boolean deleteFromCache(String uri) {
		boolean ret = false;
		if (cacheMap != null && uri != null && uri.length() > 0 && CachePrefs.isEnabled() && cacheMap.isCached(uri)) {
			final String path = cacheMap.getPath(uri);
			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {
					// Kept, as onDestroy may clear the field before the task reports.
					final AudioCacheMap map = cacheMap;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								map.setFlag(uri, false);
								map.setStatus(uri, CacheItem.CacheState.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					cacheMap.setFlag(uri, false);
					cacheMap.setStatus(uri, CacheItem.CacheState.READY);
				}
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * These accessors forward to the current map. After onDestroy clears it they return an empty
	 * item, false or an empty string, and the setters do nothing.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) return cacheMap.getItem(key);
		return CacheItem.empty();
	}

	public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(key);
		}
		return false;
	}

	public final boolean containsItem(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final void setItemFlag(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, value);
		}
	}

	public final void setItemLength(String key, int len) {
		if (cacheMap != null) {
			cacheMap.setLength(key, len);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	/**
	 * Receivers are unregistered first, so results arriving later are not handled. saveIfChanged
	 * must run before cacheMap is nulled, because startSave registers that map in the static table
	 * for the saver. The map is kept in the static table, so its listeners are cleared to stop it
	 * calling into this destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.listener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Acts only on results for savingFileName, so results of a superseded save are ignored. Every
	 * outcome clears the in-flight name and starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		// EXTRA_FILENAME extra string
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saveFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
				if (saveFile != null && saveFile.equals(savingFileName)) {
					// Taking this time makes hasUnsavedChanges false until the next status change.
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILENAME", saveFile);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String saveFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
				if (saveFile != null && saveFile.equals(savingFileName)) {
					broadcastCancelled(saveFile);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String saveFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
				if (saveFile != null && saveFile.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load: a plain load of the current file from startLoad, and a
	 * merge-and-delete load of another file from loadIfNotFound, marked by the MERGE_AND_DELETE
	 * extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		// EXTRA_FILENAME extra string
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
				if (loadedFile != null && loadedFile.length() > 0) {
					// The map registered under the merged file takes in the current map's entries
					// and becomes current under currentFileName. The merged file is then removed
					// from disk and from the table and flagged as not found, so its entries remain
					// only in the current file. If no map is registered under that name, nothing
					// changes and no LOADED is sent.
					if (intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.MERGE_AND_DELETE", false)) {
						boolean deleted = false;
						if (loadedFile.length() > 0 && !loadedFile.equals(currentFileName)) {
							AudioCacheMap loadedMap = getCacheMap(loadedFile);
							if (loadedMap != null) {
								if (loadedMap != null) {
									loadedMap.listener = mapListener;
									loadedMap.statusListener = statusListener;
									if (loadedMap != cacheMap && cacheMap != null) {
										loadedMap.merge(cacheMap);
									}
									cacheMap = loadedMap;
									putCacheMap(currentFileName, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final File cacheFile = getFileStreamPath(loadedFile);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onResult(boolean success) {
											// The merged file is only removed; the result is not used
										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, loadedFile);
								if (loadedFile != null && loadedFile.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(loadedFile);
									}
								}
								deleted = true;
							}
						}
						if (deleted) {
							// Marks the merged map as changed, so the next saveIfChanged writes it
							// out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFile);
						}
					} else if (loadedFile.equals(currentFileName)) {
						// A plain load is applied only if its file is still current. A result for
						// a file switched away from is dropped, but ends its load all the same.
						switchCurrent(loadedFile, true);
						if (loadedFile.equals(queuedFileName)) {
							queuedFileName = "";
						}
						// Stamped so the merged result of the load counts as unsaved.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loadedFile);
						// Cleared so the same file can be loaded again later.
						loadingFileName = "";
					} else if (loadedFile.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loadedFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
				if (loadedFile != null && loadedFile.equals(loadingFileName)) {
					broadcastCancelled(loadedFile);
					loadingFileName = "";
				}
			} else if ("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String loadedFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
				if (intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, loadedFile);
				} else {
					if (loadedFile != null && loadedFile.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loadedFile = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
				if (!intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.MERGE_AND_DELETE", false)) {
					if (loadedFile != null && loadedFile.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}

	}

	/**
	 * Receives replies for downloads handed to AudioCacheUpdater because their file was not
	 * current. Each SAVED reply fires any autoplay and re-broadcasts DOWNLOADED. If the uri is
	 * still pending, its reply also releases the uri's place in activeDownloads. CANCELLED and
	 * ERROR replies only do that release.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.PATH");
					if (intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false)) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// if the sender is already canceled
							}
						}
					}
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						activeDownloads--;
						// Clamped so extra results cannot drive the count below zero.
						// stopForeground(true) also removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * fileMatch is true when a result is tagged with the current file. Otherwise the current map
	 * still handles the uri if it already has an entry for it. Results with an empty uri are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		// EXTRA_FROM_URI extra string
		// EXTRA_PROGRESS_BYTES extra long
		// EXTRA_TOTAL_BYTES extra long
		// EXTRA_ERROR_MESSAGE extra string
		// EXTRA_AUTOPLAY extra boolean
		// EXTRA_AUTOPLAY_INTENT extra parcelable
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String downloadFileName = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.AUDIO_CACHE_FILENAME");
			boolean fileMatch = (downloadFileName != null && downloadFileName.equals(currentFileName));
			// Records the uri as pending here too, so a result for a download this instance did
			// not start still releases the counter.
			if ("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {

				} else if (fileMatch || cacheMap.hasEntry(uri)) {
					final String toPath = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH");
					cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
					addPending(uri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {

				} else if (fileMatch || cacheMap.hasEntry(uri)) {
					final String toPath = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH");
					// Setting the flag marks the item cached. With the path stored by
					// startDownload, this lets a later startDownload find the item in the cache.
					cacheMap.setFlag(uri, true);
					cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false)) {

							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// if the sender is already canceled
								}
							}
					}
					// Only results for the current file or a pending uri count against
					// activeDownloads. The uri is removed from the pending set in every case.
					boolean affectsNotification = false;
					if (fileMatch || isPending(uri)) {
						affectsNotification = true;
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(uri, toPath);
					if (affectsNotification) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download tagged with another file is passed to AudioCacheUpdater with all its
				// original extras plus KEY and PATH. This also happens when the current map
				// already took the result through hasEntry. For example, a download started under
				// "a" that ends after changeFile("b") updates "b" only if "b" has the uri, and is
				// always sent on for "a".
				if (!fileMatch) {
					String to_path = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH");
					if (downloadFileName != null && !downloadFileName.isEmpty()) {
						if (uri != null && !uri.isEmpty()) {
							if (to_path != null && !to_path.isEmpty()) {
								Intent updateIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								if (intent != null) {
									updateIntent.putExtras(intent.getExtras());
								}
								updateIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUDIO_CACHE_FILENAME", downloadFileName);
								updateIntent.putExtra("com.meltevex.nocopyrightsounds.extra.KEY", uri);
								updateIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PATH", to_path);
								ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
							}
						}
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {

				} else if (fileMatch || cacheMap.hasEntry(uri)) {
					long progressBytes = intent.getLongExtra("com.meltevex.nocopyrightsounds.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.meltevex.nocopyrightsounds.extra.TOTAL_BYTES", 0);
					String filename = "";
					String to_path = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH");
					if (to_path != null) {
						// The notification shows the last path segment, split on '/' or else '\'.
						// For example "/cache/x.mp3" gives "x.mp3", and a path without separators
						// is shown whole.
						int i = to_path.lastIndexOf('/');
						if (i < 0) {
							i = to_path.lastIndexOf('\\');
						}
						if (i >= 0) {
							filename = to_path.substring(i + 1);
						} else {
							filename = to_path;
						}
					}
					// Posting with the id used by startForeground replaces the foreground
					// notification in place.
					Notification downloadingNotification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
				}
			} else if ("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {

				} else if (fileMatch || cacheMap.hasEntry(uri)) {
					// The CANCELLED status is set on both reports, but only the counted one
					// changes the counter.
					cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
					boolean affectsNotification = false;
					// The downloader reports a cancel when asked and again when its download
					// stops, so only the report that finds the download pending counts.
					if (isPending(uri)) {
						affectsNotification = true;
					}
					if (affectsNotification) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI");
				if (uri == null || uri.length() == 0) {

				} else if (fileMatch || cacheMap.hasEntry(uri)) {
					cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
					boolean affectsNotification = false;
					if (fileMatch || isPending(uri)) {
						affectsNotification = true;
					}
					// A non-empty ERROR_MESSAGE is sent with the uri. Otherwise the generic error,
					// which has no message, is sent.
					String message = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						broadcastErrorMessage(uri, message);
					} else {
						broadcastError();
					}
					if (affectsNotification) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each helper sends one AudioCache broadcast with CATEGORY_DEFAULT through the local manager,
	 * where the app's UI-side receivers can listen.
	 */
	final void broadcastDownloaded(String uri, String path) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.DOWNLOADED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", uri);
		doneIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(doneIntent);
	}

	final void broadcastLoaded(String filename) {
		Intent doneIntent = new Intent();
		doneIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.LOADED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(doneIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", uri);
		deletedIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(deletedIntent);
	}

	/**
	 * The generic error carries an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The first argument goes into FILE. Callers pass a uri here as well as file names.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Every status change in the current map stamps lastChangeTime, broadcasts STATUS_CHANGE with
	 * the state's enum name, and is passed on to callback if one is set.
	 */
	private AsyncLoader.Listener statusListener = new AsyncLoader.Listener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.meltevex.nocopyrightsounds.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.meltevex.nocopyrightsounds.extra.STATUS", state.name());
			statusIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (callback != null) {
				callback.onStatusChanged(uri, state);
			}
		}
	};

	/**
	 * Sets notfound_ plus the name to true in the service's preferences, which loadIfNotFound
	 * reads. apply writes it to disk asynchronously. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences loadPrefs = context.getSharedPreferences(SERVICE_PREFS_NAME, MODE_PRIVATE);
			if (loadPrefs != null) {
				SharedPreferences.Editor editor = loadPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
}
