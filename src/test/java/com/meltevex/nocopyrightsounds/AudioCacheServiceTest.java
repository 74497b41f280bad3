/*
 * Robolectric tests for the audio cache service and the FileDownloader it uses, run against a
 * loopback HTTP server. The server answers a whole track, an HTML page, a 404, and two bodies
 * during which the handler itself cancels the download. A local broadcast receiver collects every
 * cache broadcast, so each test can assert the exact order of action names. AsyncTask work runs
 * inline, and ServiceHost delivers intents and runs what follows, so the tests are sequential
 * except for the server thread that cancels mid-body. tearDown stops the service and clears the
 * shared map entry, so no test sees another's items.
 */
package com.meltevex.nocopyrightsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action and extra name the service reads; the tests build the same strings
	 * from it.
	 */
	private static final String P = "com.meltevex.nocopyrightsounds.";
	private static final int MB = 1 << 20;
	/**
	 * 10 digits repeated 10,000 times give 100,000 bytes of known content, compared byte for byte
	 * with the downloaded file.
	 */
	private static final byte[] TRACK = "0123456789".repeat(10000).getBytes();

	private Application app;
	private HttpServer server;
	/**
	 * Counted only in answer(). The cancelling handlers never add to it, so it counts requests for
	 * the track, the page and the 404.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Written on the server thread and read on the test thread, hence volatile. Holds the Accept
	 * header of the latest /track.mp3 request.
	 */
	private volatile String acceptHeader;
	/**
	 * Filled on the main looper. Tests clear it between phases so assertions see only the newest
	 * broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException
	{
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which url() reads back, so runs never clash
		// over a fixed port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			answer(exchange, 200, "audio/mpeg", TRACK);
		});
		// An HTML answer that the refusal test expects to end in ERROR. A thousand zero bytes are
		// enough of a body.
		server.createContext("/page.html", exchange -> answer(exchange, 200, "text/html; charset=utf-8", new byte[1000]));
		server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", new byte[10]));
		// Two lengths, 4 MB and 1.5 MB, sit on either side of the 2 MB point described at
		// answerAndCancel, so both ways of noticing a cancel are covered.
		server.createContext("/long.mp3", exchange -> answerAndCancel(exchange, 4 * MB));
		server.createContext("/short.mp3", exchange -> answerAndCancel(exchange, 3 * MB / 2));
		server.start();
		IntentFilter filter = new IntentFilter();
		// Every action must be registered, or its broadcasts never reach the list.
		for(String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		// A filter with no category matches only intents that carry none. Adding DEFAULT also lets
		// broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Runs each AsyncTask's background part at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown()
	{
		// The receiver stops collecting before the service is stopped below.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		app.stopService(new Intent(app, AudioCacheService.class));
		// Lets the stop take effect before the shared map entry is cleared.
		ServiceHost.run();
		// Drops the registered map for the shared file, so the next test starts with no items in
		// memory.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		server.stop(0);
	}

	@Test
	public void downloadLandsInTheCacheFolderAndASecondIsAlreadyInCache() throws IOException
	{
		String uri = url("/track.mp3");
		CacheItem item = download(uri);
		// The service asks only for audio types; the /track.mp3 handler recorded the header.
		assertEquals("audio/*", acceptHeader);
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		File file = new File(item.fileName);
		// The file lies directly in the cache map's folder.
		assertEquals(acs().cacheMap.getDirectory(), file.getParent());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));

		broadcasts.clear();
		// On a cache hit with AUTOPLAY set, the service sends this PendingIntent, which
		// Robolectric records as a started activity.
		PendingIntent play = PendingIntent.getActivity(app, 0, new Intent(app, DashboardActivity.class), 0);
		ServiceHost.deliver(downloadIntent(uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		ServiceHost.run();
		assertEquals(List.of("ALREADY_IN_CACHE"), actions());
		assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(item.fileName, broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
		// Still one request: the second DOWNLOAD was answered from the cache without touching the
		// server.
		assertEquals(1, requests.get());
	}

	@Test
	public void refusedTypeAndFailedAnswerBroadcastErrorAndLeaveNoFile()
	{
		// A wrong content type and a 404 must both fail the same way.
		for(String path : new String[] {"/page.html", "/missing.mp3"})
		{
			broadcasts.clear();
			String uri = url(path);
			CacheItem item = download(uri);
			assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
			assertEquals(uri, broadcasts.get(1).getStringExtra(P + "extra.FILE"));
			// The ERROR broadcast carries the source uri and a message naming the path, so a
			// failure shows which case broke.
			assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains(path));
			assertEquals(CacheItem.CacheState.ERROR, item.state);
			assertFalse(item.cached);
			// Neither failure leaves a partial file behind.
			assertFalse(new File(item.fileName).exists());
		}
	}

	@Test
	public void cancelWhileDownloadingLeavesNoFileForALongOrAShortDownload()
	{
		// Each handler cancels after sending 1 MB; where the downloader notices depends on the
		// length.
		for(String path : new String[] {"/long.mp3", "/short.mp3"})
		{
			broadcasts.clear();
			CacheItem item = download(url(path));
			assertEquals(CacheItem.CacheState.CANCELLED, item.state);
			assertFalse(item.cached);
			assertFalse(new File(item.fileName).exists());
			// A cancel sends neither DOWNLOADED nor ERROR; only the first broadcast remains.
			assertEquals(List.of("DOWNLOADING"), actions());
		}
	}

	@Test
	public void cancellingOneOfTwoDownloadsKeepsTheServiceInTheForeground()
	{
		// The delivery below hands the started downloader its intent, so /long.mp3 runs now and
		// its handler cancels it partway.
		ServiceHost.deliver(downloadIntent(url("/long.mp3")));
		ServiceHost.deliver(shadowOf(app).getNextStartedService());
		// A second download is queued, so the service still has work after the cancel.
		ServiceHost.deliver(downloadIntent(url("/track.mp3")));
		ShadowLooper.idleMainLooper();
		// One download is still pending, so cancelling the other must not end the foreground
		// state.
		assertFalse(shadowOf(acs()).isForegroundStopped());
		ServiceHost.run();
		// Once the remaining download finishes, nothing is left and the service leaves the
		// foreground.
		assertTrue(shadowOf(acs()).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndLeavesTheItemUnflaggedAndReady()
	{
		String uri = url("/track.mp3");
		String path = download(uri).fileName;
		broadcasts.clear();
		Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
		// DELETE names the item by its source uri, not by its file path.
		ServiceHost.deliver(delete.putExtra(P + "extra.FROM_URI", uri));
		ServiceHost.run();
		assertFalse(new File(path).exists());
		assertEquals(List.of("DELETED"), actions());
		assertEquals(path, broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
		CacheItem item = acs().getCacheItem(uri);
		assertFalse(item.cached);
		// The item stays in the map, reset to READY and unflagged, so it can be downloaded again.
		assertEquals(CacheItem.CacheState.READY, item.state);
	}

	@Test
	public void savedItemsComeBackInANewInstanceAndEarlierMapsAreMergedIn() throws IOException
	{
		// legacy is an older per-screen map file; loadIfNotFound merges its items into the shared
		// map.
		String shared = "audio_cache.dat", legacy = "Audio416626_cache.dat";
		String early = "http://example.invalid/early.mp3", old = "http://example.invalid/old.mp3";
		// Set before the service has a cache file: changeFile carries it into the new file.
		acs().setItemStatus(early, CacheItem.CacheState.DOWNLOADED);
		acs().setItemFlag(early, true);
		acs().changeFile(shared);
		ServiceHost.run();
		// The early item survived the switch to the shared file.
		assertEquals(CacheItem.CacheState.DOWNLOADED, acs().getCacheItem(early).state);

		// Writes the legacy file directly, without the service, with one QUEUED item that has a
		// path.
		AudioCacheMap legacyMap = new AudioCacheMap(null);
		legacyMap.setStatus(old, CacheItem.CacheState.QUEUED);
		legacyMap.setPath(old, "/old.mp3");
		legacyMap.save(app, legacy);
		acs().loadIfNotFound(legacy);
		ServiceHost.run();
		// The merge consumes the legacy file: it is deleted once its items are in.
		assertFalse(app.getFileStreamPath(legacy).exists());
		assertEquals("/old.mp3", acs().getItemPath(old));
		// A second call finds no legacy file and starts nothing, so the merge runs only once.
		acs().loadIfNotFound(legacy);
		assertNull(shadowOf(app).peekNextStartedService());

		broadcasts.clear();
		// SAVE_CACHE writes the shared map to its file and reports SAVED.
		ServiceHost.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		ServiceHost.run();
		assertEquals(List.of("SAVED"), actions());

		// A new process: the service and its registry of maps are gone.
		app.stopService(new Intent(app, AudioCacheService.class));
		ServiceHost.run();
		// Without the registry entry, the next load must read the file instead of reusing the map
		// in memory.
		AudioCacheService.putCacheMap(shared, null);
		acs().changeFile(shared);
		ServiceHost.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		ServiceHost.run();
		// contains rather than equals, because the list still holds SAVED from before.
		assertTrue(actions().contains("LOADED"));
		assertTrue(acs().getCacheItem(early).cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, acs().getCacheItem(early).state);
		// The merged item kept its QUEUED state and path through save and reload.
		assertEquals(CacheItem.CacheState.QUEUED, acs().getCacheItem(old).state);
		assertEquals("/old.mp3", acs().getItemPath(old));
	}

	@Test
	public void downloadDoesNothingWithCachingSwitchedOffInSettings()
	{
		// The assertion below checks that this click turned caching off, so the rest runs with it
		// disabled.
		ShellTest.clickSetting(1);
		assertFalse(CachePrefs.isEnabled());

		String uri = url("/track.mp3");
		ServiceHost.deliver(downloadIntent(uri));
		// With caching off, nothing is started, no item is recorded and no notification is posted.
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(acs().hasItem(uri));
		assertNull(shadowOf(acs()).getLastForegroundNotification());
	}

	@Test
	public void downloaderNamesAFileInAFolderAfterTheAddressAndTakesIntentsWithoutExtras() throws IOException
	{
		File folder = new File(app.getCacheDir(), "to");
		folder.mkdirs();
		// TO_PATH is a folder here, so the file takes its name from the last path segment of the
		// address.
		ServiceHost.deliver(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/track.mp3")).putExtra(P + "extra.TO_PATH", folder.getPath()));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
		// A download without its addresses is an error; a cancel without a uri cancels any download.
		ServiceHost.deliver(new Intent(app, FileDownloader.class));
		// Called directly rather than delivered. Both calls pass as long as they don't throw.
		ServiceHost.service(FileDownloader.class).onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class), 0, 1);
	}

	/** Delivers a DOWNLOAD, runs what it starts and returns the item. */
	private CacheItem download(String uri)
	{
		ServiceHost.deliver(downloadIntent(uri));
		ServiceHost.run();
		// Read after run(), so the item reflects the finished or failed download.
		return acs().getCacheItem(uri);
	}

	private Intent downloadIntent(String uri)
	{
		return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	private AudioCacheService acs()
	{
		return ServiceHost.service(AudioCacheService.class);
	}

	private String url(String path)
	{
		// The bound port is known only once the server exists.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private List<String> actions()
	{
		List<String> actions = new ArrayList<>();
		for(Intent intent : broadcasts)
			actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
		return actions;
	}

	private void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		requests.incrementAndGet();
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is sent up front, so the client can tell a complete body from a cut one.
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		// Closing ends the exchange; until then the client waits for more.
		exchange.close();
	}

	/**
	 * Sends 1 MB of the length, then the user cancels: the service's cancel intent reaches the
	 * downloader's onStartCommand, as the host hands it over while the download runs. The
	 * downloader stops at its first progress report, at 2 MB, or at the end of a shorter download.
	 */
	private void answerAndCancel(HttpExchange exchange, int length) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// Announces the full length even though only 1 MB goes out before the cancel, so the
		// downloader is mid-body when it stops.
		exchange.sendResponseHeaders(200, length);
		OutputStream body = exchange.getResponseBody();
		try
		{
			body.write(new byte[MB]);
			body.flush();
			// Runs on the server thread while the downloader waits for more bytes, which is how
			// the cancel lands mid-download.
			acs().cancelDownload(url(exchange.getRequestURI().getPath()));
			FileDownloader downloader = ServiceHost.service(FileDownloader.class);
			// Hands over, by hand, the cancel intent the service just started. 7 is the start id
			// the wait below looks for.
			downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 7);
			// IntentService also hands the cancel to its own worker, which stops itself with id 7.
			for(long end = System.currentTimeMillis() + 5000; shadowOf(downloader).getStopSelfId() != 7 && System.currentTimeMillis() < end; )
				Thread.sleep(5);
			// The rest is sent only after the downloader stopped or five seconds passed. If the
			// client has hung up, the write throws and is caught below.
			body.write(new byte[length - MB]);
		}
		catch(IOException | InterruptedException e)
		{
			// The downloader hung up.
		}
		// Closed on every path, so the server thread is released.
		exchange.close();
	}
}
