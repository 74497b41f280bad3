/*
 * Parameterized Robolectric tests that take each of seven audio screens through listing, playback,
 * modes, track info, ringtone setting, caching and rotation. Setup gives every bundled .wav and
 * every remote track a 65 s length in the shadow player. It then starts a loopback server that
 * answers SHOUTcast status pages and 3 MB downloads, and opens the screen with its services
 * bindable. Tests act through rows, context menus (whose entries they pick by group id), toolbar
 * items and clicks, then call ServiceHost.run before asserting. close() followed by open() stands
 * for a new process, because it also drops the in-memory cache map.
 */
package com.meltevex.nocopyrightsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every job of an audio screen, driving the real activity from an intent like the launcher's while
 * ServiceHost runs its services. The remote tracks name localhost:8080; a proxy selector sends
 * their requests to this test's own server on a free loopback port instead.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest
{
	private static final String P = "com.meltevex.nocopyrightsounds.";
	private static final int MB = 1 << 20;
	/**
	 * Fields in the order StreamInfo takes them: 3 current listeners, status 1 (online), peak 10,
	 * maximum 100, 2 unique, bitrate 128, then the song title.
	 */
	private static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Live song</body></html>";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// Each name is a screen class in the package and the prefix of its resource arrays.
		return Arrays.asList(new Object[][]{{"Audio375877"}, {"Audio416626"}, {"Audio416663"}, {"Audio416731"}, {"Audio416740"}, {"Audio416745"}, {"Audio416749"}});
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Asset data sources in registration order, reused to attach metadata to every asset.
	 */
	private final List<DataSource> assets = new ArrayList<>();
	private HttpServer server;
	private ProxySelector systemProxies;
	/**
	 * Volatile because the test thread sets it and the server thread reads it.
	 */
	private volatile String statusPage = STATUS_PAGE;
	/**
	 * Counts status page requests, so tests can prove a page was or wasn't fetched again.
	 */
	private volatile int pageRequests;
	/** Run by the server once 1 MB of a download is out. */
	private volatile Runnable midDownload;
	/**
	 * A wildcard type, because the screen class is loaded by name.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity activity;

	public AudioScreenTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void openScreen() throws Exception
	{
		// AsyncTask work runs on the caller's thread, so loads finish within the click or run()
		// that started them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Makes an asset's data source depend only on its offset, so descriptors opened separately
		// by the test and by the player match the same media info.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		addAssets(screen);
		// Remote tracks get the same 65 s media info, so the shadow player can prepare them.
		for(String file : app.getResources().getStringArray(array("track_files")))
			if(file.startsWith("http"))
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(65000, 0));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		// Saved so closeScreen can put the real proxies back.
		systemProxies = ProxySelector.getDefault();
		ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
		// Reports external storage as mounted for the paths that check it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
	}

	@SuppressWarnings("unchecked")
	private void open() throws ClassNotFoundException
	{
		// The intents the screen binds its services with.
		ServiceHost.bindable(new Intent(P + "audio.action.START", null, app, AudioService.class));
		ServiceHost.bindable(new Intent(app, AudioCacheService.class));
		Class<? extends AndromoActivity> type = (Class<? extends AndromoActivity>)Class.forName(P + screen);
		// An explicit component, like the launcher's intent. setup() takes the activity through
		// create, start and resume.
		controller = Robolectric.buildActivity(type, new Intent().setClassName(app, P + screen)).setup();
		activity = controller.get();
		// Lets the services the screen started or bound settle before a test begins.
		ServiceHost.run();
	}

	/** Ends the screen and its services, so that a new process, or test, finds none of them. */
	private void close()
	{
		controller.pause().stop().destroy();
		app.stopService(new Intent(app, AudioService.class));
		app.stopService(new Intent(app, AudioCacheService.class));
		ServiceHost.run();
		// Dropping the registered shared map makes a following open() read the cache from its
		// file, as a new process would.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@After
	public void closeScreen()
	{
		close();
		// Restores the proxies, so later tests reach the network directly.
		ProxySelector.setDefault(systemProxies);
		server.stop(0);
	}

	/** Registers every bundled track under the folder with the player, 65 s long. */
	private void addAssets(String folder) throws IOException
	{
		for(String name : app.getAssets().list(folder))
		{
			String path = folder + "/" + name;
			// Names without a dot are taken as folders and searched recursively; only .wav files
			// are registered.
			if(!name.contains("."))
				addAssets(path);
			else if(name.endsWith(".wav"))
			{
				try(AssetFileDescriptor file = app.getAssets().openFd(path))
				{
					assets.add(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
				}
				// Registered under the descriptor just added, so the shadow player knows this
				// asset's length.
				ShadowMediaPlayer.addMediaInfo(assets.get(assets.size() - 1), new ShadowMediaPlayer.MediaInfo(65000, 0));
			}
		}
	}

	/** A SHOUTcast status page for 7.html, 3 MB of audio for anything else. */
	private void answer(HttpExchange exchange) throws IOException
	{
		boolean page = exchange.getRequestURI().getPath().endsWith("/7.html");
		// A download body is 1 MB of zeros, sent three times to make up the announced 3 MB.
		byte[] body = page ? statusPage.getBytes("UTF-8") : new byte[MB];
		pageRequests += page ? 1 : 0;
		exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/wav");
		exchange.sendResponseHeaders(200, page ? body.length : 3 * MB);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
			out.flush();
			// The hook runs after the first 1 MB and is cleared on every request, so it fires at
			// most once.
			Runnable hook = page ? null : midDownload;
			midDownload = null;
			if(hook != null)
				hook.run();
			// The remaining 2 MB. If a cancelled downloader has hung up, the write throws and the
			// catch below absorbs it.
			for(int i = 0; !page && i < 2; i++)
				out.write(body);
		}
		catch(IOException e)
		{
			// The downloader hung up.
		}
	}

	private int array(String name)
	{
		// Resource arrays are named after the screen followed by an underscore and the name.
		return app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName());
	}

	private PlaylistAdapter adapter()
	{
		return (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
	}

	/** The position of the first track of the type. */
	private int track(TrackType type)
	{
		int position = 0;
		// Precondition: the list holds a track of that type.
		while(adapter().getItem(position).type != type)
			position++;
		return position;
	}

	private View row(int position)
	{
		RecyclerView list = activity.findViewById(R.id.recycler);
		// A tall layout of 480 by 4000 px binds every row, so findViewByPosition can return it.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private static String text(View view)
	{
		return ((TextView)view).getText().toString();
	}

	private static boolean shown(Dialog dialog, int id)
	{
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Long-presses the row and returns the entries of its context menu by group. */
	private Map<Integer, MenuItem> menu(int position)
	{
		assertTrue(row(position).performLongClick());
		// The long press shows the context menu as a dialog whose list items are the menu entries.
		ListView list = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		Map<Integer, MenuItem> entries = new HashMap<>();
		// Keyed by group id. Entries that shared a group would overwrite each other, so tests
		// treat group ids as one per entry.
		for(int i = 0; i < list.getCount(); i++)
			entries.put(((MenuItem)list.getItemAtPosition(i)).getGroupId(), (MenuItem)list.getItemAtPosition(i));
		// Dismissed so the next long press starts with no menu open.
		ShadowDialog.getLatestDialog().dismiss();
		return entries;
	}

	/** Picks the row's menu entry of the group and lets the services run. */
	private void choose(int position, int group)
	{
		MenuItem entry = menu(position).get(group);
		assertNotNull("No entry of group " + group, entry);
		activity.onContextItemSelected(entry);
		ServiceHost.run();
	}

	private MenuItem optionsItem(int id)
	{
		return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		ServiceHost.run();
	}

	private AudioService player()
	{
		return ServiceHost.service(AudioService.class);
	}

	private AudioCacheService cache()
	{
		return ServiceHost.service(AudioCacheService.class);
	}

	@Test
	public void listShowsTheTracksAndRefreshExpandsItThroughItsManager()
	{
		String[] titles = app.getResources().getStringArray(array("track_titles"));
		assertEquals(titles[1], text(row(1).findViewById(R.id.row_title)));
		assertEquals(app.getResources().getStringArray(array("track_descriptions"))[1], text(row(1).findViewById(R.id.row_description)));
		// Row 1 is idle at the start, so its state label is hidden.
		assertEquals(View.GONE, row(1).findViewById(R.id.row_state).getVisibility());
		MenuItem refresh = optionsItem(R.id.refresh);
		// Only screens whose lists hold an expandable playlist get a refresh item.
		if(!Playlist.isExpandable(app, array("track_types"), array("track_files")))
		{
			assertEquals(titles.length, adapter().getItemCount());
			assertNull(refresh);
			return;
		}
		// The playlist entry became the tracks of its M3U file.
		int rows = adapter().getItemCount();
		assertTrue(rows > titles.length);
		activity.onOptionsItemSelected(refresh);
		// While the expansion runs, the refresh item shows an action view; it is cleared once
		// run() lets the manager finish.
		assertNotNull(refresh.getActionView());
		// The action carries the screen's class name, so each screen has its own manager action.
		assertEquals(P + screen + ".PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
		ServiceHost.run();
		assertNull(refresh.getActionView());
		// Refreshing again gives the same number of rows.
		assertEquals(rows, adapter().getItemCount());
	}

	@Test
	public void aTappedRowPlaysTheControlsActOnTheServiceAndShareSendsTheTrack()
	{
		row(0).performClick();
		ServiceHost.run();
		assertEquals(adapter().getItem(0).title, text(activity.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("Playing", text(row(0).findViewById(R.id.row_state)));
		// Advancing the clock 2 s moves both the shadow player and the screen's time display to
		// 0:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("0:02", text(activity.findViewById(R.id.time_current)));
		// 1:05 is the 65,000 ms length registered for every track.
		assertEquals("1:05", text(activity.findViewById(R.id.time_total)));

		click(R.id.pause);
		assertTrue(player().isPaused());
		click(R.id.play);
		assertTrue(player().isPlaying());
		click(R.id.next);
		assertEquals(adapter().getItem(1).title, player().getNowPlayingText());
		click(R.id.prev);
		assertEquals(adapter().getItem(0).title, player().getNowPlayingText());
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser is true, so the screen seeks the player; 30,000 ms shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ShadowLooper.idleMainLooper();
		assertEquals(30000, player().getPosition());
		assertEquals("0:30", text(activity.findViewById(R.id.time_current)));

		// Share, from the menu and from a row's menu, sends the text the screen builds.
		activity.onOptionsItemSelected(optionsItem(R.id.share));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Track 0 is current again after prev above.
		assertEquals("Listening to " + adapter().getItem(0).title, sent.getStringExtra(Intent.EXTRA_TEXT));
		AudioItem remote = adapter().getItem(track(TrackType.URL));
		choose(track(TrackType.URL), 4);
		// Group 4 is share; for a remote track the text also carries its address.
		assertEquals("Listening to " + remote.title + " " + remote.uri, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Only the current row's menu pauses, stops and restarts.
		assertFalse(menu(1).containsKey(16));
		// From the assertions, groups 16, 18 and 17 pause, restart and stop.
		choose(0, 16);
		assertTrue(player().isPaused());
		choose(0, 18);
		assertEquals(0, player().getPosition());
		choose(0, 17);
		assertTrue(player().isStopped());
		assertFalse(menu(0).containsKey(17));
		// With playback stopped, the controls show no track.
		assertEquals("No track", text(activity.findViewById(R.id.track_title)));
	}

	@Test
	public void shuffleAndRepeatShowAToastChangeTheIconAndStoreTheMode()
	{
		// The screen stores its modes in this preferences file under PLAYLIST_MODE and
		// REPEAT_MODE.
		SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// The colour filter before any click stands for shuffle off.
		Object shuffleOff = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// The options menu and the indicator change the same stored mode.
		activity.onOptionsItemSelected(optionsItem(R.id.shuffle_mode_off));
		assertEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		// From all tracks, the next indicator click below turns repeat off.
		activity.onOptionsItemSelected(optionsItem(R.id.repeat_mode_all));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// The mode reaches the player service as well as the preferences.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	/** Opens track info from the row's menu and returns the dialog it ends with. */
	private Dialog trackInfo(int position)
	{
		// Robolectric prepares a managed dialog only when it creates it, a device at every show:
		// removed, it is created and prepared afresh.
		activity.removeDialog(2);
		// Group 6 opens track info. run() lets any metadata or status loading finish before the
		// dialog is read.
		choose(position, 6);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void trackInfoShowsTheSectionsThatHaveText()
	{
		AudioItem asset = adapter().getItem(track(TrackType.ASSET));
		// Every asset gets the artist, so whichever asset the first ASSET row plays carries it.
		for(DataSource source : assets)
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
		Dialog dialog = trackInfo(track(TrackType.ASSET));
		assertEquals(asset.title, text(dialog.findViewById(R.id.title_text)));
		assertEquals("Asset artist", text(dialog.findViewById(R.id.artist_text)));
		// Sections with text and their headings are visible; the others are hidden.
		assertTrue(shown(dialog, R.id.artist_heading) && shown(dialog, R.id.description_text));
		assertFalse(shown(dialog, R.id.album_text) || shown(dialog, R.id.year_text) || shown(dialog, R.id.shoutcast_text));

		AudioItem remote = adapter().getItem(track(TrackType.URL));
		// Keys the metadata by the remote address with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote.uri, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		dialog = trackInfo(track(TrackType.URL));
		assertEquals("2018", text(dialog.findViewById(R.id.year_text)));
		// This remote track has only a year, so its artist line is hidden.
		assertFalse(shown(dialog, R.id.artist_text));

		int live = track(TrackType.LIVE);
		dialog = trackInfo(live);
		String nl = System.getProperty("line.separator");
		// For a live stream, the status page's song follows the title after a blank line.
		assertEquals(adapter().getItem(live).title + nl + nl + "Live song", text(dialog.findViewById(R.id.title_text)));
		// Built from STATUS_PAGE: status 1 reads as online, with 3 listeners (2 unique), peak 10,
		// maximum 100 and 128 kbps.
		assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps",
				text(dialog.findViewById(R.id.shoutcast_text)));

		// A status page that failed is not asked for again: both tries show the title alone.
		statusPage = "<html><body>No status here</body></html>";
		// The first try gets the bad page. The good page is then restored, so a second fetch would
		// have shown the status.
		for(int i = 0; i < 2; i++)
		{
			dialog = trackInfo(live);
			assertEquals(adapter().getItem(live).title, text(dialog.findViewById(R.id.title_text)));
			assertFalse(shown(dialog, R.id.shoutcast_text));
			statusPage = STATUS_PAGE;
		}
		// One request came from the earlier live dialog and one from the bad page, so the second
		// try fetched nothing.
		assertEquals(2, pageRequests);
	}

	private void allowWriteSettings(int mode)
	{
		// WRITE_SETTINGS is an app-op rather than a runtime permission, so its grant is set
		// through AppOpsManager.
		shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setsRingtoneNotificationAndAlarmThroughThePermissionFlow()
	{
		// Starts without the write-settings grant, so the flow must go through the system settings
		// screen.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		// Group 1 sets the ringtone; the screen first explains the request in a dialog.
		choose(0, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings screen is opened for this package alone.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// Back from settings with the grant, the screen goes on to ask for storage.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Granting storage completes the pending ringtone request.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ServiceHost.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// Refused, the alarm request leaves nothing pending for a later answer.
		choose(1, 3);
		request = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// A grant that arrives after the denial must not revive the request.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ServiceHost.run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// With storage granted beforehand, groups 2 and 3 set the notification and alarm sounds at
		// once.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(1, 2);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		choose(1, 3);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Sends the screen to the background and back, where it binds the cache again. */
	private void toBackgroundAndBack()
	{
		controller.pause().stop().restart().start().resume();
		ServiceHost.run();
	}

	@Test
	public void theRowMenuDownloadsPlaysCancelsAndDeletes()
	{
		int remote = track(TrackType.URL);
		String uri = adapter().getItem(remote).uri;
		// On a URL row, 11 is download and play, 12 download, 13 cancel and 19 delete.
		assertTrue(menu(remote).keySet().containsAll(Arrays.asList(11, 12, 13, 15, 19)));
		// Neither the live row nor the first row offers a download.
		assertFalse(menu(track(TrackType.LIVE)).containsKey(12) || menu(0).containsKey(12));
		choose(remote, 12);
		CacheItem item = cache().getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		// The file holds all 3 MB the server sends.
		assertEquals(3 * MB, new File(item.fileName).length());
		toBackgroundAndBack();
		// The cached flag survives the cache being bound again.
		assertTrue(cache().getCacheItem(uri).cached);
		choose(remote, 19);
		assertFalse(new File(item.fileName).exists());
		assertFalse(cache().getCacheItem(uri).cached);

		// Download and play: once the file is in, the service plays it from there.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.fileName), new ShadowMediaPlayer.MediaInfo(5000, 0));
		choose(remote, 11);
		assertTrue(player().isPlaying());
		// isStreaming false shows the service plays the local file, whose registered 5 s length
		// gives 0:05.
		assertFalse(player().isStreaming());
		assertEquals("0:05", text(activity.findViewById(R.id.time_total)));

		// Cancelled from the row's menu while it runs, a download leaves no file.
		choose(remote, 19);
		MenuItem cancel = menu(remote).get(13);
		// Runs on the server thread after the first 1 MB, while the downloader waits for more
		// bytes.
		midDownload = () -> {
			activity.onContextItemSelected(cancel);
			// The host hands the cancel to the downloader while its download runs; IntentService
			// also passes it to its own worker, which stops itself with id 7.
			FileDownloader downloader = ServiceHost.service(FileDownloader.class);
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 7);
			for(long end = System.currentTimeMillis() + 5000; shadowOf(downloader).getStopSelfId() != 7 && System.currentTimeMillis() < end; )
				Thread.yield();
		};
		choose(remote, 12);
		// The download ends CANCELLED, and no file is left at the item's path.
		assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(uri).state);
		assertFalse(new File(cache().getItemPath(uri)).exists());

		// Flags the item as cached although no file exists; after rebinding, the flag is expected
		// to be cleared.
		cache().setItemFlag(uri, true);
		toBackgroundAndBack();
		assertFalse(cache().getCacheItem(uri).cached);
	}

	@Test
	public void aTrackCachedInAnEarlierRunPlaysFromItsFile() throws ClassNotFoundException
	{
		int remote = track(TrackType.URL);
		choose(remote, 12);
		// Gives the downloaded file a length, so the player can prepare it after the restart.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().getCacheItem(adapter().getItem(remote).uri).fileName), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// close then open stands for a new process: the in-memory map is dropped and read back
		// from its file.
		close();
		open();
		choose(remote, 11);
		assertTrue(player().isPlaying());
		assertFalse(player().isStreaming());
	}

	@Test
	public void downloadAndPlayPlaysTheChosenTrackWhenThePlayerHeldAnotherScreensList()
	{
		AudioItem remote = adapter().getItem(track(TrackType.URL));
		// createPath gives the file the download will land in; registering it lets the player
		// prepare that file once it exists.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().cacheMap.createPath(remote.uri)), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// A list from another screen name that holds the same remote track under another title.
		player().setPlaylist(new Playlist.PlaylistBuilder(P + "Audio0", null).addTracks(new String[]{remote.uri}, new String[]{"Other"}, new String[]{""}, new String[]{"url"}).build());
		ServiceHost.deliver(new Intent(player().getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
		ServiceHost.run();
		assertEquals("Other", player().getNowPlayingText());
		// Download and play on this screen must switch to this screen's list rather than keep the
		// other one.
		choose(track(TrackType.URL), 11);
		assertTrue(player().isPlaying());
		assertEquals(remote.title, player().getNowPlayingText());
	}

	@Test
	public void upReturnsToTheLauncherAndRotationKeepsTheDialogAndTheList()
	{
		int live = track(TrackType.LIVE);
		String title = text(trackInfo(live).findViewById(R.id.title_text));
		int rows = adapter().getItemCount();
		// Recreates the activity, as a rotation does.
		controller.recreate();
		activity = controller.get();
		ServiceHost.run();
		// A device brings back the managed dialog the rotation found open; Robolectric keeps shown
		// dialogs to itself, so the test does.
		activity.showDialog(2);
		assertEquals(title, text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
		// Still one status request: the rotated screen reused the fetched status.
		assertEquals(1, pageRequests);
		assertEquals(rows, adapter().getItemCount());
		assertEquals(adapter().getItem(live).title, text(row(live).findViewById(R.id.row_title)));

		// Rotated while paused and while the manager expands, the screen shows the list the manager
		// holds, plays no track the launching intent asked for, and the old screen blinks no more.
		row(0).performClick();
		ServiceHost.run();
		click(R.id.pause);
		View oldTime = activity.findViewById(R.id.time_current);
		// An AutoPlayTrack extra in the launching intent must not start a track after rotation.
		activity.getIntent().putExtra("AutoPlayTrack", 0);
		if(Playlist.isExpandable(app, array("track_types"), array("track_files")))
			app.getSharedPreferences(P + screen + ".PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
		controller.recreate();
		activity = controller.get();
		ServiceHost.run();
		assertEquals(rows, adapter().getItemCount());
		assertTrue(player().isPaused());
		// The old screen's time view may blink while paused. Its visibility must stay the same
		// once the new screen takes over.
		int shown = oldTime.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(shown, oldTime.getVisibility());

		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Up starts the launcher and finishes this screen.
		assertTrue(activity.isFinishing());
	}
}
