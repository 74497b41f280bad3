/*
 * Tests three AsyncTasks that fetch track info. HtmlLoadTask reads a status page from a local
 * HttpServer; MetadataTask and AssetInfoTask read tags through MediaMetadataRetriever, whose
 * Robolectric shadow is primed with the values to return. Both listeners append whatever they
 * receive to one results list. await clears that list, waits for the background part, then idles
 * the main looper so the callbacks run before the asserts.
 */
package com.meltevex.nocopyrightsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info tasks: a live stream's 7.html status page, and the tags of files and assets. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
	private HttpServer server;
	private String base;
	/**
	 * The handler reads status and page at request time, so a test can change them between
	 * requests.
	 */
	private int status = 200;
	private String page;
	/**
	 * Callbacks in arrival order: StreamInfo or TrackInfo on success, a "url code" string on an
	 * error, and null for an unreadable file.
	 */
	private final List<Object> results = new ArrayList<>();

	private final HtmlLoadTask.LoadListener loadListener = new HtmlLoadTask.LoadListener()
	{
		@Override
		public void onLoaded(StreamInfo info)
		{
			results.add(info);
		}

		@Override
		public void onError(String url, int code)
		{
			// The url is the one the task was given, not the 7.html address, as the failure test
			// checks.
			results.add(url + " " + code);
		}
	};

	private final TrackInfoListener infoListener = new TrackInfoListener()
	{
		@Override
		public void onTrackInfo(TrackInfo info)
		{
			results.add(info);
		}
	};

	/** A SHOUTcast server: 7.html for browsers, the audio stream for anyone else. */
	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Only a User-Agent starting with Mozilla gets the page, so the success test passes
			// only if the task sends such an agent.
			byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY audio").getBytes(StandardCharsets.UTF_8);
			// The body is built first, so its length is known and sent as a fixed Content-Length.
			exchange.sendResponseHeaders(status, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Waits for the started task and delivers its result. */
	private void await(AsyncTask<?, ?, ?> task) throws Exception
	{
		results.clear();
		// get waits only for the background work; the result is posted to the main looper and
		// reaches the listener at the idle that follows. A task still running after 10 seconds
		// fails with TimeoutException.
		task.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void htmlLoadTaskReadsTheStatusPageAtTheStreamsHostAndPort() throws Exception
	{
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
		// The task is given base + "/stream;" but the server answers only paths starting with
		// /7.html, so the task must ask for that path at the same host and port.
		await(new HtmlLoadTask(loadListener).execute(base + "/stream;"));
		assertEquals(1, results.size());
		StreamInfo info = (StreamInfo)results.get(0);
		// Worked example: 12,1,40,100,9,128 map in order to current listeners, status, peak, max,
		// unique listeners and bitrate; everything after the sixth comma is the title, commas
		// included.
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, live", info.getSongTitle());
	}

	@Test
	public void htmlLoadTaskReportsAFailureWithTheStreamsUrlThenEmptyInfo() throws Exception
	{
		page = "<html><body>Not a status page</body></html>";
		await(new HtmlLoadTask(loadListener).execute(base + "/live"));
		// Each failure reports twice: first onError with the given url and a code, then onLoaded
		// with the shared empty StreamInfo. A page that is not a status page gives -3.
		assertEquals(base + "/live -3", results.get(0));
		assertSame(StreamInfo.empty(), results.get(1));

		status = 503;
		// An HTTP 503 answer gives -2.
		await(new HtmlLoadTask(loadListener).execute(base + "/live"));
		assertEquals(base + "/live -2", results.get(0));
		assertSame(StreamInfo.empty(), results.get(1));

		// An rtsp url gives -1.
		await(new HtmlLoadTask(loadListener).execute("rtsp://127.0.0.1/live"));
		assertEquals("rtsp://127.0.0.1/live -1", results.get(0));
		assertSame(StreamInfo.empty(), results.get(1));
	}

	@Test
	public void metadataTaskReadsTheTagsOfAUrlOrNullForAnUnreadableFile() throws Exception
	{
		String url = base + "/song.mp3";
		// The shadow returns tags only for a source equal to the one the task sets, here the url
		// with an empty header map.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		await(new MetadataTask(infoListener).execute(url));
		TrackInfo info = (TrackInfo)results.get(0);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("2018", info.year);

		// A primed exception makes reading that path throw; the task then reports a single null in
		// place of a TrackInfo.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/cache/broken.mp3"), new IllegalArgumentException());
		await(new MetadataTask(infoListener).execute("/cache/broken.mp3"));
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}

	@Test
	public void assetInfoTaskReadsTheTagsThroughTheDescriptorAndClosesIt() throws Exception
	{
		File file = File.createTempFile("asset", ".mp3");
		try(FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[64]);
		}
		ParcelFileDescriptor parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		// The descriptor covers 32 bytes from offset 16 of the 64-byte file, and the shadow's
		// source must use the same descriptor, offset and length to match.
		AssetFileDescriptor descriptor = new AssetFileDescriptor(parcel, 16, 32);
		DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
		await(new AssetInfoTask(infoListener).execute(descriptor));
		TrackInfo info = (TrackInfo)results.get(0);
		assertEquals("Asset artist", info.artist);
		// No album was primed, so it stays null rather than becoming empty.
		assertNull(info.album);
		// The descriptor is no longer valid, so AssetInfoTask closed it after reading.
		assertFalse(parcel.getFileDescriptor().valid());
		file.delete();
	}
}
