/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, updating the player bar from the service's local broadcasts. At creation it either
 * asks Audio416740_PlaylistManager to load a saved JSON playlist, expanding one from resource
 * arrays when nothing loads, or builds the list directly from those arrays;
 * PlaylistManagerReceiver then hands the result to the adapter and, when the service is idle or on
 * this list, to the service. onStart binds the player and cache services and registers three local
 * receivers, and onStop undoes all of it, so service callbacks and broadcasts only reach the
 * screen between those two calls. Row context menus set ringtones through a chain of settings and
 * storage permission requests, share, download, or open a track-info dialog filled by background
 * tasks. CacheSyncTask checks each track's cache record against files on disk and playback state,
 * then redraws the list if anything changed.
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * track-menu listener, so PlaylistAdapter is built with this activity passed three times.
 */
public class Audio416740
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Static, so one reachability helper is shared by every instance; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Local broadcasts stay inside the app process; the manager is taken in onCreate and used to
	 * register receivers in onStart and unregister them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart checks
	 * for null so a second start never registers a duplicate, and onStop unregisters then nulls
	 * it.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * A new task is created each time the cache service connects and is cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Audio Receiver

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every action below reads the service, the seek bar or the list, so the guard that
			// follows must run first.
			String action = intent.getAction();

			// isCurrentPlaylistPlaying is false until the player service is bound, so broadcasts
			// that arrive before onServiceConnected are dropped and the bar is set later by
			// bindPlayerUi instead.
			if (!isCurrentPlaylistPlaying() ) {
				// Ignore broadcasts about other playlists.
				return;
			}

			if ("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.STATE");
				intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
				// The state travels as the enum constant's name; the generated valueOf throws if
				// the extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state) {
					// A new track is being prepared: the pause button shows, any blink stops and
					// the bar is rewound to zero before position broadcasts for the new track
					// start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPause(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// bindPlayerUi sets the bar's maximum from the track duration and starts the
					// once-a-second progressUpdater, so it must run when playback actually begins.
					case Playing:
						bindPlayerUi();
						updatePlayPause(true);
						resetBlink();
						break;

					// Paused leaves the position on screen and starts the blinker, which toggles
					// the current-time text until resetBlink runs.
					case Paused:
						updatePlayPause(false);
						if (blinker!= null) {
							blinker.start();
						}
						break;

					case Stopped:
						// onStop nulls seekBar, so a Stopped broadcast after a restart looks the
						// view up again before resetting it.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPause(false);
						resetBlink();
						// Only the no_track placeholder survives a stop; anything else in
						// statusText, such as a message from an ERROR broadcast, is cleared, so an
						// error followed by a Stopped state leaves an empty title.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// clear title if it has an error message
							setTrackTitle("");
						}
						break;

					default:

						break;
				}
				// Rows show per-track play state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as AudioService.getDuration, which
					// bindPlayerUi sets as the bar's maximum; the default 0 rewinds the bar when
					// the extra is absent.
					int progress = intent.getIntExtra("com.meltevex.nocopyrightsounds.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			}
			else if ("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track placeholder instead of a blank title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					// While the service is stopped and the title holds an error message, a new
					// now-playing text blanks the title rather than replacing the message with a
					// track name.
					if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// clear title if it has an error message
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.meltevex.nocopyrightsounds.broadcast.ERROR".equals(action)) {
				// The error text goes through setTrackTitle, so it is also kept in statusText and
				// saved with the instance state; a missing extra leaves the title as it was.
				String errorMessage = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED means the manager read the saved JSON file; the list it holds is taken over,
			// stamped with the stored modes, written back and shown.
			if ("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Modes come from this screen's preferences before the swap, so the user's last
				// choice overrides whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist incomingPlaylist = Audio416740_PlaylistManager.getCurrentPlaylist();
				// Computed against the old list before it is replaced: true when the service holds
				// no list or holds this screen's list, false when it plays a different list or is
				// not bound; only then does the service get the new instance below.
				boolean playlistChanged = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistState(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saving right away stores the list with the modes just applied.
					savePlaylist();
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Rebinding after the swap lets the player bar pick up a service that
					// connected before any playlist existed.
					bindPlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing was saved yet, so the list is built by expansion from the resource
				// arrays; its result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-off as PLAYLIST_LOADED, except no save here: expandPlaylist already
				// asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist incomingPlaylist = Audio416740_PlaylistManager.getCurrentPlaylist();
				boolean playlistChanged = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistState(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops even when the manager had no playlist to give.
				stopRefreshing();
			}
			else if ("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do when the playlist has been saved.
			}
			else if ("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status travels as a PlaylistStatus name; valueOf throws on any other
					// text.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						// Only a failed expansion has a visible effect, ending the spinner that
						// expandPlaylist started.
						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * Carries the service's playback position over to the given playlist and hands it to the service.
		 */
		private void setCurrentPlaylistState(Playlist incomingPlaylist) {
			// Nothing happens unless the service is bound; otherwise the incoming list reaches the
			// service later through playerConnection.
			if (audioService != null && incomingPlaylist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null) {
					Playlist.syncState();
					// When the service already plays this screen's list, its index is left alone
					// and only the playback state below is copied.
					if (!currentPlaylist.isEqualTo(playlist)) {
						// The incoming list only takes over when it matches what the service
						// plays; a different list is left untouched in the service.
						if (!currentPlaylist.matches(incomingPlaylist)) {
							// The service holds a different playlist.
							return;
						}
						int playingTrackIndex = currentPlaylist.getCurrentIndex();
						// The service playlist's index is trusted only if it still points at the
						// item the service is playing. Otherwise that item is looked up in the
						// incoming playlist, first with indexOf, then by uri with indexOfUri.
						if (playingTrackIndex == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
							// Fall back to the item the service is playing.
							AudioItem playingSongItem = audioService.getCurrentItem();
							if (playingSongItem != null) {
								// For example, if the service plays an item that sits at index 4
								// in its own list but at index 2 in the reloaded one, indexOf
								// gives 2 and that becomes the incoming list's current index.
								playingTrackIndex = incomingPlaylist.indexOf(playingSongItem);

								if (playingTrackIndex == -1) {
									// Search by file name as a last resort.
									playingTrackIndex = incomingPlaylist.indexOfUri(
										playingSongItem.uri);
								}
							}
							else {
								playingTrackIndex = -1;
							}
						}
						// An index of -1 or one out of range leaves the incoming list's own
						// current index unchanged.
						if (incomingPlaylist.isValidIndex(playingTrackIndex)) {
							incomingPlaylist.setCurrentIndex(playingTrackIndex);
						}
					}
					// savePreferences later writes this state's name, so it must be set whenever
					// the service already had a list.
					incomingPlaylist.playbackState = audioService.getState();
				}
				// Also reached when the service held no list at all, in which case the incoming
				// one is handed over with index 0 as the start.
				audioService.setPlaylist(incomingPlaylist);
				audioService.startIndex = 0;
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * Created while the activity is built on the main thread, so runnables posted to it, such as
	 * the track-info dialog work, run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * The phase of the blink; each tick shows the text when true, hides it when false, then flips
	 * the phase.
	 */
	private boolean blinkOn = false;
	/**
	 * Started when playback pauses and stopped by resetBlink, which also forces the time visible
	 * so a stop never leaves it hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override public void run() {
			// Blinks the current time while paused.
            if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Runs on the seek bar's message queue and posts itself again every 1000 ms only while the
	 * service reports playing, so the chain ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			// Update the progress bar
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int pos = audioService.getPosition();
			// -1 means the service has no position; the time text then reads 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormat.format(pos));
			}
			else {
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			// Reschedule for update
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The three setters look their view up lazily, because onStop and playTrack null some cached
	 * views and the layout may lack one; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so the title survives in
		// onSaveInstanceState even when the view is not found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Ends the paused blink; when the time view has not been looked up yet it returns without
	 * stopping the blinker.
	 */
	private void resetBlink() {
		if (blinker == null || currentTimeView == null) {
			return;
		}
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's scroll view, saved only while that dialog shows and
	 * reset to 0 for each new info result.
	 */
	int trackInfoScrollY;
	/**
	 * Set when the player service connects and nulled in onDestroy; a disconnect only clears
	 * serviceBound and leaves this reference in place.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The menu's refresh item, null before the menu is created or when needRefreshAction removed
	 * it.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it sees this set.
	 */
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh action; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean pendingAutoPlay;
	/**
	 * The running track-info task, cancelled when its progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	AsyncTask<?, ?, ?> loadTask;
	/**
	 * The track whose info is being fetched; it is parcelled into the saved state, and
	 * onPrepareDialog for dialog 3 reads it.
	 */
	AudioItem pendingItem;
	/**
	 * These six strings fill the track-info dialog's sections; an empty or null one hides its
	 * heading, divider and text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private String statusText;
	private Playlist playlist;
	private AsyncLoader cacheLoader;

	/**
	 * -1 means not yet computed; onCreate fills it once from the theme's accent color.
	 */
	int accentColor = -1;
	/**
	 * The sound type (a MENU_ group id) and track position waiting on a permission dialog or the
	 * write-settings screen; both are -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private StreamType playbackMode = StreamType.STREAM;
	private Toast toast = null;
	private int normalTint = 0xdfffffff;
	private int activeTint = 0xdfffffff;
	/**
	 * serviceBinding is set before bindService is called, so a second onStart before the
	 * connection callback does not bind again; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean retainingInstance;
	boolean showingTrackInfo;
	/**
	 * The uri compared by isNewTrackInfo; a live stream whose uri equals it gets an empty info
	 * result without a network load.
	 */
	volatile String lastBadHtml;
	private int lastRotation = -1;
	/**
	 * Track index requested through the AutoPlayTrack extra; it is consumed once, by playTrack,
	 * and reset to -1.
	 */
	private int autoPlayTrack = -1;

	private int toolbarSwatch;
	/**
	 * Per-feature switches for the context menu; each gates both adding the item and acting on it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;


	// Service Connections

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder carries the service through a reference whose get may return null, which
			// is why later steps test audioService again.
			audioService = (AudioService) binder.service.get();
			// Set even if get returned null; bindPlayerUi then treats the screen as having no
			// service.
			serviceBound = true;
			// bindPlayerUi() may fail if no playlist is loaded yet, in which case the UI will get bound when the playlist loads.
			bindPlayerUi();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Three cases: the service holds a non-empty list matching ours, so its instance is
			// adopted and both share the current index; the service holds none or an empty one, so
			// ours is handed over; or it plays a different list, which is left alone.
			if (playlist != null && audioService != null) {
				Playlist incomingPlaylist = audioService.getPlaylist();
				if (incomingPlaylist != null && incomingPlaylist.size() != 0) {
					if (playlist.matches(incomingPlaylist)) {
						// Adopt the service's instance of this playlist.
						playlist = incomingPlaylist;
						audioService.startIndex = 0;
						// Auto start is switched off each time the list is handed to or taken from
						// the service.
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(incomingPlaylist);
						}
					}
				}
				else {
					// Give our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// A track from the launching intent wins over a generic auto-play request; either
				// request is consumed here exactly once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Indicators are redrawn from the stored preferences, since the service may have
			// changed the modes while unbound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps pointing at the service until
			// onDestroy.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// As with the player, the service comes through the binder's reference holder.
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			// The cache file name is set before loadIfNotFound, so the lookup runs against the
			// file in use, and the sync task only starts once the service is ready.
			cacheService.changeFile("audio_cache.dat");
			cacheService.loadIfNotFound("Audio416740_cache.dat");
			// The task reads the activity's playlist and both services from its background thread,
			// so activity must be set before execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio416740.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache loader is dropped along with the cache connection.
			cacheLoader = null;
		}
	};


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the key "material".
		return parentReachability.isReachable(this, "material");
	}
	/**
	 * Returns the class name array defined in resources.
	 */
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio416740_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: views and listeners are set up before any playlist arrives, and the playlist
	 * comes either from the manager's running work, a new LOAD request, or the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio416740_activity_title);

		// The music controls layout is inflated into the stub; NO_ID leaves the inflated root with
		// its own id from that layout.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubContent = stub.inflate();
			if (stubContent == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every button uses this activity as listener and onClick tells them apart by view id.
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
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// The layout must contain the recycler, as it is used without a null check here and in
		// many handlers.
		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppHelper.getAccentColor(this);
		}

		boolean trackInfoPending = false;

		// The keys read here must match those written in onSaveInstanceState, including the
		// "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Restores the title from the saved status, which may be the no_track placeholder
				// or an error message.
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated screen does not play the requested track again.
		if (intent != null && savedInstanceState == null) {
			// Defaults to -1, meaning no track was requested; the requested index is played once a
			// playlist and the service are both present.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every creation, so only autoPlayTrack can start playback from here.
		pendingAutoPlay = false;

		// When the manager is still loading or expanding, for example after a rotation, no second
		// request is sent; the manager's current list is shown until its broadcast arrives.
		if (Audio416740_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start computes expandability; a recreated screen keeps the value
				// restored above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio416740_track_types, R.array.Audio416740_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// The list the manager already holds is shown until its result arrives.
			playlist = Audio416740_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshAdapter();
			}
			if (Audio416740_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio416740_track_types, R.array.Audio416740_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Cached data may be up to 86400000 ms old (24 × 60 × 60 × 1000, one day) unless
				// track info is showing or pending, when the age limit drops to 0.
				long cacheMaxAgeMillisecs = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				Intent actionIntent = new Intent("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.action.LOAD", null, this, Audio416740_PlaylistManager.class);
				actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416740_playlist.json");
				actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMillisecs);
				// The result comes back as a PlaylistManager broadcast, received once onStart has
				// registered playlistReceiver.
				startService(actionIntent);
			}
			else {
				// A playlist that cannot expand is built synchronously from the four resource
				// arrays and the stored modes, with the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio416740/playlist_837004_750743_416740";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
					this,
					R.array.Audio416740_track_files,
					R.array.Audio416740_track_titles,
					R.array.Audio416740_track_descriptions,
					R.array.Audio416740_track_types
				);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Let's load any deferred ads here.
		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);

		// Only the rotation at creation is recorded here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyColors to take the tint from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * tintColor -1 means derive the normal tint from the toolbar theme; any other value is used as
	 * given. An opaque white tint has the int value -1 too, so it is treated as derive.
	 */
	private void applyColors(int tintColor) {
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			normalTint = tintColor;
		}

		// activeTint starts equal to normalTint and is replaced by the theme's tint color when a
		// toolbar theme exists.
		activeTint = normalTint;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalTint);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(normalTint);
		}

		TextView currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(normalTint);
		}

		ImageView rewindButton = findViewById(R.id.prev);
		if (rewindButton != null) {
			rewindButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView fastForwardButton = findViewById(R.id.next);
		if (fastForwardButton != null) {
			fastForwardButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with activeTint; updateShuffleIndicator and
		// updateRepeatIndicator later pick a tint per mode.
		ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(normalTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int tintColor) {
		// -1 means no primary color was found, so the control bar keeps its background; the tint
		// is applied either way.
		if (colorPrimary != -1) {
			this.toolbarSwatch = colorPrimary;
			LinearLayout layout = this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatch);
			}
		}
		applyColors(tintColor);
	}

	private static String getEventName() {
		// "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start, so a player-type change made while stopped takes effect on return.
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The service is bound with the START action and player type 0; BIND_AUTO_CREATE
			// creates it if it is not running.
			Intent serviceIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever it is not yet connected; onServiceConnected then
		// starts a new CacheSyncTask.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.meltevex.nocopyrightsounds.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.meltevex.nocopyrightsounds.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Runs before the service connects, so the bar first shows the no-track state and is bound
		// again in onServiceConnected.
		bindPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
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
		// Stores the list position and playlist state each time the screen leaves the foreground.
		savePreferences();
		retainingInstance = false;
	}

	// Overrides the base class method.
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Let's load any deferred ads here.
		LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding,
		// because expansion saves by itself.
		if (this.playlistExpandable && !Audio416740_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before the cache service is unbound, since the task reads that service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also when only binding is in progress cancels a connection that has not called
		// back yet.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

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

		// Dropping these views makes the next start look them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// The spinner ends because the receiver for the expansion result is now unregistered.
		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// A track-info load still running is cancelled so it no longer reaches this activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		// A blink left running would keep ticking and hold the destroyed activity.
		blinker.stop();
		// Nulled here only; after this, handlers that test audioService treat the service as
		// absent.
		audioService = null;
		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the info dialog shows; otherwise the
		// previous value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	private void expandPlaylist() {
		// The manager's current playlist is set to one carrying folder, modes and id but no
		// tracks, and the request carries the four resource array ids, the JSON file name and a
		// save-after-expanding flag.
		Intent actionIntent = new Intent("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio416740_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio416740/playlist_837004_750743_416740";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio416740_PlaylistManager.setCurrentPlaylist(builder.build());
		actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio416740_track_files);
		actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio416740_track_titles);
		actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio416740_track_descriptions);
		actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio416740_track_types);
		actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416740_playlist.json");
		actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(actionIntent);
		// The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or the
		// activity stops.
		startRefreshing();
	}

	/**
	 * The adapter is created once and later only given the new playlist, so rows keep this
	 * activity as their listener.
	 */
	private void refreshAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio416740
				)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the saved list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// A requested track only plays when the service is stopped, or paused on another list;
		// e.g. autoPlayTrack 3 with the service stopped plays track 3, while with this list
		// already playing nothing starts and the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylist)) {
					// auto play the requested track.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchedPlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}




	@Override
	public final void onItemClick(int index) {
		// Negative positions come from rows no longer bound to an item and are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		// Select the track, then put this playlist into the service.
		if (playlist != null) {
			// The selection moves even when playback cannot start below.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		// Playback is requested only when the adapter yields an item for the index and the service
		// is bound; otherwise just the playlist's current index changes.
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// The service is started with its own play action and the track index, so playback
			// continues after this screen unbinds.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", index);

			startService(startIntent);

			// Forces setTrackTitle to look the view up again on its next call.
			trackTitleView = null;

			// When not bound, the same intent also binds, and bindPlayerUi then runs from
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				bindPlayerUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Modes live in this named shared file; the list position uses getPreferences, which is
		// private to this activity.
		return getSharedPreferences("com.meltevex.nocopyrightsounds.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it with a
	 * synchronous commit; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Only the switch to SHUFFLE reorders; going back to SEQUENTIAL just changes the mode
			// field.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service's list already has the same order, for instance because it is
				// the very instance just shuffled, it is not shuffled a second time.
				boolean hasShuffledList = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
				if(!hasShuffledList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// An unknown stored name makes valueOf throw; valueOf never returns null, so the
			// fallbacks below run only when no preferences object is available.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Stored under PLAYLIST_MODE, defaulting to SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void savePreferences() {
		if (layoutManager == null) {
			return;
		}
		// The first fully visible row is stored; NO_POSITION, as with an empty or not yet laid out
		// list, stores 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					// playbackState must be non-null whenever a playlist exists, or name() throws.
					editor.putString("playerState", this.playlist.playbackState.name());
					// The current track index is stored next to the state, and may be -1 when
					// nothing is selected.
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is forced into the toolbar with its icon.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else  {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner request made before
		// the menu existed starts now.
		if (this.needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		else  {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				int itemId = -1;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
					default:
						itemId = R.id.shuffle_mode_on;
						break;
				}
				MenuItem modeItem = shuffleModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				// Starts at the off item, so an unlisted mode still checks off.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// The shuffle choices leave handled false, so the result comes from super.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices need a playlist; without one they fall through to super.
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.goto_current_track:
			{
				// This item only ever shows the no_current_track toast.
				handled = true;
				Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.share:
			{
				handled = true;
				String text = "";
				// With a playing track the text is the now-playing text plus the shareable uri,
				// e.g. listening_to with "Song" followed by a space and the uri; with no track it
				// falls back to the playlist's selected item, then to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem song = audioService.getCurrentItem();
					if (song != null && song.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + song.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			}
			break;

			case R.id.refresh:
			{
				handled = true;
				// Saves the list position before the expansion replaces the list, so
				// refreshAdapter scrolls back to it.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.stop:
			{
				handled = true;
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service's list matches this one, whether it is playing, paused or
		// stopped.
		return ((audioService != null) && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each menu entry uses the action as its group id and the row position as its item id,
		// which onContextItemSelected decodes.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtones can only be set on devices with a phone.
		if (ringtoneEnabled && isPhone()) {
			menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids for the track menu; the ringtone, notification and alarm values are also used as
	 * permission request codes.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_DELETE_CACHE_FILE = 13;
	private static final int MENU_PLAY_LOCAL = 14;
	private static final int MENU_PLAY_STREAM = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET_POSITION = 18;
	private static final int MENU_DELETE_LOCAL_FILE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set by onCreateTrackMenu.
		int position = item.getItemId();
		boolean handled = false;
		if (position != -1) {
			switch (item.getGroupId()) {
				case MENU_RINGTONE:
					handled = true;
					if (ringtoneEnabled) {
						// Setting a sound first needs write-settings access; once granted,
						// requestSoundPermission checks storage permission and then sets the
						// sound.
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(MENU_RINGTONE, position);
						}
						else {
							requestSoundPermission(MENU_RINGTONE, position);
						}
					}
					break;

				case MENU_NOTIFICATION:
					handled = true;
					if (notificationEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(MENU_NOTIFICATION, position);
						}
						else {
							requestSoundPermission(MENU_NOTIFICATION, position);
						}
					}
					break;

				case MENU_ALARM:
					handled = true;
					if (alarmEnabled) {
						if (!canWriteSettings()) {
							requestWriteSettingsPermission(MENU_ALARM, position);
						}
						else {
							requestSoundPermission(MENU_ALARM, position);
						}
					}
					break;

				case MENU_SHARE:
					handled = true;
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Shares the row's own text, which may differ from the track now
								// playing; empty text falls back to the app name.
								String text = getNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;

				case MENU_STOP:
				{
					handled = true;
					if (audioService != null && playlist != null) {
						boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
						// Stop and pause act only when the row is the current track of the list
						// the service is playing.
						boolean isCurrentPlaylist = (matchedPlaylist && playlist.isCurrentIndex(position));
						if (isCurrentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

				case MENU_PAUSE:
				{
					handled = true;
					if (audioService != null && playlist != null) {
						boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
						boolean isCurrentPlaylist = (matchedPlaylist && playlist.isCurrentIndex(position));
						if (isCurrentPlaylist) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				case MENU_TRACK_INFO:
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// 'pendingItem' is used by onPrepareDialog(), so set it here first.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case MENU_DELETE_LOCAL_FILE:
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The bound service deletes directly; otherwise a DELETE intent starts
							// the cache service with the uri.
							if (cacheService != null) {
								cacheService.deleteFromCache(audioItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				case MENU_RESET_POSITION:
					handled = true;
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
						// For the current track the service also seeks to 0; any other row only
						// has its stored length reset, and only when the cache service is bound.
						if (matchedPlaylist && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemLength(playlist.getTrackKey(position), 0);
							}
							refresh = true;
						}
						else if (cacheService != null) {
							cacheService.setItemLength(playlist.getTrackKey(position), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENU_DELETE_CACHE_FILE:
					handled = true;
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case MENU_DOWNLOAD:
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only remote tracks that are not live streams can be downloaded.
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadFile(audioItem.uri);
								}
								else {
									Intent downloadIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;

				case MENU_DOWNLOAD_AND_PLAY:
					handled = true;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote()) {
							if (!audioItem.type.isLiveStream()) {
								// Two IdGenerator request codes keep the play and playlist-load
								// PendingIntents apart, since PendingIntents that differ only in
								// extras would be treated as the same.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.meltevex.nocopyrightsounds.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_MANAGER_PREFIX", Audio416740_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TITLE", title);
								}
								Intent loadIntent = Audio416740_PlaylistManager.createLoadIntent(this, "Audio416740_playlist.json");
								// The play intent carries a pending LOAD intent for the playlist
								// file, together with the list id and manager prefix, so the
								// service can recover the playlist when the download finishes.
								playIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									if (cacheService != null) {
										// The download is started with autoplay and the pending
										// play intent, directly or through a DOWNLOAD intent when
										// the cache service is not bound.
										cacheService.startDownload(
											audioItem.uri,
											false,
											true,
											playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.meltevex.nocopyrightsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.meltevex.nocopyrightsounds.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				case MENU_PLAY_STREAM:
				{
					handled = true;
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_PLAY_LOCAL:
				{
					handled = true;
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
			}
		}
		return handled || super.onContextItemSelected(item);
	}

	private void requestSoundPermission(int type, int position) {
		// Remembered before any dialog, because the permission result only brings back the request
		// code.
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio416740.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else {
			// Already granted: the group id maps to the RingtoneManager type and the pending
			// request is cleared at once.
			switch (type) {
				case MENU_RINGTONE:
					setSoundFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_NOTIFICATION:
					setSoundFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ALARM:
					setSoundFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}

	}

	private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons, and the caller tells them apart by the button
		// constant.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the sound type passed to requestPermissions, so it selects the
		// ringtone type; e.g. code 2 with a grant sets the pending track as notification sound.
		switch (requestCode) {

			case MENU_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission has been granted. Start the appropriate action.
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_NOTIFICATION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission has been granted. Start the appropriate action.
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_ALARM: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission has been granted. Start the appropriate action.
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result, so a denied permission needs a new
		// menu choice.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int type, int position) {
		pendingRingtoneType = type;
		pendingTrackIndex = position;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package's write-settings access;
							// its return arrives in onActivityResult with code 50.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.meltevex.nocopyrightsounds"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M the write-settings check is skipped and counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// The task and item are cleared first, so the dialog work below no longer treats the load
		// as pending.
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);

					// The result is compared by reference: only the exact object returned by
					// StreamInfo.empty() counts as empty.
					if (result == null || result == StreamInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					else {
						String nl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackTitle = item.title + nl + nl + result.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}

						// The shoutcast section lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackShoutcast =
							getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
							getString(R.string.metadata_bitrate, result.bitrate);

					}
					// Artist, album and year are always emptied, so those sections stay hidden for
					// results from this path.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// All fields are set before showDialog, because onPrepareDialog for dialog 2
					// reads them.
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the load and its item; the info dialog shown next starts at the top.
	 */
	void clearTrackInfo() {
		loadTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	private boolean isNewTrackInfo(String uri) {
		// False for a null uri or one equal to lastBadHtml, which makes the info dialog skip the
		// network load.
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
			{
				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and clears the pending
				// item.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDlg;
				break;
			}

			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field, since onPrepareDialog and
				// onSaveInstanceState reach into it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
			{

				// Nothing is filled unless an info result is being shown and the view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView tv;
				View dividerView;
				View headingView;
				// Show the good stuff.
				tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the track_has_no_title text instead of hiding the
					// section.
					if (trackTitle != null && trackTitle.length() > 0) {
						tv.setText(trackTitle);
					} else {
						tv.setText(this.getString(R.string.track_has_no_title));
					}
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				dividerView = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}


				headingView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);

						// The saved offset is applied after layout through post; it is only
						// restored when a description is shown.
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null) {
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, Audio416740.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				break;
			}

			// Live streams use HtmlLoadTask, unless the uri equals lastBadHtml, in which
			// case an empty result is shown at once. Assets are read through an
			// AssetFileDescriptor, and everything else is downloaded.
			case 3:
			{
				// Without a pending item, for example after it was cleared, an error runnable is
				// posted instead.
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewTrackInfo(item.uri)) {
							pendingItem = item;
							HtmlLoadTask.LoadListener callback = new Audio416740TrackInfoLoadListener(this, item);
							HtmlLoadTask task = new HtmlLoadTask(callback);
							loadTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						// Non-live tracks keep pendingItem set while the load runs; assets are
						// read through a file descriptor, others by uri.
						TrackInfoListener callback = new Audio416740TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							loadTask = task;
							try {
								String fileName = item.uri;
								String folder = playlist.folder;
								// A non-empty folder is joined with a slash; e.g. folder "f" and
								// uri "song.mp3" give "f/song.mp3", an empty folder gives just
								// "song.mp3".
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
								AssetFileDescriptor fd = getAssets().openFd(path);
								task.execute(fd);
							} catch (IOException ie) {
								// On an IOException the progress dialog is removed and the info
								// dialog shows only the item's title and description.
								ie.printStackTrace();
								loadTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio416740ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							MetadataTask task = new MetadataTask(callback);
							loadTask = task;
							task.execute(item.uri);
						}

					}
				} else {
					if (handler != null) {
						handler.post(new Audio416740TrackInfoErrorRunnable(this));
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used: on return from the write-settings screen, canWriteSettings
		// is checked directly and the chain continues with the storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Do operations that require the write permission.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// Permission not granted; drop the pending request.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		boolean phone = true;
		// A missing TelephonyManager leaves the result true.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			switch (phoneType) {
				case TelephonyManager.PHONE_TYPE_NONE:
					phone = false;
					break;
				default:
					// GSM, CDMA or SIP.
					break;
			}
		}
		return phone;
	}

	private void setSoundFromTrack(int index, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and no ringtone on a device without a phone; each failure shows a toast and stops.
		boolean canSet = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!canSet) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getSoundLabel(ringtoneType)),
						Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}

				else {
					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.meltevex.nocopyrightsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
			}
			else {
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();

			}
		}
		else {
			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}

	}

	private String getSoundLabel(int ringtoneType) {
		// Maps the three RingtoneManager types to labels; any other value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}


	/**
	 * A non-empty result is wrapped in listening_to; a null item gives "". For example, title
	 * "Song", album "A", artist "B" gives "Song (A, B)". Without a title, only the uri is used,
	 * and no album, artist or year is added.
	 */
	private String getNowPlayingText(AudioItem item) {

		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
			else {
				nowPlayingText = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// Parts are joined with ", ": album and artist only give "(A, B)", artist and
					// year give "(B, Y)", a year alone gives "(Y)".
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							nowPlayingText += artist;
							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						}
						else {
							if (hasYear) {
								nowPlayingText += year;
							}
						}
					}
					nowPlayingText += ")";
				}
				// A shareable uri is appended after a space, so "Song (A, B)" becomes "Song (A,
				// B)" followed by the uri.
				if (item.hasShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}

	@Override
	public void onClick(View v) {

		// Buttons are told apart by view id; each handled id returns before the next test.
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play hands this list to the service and starts at its current index, or 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.meltevex.nocopyrightsounds.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}

		// With no service bound, a pause click falls through the remaining tests without effect.
		if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				return;
			}
		}

		if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			return;
		}

		if (viewId == R.id.prev) {
			// When the service plays this list it moves; otherwise only the local selection moves
			// and the list redraws.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between the two modes, with a toast for the new state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
			return;
		}
	}

	private void startRefreshing() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			// The flag is cleared even when there is no item, cancelling a remembered request.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}


	private void bindPlayerUi() {
		// The seek bar is looked up afresh on every bind, since onStop nulls the cached one.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service or with another list playing, the bar is disabled and reset to the
			// no-track state.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// The bar's maximum is the track duration, matching the positions sent in
				// broadcasts and read by progressUpdater.
				seekBar.setMax(audioService.getDuration());

				// If the user changed the selected song while the music was stopped,
				//  then the track title text box will be out of sync and need updating.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int dur = audioService.getDuration();
				if (dur != -1) {
					setTotalTime(TimeFormat.format(dur));
				}
				else {
					setTotalTime("0:00");
				}

				// Update progress.
				if (audioService.isPlaying()) {
					// Starts the once-a-second update only while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}

			}
			else {
				seekBar.setProgress(0);
			}
			// A new listener is installed on each bind; user drags seek only when this list is the
			// service's, while the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			updatePlayPause(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The SAVE intent carries only the file name, so the list to save is placed in the manager
		// first.
		Intent actionIntent = new Intent("com.meltevex.nocopyrightsounds.Audio416740.PlaylistManager.action.SAVE", null, this, Audio416740_PlaylistManager.class);
		actionIntent.putExtra("com.meltevex.nocopyrightsounds.PlaylistManager.extra.FILENAME", "Audio416740_playlist.json");
		Audio416740_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(actionIntent);
	}

	private void updatePlayPause(boolean playing) {
		// Pause shows only when playing and this list is the service's; every other case shows
		// play.
		boolean matchedPlaylist = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (matchedPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (matchedPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
				// SEQUENTIAL uses activeTint and SHUFFLE uses normalTint; only the non-shuffle
				// cases set the drawable.
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					view.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					// The last setColorFilter call is the one kept, so ALL_TRACKS ends with the
					// repeat icon in normalTint.
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String msg) {
		if (msg == null || msg.length() <= 0) {
			return;
		}
		// One toast is reused, so a new message replaces the one still showing.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Runs doInBackground on a background thread, reading the activity's playlist and services
	 * through activity, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio416740 activity;

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			// Nothing is checked without both a playlist and a cache service; the task then
			// reports no change.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			else {
				final boolean cacheEnabled = CachePrefs.isKeepCachedEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				AudioItem currentSong;
				boolean isCurrentPlaylistTrack = false;
				// With the player bound, states are also matched to playback; without it only the
				// file checks in the else branch run.
				if (activity.audioService != null) {
					isCurrentPlaylistTrack = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isCurrentPlaylistTrack) {
						currentSong = activity.audioService.getCurrentItem();
					} else {
						currentSong = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem song = activity.playlist.getItem(i);
						if (song != null) {
							String fromUri = song.uri;
							// Compared against the service's current item, or AudioItem.empty()
							// when the service plays another list.
							boolean isCurrentMedia = song.isSameTrack(currentSong);
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
								// A cached entry whose file is gone, or any cached entry while
								// keep-cached is off, loses its flag; e.g. cached true with
								// caching disabled gives fileFound false and clears the flag.
								if (cacheItem.cached) {
									// Do files still exist?
									boolean fileFound = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheItem.fileName)).exists();
									if (!fileFound) {
										activity.cacheService.setItemFlag(
											fromUri,
											false);
										changed = true;
									}
								} else {
									// Local file has been previously downloaded
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileFound = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheItem.fileName)).exists();
										if (fileFound) {

											activity.cacheService.setItemFlag(
												fromUri,
												true);
										} else {
											activity.cacheService.setItemStatus(
												fromUri,
												CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// Start queued downloads.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded only with auto-download on and only
								// for remote tracks that are not live streams.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (!song.isRemote() || song.type.isLiveStream()) {
										// No download for live streams.
									}
									else {
										activity.cacheService.downloadFile(song.uri);
									}
								}
								else {
									// Items marked as playing that are no longer playing are reset to stopped.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!isCurrentPlaylistTrack || !isCurrentMedia) {
											activity.cacheService.setItemStatus(
												fromUri,
												CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// media is currently playing
							if (isCurrentPlaylistTrack && isCurrentMedia) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(
											fromUri,
											CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(
											fromUri,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(
										fromUri,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}

							}
						}
					}
				} else {
					// Without the player service only the file checks run: no queued downloads
					// start and no play states change.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem song = activity.playlist.getItem(i);
						if (song == null) {
							continue;
						}
						String fromUri = song.uri;
						if (activity.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.cached) {
								// Do files still exist?
								boolean fileFound = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheItem.fileName).exists());
								if (!fileFound) {
									activity.cacheService.setItemFlag(
										fromUri,
										false);
									changed = true;
								}
							} else {
								// Local file has been previously downloaded
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheItem.fileName).exists());
									if (fileFound) {

										activity.cacheService.setItemFlag(
											fromUri,
											true);
									} else {
										activity.cacheService.setItemStatus(
											fromUri,
											CacheItem.CacheState.NONE);
									}
									changed = true;
								}

							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A task cancelled in onStop does not touch the list.
			if (isCancelled()) {
				return;
			}
			// Refresh the whole list if any item has changed status.
			if (changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected void onCancelled() { }
	}


}
