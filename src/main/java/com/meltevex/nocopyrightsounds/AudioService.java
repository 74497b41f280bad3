/*
 * Plays one track at a time and keeps the shared Playlist's cursor and state in step with it.
 * Commands arrive through onStartCommand. A PLAY for a list the service does not hold records the
 * wanted id, title and index, fires the list's load PendingIntent and waits; the playlist
 * managers' static hooks then post the loaded list to the main thread, where setPlaylist starts
 * the track. playTrack chooses the source and prepares the player asynchronously, and onPrepared
 * starts it. Every state change goes through setState, which writes the state into the playlist,
 * broadcasts it, and posts, keeps or removes the foreground notification.
 */
package com.meltevex.nocopyrightsounds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, a track
 * the cache holds from its file, anything else from its URI. Screens bind to it through
 * ServiceBinder, send it the actions below and hear back through local broadcasts. While a track
 * is loaded it shows a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/** What the player is doing; the screens read it by name from STATE_CHANGED. */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	static final String ACTION_PLAY = "com.meltevex.nocopyrightsounds.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.meltevex.nocopyrightsounds.audio.action.PAUSE";
	static final String ACTION_STOP = "com.meltevex.nocopyrightsounds.audio.action.STOP";
	static final String ACTION_NEXT = "com.meltevex.nocopyrightsounds.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.meltevex.nocopyrightsounds.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.meltevex.nocopyrightsounds.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.meltevex.nocopyrightsounds.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.meltevex.nocopyrightsounds.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = "com.meltevex.nocopyrightsounds.extra.TITLE";
	static final String EXTRA_PLAYER_TYPE = "com.meltevex.nocopyrightsounds.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.meltevex.nocopyrightsounds.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.meltevex.nocopyrightsounds.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.meltevex.nocopyrightsounds.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.meltevex.nocopyrightsounds.extra.ERROR_MESSAGE";

	static final String STATE_CHANGED = "com.meltevex.nocopyrightsounds.broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = "com.meltevex.nocopyrightsounds.broadcast.POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = "com.meltevex.nocopyrightsounds.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = "com.meltevex.nocopyrightsounds.broadcast.TRACK_CHANGED";
	static final String ERROR = "com.meltevex.nocopyrightsounds.broadcast.ERROR";

	private static final String CACHE_DOWNLOADED = "com.meltevex.nocopyrightsounds.AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_DELETED = "com.meltevex.nocopyrightsounds.AudioCache.broadcast.DELETED";
	private static final String EXTRA_FROM_URI = "com.meltevex.nocopyrightsounds.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.meltevex.nocopyrightsounds.extra.TO_PATH";

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	/**
	 * One id serves every state, so each startForeground replaces the single playback
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, for the static hooks the playlist managers call. */
	private static volatile AudioService instance;

	/** Where play starts when a list arrives with auto start on; screens reset it to 0. */
	int startIndex;

	/**
	 * Bound to the main looper, so adopt runs on the same thread as onStartCommand and the
	 * callbacks of a MediaPlayer created there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Files the cache service reported downloaded, by track URI. */
	private final Map<String, String> cachedFiles = new HashMap<>();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String currentPlaylistId;
	private String nowPlayingText;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean streaming;
	private boolean autoStart;
	private String pendingPlaylistId;
	private String pendingTitle;

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// The filter admits only DOWNLOADED and DELETED, so any other action here is DELETED
			// and drops the recorded file.
			if(CACHE_DOWNLOADED.equals(intent.getAction()))
				cachedFiles.put(uri, intent.getStringExtra(EXTRA_TO_PATH));
			else
				cachedFiles.remove(uri);
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
		filter.addAction(CACHE_DELETED);
		// A local broadcast that carries categories reaches only filters listing each of them, so
		// senders adding CATEGORY_DEFAULT need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, filter);
		// Channels exist from Android O on; older versions ignore the channel id given to the
		// notification builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Set last, so the static hooks never reach a service whose receiver and channel are not
		// set up yet.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// Cleared first, so adoptLater posts nothing more to a service that is going away.
		instance = null;
		broadcastManager.unregisterReceiver(cacheReceiver);
		releasePlayer();
		// Removes the notification too, whatever state it was left in.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(ACTION_PLAY.equals(action))
			play(intent);
		else if(ACTION_PAUSE.equals(action))
			pause();
		else if(ACTION_STOP.equals(action))
			stop();
		else if(ACTION_NEXT.equals(action) && playlist != null)
		{
			playlist.next(Playlist.AdvanceReason.MANUAL);
			playTrack(playlist.getCurrentIndex());
		}
		else if(ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		}
		// If the process dies, the system does not recreate the service, and playback simply ends.
		return START_NOT_STICKY;
	}

	/**
	 * Called on a playlist manager's worker thread with a freshly loaded playlist. With no running
	 * service there is nothing to tell.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		adoptLater(playlist);
	}

	/**
	 * Called on a playlist manager's worker thread with the expanded playlist.
	 * With no running service there is nothing to tell.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
		adoptLater(playlist);
	}

	private static void adoptLater(final Playlist playlist)
	{
		// Read once into a local, because onDestroy may clear the volatile field between the null
		// check and the post.
		final AudioService service = instance;
		if(service == null)
			return;
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				service.adopt(playlist);
			}
		});
	}

	/** Takes the list a PLAY is waiting for, if auto start is on; setPlaylist starts the track. */
	private void adopt(Playlist list)
	{
		// Lists for any other id, or lists arriving after the wait has ended, are ignored.
		if(autoStart && list.id != null && list.id.equals(pendingPlaylistId))
			setPlaylist(list);
	}

	/**
	 * PLAY for another list than the one held (PLAYLIST_ID) waits for that list: it is loaded
	 * through PLAYLIST_LOAD_INTENT and handed over by onPlaylistLoaded. Otherwise the track at
	 * TRACK_INDEX plays; -1 means the list's current track. The paused track resumes.
	 */
	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Example: holding list "A", a PLAY with id "B" and index 3 stores B, its title and 3,
		// sends the load intent and returns; when list B reaches setPlaylist, track findTrack(3,
		// title) starts.
		if(id != null && (playlist == null || !id.equals(playlist.id)))
		{
			pendingPlaylistId = id;
			pendingTitle = title;
			startIndex = index;
			autoStart = true;
			// A PLAY for a new list must carry the load intent; only its cancellation is handled.
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try
			{
				load.send();
			}
			catch(PendingIntent.CanceledException e)
			{
				// Nothing loads the list; PLAY waits for one to arrive anyway.
			}
			return;
		}
		if(playlist == null)
			return;
		index = findTrack(index, title);
		// Resuming needs both Paused and the same track; anything else, even the same track after
		// Stopped, loads the track afresh.
		if(state == PlaybackState.Paused && AudioItem.areSameTrack(playlist.getItem(index), currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
			playTrack(index);
	}

	/**
	 * @return index, or the list's current index when it is -1 (0 when there is none); with a
	 * title, the first track of that title if the track at index has another one
	 */
	private int findTrack(int index, String title)
	{
		if(index == -1)
			index = Math.max(playlist.getCurrentIndex(), 0);
		AudioItem item = playlist.getItem(index);
		// Example: index 2 holds title "X" but the PLAY asked for "Y", which is at 5, so 5 is
		// returned; with no "Y" in the list the index stays 2.
		if(title != null && (item == null || !title.equals(item.title)))
		{
			for(int i = 0; i < playlist.size(); i++)
			{
				if(title.equals(playlist.getItem(i).title))
					return i;
			}
		}
		return index;
	}

	/** Loads and starts the track at index of the playlist; an index without a track stops. */
	private void playTrack(int index)
	{
		AudioItem item = playlist.getItem(index);
		// getItem yields null for an index that has no track, and that ends playback.
		if(item == null)
		{
			stop();
			return;
		}
		// Next, Previous and an ended track keep the shuffled play order; another track starts a new one.
		if(index != playlist.getCurrentIndex())
			playlist.setCurrentIndex(index);
		// Only one MediaPlayer lives at a time; the old one is freed before the new track's
		// broadcasts go out.
		releasePlayer();
		currentItem = item;
		currentPlaylistId = playlist.id;
		// An empty or missing title shows the uri instead.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		broadcast(new Intent(TRACK_CHANGED));
		broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		// Preparing already posts the foreground notification, before the player exists.
		setState(PlaybackState.Preparing);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			// Files reported by download broadcasts come first; the audio_cache.dat map is asked
			// only when no file is recorded for the uri.
			String path = cachedFiles.get(item.uri);
			// The cache every screen makes current, as loaded from its file.
			AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
			if(path == null && cache != null && cache.isCached(item.uri))
				path = cache.getPath(item.uri);
			streaming = false;
			// Assets always play from the app package. A recorded path that is no longer a file
			// falls back to streaming the uri.
			if(item.isAsset())
			{
				String folder = playlist.folder;
				// Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; with no
				// folder, the uri is the asset path.
				AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The player no longer needs the descriptor once setDataSource has returned.
				file.close();
			}
			else if(path != null && new File(path).isFile())
				player.setDataSource(path);
			else
			{
				streaming = true;
				player.setDataSource(item.uri);
			}
			// Either onPrepared or onError follows later; until then the state stays Preparing.
			player.prepareAsync();
		}
		catch(IOException | RuntimeException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** The list moves on by its repeat and shuffle modes (Playlist.next); no track left stops. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if(playlist == null)
		{
			stop();
			return;
		}
		playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		playTrack(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the list.
		return true;
	}

	/** Stops, then reports that the current track can't be played. */
	private void fail()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The message uses nowPlayingText, so it must be built before the text is cleared.
		broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, nowPlayingText)));
		nowPlayingText = null;
		// Unlike stop, no empty NOW_PLAYING_TEXT_CHANGED is sent; screens learn of the failure
		// from ERROR and STATE_CHANGED.
		stopSelf();
	}

	private void pause()
	{
		// Only Playing pauses. A PAUSE while Preparing is ignored, and the track starts once it is
		// prepared.
		if(state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		nowPlayingText = null;
		setState(PlaybackState.Stopped);
		// An empty text tells the screens that nothing is loaded.
		broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
		stopSelf();
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
	}

	/** Records the state in the service and its playlist, broadcasts it and updates the notification. */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if(playlist != null)
			playlist.playbackState = newState;
		broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
		if(newState == PlaybackState.Stopped)
			stopForeground(true);
		else
		{
			// The playlist's id is the class name of its screen.
			Intent screen = new Intent().putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if(currentPlaylistId != null)
				screen.setClassName(this, currentPlaylistId);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
					.setContentTitle(nowPlayingText)
					.setContentText(getString(R.string.app_name))
					.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
					.setOngoing(newState != PlaybackState.Paused);
			startForeground(NOTIFICATION_ID, builder.build());
			if(newState == PlaybackState.Paused)
				stopForeground(false);
		}
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so receivers must list that category in their
		// filters.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Keeps this very instance, so the screen and the service share one cursor and state. The
	 * list a PLAY waits for, with auto start on, starts the requested track once it holds it.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if(playlist != null)
			playlist.playbackState = state;
		if(autoStart && playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId)
				&& playlist.isValidIndex(findTrack(startIndex, pendingTitle)))
		{
			// Ending the wait first keeps a later list with the same id from starting the track
			// again.
			autoStart = false;
			pendingPlaylistId = null;
			playTrack(findTrack(startIndex, pendingTitle));
		}
	}

	/** With auto start on, the list a PLAY waits for starts playing when it arrives. */
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** @return true while the track plays from its remote URI rather than an asset or a file */
	public boolean isStreaming()
	{
		// The flag outlives the player, so it counts only while a player exists.
		return player != null && streaming;
	}

	/** @return true while a track is loaded, from Preparing until Stopped */
	public boolean hasTrack()
	{
		return player != null;
	}

	/** @return the track's length in ms, -1 when unknown */
	public int getDuration()
	{
		// Preparing is excluded because the player has no duration before it is prepared.
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	/** @return the position in ms, -1 when there is none */
	public int getPosition()
	{
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** Moves the loaded track to the position in ms and broadcasts POSITION_CHANGED. */
	public void seekTo(int position)
	{
		if(isPlaying() || isPaused())
		{
			player.seekTo(position);
			// Receivers get the requested position, not one read back from the player.
			broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	/** @return the title of the loaded track, or the no-track text */
	public String getNowPlayingText()
	{
		return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// With no list held, the mode last set on the service is reported.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if(playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
