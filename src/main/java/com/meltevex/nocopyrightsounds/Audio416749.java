/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and offers per-track
 * actions: setting a track as ringtone, notification or alarm sound, sharing it, showing its info,
 * and managing its cached copy. The playlist is either built directly from resource arrays or
 * loaded and expanded by Audio416749_PlaylistManager, which returns its result through a shared
 * static playlist slot and local broadcasts. onStart binds the playback and cache services and
 * registers three receivers, and onStop saves the playlist and undoes all of that, so code that
 * uses the services must allow them to be absent. The player controls are refreshed from service
 * state when the service connects and when state broadcasts arrive. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the local and the service playlists.
 */
package com.meltevex.nocopyrightsounds;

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
 * Serves as its own click listener for the player buttons and as both the row-click and row-menu
 * listener of PlaylistAdapter, which is why updatePlaylistAdapter passes this three times.
 */
public class Audio416749 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * This helper class contains logic to figure out if the parent activity is reachable.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * @return true if the parent activity can be reached from this activity
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	private static boolean defaultEnabled = true;

	/**
	 * @return an array of strings containing the class names of the parent activities
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @return the title that is used for the Analytics events of this activity
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio416749_activity_title);
	}

	/**
	 * @return a String containing the activity type used for Analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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

	/**
	 * @return true if the activity enables a toolbar
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//	region onCreate

	int themeColor = -1;

	/**
	 * Applies the toolbar colours to the player controls.
	 **/
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent)
	{
		// A primary colour of -1 means no swatch colour was supplied, so the control bar keeps its
		// layout background and toolbarColor keeps its earlier value.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(colorPrimary);
			}
		}

		// applyColors runs even when no accent is given; passing -1 makes it take the control
		// colour from the toolbar theme instead.
		applyColors(colorAccent);
	}

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private Playlist playlist;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; onCreate clears
	 * it, and onServiceConnected or updatePlaylistAdapter consumes it, whichever first has both.
	 */
	private boolean autoPlayPending;

	/**
	 * Holds the last text given to setTrackTitle and is saved with the instance state, so a
	 * recreated screen shows its title before the service reconnects; compared with the no_track
	 * string to decide whether the title may be replaced.
	 */
	private String statusText;

	/**
	 * A new task is created on every cache-service connection; onStop cancels it and drops the
	 * reference.
	 */
	private Audio416749.CacheSyncTask cacheSyncTask;

	/**
	 * Colour of play, pause, prev, next, the title and the time labels, and of the shuffle and
	 * repeat indicators when they are on; applyColors replaces it.
	 */
	private int controlColor = -536870913;

	/**
	 * Colour of the shuffle and repeat indicators in their off state; applyColors sets it after
	 * controlColor and falls back to that value.
	 */
	private int tintColor = -536870913;

	private int toolbarColor;

	/**
	 * @param colorAccent the colour for the player controls, or -1 to take it from the toolbar theme
	 */
	private void applyColors(int colorAccent)
	{
		// -1 is the value onCreate passes. If the toolbar theme attribute resolves to 0 there is
		// no theme, and controlColor keeps whatever value it already had.
		if (colorAccent == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			controlColor = colorAccent;
		}

		// The shuffle and repeat indicators use tintColor. It comes from the toolbar theme's
		// secondary text colour when there is one and otherwise equals controlColor.
		tintColor = controlColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), controlColor);
		}

		// Every view is looked up and null-checked because the controls come from a ViewStub and
		// may not exist in the layout.
		ImageView iv = findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}

		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}

		iv = findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(controlColor);
		}
	}

	/**
	 * The same file name goes with the LOAD, EXPAND and SAVE requests, so the playlist manager
	 * reads and writes a single file for this screen.
	 */
	private static final String FILENAME = "Audio416749_playlist.json";
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Assigned in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
	 * still hold the earlier service; serviceBound is the flag that tracks the binding itself.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * serviceBinding marks a bind request already sent, so onStart does not bind a second time;
	 * onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView titleView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags decide which row-menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it; showRefreshItem falls back to refreshPending while this is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the spinner was asked for before the menu existed; onCreateOptionsMenu shows it
	 * then. It is saved across recreation.
	 */
	private boolean refreshPending;

	/**
	 * Decides whether the options menu keeps its refresh item; it is set only when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * True when the playlist is loaded and expanded by the playlist manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * Ticks the blink runnable built in the constructor; it is started while this list is paused
	 * and stopped by resetBlink and onDestroy.
	 */
	private BlinkTimer blinkTimer;

	/**
	 * The visibility the next blink tick applies; each tick flips it.
	 */
	private boolean blinkVisible = false;

	private final Handler handler;

	/**
	 * Display rotation read in onCreate; it stays -1 when no default display is returned.
	 */
	private int rotation = -1;

	/**
	 * Row index from the AutoPlayTrack extra, or -1 for none. It is used once, by
	 * onServiceConnected or updatePlaylistAdapter, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Both service connections and the handler are built here, so they exist before onStart binds.
	 */
	public Audio416749()
	{
		super();

		playbackConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder iBinder)
			{
				// The binder exposes the service through binder.service; the result is
				// null-checked below before any call is made on it.
				ServiceBinder binder = (ServiceBinder) iBinder;
				audioService = (AudioService) binder.service.get();
				serviceBound = true;
				// The player UI is refreshed before the playlist hand-off below, so it first
				// reflects whatever list the service already holds.
				updatePlayerUi();
				if (audioService != null) {
					// Receivers are unregistered while the screen is stopped, so a Paused
					// broadcast may have been missed; reconnecting to a paused service that holds
					// this list restarts the blink here.
					if (isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

				/*
				 * Hand our playlist to the service if it has none, or adopt the service's playlist
				 * when it is the same one.
				 */
				if (playlist != null) {
					// An empty service receives our list with start index 0 and autostart off. A
					// service holding the same list is adopted instead, so later index and mode
					// changes on playlist reach the list the service plays. A service holding a
					// different non-empty list is left alone.
					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
						} else {
							if (playlist.matches(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}
						// An explicit track request takes precedence over the generic autoplay;
						// both flags are cleared so updatePlaylistAdapter does not act on them
						// again.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}

				// The indicators show the modes stored in preferences, not the modes of the
				// service's list.
				updateShuffleButton(getShuffleMode());
				updateRepeatButton(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder) service;
				// The cache file calls run before the sync task is started, so the task reads
				// entries from the file selected here.
				audioCacheService = (AudioCacheService) binder.service.get();
				cacheBound = true;
				audioCacheService.changeFile("audio_cache.dat");
				audioCacheService.loadIfNotFound("Audio416749_cache.dat");
				// Each connection gets a new task. Its activity field must be set before execute,
				// because doInBackground reads the activity's fields right away.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio416749.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Only the flag and the loader are dropped; audioCacheService keeps its reference.
				cacheBound = false;
				// The cache loader is dropped when the cache service goes.
				cacheLoader = null;
			}
		};

		// Created while the activity is constructed on the main thread, so runnables posted to it
		// run on the UI thread and may touch views.
		handler = new Handler();
		// Each tick shows the time label when blinkVisible is true and hides it otherwise, then
		// flips the flag, so the label blinks at the timer's pace while it is running.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run()
			{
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
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio416749_activity_title);

		// The control layout is inflated into the stub. With NO_ID as the inflated id, the
		// inflated root keeps the ids from its own layout, so later lookups of play, pause and the
		// other controls find them.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached here; setPlayButtonsVisible looks them up again if
		// they are still null.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler must exist in audio_main, because it is used without a null check here and
		// later in playTrack, updatePlayerUi and the receivers.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// themeColor starts at -1, so the accent colour is read once per instance; it is used for
		// the app name in fallback share text.
		if (themeColor == -1) {
			themeColor = AppHelper.getAccentColor(this);
		}

		boolean panelAlreadyVisible = false;

		// State is restored before the playlist logic below, because trackInfoShowing and
		// playlistExpandable feed into the load decision.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The panel counts as visible if the info dialog was open or an info request was still
			// pending; either case makes the LOAD request below use a maximum age of 0.
			panelAlreadyVisible = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				panelAlreadyVisible = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title here shows the last status before the service reconnects and
			// calls updatePlayerUi.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not play the requested track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// There are three paths. If the manager is idle and the list is expandable, it is loaded
		// through the manager. If the list is not expandable, it is built straight from resources.
		// If the manager is busy, no second request is started; the list it holds is shown, and the
		// spinner while it expands.
		boolean isLoadingOrExpanding = Audio416749_PlaylistManager.isLoadingOrExpanding(this);
		// A manager that is not busy gets a LOAD request for expandable lists; in the other branch
		// the list it already holds is shown, and no second request is sent.
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio416749_track_types, R.array.Audio416749_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day, unless the track info is being shown
				long maxAge = !trackInfoShowing && !panelAlreadyVisible ? 86400000L : 0L;
				// The LOAD request carries FILENAME and the maximum age. The reply arrives as
				// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
				// Example: a first open without the info panel sends 86400000 ms, while a
				// recreation with the panel showing sends 0.
				intent = new Intent("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.action.LOAD", null, this, Audio416749_PlaylistManager.class);
				intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", FILENAME);
				intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// A list that is not expandable is built at once from the four resource arrays.
				// Its modes are taken from preferences and its id is the class name, and it goes
				// straight to the adapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio416749/playlist_837004_750743_416749";
				builder = builder.addTracks(this, R.array.Audio416749_track_files, R.array.Audio416749_track_titles,
						R.array.Audio416749_track_descriptions, R.array.Audio416749_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				updatePlaylistAdapter();
			}
		} else {
			// Only a fresh creation recomputes expandability; a recreated screen keeps the flags
			// it restored.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio416749_track_types, R.array.Audio416749_track_files);
			}
			// The list the manager already holds is shown until its result arrives.
			playlist = Audio416749_PlaylistManager.getSharedPlaylist();
			// The shared list can still be null while the manager is loading; the adapter is then
			// set when the manager's broadcast arrives.
			if (playlist != null) {
				updatePlaylistAdapter();
			}
			// An expansion already under way shows the spinner; if the menu does not exist yet,
			// showRefreshItem records refreshPending instead.
			boolean isExpanding = Audio416749_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adArea = findViewById(R.id.contentAdLayout);

		AdHelper.load(this, adArea);

		// The display rotation is stored in rotation; the display may be null, in which case it
		// stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 makes applyColors take the control colour from the toolbar theme;
		// onToolbarSwatchReady may repaint the controls later with the swatch accent.
		applyColors(-1);
	}

	//	endregion
	//	region Analytics
	private String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	//	endregion
	//	region Lifecycle
	private Toast toast = null;
	private StreamType playerType = StreamType.STREAM;
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked, so a bind already sent from playTrack is not repeated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.meltevex.nocopyrightsounds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a flag; onStop unbinds it
		// unconditionally, so the two calls pair up.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created only when null, and onStop unregisters and nulls them, so each
		// start and stop pair registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED");
			filter.addAction("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.meltevex.nocopyrightsounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// The playlist receiver handles load, expand, save and error results from the manager for
		// this screen's actions.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If audioService is null this shows the no-track state; onServiceConnected calls it again
		// once the service is bound.
		updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are saved on every pause, so updatePlaylistAdapter
		// can scroll back on the next build.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adArea = findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adArea);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// so no second save is queued while one is running.
		if (playlistExpandable) {
			if (!Audio416749_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// cancel(true) marks the task cancelled; its loops and onPostExecute check isCancelled and
		// stop touching the activity.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again; audioService itself is
		// kept.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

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

		// The cached title view and seek bar are dropped so updatePlayerUi and setTrackTitle look
		// them up again after restart; nulling seekBar also ends the progressUpdater loop.
		titleView = null;
		seekBar = null;
		// hideRefreshItem also clears refreshPending, so the spinner does not come back when the
		// menu is next built.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the info task keeps it from delivering results to the destroyed screen.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		// A blink left running would keep ticking and hold the destroyed activity.
		blinkTimer.stop();
		// The service reference is dropped here, not in onStop, so the playlist hand-off code can
		// still see the last service between stop and destroy.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending info item is saved only while a request is outstanding; onCreate reads it
		// back and treats its presence as an open info panel.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read only while the info dialog is showing; otherwise no offset is
		// saved, and onCreate falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	//	endregion
	//	region Playlist
	private void expandPlaylist()
	{
		// The list built here gets folder, modes and id but no tracks, and it is placed in the
		// manager's shared slot before the EXPAND request starts. The extras pass the same four
		// resource arrays that onCreate uses for a direct build, and ask for a save to FILENAME
		// afterwards. The result arrives as PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio416749_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio416749/playlist_837004_750743_416749";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio416749_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio416749_track_files);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio416749_track_titles);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio416749_track_descriptions);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio416749_track_types);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshItem();
	}

	/**
	 * The running track-info loader. It is cancelled by the progress dialog's cancel and by
	 * onDestroy, and cleared by showTrackInfo and clearTrackInfo.
	 */
	AsyncTask<?, ?, ?> metadataTask;

	/**
	 * The row whose info was requested. It must be set before showDialog(3), because the dialog's
	 * prepare step reads it to choose a loader.
	 */
	AudioItem pendingItem;

	private void updatePlaylistAdapter()
	{
		// Nothing can be shown before onCreate has found the recycler.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as context and as both listeners; later
		// calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio416749));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the first fully visible row that saveListPosition stored, or to 0. Example:
		// if row 7 was the first fully visible row at the last pause, the list opens at row 7.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		/*
		  Handles a pending autoplay request once both the playlist and the AudioService are available.
  		 */
		if (playlist != null) {
			// Autoplay needs both the playlist and the service; if the service is not bound yet,
			// onServiceConnected handles the request. It starts only when the service is stopped,
			// or paused on a different list, so a paused matching list is left alone. The request
			// is consumed either way.
			if (audioService != null) {
				// Example: AutoPlayTrack 3 with the service stopped plays track 3. With the
				// service paused on this same list nothing starts, yet autoPlayTrack still becomes
				// -1.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean sameList = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
				} else {
					return;
				}
				// Reached after either request branch, so the generic request is consumed even
				// when playback did not start.
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position)
	{
		// The local index moves even when no service is available; in that case nothing else
		// happens.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is taken from the adapter, and play is requested only when the adapter returns
		// one for that position.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				Intent intent;
				// The whole local playlist goes to the service, and the play intent then carries
				// the row as TRACK_INDEX.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", position);
				startService(intent);
				// With titleView cleared, updatePlayerUi replaces the title with the service's
				// now-playing text instead of keeping the old one.
				titleView = null;
				// If the service is not bound yet, the same intent is used to bind, and
				// serviceBinding is set so that onStart does not bind again.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// A named preferences file, separate from getPreferences, which holds the list position;
		// the shuffle and repeat modes are stored here.
		return getSharedPreferences("com.meltevex.nocopyrightsounds.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode is applied to the service, the local list, the indicator and preferences, in
		// that order. commit writes synchronously, so a following getRepeatMode already reads the
		// new value.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		/*
		  A default or "off" icon uses the "tintColor."
		  An "on" icon uses the "controlColor."
		 */
		updateRepeatButton(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("REPEAT_MODE", repeatMode.name());
				prefEdit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Choosing SHUFFLE reorders the local list at once; choosing SEQUENTIAL only sets the
		// flag, and no reorder call is made here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's list gets the same mode as the local one; it may be the same instance,
		// adopted in onServiceConnected.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is shuffled separately unless hasSameOrder reports it is our
					// list, which was already shuffled above.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		/*
		  A default or "off" icon uses the "tintColor."
		  An "on" icon uses the "controlColor."
		 */
		updateShuffleButton(shuffleMode);

		// Stored with commit like the repeat mode, so getShuffleMode and the menu check marks
		// reflect the change at once.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEdit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences take priority, and the stored name defaults to OFF, so the fallbacks below
		// run only when prefs is null. valueOf throws IllegalArgumentException if a stored name is
		// not a RepeatMode constant.
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: the stored name with SEQUENTIAL as default, then the local
		// list, then the service, then SEQUENTIAL.
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Moves the service onto the given playlist, keeping the current track when the service
	 * was playing an equivalent list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. If the service has no list, it simply
		// receives newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// Both callers assign newPlaylist to playlist before calling, so this compares the
				// service's list with the new list itself. A service list that neither equals nor
				// matches it is left in place, and the method returns early.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Carries the current track over. Example: if index 4 of the service list
					// holds the playing track, newPlaylist gets index 4. If index 4 holds another
					// track and the playing one is at 6 in newPlaylist, found by item or else by
					// uri, 6 is used. If neither lookup finds it, -1 fails isValidIndex and the
					// index is left unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so its state agrees with the
				// list it replaces.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//	endregion
	//	region Options Menu
	private void saveListPosition()
	{
		int index = -1;
		if (layoutManager != null) {
			// When no row is fully visible, for example in an empty list, NO_POSITION is stored as
			// 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The playback state and current index are stored with the position only when
					// a playlist exists; commit writes them before onPause returns.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is allowed, the share item is forced onto the action bar with its own icon;
		// otherwise it is removed.
		if (shareMenuAllowed) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded is set; a spinner requested before the
		// menu existed is shown now through refreshPending.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_off;
				// Any shuffle mode other than SEQUENTIAL checks the "on" entry.
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// OFF, and any value not listed, keeps repeat_mode_off checked.
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
			// This entry only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so updatePlaylistAdapter can
				// restore it when PLAYLIST_EXPANDED rebuilds the adapter.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist the repeat entries stay unhandled and are passed to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share: {
				// Share text comes from three sources in order: the service's now-playing text
				// plus a shareable uri, else the local current item through buildShareText, else a
				// generic line with the app name. Example: now-playing "Song A" with a shareable
				// uri u gives listening_to("Song A"), a space, then u.
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
			}
		}
		// Items not handled here, including both shuffle choices, are passed to super.
		boolean result = handled;
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	//	endregion
	//	region Context Menu
	private boolean isPlaylistPlaying()
	{
		// True when the service holds a list matching ours, whatever its playback state; the
		// player UI, the receivers and prev/next use it to tell this list from any other list the
		// service holds.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Each item added below carries the row position as its id and the action as its group
		// number, and onContextItemSelected decodes both.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track-info entry (group 6) is offered only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only on devices that report a phone type.
		if (ringtoneAllowed && isPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position from onCreateTrackMenu; -1 marks an item without a row,
		// which goes to super.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;

		switch (item.getGroupId()) {
			// The three sound entries first need the write-settings grant, then storage
			// permission. The group number also serves as the permission request code, so
			// onRequestPermissionsResult and onActivityResult can tell which sound type to set.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				// Shares a single row. When buildShareText returns an empty string, the generic
				// line with the app name is used.
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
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
					}
				}
				break;
			// pendingItem is set before showDialog(3), because preparing that dialog reads it to
			// start the matching loader.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the row, the same as a row click.
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Acts only when the service holds this list and the row is its current track.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							// Pause and stop act only when the service holds this list and the row
							// is the current track.
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Resets progress. The current track of the service's list seeks to 0 and has its
			// cache length reset; any other row has only its cache length reset. The rows redraw
			// when anything changed.
			case 18: {
				boolean modified = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String uri = playlist.getTrackKey(index);
							audioCacheService.setItemLength(uri, 0);
						}
						modified = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getTrackKey(index);
						audioCacheService.setItemLength(uri, 0);
						modified = true;
					}
					if (modified) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Download then play, for a remote track that is not a live stream. A PLAY pending
			// intent for this row, carrying the playlist id, the manager's action prefix and a
			// pending LOAD intent, becomes the autoplay intent of the download. The download goes
			// through the bound cache service, or by intent when it is not bound.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist cachePlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
							if (cachePlaylist != null) {
								playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID", cachePlaylist.id);
							}
							playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio416749_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TITLE", title);
							}

							Intent loadIntent = Audio416749_PlaylistManager.createLoadIntent(this, FILENAME);
							// Each PendingIntent gets its own request code from IdGenerator;
							// PendingIntent matching ignores extras, so a shared code could make
							// them resolve to one intent.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Downloads without playing. Live streams and local items are skipped, and the intent
			// path is used when the cache service is not bound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote()) {
						if (!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				// A download can be cancelled only through the bound cache service.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19:
				// Deletes the cached copy, by direct call or by a DELETE intent when the cache
				// service is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The sound action and row waiting on a dialog, the system permission prompt or the settings
	 * screen; both are reset to -1 once the action is done or declined.
	 */
	private int pendingTrackIndex = -1;

	private int permissionRequestCode = -1;

	private void requestSoundPermission(int requestCode, int index)
	{
		int permissionCheck;
		// These are stored first, because the dialog and the system prompt finish later and report
		// back only a request code.
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		String explanation;
		permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the explanation dialog comes first and its OK
			// button sends the actual request; cancel or dismiss drops the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				explanation = getString(R.string.file_save_permission_request);

				showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio416749.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Storage permission is already granted, so the sound is set at once. Example: request
			// code 2 sets the row as notification sound.
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				// An empty grantResults array counts as denied, so nothing is set.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending action is cleared after every result, whether it was granted or not.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		String explanation;

		explanation = getString(R.string.write_settings_permission_request);

		showPermissionDialog(explanation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package; the
								// answer is checked in onActivityResult under code 50.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.meltevex.nocopyrightsounds"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 no runtime check exists, so the result stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	//	endregion
	//	region Track info dialog
	private View trackInfoView;
	/**
	 * The text shown in dialog 2, kept in fields so onSaveInstanceState and onCreate can carry it
	 * across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The request state is cleared at once; building the text and showing the dialog are
		// posted to the handler, so they run on the main thread whichever thread calls in.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) creates a fresh one.
					removeDialog(3);
					String EOL = System.getProperty("line.separator");
					String format;
					String statusAndListeners;
					// StreamInfo.empty() is a sentinel compared by identity.
					if (info != null && info != StreamInfo.empty()) {
						if (info.getSongTitle().length() > 0) {
							// Example: item "Station" with song "Track" shows "Station", an empty
							// line, then "Track".
							trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Each format call appends a line separator and one more line, giving the
						// online status, the current listeners, the peak, the maximum and the
						// bitrate lines in that order.
						format = "%s%s%s";
						statusAndListeners = String.format(format, getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline), EOL,
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						trackInfoShoutcast = String.format(format, statusAndListeners, EOL,
								getString(R.string.metadata_peak_listeners, info.peakListeners));
						trackInfoShoutcast = String.format(format, trackInfoShoutcast, EOL,
								getString(R.string.metadata_max_listeners, info.maxListeners));
						trackInfoShoutcast = String.format(format, trackInfoShoutcast, EOL,
								getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections for this output.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					// trackInfoShowing is set before showDialog, so onPrepareDialog fills in the
					// views.
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/** Drops the finished info request and the old scroll offset before a helper shows dialog 2. */
	void clearTrackInfo()
	{
		metadataTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	private boolean isNewTrackInfo(String uri)
	{
		// False for null, or for the uri stored in lastBadHtml; for such an item dialog 3 shows
		// empty stream info instead of fetching the page again.
		return uri != null && !uri.equals(lastBadHtml);
	}
	//	endregion
	//	region Dialog
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is meant to be open; saved with the instance state, and cleared by the
	 * dialog's OK and cancel handlers.
	 */
	boolean trackInfoShowing;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						trackInfoShowing = false;
					}
				}).
						create();
				break;
			}
			case 3: {
				// An indeterminate progress dialog; back cancels the running loader, and when no
				// task is running the cancel leaves the state unchanged.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Content is filled only while trackInfoShowing is set; showTrackInfo sets it
				// before showDialog(2).
				if (trackInfoShowing && trackInfoView != null) {
					TextView tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}
					// Artist, album, year, stream statistics and description each show their
					// heading, line and text only when their string is non-empty, and hide all
					// three otherwise.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the text height
							// is known; it restores trackInfoScrollY.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
				break;
			}
			case 3: {
				// The loader depends on the item: a live stream fetches its page unless the uri is
				// the last bad one, an asset is read through a file descriptor, and anything else
				// goes through MetadataTask. With no pending item, an error runnable is posted.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						if (isNewTrackInfo(item.uri)) {
							pendingItem = item;
							HtmlLoadTask.LoadListener listener = new Audio416749TrackInfoLoadListener(this, item);
							HtmlLoadTask task = new HtmlLoadTask(listener);
							metadataTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoListener listener = new Audio416749TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try {
								String filename = item.uri;
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								// A failed open clears metadataTask and pendingItem before the
								// fallback runnable is posted, so a later cancel of dialog 3 finds
								// no task.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
								task.execute(assetFileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio416749ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							MetadataTask task = new MetadataTask(listener);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio416749TrackInfoErrorRunnable(this));
					}
				}
			}
		}
	}

	//	endregion
	//	region Activity Result and Permissions
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// Returned from the system's write settings screen
			case 50:
				// Code 50 returns from the write-settings screen. With the grant given, the stored
				// action moves on to the storage-permission step; otherwise the pending action is
				// dropped.
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
						requestSoundPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	//	endregion
	//	region Set ringtone
	private boolean isPhone()
	{
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int index, int soundType)
	{
		// Checks run in order: external storage mounted, playlist present, valid row, not a live
		// stream, and a phone for ringtones. Each failure shows a toast. On success
		// SetRingtoneService receives the item, the playlist folder and the sound type.
		if (isExternalStorageWritable()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType)
	{
		String soundTypeNameString;

		// Only the three RingtoneManager types are accepted, and setAsSound passes only these; any
		// other value throws.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeNameString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeNameString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeNameString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return soundTypeNameString;
	}

	private boolean isExternalStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String buildShareText(AudioItem item)
	{
		String title = "";
		String album;
		String artist;
		String year;
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;

		// Example: title "Song", album "LP", artist "Band" and no year give "Song (LP, Band)",
		// followed by a space and the uri when it is shareable, all wrapped in listening_to. An
		// item without a title falls back to its uri. An empty result is returned as "" without
		// wrapping, so callers can substitute their own text.
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}
	//	endregion
	//	region OnClickListener
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
				// Play always hands over the local list and starts at its current index, or at 0
				// when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it holds this list; otherwise they
				// move the local index and redraw the rows without playing anything.
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	//	endregion
	//	region Boilerplate
	private void showRefreshItem()
	{
		// Replaces the refresh item with a progress layout; before the menu exists, the request is
		// recorded in refreshPending instead.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshItem()
	{
		// Clearing the action view brings back the plain refresh item.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	private void updatePlayerUi()
	{
		int position;
		int duration;

		// The seek bar is looked up on every call, because onStop nulls it. With no service, or
		// with another list playing, everything resets to the no-track state and the method
		// returns.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached, or when no status or
				// the placeholder is shown, so a status or error set by a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getPosition();
				// A position of -1 from the service means unknown and shows 0:00; the duration is
				// handled the same way.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormat.format(duration));
				} else {
					setTotalTime("0:00");
				}

				// The progressUpdater loop starts only while playing and re-posts itself every
				// 1000 ms until playback stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A fresh listener is attached on every call. Only user drags seek, and only on this
			// list, but the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser) {
						if (audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent;
		intent = new Intent("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.action.SAVE", null, this, Audio416749_PlaylistManager.class);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", FILENAME);
		// The list is placed in the manager's shared slot before startService, so it is there when
		// the SAVE request is handled.
		Audio416749_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void setPlayButtonsVisible(boolean showingPlay)
	{
		// Pause replaces play only when asked to and the service holds this list; otherwise play
		// is shown. Example: a Playing broadcast for this list hides play and shows pause.
		boolean usePauseButton = showingPlay && isPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (usePauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (usePauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Off uses tintColor and on uses controlColor; SHUFFLE keeps whatever drawable is
			// already set.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatButton(Playlist.RepeatMode repeatMode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain
				// repeat icon and differ only in colour.
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the title view cannot be found, so the saved state still
		// carries the text.
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void resetBlink()
	{
		if (blinkTimer != null) {
			// Has no effect until setCurrentTime has looked up currentTimeView.
			if (currentTimeView != null) {
				// Stops the blink and forces the time visible. The Paused state starts the timer
				// instead.
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			// Resets only the progress and the current time; the total time keeps its last value.
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean cachedFileExists(String path)
	{
		// Needs a bound cache service as well as a non-empty path to an existing file; it is
		// called from the sync task's background thread.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	//	endregion
	//	region Runnables
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			// The loop ends on its own when playback is no longer running, when onStop has nulled
			// seekBar, or when audioService is null.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	//	endregion
	//	region Tasks

	private AsyncLoader cacheLoader;

	//	endregion
	//	region Receivers
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles playback broadcasts from AudioService; it is registered in onStart and unregistered
	 * in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this list, so playback of any other
			// list leaves this screen unchanged.
			if (!isPlaylistPlaying()) {
				return;
			}

			/*
				Keeps the play/pause buttons, the seek bar and the track title in step with the
				state reported by the AudioService.
			 */
			if ("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.STATE");
				intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(playerState)) {
					case Playing:
						updatePlayerUi();
						setPlayButtonsVisible(true);
						resetBlink();
						break;
					// Paused starts the blink, while Playing, Stopped and Preparing stop it
					// through resetBlink.
					case Paused:
						setPlayButtonsVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						resetSeekBar();
						setPlayButtonsVisible(false);
						resetBlink();
						// On Stopped, a real title is blanked, while the no_track placeholder is
						// left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				return;
			}

			if ("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while the service is stopped, a real title is
				// blanked instead of replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
				return;
			}

			if ("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.meltevex.nocopyrightsounds.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
				// An error message replaces the title until the next now-playing or state update.
				if (error != null) {
					setTrackTitle(error);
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
			if ("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives results from the playlist manager. Loaded and expanded lists replace the local one,
	 * and NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// list: true when the service has no list or plays the one being replaced.
				boolean matchAudioService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio416749_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					/*
					 * Set the shuffle and repeat modes of the incoming Playlist from the stored
					 * preferences.
					 */
					playlist.repeatMode = currentRepeatMode;
					// The incoming list takes the modes stored in preferences before it is synced
					// to the service and shown.
					playlist.shuffleMode = currentShuffleMode;

					// The service is synced before the adapter is updated, so a pending autoplay
					// in updatePlaylistAdapter sees the service already holding the new list.
					syncServicePlaylist(newPlaylist);

					updatePlaylistAdapter();

					/*
					 * Update the shuffle and repeat buttons to the current modes.
					 */
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					/*
					 * Save the new Playlist to disk
					 */
					savePlaylist();

					// When the service had no list or held the old one, it is moved onto the new
					// instance, even if syncServicePlaylist returned early.
					if (matchAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building and expanding the list from resources.
				expandPlaylist();
			} else if ("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchAudioService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio416749_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					/*
					 * Set the shuffle and repeat modes of the incoming Playlist from the stored
					 * preferences.
					 */
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(newPlaylist);

					updatePlaylistAdapter();

					/*
					 * Update the shuffle and repeat buttons to the current modes.
					 */
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (matchAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden whether or not a list arrived. No savePlaylist call is
				// made here, because the EXPAND request asked the manager to save after expanding.
				hideRefreshItem();
			} else if ("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.meltevex.nocopyrightsounds.Audio416749.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS carries a PlaylistStatus name; only an expand error changes the UI, by
				// hiding the spinner.
				String message = intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	//	endregion
	//	region Private classes
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Reconciles each row's cache entry with its file on disk and with the service's current
		 * track, off the main thread; onPostExecute redraws the rows when anything changed.
		 * activity must be set before execute, and the background thread reads its fields
		 * directly.
		 */
		Audio416749 activity;

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task does no UI work.
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service, no entry is checked and false is
			// returned.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			} else {
				boolean keepCached = CachePrefs.isKeepCachedEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				AudioItem serviceItem;
				int size;
				boolean isCurrentPlaylist;

				if (activity.audioService != null) {
					// isCurrentPlaylist limits the live-state marks below to rows of the list the
					// service holds.
					isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service holds another list, so no row
					// counts as the current track.
					serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameTrack(serviceItem);
							// A cached entry stays flagged only when keep-cached is on and its
							// file still exists. An unflagged DOWNLOADED entry is flagged again if
							// keep-cached is on and the file exists, and is reset to NONE
							// otherwise.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// With auto-download on, QUEUED entries start downloading, but
								// only for remote tracks that are not live streams. Otherwise a
								// PLAYING or STREAMING mark on a row that is not the service's
								// current track becomes STOPPED.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else {
									if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameTrack)) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state. A stopped service skips the row through
							// continue, without counting a change. Example: row 3 is current and
							// the service is streaming, so row 3 becomes STREAMING and changed
							// becomes true.
							if (isCurrentPlaylist && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; playing and queued
					// states are left untouched.
					size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// True when any entry was rewritten, which makes onPostExecute redraw the list.
			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}
	}
	//	endregion
}
