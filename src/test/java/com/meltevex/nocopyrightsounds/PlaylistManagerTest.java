/*
 * Runs the same manager job checks once per screen, with the screen's Audio name as the single
 * parameter. Each manager class is found by name, and its static helpers are reached through
 * reflection, so the screens need share no type. listen builds the broadcast filter from the
 * manager's action prefix, records every broadcast with its STATUS extra and clears the stored
 * playlist. start queues an intent and lets ServiceHost run the job before the test compares
 * received with the expected sequence.
 */
package com.meltevex.nocopyrightsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of each screen's playlist manager, started by intent. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extras use this fixed prefix for every manager, while actions and broadcasts use the
	 * per-manager prefix from getActionPrefix.
	 */
	private static final String EXTRA = "com.meltevex.nocopyrightsounds.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	private static final long ONE_DAY = 86400000L;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		List<Object[]> managers = new ArrayList<>();
		// Each entry becomes "Audio" plus the number, and the constructor loads
		// "<that>_PlaylistManager".
		for(String screen : new String[]{"375877", "416626", "416663", "416731", "416740", "416745", "416749"})
			managers.add(new Object[]{"Audio" + screen});
		return managers;
	}

	private final String screen;
	private final Class<? extends Service> manager;
	private final List<String> received = new ArrayList<>();
	private Application app;
	private String prefix;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String screen) throws ClassNotFoundException
	{
		this.screen = screen;
		manager = (Class<? extends Service>)Class.forName("com.meltevex.nocopyrightsounds." + screen + "_PlaylistManager");
	}

	@Before
	public void listen() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Read before the filter is built, since every action the filter lists begins with it.
		prefix = (String)call("getActionPrefix");
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Drops the prefix plus the ten characters of "broadcast.", so PLAYLIST_NOT_LOADED
				// with STATUS STALE becomes "PLAYLIST_NOT_LOADED:STALE".
				received.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? ":" + status : ""));
			}
		}, filter);
		// The playlist slot is static, so it is cleared to keep one test's list out of the next.
		setPlaylist(null);
	}

	/** Calls the manager's static method; 416749 names its playlist slot "Shared" for "Current". */
	private Object call(String name, Object... args) throws Exception
	{
		// Matches on name alone, ignoring parameter types, and invokes on null, so the target must
		// be static.
		for(Method m : manager.getDeclaredMethods())
		{
			if(m.getName().equals(name) || m.getName().equals(name.replace("Current", "Shared")))
			{
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private void setPlaylist(Playlist playlist) throws Exception
	{
		call("setCurrentPlaylist", playlist);
	}

	private Playlist getPlaylist() throws Exception
	{
		return (Playlist)call("getCurrentPlaylist");
	}

	private Intent intent(String action)
	{
		// Every job in a test names the same FILENAME, so SAVE writes the file that LOAD later
		// reads.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", FILE);
	}

	private void start(Intent intent)
	{
		app.startService(intent);
		ServiceHost.run();
	}

	@Test
	public void loadTellsFreshFilesFromStaleMissingAndBrokenOnes() throws Exception
	{
		// The sequence is: no file gives NOT_FOUND; a save then aged to two days against a one-day
		// limit gives STALE; half a day old gives LOADED with four tracks; and corrupt text with
		// no age limit gives ERROR_LOADING.
		start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
		setPlaylist(PlaylistTest.list());
		start(intent("SAVE"));
		setPlaylist(null);
		File file = app.getFileStreamPath(FILE);
		// setLastModified returns false on failure, so it is asserted to make sure the age checks
		// really see an old file.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
		start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
		assertTrue(file.setLastModified(System.currentTimeMillis() - ONE_DAY / 2));
		start(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
		assertEquals(4, getPlaylist().size());
		try(FileOutputStream out = new FileOutputStream(file))
		{
			out.write("[not json".getBytes("UTF-8"));
		}
		start(intent("LOAD"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), received);
	}

	@Test
	public void expandTurnsTheM3uEntryIntoTracksThenSaves() throws Exception
	{
		// The template sets only id, folder and repeat mode, and the expanded list must keep all
		// three while gaining its tracks.
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.id = "com.meltevex.nocopyrightsounds." + screen;
		template.folder = screen + "/playlist_837004_750743_" + screen.substring(5);
		template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		setPlaylist(template.build());
		Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Sends FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID, each read
		// from R.array as "<screen>_track_<array>".
		for(String array : new String[]{"files", "titles", "descriptions", "types"})
			expand.putExtra(EXTRA + (array.equals("types") ? "TRACK_TYPES" : array.toUpperCase()) + "_RES_ID", R.array.class.getField(screen + "_track_" + array).getInt(null));
		// A PLAY waiting for this list is handed the expanded one.
		AudioService audio = ServiceHost.service(AudioService.class);
		ServiceHost.deliver(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_PLAYLIST_ID, template.id)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(app, 0, new Intent(), 0)));
		start(expand);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);

		Playlist expanded = getPlaylist();
		assertTrue(expanded == audio.getPlaylist());
		// The two excluded screens have nothing to expand and keep 4 tracks, while the others grow
		// to 6.
		boolean expandable = !screen.equals("Audio375877") && !screen.equals("Audio416731");
		assertEquals(expandable, Playlist.isExpandable(app, R.array.class.getField(screen + "_track_types").getInt(null), R.array.class.getField(screen + "_track_files").getInt(null)));
		assertEquals(expandable ? 6 : 4, expanded.size());
		assertEquals(template.id + " " + template.folder + " ALL_TRACKS", expanded.id + " " + expanded.folder + " " + expanded.repeatMode);
		// No PLAYLIST-type item may remain, whether or not anything was expanded.
		for(int i = 0; i < expanded.size(); i++)
			assertTrue(expanded.getItem(i).type != TrackType.PLAYLIST);
		if(expandable)
			assertEquals("More tone 2|From a bundled M3U playlist|null|null|null|more-2.wav|ASSET", PlaylistTest.fields(expanded.getItem(5)));
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void saveThenLoadKeepsTheListAndEveryTrackField() throws Exception
	{
		// The second track uses type "live" and gets album, artist and year set after building, so
		// the round trip covers fields beyond the builder's arrays.
		Playlist playlist = new Playlist.PlaylistBuilder("com.meltevex.nocopyrightsounds." + screen, "folder").addTracks(new String[]{"a.wav", "http://127.0.0.1:9/b"},
				new String[]{"A", "B"}, new String[]{"First", "Second"}, new String[]{"asset", "live"}).build();
		AudioItem item = playlist.getItem(1);
		item.album = "Album";
		item.artist = "Artist";
		item.year = "2018";
		playlist.setCurrentIndex(1);
		setPlaylist(playlist);
		start(intent("SAVE"));
		setPlaylist(null);
		// Uses the manager's own createLoadIntent rather than intent("LOAD") and expects it to
		// read the file just saved.
		start((Intent)call("createLoadIntent", app, FILE));
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);

		Playlist loaded = getPlaylist();
		// Id, folder, current index 1 and size 2 must all survive the round trip.
		assertEquals(playlist.id + " folder 1 2", loaded.id + " " + loaded.folder + " " + loaded.getCurrentIndex() + " " + loaded.size());
		for(int i = 0; i < 2; i++)
			assertEquals(PlaylistTest.fields(playlist.getItem(i)), PlaylistTest.fields(loaded.getItem(i)));
	}

	@Test
	public void cancelDuringALoadIsReportedAndTheStatusAnswersMeanwhile() throws Exception
	{
		// A named pipe holds the load up until the test writes to it.
		File pipe = app.getFileStreamPath(FILE);
		// Opening a FIFO for reading blocks until a writer opens it, so the LOAD on worker stays
		// in progress.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		Service service = ServiceHost.service(manager);
		// LOAD runs on its own daemon thread so this thread can poll and cancel it, and so a stuck
		// load cannot keep the JVM alive.
		Thread worker = new Thread(() -> ServiceHost.deliver(intent("LOAD")));
		worker.setDaemon(true);
		worker.start();
		// Polls for up to 10 s until the manager reports the load as running.
		long deadline = System.currentTimeMillis() + 10000;
		while(!(Boolean)call("isLoadingOrExpanding", app) && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		assertTrue((Boolean)call("isLoadingOrExpanding", app));
		assertFalse((Boolean)call("isSavingOrExpanding", app));

		// CANCEL is delivered straight to the same instance while LOAD is still blocked on the
		// pipe.
		service.onStartCommand(intent("CANCEL"), 0, 1);
		// Writing "{}" releases the blocked reader. Only the cancellation is then reported, with
		// no PLAYLIST_LOADED.
		Thread writer = new Thread(() -> {
			try(FileOutputStream out = new FileOutputStream(pipe))
			{
				out.write("{}".getBytes("UTF-8"));
			}
			catch(IOException e)
			{
				throw new AssertionError(e);
			}
		});
		writer.setDaemon(true);
		writer.start();
		worker.join(10000);
		// The broadcast was posted from the worker thread, and idling the main looper is what
		// delivers it to received.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), received);
		assertFalse((Boolean)call("isLoadingOrExpanding", app));
	}
}
