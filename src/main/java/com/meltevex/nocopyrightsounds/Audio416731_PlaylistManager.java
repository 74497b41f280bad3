/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome to listeners through local broadcasts. The playlist being worked on
 * lives in a static field, so it survives service restarts and is shared with package callers
 * through the static accessors. Expanding and saving both act on that field, so a load (or
 * setCurrentPlaylist) must come first. Each step's status is also written to shared preferences,
 * so other components can query progress without binding. A cancel request is caught on the main
 * thread in onStartCommand and sets flags that the worker checks after each long step.
 */
package com.meltevex.nocopyrightsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio416731_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager.";
	private static final String ACTION_UPDATE_BROADCAST = ACTION_PREFIX + "broadcast.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must read them
	 * through these constants rather than building the keys.
	 */
	private static final String EXTRA_PREFIX = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.";
	
	private static final String UPDATE_ERROR = ACTION_UPDATE_BROADCAST + "ERROR";
	private static final String UPDATE_PLAYLIST_LOADED = ACTION_UPDATE_BROADCAST + "PLAYLIST_LOADED";
	private static final String UPDATE_PLAYLIST_EXPANDED = ACTION_UPDATE_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String UPDATE_PLAYLIST_NOT_LOADED = ACTION_UPDATE_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String UPDATE_PLAYLIST_SAVED = ACTION_UPDATE_BROADCAST + "PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.meltevex.nocopyrightsounds.Audio416731.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * Only ever set to true, so once a cancel arrives, any load or expand this instance handles
	 * afterwards reports cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static so it outlives the service instance, which an IntentService stops as soon as its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio416731_PlaylistManager() {
		super("Audio416731_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for writing, so a loader is not cancelled while
		// saving.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent because intents there run one
			// after another, so a cancel queued behind a long load would only be seen after the
			// load finished. The intent is still passed to super, where onHandleIntent treats it
			// as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty file name fails at once, and the error broadcast then carries
				// the ERROR_LOADING status.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded fully
					// is still discarded if a cancel arrived during the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction(UPDATE_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, fileName);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// tell listeners that no playlist could be loaded
						final Intent resultIntent = new Intent();
						resultIntent.setAction(UPDATE_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each id defaults to 0, and Resources.getStringArray throws for an id it cannot
				// find, so callers must supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty name turns saving off. A null name with the flag set still yields
				// true, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source playlist's modes.
							expander.loadMode = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							// addTracks receives four parallel arrays, each read from its own
							// resource, and build produces a new playlist with the source
							// playlist's id and folder.
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during building wins over a built playlist, just as it does for
				// loading.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and before listeners
					// get the expanded broadcast.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(UPDATE_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					// Saving runs in the same worker call, so listeners see PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled and is fresh; otherwise it
	 * returns null and leaves the reason in status. The clock is read before loading, so time
	 * spent loading is not counted. For example, with maxAge 86,400,000 and a timestamp 90,000,000
	 * ms before now, age exceeds maxAge and the status becomes STALE. A timestamp later than now
	 * gives a negative age, which is also STALE. On cancellation the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured against loader.timestamp, which load has just filled in from
					// the file.
					long age = now - loader.timestamp;
					// a max age of zero or less means the file never goes stale
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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
	 * Sends either PLAYLIST_SAVED or an error broadcast, never both. The saved flag catches every
	 * path that skips the success block. The loader field is replaced with one that wraps the
	 * playlist, which is the case onDestroy checks for by looking at SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			boolean saved = false;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent resultIntent = new Intent();
				resultIntent.setAction(UPDATE_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(resultIntent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}		
	}
	
	/**
	 * The field is updated first so that broadcastError, which reads it, sends the new status.
	 * commit writes synchronously, so a readStatus call from another component sees the change
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Takes a ContextWrapper so an Activity or Service can call it without a running manager
	 * instance. It reads the same preferences file that setStatus writes.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				// The contains check means the default passed to getString is never used here; an
				// absent key leaves UNKNOWN.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers hold off a new request while the worker is busy reading a file or building a
	 * playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a load started this way never
	 * reports STALE.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio416731_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The status extra comes from the field, so callers set the status first. The file name and id
	 * are added only when they are not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// tell listeners that something went wrong
		final Intent errorIntent = new Intent();
		errorIntent.setAction(UPDATE_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}	
}
