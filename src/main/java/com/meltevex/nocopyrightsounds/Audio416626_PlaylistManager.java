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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand instead. The status is also written to shared preferences, so the static
 * checks below can read it without a service instance.
 */
public class Audio416626_PlaylistManager extends IntentService {

	/** Action for an intent to load a playlist */
	private static final String ACTION_LOAD   = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.action.LOAD";
	
	/** Action for an intent to expand a playlist */
	private static final String ACTION_EXPAND = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.action.EXPAND";
	
	/** Action for an intent to save a playlist */
	private static final String ACTION_SAVE   = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.action.SAVE";
	
	/** Action for an intent to cancel the task */
	private static final String ACTION_CANCEL = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.action.CANCEL";

	/** Extra for file name */
	private static final String EXTRA_FILENAME = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME";
	
	/** Extra for maximum playlist age in milliseconds */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Extra for playlist id */
	private static final String EXTRA_PLAYLIST_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra for status */
	private static final String EXTRA_STATUS = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS";
		
	/** Extra for the string array resource id of the files. */
	private static final String EXTRA_FILES_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra for the string array resource id of the titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra for the string array resource id of the descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra for the string array resource id of the track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Whether to save the playlist after expanding it
	 * @warning defaults to false */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Action for a broadcast indicating the playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED      = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Action for a broadcast indicating the playlist hasn't been loaded.
	 * Sent if it's stale, not found or couldn't be read. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Action for a broadcast indicating the playlist has been expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED    = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Action for a broadcast indicating the playlist has been saved */
	private static final String BROADCAST_PLAYLIST_SAVED       = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** There was an error in load/expand/save */
	private static final String BROADCAST_ERROR				  = "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;

	/** Status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/** Set when a cancel action arrives */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance. EXPAND and SAVE both read it as their input,
	 * and LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;

	/** Set the current playlist in this class.
	 * @param playlist
	 * @note static */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Get the current loaded/expanded playlist from this class, and return it.
	 * @return The current playlist.
	 * @note static */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Empty constructor, required for the service to be instantiated. */
	public Audio416626_PlaylistManager() {
		super("Audio416626_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// An in-progress save is left to finish when the service is destroyed. Only loading is
		// cancelled here, while the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && 
					(playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
		}
		
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread while onHandleIntent may
			// be busy with an earlier task. The intent is still passed to super, so it is queued
			// and later ignored by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				
				// Nothing shown resets this, so later LOAD and EXPAND intents handled by this
				// instance report cancellation.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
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
		
				String fileName     = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 h (86400000 ms) when the extra is absent. A value of 0 or less
				// turns the age check off.
				long   maxAgeInMs   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist = null;

				// A null or empty name fails with ERROR_LOADING without creating a loader.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeInMs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Checked after the load returns, so a cancelled load drops its result and does
				// not store it as current. AudioService may already have been told about it in
				// loadPlaylist.
				if (cancelled ||
						(playlistLoader != null && 
							playlistLoader.isCancelled()) ||
						(playlistExpander != null &&
							playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {

					if (null != playlist) {
						Intent bcIntent = new Intent();
						bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// store as current
						Audio416626_PlaylistManager.setCurrentPlaylist(playlist);

						bcIntent.putExtra(EXTRA_FILENAME, fileName);
						bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(bcIntent);
					}
				}
				else {
					// The status sent is STALE, NOT_FOUND or ERROR_LOADING.
					final Intent bcIntent = new Intent();
					
					bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

					bcIntent.putExtra(EXTRA_STATUS,   status.name());
					bcIntent.putExtra(EXTRA_FILENAME, fileName);
					
					broadcastManager.sendBroadcast(bcIntent);
				}
			}
			else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		
				Playlist playlist  = null;
				// Expansion starts from the current playlist. If none is set, it fails with no
				// file name or id.
				Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;

					// All four must be valid string-array ids. getStringArray throws
					// Resources.NotFoundException for an unknown id, such as the default 0.
					int    filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID,          0);
					int    titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID,         0);
					int    descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
					int    trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,    0);

					String fileName            = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null name still reads the flag. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else {

						String[] files			= null;
						String[] titles			= null;
						String[] descriptions	= null;
						String[] trackTypes		= null;

						Resources resources = getResources();
						if (resources != null) {

							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// another thread.
							this.playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);

							if (this.playlistExpander != null) {

								files        = resources.getStringArray(filesResId);
								titles       = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes   = resources.getStringArray(trackTypesResId);

								// copy the remaining properties of the original playlist
								this.playlistExpander.loadMode    = originalPlaylist.loadMode;
								this.playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
								this.playlistExpander.repeatMode  = originalPlaylist.repeatMode;

								playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked after expand returns, and a cancelled result is
					// never stored as current.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, not the original one.
						AudioService.onPlaylistExpanded(playlist);

						if (null != playlist) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// store as current
							Audio416626_PlaylistManager.setCurrentPlaylist(playlist);

							bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(bcIntent);
						}

						// Saving happens after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast.
						if (saveAfterExpanding) {
							// And save again
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		
				Playlist playlist = currentPlaylist;
				String fileName            = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist reports ERROR_SAVING itself when there is no current playlist or no
				// file name.
				savePlaylist(playlist, fileName);
			}
			else
			if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough.
	 * For example, with maxAgeInMs 86400000 and a file timestamp 90000000 ms old, the status is
	 * STALE and the result is null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMs) {
		Playlist thePlaylist = null;
		long checkTimestamp;

		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// age.
				checkTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageInMs = checkTimestamp - playlistLoader.timestamp;
					// A negative age means the timestamp is later than now. It counts as stale
					// unless the check is off.
					if (maxAgeInMs <= 0 || (ageInMs >= 0 && ageInMs <= maxAgeInMs)) {
						thePlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(thePlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}

	/**
	 * Every path except a successful save ends in ERROR_SAVING plus an error broadcast, including
	 * a null playlist or an empty file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
			// alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent bcIntent = new Intent();
				bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra(EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(bcIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the value once this returns. The
	 * preferences name must match the one in readStatus.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;

		SharedPreferences prefs = getSharedPreferences("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			statusValue = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}
		
	/** Check if the playlist is expanding.
	 * @param context
	 * @return True if playlist is expanding, otherwise false. */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** Check if the playlist is loading or expanding.
	 * @param context
	 * @return True if playlist is loading or expanding, otherwise false. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	/** Check if the playlist is saving or expanding.
	 * @param context
	 * @return True if playlist is saving or expanding, otherwise false. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	/** Generate an Intent for loading a playlist. */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio416626_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		
		// ALWAYS load
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/** Broadcast an error. */
	private void broadcastError(String fileName, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Callers set the status first, so this carries the reason for the error.
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			bcIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(bcIntent);
	}

	/**
	 * Matches the action and broadcast names only. The extras use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.";
	}

}
