/*
 * Plays a resource-defined playlist through a bound AudioService and shows it as a list with a
 * seek bar, a time display and shuffle and repeat controls. onCreate builds the playlist directly
 * from resource arrays, or, when the arrays hold expandable entries, asks
 * Audio416626_PlaylistManager to load a cached JSON copy. PlaylistManagerReceiver then swaps in
 * the loaded or expanded list, syncs it to the service and refreshes the adapter. onStart binds
 * the player and cache services and registers three local receivers; onStop saves, unbinds and
 * unregisters them, so the two must stay paired. Context-menu groups set tracks as system sounds
 * after permission checks, share them, manage downloads, or fetch track info through dialog 3,
 * which then hands over to dialog 2.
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

/** Activity for playing audio */
public class Audio416626
		extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.OnItemClickListener,
		           PlaylistAdapter.OnTrackMenuListener {

	private static boolean initialLaunch = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable passes it this
	 * activity and the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentHelper = new AndromoActivity.ParentReachability();

	// UI elements
	private TextView trackTitleView;
	/**
	 * Both buttons are looked up lazily and cached; updatePlayButtons shows exactly one of them at
	 * a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Re-fetched by refreshPlaybackUi and set to null in onStop. A null seek bar makes
	 * progressUpdater and the POSITION_CHANGED handler skip their updates, which stops the
	 * one-second polling while the screen is stopped.
	 */
	private SeekBar seekBar;
	/**
	 * The two time views are looked up once by setTotalTimeText and setCurrentTimeText and then
	 * reused.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;

	// data members
	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle. It is saved in the bundle, and
	 * refreshPlaybackUi and the service receiver compare it with the no_track string to decide
	 * whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared in onDestroy, but left in place after
	 * unbinding in onStop, so most callers test it for null themselves.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is started on every cache-service connection and cancelled in onStop, so at most
	 * one task started here is tracked at a time.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Inflated by onCreateDialog for dialog 2; onSaveInstanceState reads the scroll offset of its
	 * scroll view while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * These strings are filled by showTrackInfo or restored from the bundle. onPrepareDialog hides
	 * any section of dialog 2 whose string is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It stays non-null while dialog 3 is working and is
	 * parcelled into the bundle, so a recreated screen can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled when dialog 3 is cancelled or the activity is
	 * destroyed, and cleared when a result arrives.
	 */
	AsyncTask<?, ?, ?> metadataTask;
	/**
	 * A live stream whose url equals this value is not fetched again; dialog 3 falls straight
	 * through to the plain title and description. It is kept across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays contain expandable entries. In that case the list comes from
	 * the manager, a refresh action is offered, and the playlist is saved in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshAdapter call plays track 0 and clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	private boolean stateRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and null again when the refresh item is removed from
	 * the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request for the refresh animation that arrived before the menu existed;
	 * onCreateOptionsMenu replays it through startRefreshAnimation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set together with playlistExpandable and
	 * restored from the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; its OK button and its cancel listener both clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own list. It can be replaced by the manager's loaded or expanded list, or by
	 * the service's list when the two match.
	 */
	private Playlist playlist;
	private AsyncLoader cacheUpdater;
	/**
	 * -1 means not yet read from the theme. onCreate fills it, and it feeds the app-name fallback
	 * in the share text.
	 */
	int themeAccentColor = -1;

	// saved data for finishing a sound request after a permission request
	private int pendingPermissionType = -1;
	/**
	 * Paired with pendingPermissionType. Both are reset to -1 once a permission request ends,
	 * whether it was granted, refused or cancelled.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private StreamType playerType = StreamType.STREAM;

	/**
	 * One toast is reused, so a repeated mode change updates the visible message instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * defaultColor tints the play, pause, previous and next buttons and the texts; accentColor
	 * tints shuffle and repeat in their off state. applyThemeColors replaces both values.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBinding becomes true when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; showTrackInfo and dialog 3 post their work
	 * through it so it runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra. Whichever of onServiceConnected or
	 * refreshAdapter first has both a playlist and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder must be a ServiceBinder whose service reference holds an AudioService;
			// any other binder fails the cast.
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.service.get();
			serviceBound = true;
			// The UI is refreshed before the lists are compared, so the controls reflect the
			// service state even when this activity has no playlist yet.
			refreshPlaybackUi();

			// blink the time display if the active playlist is paused
			if (audioService != null && isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds a list that matches ours, the activity adopts
					// the service's instance, so the list row, current index and playback state
					// shown are the ones actually playing.
					if (playlist.matches(servicePlaylist)) {
						// service and activity have the same playlist, so synch them
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// An explicit auto-play index wins over a pending start; both requests are cleared
				// once used, so each plays at most once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connection, the cache service is switched to the shared cache file and loads this
	 * screen's own cache file if needed. Only then does PlaylistCacheTask start, so it reads a
	 * filled cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.service.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadIfNotFound("Audio416626_cache.dat");
			// A new task each time, because an AsyncTask can run only once; onStop cancels it.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio416626.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheUpdater = null;
		}
	};
	/**
	 * Each tick applies blinkVisible and then flips it, so the first tick after start hides the
	 * time. resetBlink forces the view visible but leaves blinkVisible as it is.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	 * Reads the service position and reschedules itself every 1000 ms while the service is
	 * playing. A position of -1 shows 0:00. The loop ends when playback stops or when onStop
	 * clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Reachability is delegated to the shared static helper with the "material" key.
		return (parentHelper.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from the string array activity_000_classes.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio416626_activity_title));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers receivers, so it is fetched
		// first.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio416626_activity_title);

		// view stub for content controls
		final ViewStub stub = findViewById(R.id.music_controls);
		// Inflates the music controls into the stub. With NO_ID as the inflated id, the inflated
		// root keeps its own id from the layout, which onToolbarSwatchReady later looks up as a
		// LinearLayout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// A button already cached by an earlier lookup is reused; otherwise it is found now and
		// given this activity as click listener.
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

		// Later code dereferences recyclerView without a null check, so the layout must contain
		// this id.
		recyclerView = findViewById(R.id.recycler);

		// may improve performance if items don't change the view size
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not chosen yet. The colour feeds the fallback share text.
		if (themeAccentColor == -1) {
			themeAccentColor = AppHelper.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when an info dialog or a pending metadata fetch is being
		// restored. Below, it only affects the cache age.
		if (savedInstanceState != null) {
			// Every field written by onSaveInstanceState is read back here. A restored status text
			// is shown at once, before any service connects.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		// A recreated screen does not play the requested track again.
		if (intent != null && savedInstanceState == null) {
			// check for auto-play index request from intent
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// The manager is idle, so this activity decides where the list comes from: a cached
		// manager load for expandable arrays, or a direct build from the arrays otherwise.
		if (!Audio416626_PlaylistManager.isLoadingOrExpanding(this)) {
			// determine whether this activity has any expandable resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio416626_track_types,
					R.array.Audio416626_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, a fresh launch with no info dialog asks for a cached copy at most
				// 86400000 ms, one day, old; while restoring track info it passes 0 instead.
				long maxAge = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
				// load any cached version of this playlist
				final Intent loadIntent = new Intent("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.action.LOAD",
						null, this, Audio416626_PlaylistManager.class);
				loadIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME",
						"Audio416626_playlist.json");
				loadIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// Non-expandable arrays need no manager: the list is built here from files,
				// titles, descriptions and types and shown at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio416626/playlist_837004_750743_416626";
				// The folder, modes and id match the builder in expandPlaylist. Keep the two
				// in step.
				final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Audio416626_track_files,
						R.array.Audio416626_track_titles,
						R.array.Audio416626_track_descriptions,
						R.array.Audio416626_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode(); // restore from current shared pref
				resourceBuilder.repeatMode = getRepeatMode(); // restore from current shared pref
				resourceBuilder.id = getClass().getName();
				// refreshAdapter follows the build, so a stored auto-play index can start as soon
				// as the service is also connected.
				playlist = resourceBuilder.build();

				refreshAdapter();
			}

		} else {
			// On a fresh start the flags are computed here; after recreation they were already
			// restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio416626_track_types, R.array.Audio416626_track_files);
			}
			// The list the manager already holds is shown until its result arrives.
			playlist = Audio416626_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshAdapter();
			}
			// An expand still in progress keeps the refresh animation going; if the menu does not
			// exist yet, the request is held in startProgressWhenReady.
			if (Audio416626_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// setup media loudness controller
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the ad into the contentAdLayout container; onDelayedAdLoad repeats this call.
		AdHelper.load(this,
				findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once at creation.
		final WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display d = w.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

		// -1 selects the colors of the toolbar theme
		applyThemeColors(-1);
	}

	/**
	 * With -1 the text colour is read from the toolbar theme; any other value is used as is. The
	 * accent is the theme's tint of that colour, or the colour itself when no toolbar theme is
	 * set. Play, pause, previous, next and both times get defaultColor; shuffle and repeat get
	 * accentColor.
	 */
	private void applyThemeColors(final int color) {
		if (color == -1) {
			final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				defaultColor =
						ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			defaultColor = color;
		}
		accentColor = defaultColor;
		final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor =
					ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), defaultColor);
		}

		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(defaultColor);
		}
		view = findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(defaultColor);
		}
		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(defaultColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// A colour of -1 leaves the control background unchanged, but the text colour is still
		// applied; a text colour of -1 makes applyThemeColors fall back to the theme.
		if (color != -1) {
			toolbarColor = color;
			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private static String getEventName() {
		// Gives "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences on every start, so a change made elsewhere
		// applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// if service isn't bound then bind it
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.START", null, this,
					AudioService.class);
			// The start intent carries player type 0.
			startIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start with no flag check; onStop always unbinds it,
		// and the two calls must stay balanced.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// register the local broadcast receivers
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Always refresh UI in case it was killed while stopped
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are resumed on restart only for an expandable playlist.
		if (playlistExpandable) {
			AdHelper.resume();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The visible list position and the playback state are written to preferences on every
		// pause, so refreshAdapter can restore the scroll position.
		savePlaybackState();
		stateRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this,
				findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// which would write the same file.
		if (playlistExpandable) {
			if (!Audio416626_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancels the cache reconciliation, so its background loop stops at the next isCancelled
		// check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Balances the unconditional bind in onStart.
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

		// The cached title view is dropped so the next setTrackTitle looks it up again.
		trackTitleView = null;

		// Clearing seekBar ends the progressUpdater loop and makes position broadcasts skip.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled and the pending item dropped, so nothing is delivered
		// to a dead activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// A blink left running would keep ticking and hold the destroyed activity.
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping state; onPause clears the mark.
		stateRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is parcelled only while a fetch is running; its presence on restore
		// marks that track info is being restored.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured from the live dialog only while it shows; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// The manager gets a playlist built without tracks that carries only folder, modes and
		// id, plus the resource array ids to build from. The file name matches the load and
		// save requests. The refresh animation runs until PLAYLIST_EXPANDED or an expand error
		// arrives.
		final Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio416626_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio416626/playlist_837004_750743_416626";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode(); // restore from current shared pref
		builder.repeatMode = getRepeatMode(); // restore from current shared pref
		builder.id = getClass().getName();
		// The track-less skeleton is put in the manager's current-playlist slot before the EXPAND
		// request is sent.
		Audio416626_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio416626_track_files);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio416626_track_titles);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio416626_track_descriptions);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio416626_track_types);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416626_playlist.json");
		// Asks the manager to save the expanded list to Audio416626_playlist.json, the same file
		// the LOAD and SAVE requests use.
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter and later calls swap in the new list. The list is then
	 * scrolled to the "listIndex" saved by savePlaybackState, 0 when none is stored.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio416626));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore last firstVisible item in list
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play fires only when the service is stopped, or paused on a different list.
		// Otherwise the request is dropped, and autoPlayTrackIndex is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				// For example, a service paused on another screen's list plays the requested
				// track, but a service paused on this same list keeps its pause and the request is
				// dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (!startPlaybackPending) {
				// don't auto-start
				return;
			} else {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			}
			// Reached only after a request was handled, so a pending start is cleared either way.
			startPlaybackPending = false;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// A negative position, as from an item with no valid position, is ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The index is stored in the playlist even when nothing can play. A start request is sent only
	 * when the adapter has an item at that index and the service is connected; it hands over the
	 * list and sends a play action with the index.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces the title view to be looked up again on the next update.
			trackTitleView = null;
			// If the connection dropped, the play intent is also used to bind again, and the UI is
			// refreshed when the connection arrives instead of now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				// Play resends the playlist and starts at the list's current index, or 0 when
				// there is no list, with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this list, previous and next only move the
				// list's selection and redraw the rows, with no audio action.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					// not connected to audio service, so just perform a quick select for visual purposes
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
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					// not connected to audio service, so just perform a quick select for visual purposes
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle; setPlaylistMode saves the choice and
				// shows the toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles through the modes: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
				// ALL_TRACKS back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * With the menu item present, a progress view replaces it; otherwise the request is remembered
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// set flag and animate the refresh when menu item is ready
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any remembered request as well, so a late menu creation does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again each time, because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only when the service plays this activity's list; otherwise
			// everything resets to a disabled 0:00 state with the no_track title.
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, no status is known, or the status is no_track, so a newer broadcast
					// title is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second progress loop only while playing; paused playback
					// shows a fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh. Only drags by the user seek, and
				// only while this list is active; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// The list is placed in the manager's current slot before the SAVE request, so the manager
		// saves this activity's instance to Audio416626_playlist.json.
		final Intent intent = new Intent("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.action.SAVE", null,
				this, Audio416626_PlaylistManager.class);
		intent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416626_playlist.json");
		Audio416626_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(final boolean playing) {
		// Pause is shown only when playing and this list is active. For example, a service playing
		// another screen's list leaves this screen showing play.
		final boolean playlistActive = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This is the shared test for whether the service plays this activity's list; matches
	 * decides.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Shuffle off uses the accent tint with the plain shuffle icon; shuffle on switches to the
	 * default colour and keeps the current drawable.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					button.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Off uses the accent tint, and the on modes use the default colour. ONE_TRACK switches to the
	 * repeat-one drawable, while ALL_TRACKS and off use the plain repeat drawable.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF: {
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					view.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void showToast(final String msg) {
		// Null or empty messages show nothing.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String title) {
		// The status is stored even when no title view exists, so a later refresh or save still
		// has it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetBlink() {
		// Does nothing until currentTimeView has been looked up by a time setter.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isFileCached(final String fileName) {
		// True only with a bound cache service and a non-empty path to an existing file. For
		// example, an empty file name or a missing cache service both give false without touching
		// the file system.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	// hand the activity's playlist to the service, keeping the service's current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Each time the service has a list, state is synced before comparing lists.
				Playlist.syncState();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A new list that does not match the service's list leaves the service
					// untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if its item is the service's
					// current item. Otherwise the current item is searched in the new list, by
					// item and then by uri. For example, a track playing at index 4 of the old
					// list and found at index 2 of the new list becomes current at index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it is handed over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences shared under the AudioActivity name, so every screen that reads this
		// file sees the same repeat and shuffle modes.
		return (getSharedPreferences("com.meltevex.nocopyrightsounds.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * Updates the service, the activity list, the icon and the saved preference, in that order.
	 * The commit writes synchronously, so the next getRepeatMode reads the new value.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the activity list each time; turning it off only
			// changes the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service list gets the same mode, and it is shuffled separately only when its order
		// differs from the activity list or there is no activity list.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// shuffle the service list too unless it holds the same items as the activity list
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins, defaulting to OFF. valueOf throws IllegalArgumentException if the
	 * stored name is not a RepeatMode. The playlist and service fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return (repeatMode);
	}

	/**
	 * Same order as getRepeatMode: the saved name defaults to SEQUENTIAL, and valueOf throws on an
	 * unknown name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return (shuffleMode);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {

			// The first fully visible row is saved; -1 when no row is fully visible becomes 0, so
			// refreshAdapter scrolls to the top.
			int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstCompleteItem == -1) {
				firstCompleteItem = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompleteItem);
					if (playlist != null) {
						// The playback state name and current index are saved next to the scroll
						// position, in this activity's own preferences.
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is either kept as an always-shown action with the share icon or removed from the
		// menu.
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when a refresh is needed, and a remembered animation request
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(menuInflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Checks the submenu entry that matches the saved shuffle mode.
				final MenuItem modeItem = shuffleModeMenu.findItem(
						getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}

				final MenuItem modeItem = repeatModeMenu.findItem(menuId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the manager rebuilds the list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The repeat entries act only when a playlist exists; otherwise handled stays false
			// and the item goes on to super.
			case R.id.repeat_mode_all: {
				// update preference and service
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				// update preference and service
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				// update preference and service
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String body = "";
				// if the service is playing then share its track information
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						body = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (body.length() > 0) {
							body += " ";
						}
						body += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					body = buildShareText(playlist.getCurrentItem());
				}
				// With nothing else to share, the text names the app through listening_to.
				if (body.length() == 0) {
					body = getString(R.string.listening_to, AppHelper.getAppName(this, themeAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return (handled);
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int position) {
		// Each added item uses the track position as its id and the group as the action, which
		// onContextItemSelected decodes. Invalid positions produce no menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				//Group 6
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			//Group 1
			if (showRingtoneItem && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			//Group 2
			if (showNotificationItem) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			//Group 3
			if (showAlarmItem) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			//Group 4
			if (showShareItem) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// The item id carries the track position; -1 means the item is not one of these track
		// entries.
		int index = item.getItemId();
		if (index == -1) {
			return (super.onContextItemSelected(item));
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 change a system sound, which needs write-settings permission; without
			// it the system settings screen is requested first and the action resumes in
			// onActivityResult.
			case 1: {
				if (showRingtoneItem) {
					if (canWriteSettings()) {
						setAsSound(1, index);
					} else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			}
			case 2: {
				if (showNotificationItem) {
					if (canWriteSettings()) {
						setAsSound(2, index);
					} else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			}
			case 3: {
				if (showAlarmItem) {
					if (canWriteSettings()) {
						setAsSound(3, index);
					} else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			}
			case 4: {
				if (showShareItem) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Per-track share uses the same formatter as the options menu, with
							// the app-name fallback.
							String body = buildShareText(audioItem);
							if (body.length() == 0) {
								body = getString(R.string.listening_to,
										AppHelper.getAppName(this, themeAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// track info - group 6
			case 6: {
				// The item is stored as pending before dialog 3 is shown, because onPrepareDialog
				// reads it to start the fetch.
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						// dialog 3 retrieves the metadata
						showDialog(3);
					}
				}
				break;
			}

			// download and play - group 11
			case 11: {
				if (playlist != null) {
					final AudioItem urlItem = playlist.getItem(index);
					// Downloads a remote, non-live track and then plays it. The PLAY PendingIntent
					// carries the index, list id, manager prefix, title and a PendingIntent for
					// reloading the list. Each PendingIntent uses a fresh IdGenerator code, so
					// earlier ones are not reused. An unbound cache service gets the same request
					// as a DOWNLOAD intent.
					if (urlItem != null && urlItem.isRemote() && !urlItem.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();

						// start playback after the download finishes
						final Playlist downloadList = playlist;
						final String title = urlItem.title;
						final Intent playIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
						if (downloadList != null) {
							playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID",
									downloadList.id);
						}
						playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_MANAGER_PREFIX",
								Audio416626_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TITLE", title);
						}
						final Intent loadIntent = Audio416626_PlaylistManager.createLoadIntent(this,
								"Audio416626_playlist.json");
						playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						final PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(urlItem.uri, false, true,
										playPendingIntent);
							} else {
								final Intent cacheIntent = new Intent(
										"com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", urlItem.uri);
								cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: // file download
			{
				if (playlist != null) {
					final AudioItem urlItem = playlist.getItem(index);
					// Plain download with no autoplay, for remote non-live tracks only; the intent
					// route is used when the cache service is not bound.
					if (urlItem != null && urlItem.isRemote() && !urlItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(urlItem.uri);
						} else {
							final Intent cacheIntent = new Intent(
									"com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", urlItem.uri);
							cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					final AudioItem urlItem = playlist.getItem(index);
					if (urlItem != null) {
						audioCacheService.cancelDownload(urlItem.uri);
					}
				}
				break;
			}
			case 14: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause applies only when the service plays this list and the chosen track is its
				// current one.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(
							new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				// For the current track of the active list the service also seeks to 0. In every
				// case with a bound cache service the stored length for the track key is set to 0,
				// and the rows are redrawn once something changed.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemLength(playlist.getTrackKey(index), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemLength(playlist.getTrackKey(index), 0);
						updated = true;
					}
					if (updated) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Removes the track's uri from the cache, through the bound service or
							// a DELETE intent.
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							final Intent cacheIntent = new Intent(
									"com.meltevex.nocopyrightsounds.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default: {
				return (super.onContextItemSelected(item));
			}
		}

		return (true);
	}

	/**
	 * The pending pair is stored first so a permission result can resume. The request code equals
	 * the sound type, 1 ringtone, 2 notification, 3 alarm, which onRequestPermissionsResult maps
	 * back. With storage permission already granted the sound is set at once and the pending pair
	 * cleared.
	 */
	private void setAsSound(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// check for filesystem permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// explain why permission is needed to user
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the request is made only after the user confirms; any
				// other answer or a cancel clears the pending pair.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio416626.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// permission already granted
		switch (type) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, which it tells apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Each case resumes with the stored track index only if the first permission was
				// granted. The pending pair is cleared after every result, including codes passed
				// to super.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult continues from there.
	 */
	private void requestSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.meltevex.nocopyrightsounds"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android 6.0 the permission is granted at install, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return (canWriteSettings);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// May be called from a fetch callback, so the fields are cleared at once and the dialog
		// work is posted to the UI thread.
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// StreamInfo.empty() is compared by identity; that result, or null, gives only
					// the title with no stream section.
					if (info != null && info != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine
									+ newLine + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream section lists online or offline status, current and unique
						// listeners, peak and maximum listeners, and bitrate, each on its own
						// line.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ newLine + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank here, so dialog 2 hides those
					// sections for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// dialog 2 shows the track info
					showDialog(2);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished info request and the old scroll offset before a helper shows dialog 2.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	private boolean isNewTrackInfo(final String uri) {
		// True for any non-null uri except the one stored in lastBadHtml.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int button) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and drops the pending
						// item; the dialog is removed so the next showing builds it again.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showing of dialog 2. Each of the five sections is shown with its text when
		// its string is non-empty and hidden otherwise; an empty title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = trackInfoView.findViewById(R.id.album_text);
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = trackInfoView.findViewById(R.id.year_text);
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

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
						// restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the scroll view
							// can move to the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == 3) {
			// Every showing of dialog 3 starts a fetch for pendingTrackItem. The result arrives
			// through showTrackInfo or a helper, which removes this dialog and shows dialog 2.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when its url differs from lastBadHtml.
					// Otherwise the info dialog opens with the item's own title and description.
					if (isNewTrackInfo(item.uri)) {
						pendingTrackItem = item;
						final HtmlLoadTask.LoadListener liveListener = new Audio416626TrackInfoLoadListener(this, item);
						final HtmlLoadTask shoutcastTask = new HtmlLoadTask(liveListener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingTrackItem = item;
				final TrackInfoListener listener = new Audio416626TrackInfoCallback(this, item);
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try {
						final String url = item.uri;
						final String folder = playlist.folder;
						// For example, folder F and url a.mp3 open the asset F/a.mp3; with a null
						// or empty folder the url is opened as is.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						// On failure the dialog still closes. Audio416626ShowTrackInfoRunnable then shows only the
						// title and description.
						if (handler != null) {
							handler.post(new Audio416626ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Items that are neither live streams nor assets have their metadata read from the
				// uri by MetadataTask.
				final MetadataTask streamTask = new MetadataTask(listener);
				metadataTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item means nothing to fetch, so an error runnable is posted.
			if (handler != null) {
				handler.post(new Audio416626TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the write settings request
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setAsSound(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as having telephony; otherwise any phone type other than
		// none does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(final int index, final int type) {
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast and stops.
		// SetRingtoneService then gets the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(final int type) {
		// Maps the RingtoneManager types to names; any type other than ringtone, notification or
		// alarm throws IllegalArgumentException.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(R.string.alarm_sound);
	}

	/**
	 * Example: title Song, artist A, album B and year Y give Song (A, B, Y); with only album B the
	 * result is Song (B). A shareable item then gets a space and its url, and with no title the
	 * url alone is used. Any text goes through the listening_to string; none gives "".
	 */
	private String buildShareText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						final String withArtist = details + artist;
						details = hasAlbum ? withArtist + ", " + album : withArtist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// only hand the new playlist to a service that is playing this list
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				// The saved modes are applied to the loaded list, so the user's repeat and shuffle
				// choices survive a reload.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Audio416626_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// The loaded list is saved straight back through the manager.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A service paused on this list resumes the blinking time.
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
				return;
			}
			if ("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable cached copy, so the list is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist expandedPlaylist = Audio416626_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation stops even when the manager has no expanded list.
				stopRefreshAnimation();
				return;
			}
			if (!"com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.meltevex.nocopyrightsounds.Audio416626.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus. Save and load errors end quietly; only an expand
					// error has to stop the refresh animation.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored while the service is not playing this activity's list, so
			// another screen's playback never changes these controls.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.STATE");
				intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present. valueOf throws NullPointerException on null and
				// IllegalArgumentException on a name outside AudioService.PlaybackState.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button ahead of playback, and
					// rewinds the display to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						resetBlink();
						// A stop blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so per-track indicators follow
				// playback.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A broadcast without a position moves the display to 0.
					final int position = intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			if ("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT");
				// For example, an empty text shows no_track, while a non-empty text arriving after
				// a stop is blanked unless the title already shows no_track.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// An error broadcast with a message shows that message as the title.
			if (!"com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED".equals(action)
					&& "com.meltevex.nocopyrightsounds.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with what the player is
	 * doing, in the background. onPostExecute redraws the rows when an entry changed. It reads the
	 * activity's playlist and services, which are set before execute is called.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Audio416626 activity;

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean cacheChanged = (Boolean) result;
			// The unboxing expects doInBackground's Boolean; a cancelled task redraws nothing.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean keepCachedEnabled = CachePrefs.isKeepCachedEnabled();
				final boolean autodownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Without the same list, the current item is AudioItem.empty(), so no row of
					// this list counts as current.
					final boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentAudioItem = isSameList ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameTrack(currentAudioItem);

							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag is kept only when keep-cached is on and its file
								// exists. A downloaded entry becomes flagged under the same
								// conditions and falls back to NONE otherwise.
								if (cachedItem.cached) {
									// keep the flag only while keeping cached files is on and the file is cached
									if (!(keepCachedEnabled && activity.isFileCached(cachedItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedEnabled && activity.isFileCached(cachedItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// local file has been cleared, so set state to none
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								final CacheItem.CacheState state = cachedItem.state;

								// With auto-download on, queued remote non-live tracks are
								// downloaded again; PLAYING or STREAMING on a track the player is
								// not on becomes STOPPED.
								if (autodownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									// resume unfinished downloads
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isSameList || !isCurrentItem)) {
									// player isn't playing this track so its state is out of date
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// show the state of the track the service is playing
							if (isSameList && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a player only the cache flags and downloaded states are reconciled;
					// entries already consistent are skipped by continue and do not count as an
					// update.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								final CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);
								if (cachedItem.cached) {
									if (keepCachedEnabled && activity.isFileCached(cachedItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCachedEnabled && activity.isFileCached(cachedItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The flag tells onPostExecute whether any entry was changed.
			return (new Boolean(updated));
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
