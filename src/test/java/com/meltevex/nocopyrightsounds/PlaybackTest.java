/*
 * Drives AudioService and SetRingtoneService under Robolectric by delivering intents through
 * ServiceHost, then checks the service getters and the local broadcasts the services send. setUp
 * gives the shadow media player fixed durations: 1000 ms for each asset tone and 3000 ms for the
 * URL track. It records every broadcast into heard and hands the service a three-track playlist.
 * Tests move forward in two ways: send delivers an intent and drains the main looper, and runFor
 * advances the looper clock so that position and completion happen. Assertions compare heard, or
 * its tail, with the expected sequence.
 */
package com.meltevex.nocopyrightsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Serves as the playlist id and as the class name of the screen the notification opens, as the
	 * first test checks.
	 */
	private static final String ID = "com.meltevex.nocopyrightsounds.Audio416745";
	private static final String FOLDER = "Audio416745/playlist_837004_750743_416745";
	/**
	 * The only URL track. Its data source is registered at 3000 ms, and the cache tests map it to
	 * a local file instead.
	 */
	private static final String REMOTE = "http://localhost:8080/audio416745.wav";
	private static final String PREFIX = "com.meltevex.nocopyrightsounds.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order, each as the last dotted word of its action followed by any
	 * STATE, SEEK_POSITION or ERROR_MESSAGE extras.
	 */
	private final List<String> heard = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException
	{
		// The host names an asset's data source by its offset in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Registers each asset at 1000 ms under the data source built from its descriptor, offset
		// and length, so the key the player looks up depends on the asset's offset.
		for(String name : new String[]{"tone-1.wav", "tone-2.wav"})
		{
			AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/" + name);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
			asset.close();
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(3000, 0));
		IntentFilter filter = new IntentFilter();
		// Covers the five playback broadcasts plus the ringtone service's success and error
		// actions. CATEGORY_DEFAULT is listed because an intent carrying a category only matches a
		// filter that lists it.
		for(String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + action);
		filter.addAction(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// For example, an action ending in ".broadcast.STATE_CHANGED" with STATE Playing
				// becomes "STATE_CHANGED Playing", and a seek to 800 becomes "POSITION_CHANGED
				// 800".
				String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				for(String extra : new String[]{"STATE", "SEEK_POSITION", "ERROR_MESSAGE"})
					if(intent.hasExtra(PREFIX + "extra." + extra))
						text += " " + intent.getExtras().get(PREFIX + "extra." + extra);
				heard.add(text);
			}
		}, filter);
		// The parallel arrays give file, title, description and type per index, so index 2 is
		// always the remote track titled "Remote".
		playlist = new Playlist.PlaylistBuilder(ID, FOLDER).addTracks(new String[]{"tone-1.wav", "tone-2.wav", REMOTE},
				new String[]{"Tone 1", "Tone 2", "Remote"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "url"}).build();
		// Tests read state from this instance after ServiceHost.deliver, so every delivered intent
		// must reach it and state carries across the steps of a test.
		service = ServiceHost.service(AudioService.class);
		service.setPlaylist(playlist);
	}

	private void send(String action, int index)
	{
		// Idling the main looper afterwards lets the broadcasts and posted work the intent
		// triggers finish before the caller asserts.
		ServiceHost.deliver(new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index));
		ShadowLooper.idleMainLooper();
	}

	/** Runs the clock on by ms. */
	private static void runFor(int ms)
	{
		// The looper runs every task that falls due within the span, which is how the shadow
		// player's position grows and its completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsAnAssetAndAUrlTrackAndShowsTheirScreenInTheNotification()
	{
		// A single looper drain covers the whole start: track change, then text, then Preparing,
		// then Playing.
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard);
		assertEquals("Tone 1", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		// The track started at 0, so after 400 ms of clock the position reads exactly 400.
		runFor(400);
		assertEquals(400, service.getPosition());
		assertFalse(service.isStreaming());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		// The foreground notification's content intent opens the screen named by ID and flags that
		// it came from a notification.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ID, screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));

		// Moving to index 2 while playing switches to the URL track, and isStreaming now reports
		// true where it was false for the asset.
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals("Remote", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());
		assertTrue(AudioItem.areSameTrack(playlist.getItem(2), service.getCurrentItem()));
	}

	@Test
	public void pausesResumesSeeksMovesAcrossTheListAndStops()
	{
		send(service.getPlayAction(), 0);
		runFor(300);
		// Pausing at 300 ms freezes the position, so another 300 ms of clock still leaves it at
		// 300.
		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		runFor(300);
		assertEquals(300, service.getPosition());
		// Cleared so the next step can prove that resuming emits only the Playing state, with no
		// track or Preparing broadcast.
		heard.clear();
		send(service.getPlayAction(), 0);
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard);
		// seekTo is called directly rather than by intent, so the looper is idled by hand. Index 1
		// skips the Playing entry already in heard.
		service.seekTo(800);
		ShadowLooper.idleMainLooper();
		assertEquals("POSITION_CHANGED 800", heard.get(1));
		assertEquals(800, service.getPosition());

		send(service.getNextAction(), 0);
		assertEquals("Tone 2", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		// Starting from index 1, the first previous reaches 0 and the second, issued at index 0,
		// leaves the index at 0.
		send(service.getPreviousAction(), 0);
		send(service.getPreviousAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// After stop the duration reads -1, the text falls back to the no_track string, and the
		// service leaves the foreground.
		send(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getDuration());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void completionFollowsTheRepeatAndShuffleModes()
	{
		send(service.getPlayAction(), 0);
		// Running out tone 1's 1000 ms moves on to tone 2 with no repeat mode set by this test.
		runFor(1000);
		assertEquals("Tone 2", service.getNowPlayingText());

		// With ONE_TRACK, tone 2 ending replays index 1 instead of advancing.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		runFor(1000);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// With ALL_TRACKS, ending the last track (index 2, 3000 ms) wraps to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		runFor(3000);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// With OFF, ending the last track stops playback. Stopped is second to last in heard, so
		// exactly one more broadcast follows it.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		runFor(3000);
		assertTrue(service.isStopped());
		assertEquals("STATE_CHANGED Stopped", heard.get(heard.size() - 2));

		// Shuffled, the list plays each track once in its drawn order, then stops.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Each pass runs the clock for the current track's own duration, read before the clock
		// moves. HashSet.add fails on a repeated index, so three distinct indices means each track
		// played once.
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		send(service.getPlayAction(), 1);
		HashSet<Integer> played = new HashSet<>();
		while(service.isPlaying())
		{
			assertTrue(played.add(playlist.getCurrentIndex()));
			runFor(service.getDuration());
		}
		assertEquals(3, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void aFailingSourceStopsThenReportsTheError()
	{
		// An IOException registered for the URL source makes preparation fail. The tail of heard
		// is Stopped followed by an error naming the track's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("Not found"));
		send(service.getPlayAction(), 2);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Remote"), heard.subList(heard.size() - 2, heard.size()));
		assertTrue(service.isStopped());

		// An error while playing ends the same way.
		String path = new File(app.getFilesDir(), "broken.wav").getPath();
		// A 1000 ms file with an error due at 200 ms. After cache maps the URL to it, index 2
		// plays from this file.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
		broken.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), broken);
		cache(REMOTE, path);
		// Playback starts normally, and after 300 ms the scheduled error has fired, giving the
		// same two-broadcast tail as the failed preparation.
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		runFor(300);
		assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Remote"), heard.subList(heard.size() - 2, heard.size()));
	}

	/** The cache service's report of a finished download, with the file written. */
	private void cache(String uri, String path)
	{
		// Writes one byte so the named file exists and is nonempty before the broadcast points at
		// it.
		try(FileOutputStream out = new FileOutputStream(path))
		{
			out.write(1);
		}
		catch(IOException e)
		{
			throw new AssertionError(e);
		}
		// Maps FROM_URI to TO_PATH. The looper is idled because LocalBroadcastManager delivers on
		// the main looper, not inside sendBroadcast.
		Intent downloaded = new Intent(PREFIX + "AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.TO_PATH", path);
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aDownloadedTrackWaitsForItsPlaylistAndPlaysFromTheCache()
	{
		// Registered at 2000 ms, not the URL's 3000, so the later duration check shows which
		// source played.
		String path = new File(app.getFilesDir(), "remote.wav").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		cache(REMOTE, path);
		// With no playlist set, a PLAY naming ID cannot start. The service fires the attached load
		// intent and stays stopped until the playlist arrives.
		service.setPlaylist(null);
		Intent load = new Intent(PREFIX + "Audio416745.PlaylistManager.action.LOAD").setClassName(app, ID + "_PlaylistManager");
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 5).putExtra(PREFIX + "extra.PLAYLIST_ID", ID).putExtra(PREFIX + "extra.TITLE", "Remote")
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, 0));
		ServiceHost.deliver(play);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// A playlist expanded under a different id leaves the waiting play untouched.
		AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("other", FOLDER).build());
		ShadowLooper.idleMainLooper();
		assertTrue(service.isStopped());
		// The playlist with the awaited id is installed as the same instance, and the track titled
		// Remote plays from the cached file, so isStreaming is false.
		AudioService.onPlaylistLoaded(playlist);
		ShadowLooper.idleMainLooper();
		assertTrue(playlist == service.getPlaylist());
		assertEquals("Remote", service.getNowPlayingText());
		assertEquals(2000, service.getDuration());
		assertFalse(service.isStreaming());
	}

	@Test
	public void setsATrackAsRingtoneNotificationSoundAndAlarm() throws IOException
	{
		// Port 0 lets the system pick a free port. Every path returns the same short body, so the
		// URL item has something to download and copy.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "RIFF tone".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			AudioItem remote = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav", "Remote", "", TrackType.URL);
			// Pairs by index: asset 0 as ringtone, the URL item as notification sound, asset 1 as
			// alarm.
			AudioItem[] items = {playlist.getItem(0), remote, playlist.getItem(1)};
			int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
			String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
			for(int i = 0; i < types.length; i++)
			{
				setSound(items[i], types[i]);
				assertEquals("RINGTONE_SET", heard.get(heard.size() - 1));
				// The new default URI for each type must resolve to a media row whose file is
				// nonempty and whose matching IS_ flag is 1.
				Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
				try(Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, flags[i]}, null, null, null))
				{
					assertTrue(row.moveToFirst());
					assertTrue(new File(row.getString(0)).length() > 0);
					assertEquals(1, row.getInt(1));
				}
			}
		}
		finally
		{
			// Stops at once, even when an assertion in the loop failed.
			server.stop(0);
		}

		// Type 3 is no sound type, and a missing track can't be copied.
		setSound(playlist.getItem(0), 3);
		assertEquals("ERROR", heard.get(heard.size() - 1));
		setSound(new AudioItem("missing.wav", "Missing", "", TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals("ERROR", heard.get(heard.size() - 1));
	}

	private void setSound(AudioItem item, int type)
	{
		// Idling afterwards lets the RINGTONE_SET or ERROR broadcast reach heard before the caller
		// reads it.
		ServiceHost.deliver(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER).putExtra(SetRingtoneService.RINGTONE_TYPE, type));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void timesShowAsClockTextAndTheBlinkNeverTicksTwice()
	{
		// -1 shows as 0:00. 65999 ms shows as 1:05 because the partial second is dropped. 3609000
		// ms is one hour and nine seconds, so an hour field appears.
		assertEquals("0:00", TimeFormat.format(-1));
		assertEquals("1:05", TimeFormat.format(65999));
		assertEquals("1:00:09", TimeFormat.format(3609000));

		int[] ticks = new int[1];
		// Three ticks within 1000 ms shows the second start added no second schedule, and no ticks
		// after stop shows the schedule was removed.
		BlinkTimer blink = new BlinkTimer(() -> ticks[0]++);
		blink.start();
		blink.start();
		runFor(1000);
		assertEquals(3, ticks[0]);
		blink.stop();
		runFor(1000);
		assertEquals(3, ticks[0]);
	}
}
