/*
 * Tests Playlist and AudioItem under Robolectric, which also lets android.os.Parcel work off a
 * device. Each test builds fresh lists with PlaylistBuilder, then drives next, previous and
 * shuffle through the repeat and shuffle modes and checks the current row index that results.
 * Other tests cover comparing lists and tracks, expanding a remote m3u served by a local HTTP
 * server, and a Parcel round trip of one track.
 */
package com.meltevex.nocopyrightsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/** Four asset tracks, 0.wav to 3.wav. */
	static Playlist list()
	{
		// The same array serves as uris, titles and descriptions, so each track's title and
		// description equal its file name.
		String[] files = {"0.wav", "1.wav", "2.wav", "3.wav"};
		return new Playlist.PlaylistBuilder("id", "folder").addTracks(files, files, files, new String[]{"asset", "asset", "asset", "asset"}).build();
	}

	/** Every field of a track, to compare copies. */
	static String fields(AudioItem item)
	{
		// Joins all seven fields with '|' so that one assertEquals compares a whole track; fields
		// never set print as "null".
		return item.title + "|" + item.description + "|" + item.album + "|" + item.artist + "|" + item.year + "|" + item.uri + "|" + item.type;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist p = list();
		// An index past the last of the four rows is not kept: the list reads -1, meaning no
		// current track, and a manual next from there starts at row 0.
		p.setCurrentIndex(7);
		assertEquals(-1, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		// With no repeat mode, previous at row 0 stays at 0 rather than wrapping to the end.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(3);
		// At the last row a manual next stays put, while a completed track, below, ends the list
		// at -1.
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(3, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(-1, p.getCurrentIndex());

		// ONE_TRACK replays the row only when its track completed; a manual next still moves on,
		// here from 1 to 2.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(1, p.getCurrentIndex());
		p.next(Playlist.AdvanceReason.MANUAL);
		assertTrue(p.isCurrentIndex(2));

		// ALL_TRACKS wraps both ways: from 3 to 0 on completion, and back from 0 to 3 on previous.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(3);
		p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(3, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheRowsAndPlaysEachTrackOnceFromTheCurrentOne()
	{
		Playlist p = list();
		Playlist other = list();
		// Two lists built the same way start in the same order, which makes the later false a
		// result of the shuffle.
		assertTrue(p.hasSameOrder(other));
		p.setCurrentIndex(2);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The mode is set just before shuffle; each row still holds the same track as in the
		// unshuffled list, yet hasSameOrder turns false, so it follows the drawn play order rather
		// than the rows.
		p.shuffle();
		for(int i = 0; i < p.size(); i++)
			assertTrue(p.getItem(i).isSameTrack(other.getItem(i)));
		assertFalse(p.hasSameOrder(other));
		assertTrue(p.hasSameOrder(p));
		Set<Integer> played = new HashSet<>();
		// Four completions starting from row 2 visit each of the four rows exactly once, and the
		// fourth one ends the list at -1.
		for(int i = 0; i < p.size(); i++)
		{
			played.add(p.getCurrentIndex());
			p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		}
		assertEquals(Set.of(0, 1, 2, 3), played);
		assertEquals(-1, p.getCurrentIndex());
	}

	/** The rows a list plays from its current one, as tracks end, until it stops. */
	private static List<Integer> visits(Playlist p)
	{
		List<Integer> rows = new ArrayList<>();
		// The cap of 12 stops a list that would loop forever; a six-row list that stops needs at
		// most six steps.
		for(int i = 0; i < 12 && p.getCurrentIndex() != -1; i++)
		{
			rows.add(p.getCurrentIndex());
			p.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		}
		return rows;
	}

	@Test
	public void aListBuiltInShuffleAndATappedRowPlayEveryRowOnceInADrawnOrder()
	{
		String[] files = {"0.wav", "1.wav", "2.wav", "3.wav", "4.wav", "5.wav"};
		List<Integer> rowOrder = List.of(0, 1, 2, 3, 4, 5);
		Set<List<Integer>> orders = new HashSet<>();
		for(int i = 0; i < 5; i++)
		{
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "folder").addTracks(files, files, files, new String[]{"asset", "asset", "asset", "asset", "asset", "asset"});
			builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			Playlist p = builder.build();
			// A manual next from -1 starts a list built in SHUFFLE mode at the first row of its
			// drawn order, which need not be row 0.
			p.next(Playlist.AdvanceReason.MANUAL);
			List<Integer> rows = visits(p);
			// Sorting the visited rows must give 0 to 5, so every row plays exactly once.
			assertEquals(rowOrder, rows.stream().sorted().collect(Collectors.toList()));
			orders.add(rows);
			// Tapping row 3 starts a new pass from it: row 3 plays first and all six rows still
			// play once.
			p.setCurrentIndex(3);
			rows = visits(p);
			assertEquals(3, (int)rows.get(0));
			assertEquals(rowOrder, rows.stream().sorted().collect(Collectors.toList()));
		}
		// At least one of the five drawn orders must differ from plain row order.
		assertNotEquals(Set.of(rowOrder), orders);
	}

	@Test
	public void listsAndTracksCompareAsTheScreensExpect()
	{
		Playlist p = list();
		Playlist other = list();
		// matches compares content and is false for null, while isEqualTo holds for the list
		// itself but not for an equal copy.
		assertTrue(p.matches(other));
		assertFalse(p.matches(null));
		assertTrue(p.isEqualTo(p));
		assertFalse(p.isEqualTo(other));
		// indexOf finds a track from another list by its content; an empty item is found nowhere.
		assertEquals(2, p.indexOf(other.getItem(2)));
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		// indexOfUri compares uri strings, and "4.wav" is not among the four rows.
		assertEquals(3, p.indexOfUri("3.wav"));
		assertEquals(-1, p.indexOfUri("4.wav"));
		assertFalse(AudioItem.areSameTrack(null, p.getItem(0)));
		// areSameTrack is false when either side is null; getItem(9) on four rows returns without
		// throwing here.
		assertFalse(AudioItem.areSameTrack(p.getItem(0), p.getItem(9)));
	}

	@Test
	public void builderExpandsRemoteM3uAndFailsWhenCancelledOrMissing() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for the base url.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/lists/more.m3u", exchange -> {
			// One #EXTINF entry with a relative path, a blank line that adds no track, then a bare
			// absolute url.
			byte[] body = "#EXTM3U\n#EXTINF:5,Remote one\none.mp3\n\nhttp://127.0.0.1:9/two.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
		try
		{
			// A single "playlist" row pointing at the m3u expands into the m3u's entries.
			Playlist p = new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[]{base + "more.m3u"}, new String[]{"More"}, new String[]{"Two more"}, new String[]{"playlist"}).build();
			assertEquals(2, p.size());
			// The first entry takes its title from #EXTINF and its uri resolved against the m3u's
			// folder; the second has no #EXTINF and is titled with its file name. Both keep the
			// row's description "Two more" and become URL tracks.
			assertEquals("Remote one|Two more|null|null|null|" + base + "one.mp3|URL", fields(p.getItem(0)));
			assertEquals("two.mp3|Two more|null|null|null|http://127.0.0.1:9/two.mp3|URL", fields(p.getItem(1)));
		}
		finally
		{
			// Stopped in finally, so a failed assertion does not leave the port bound.
			server.stop(0);
		}
		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "folder");
		// After cancel, build returns null even for a plain asset row.
		cancelled.cancel();
		assertNull(cancelled.addTracks(new String[]{"0.wav"}, new String[]{"0"}, new String[]{"0"}, new String[]{"asset"}).build());
		// A playlist row whose m3u cannot be loaded makes the whole build return null.
		assertNull(new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[]{"none.m3u"}, new String[]{"0"}, new String[]{"0"}, new String[]{"playlist"}).build());
	}

	@Test
	public void audioItemSurvivesAParcel()
	{
		// A "live" row becomes a LIVE track; album, artist and year are set afterwards, so the
		// parcel must carry fields the builder left null.
		AudioItem item = new Playlist.PlaylistBuilder("id", "folder").addTracks(new String[]{"http://127.0.0.1:9/live"}, new String[]{"Live"}, new String[]{"On air"}, new String[]{"live"}).build().getItem(0);
		item.album = "Album";
		item.artist = "Artist";
		item.year = "2018";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding to 0 is needed to read back what was just written.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals("Live|On air|Album|Artist|2018|http://127.0.0.1:9/live|LIVE", fields(copy));
		// The type survives the parcel, and with it the flags: a live http stream counts as remote
		// and shareable, not as an asset.
		assertTrue(copy.type.isLiveStream() && copy.isRemote() && copy.hasShareableUri() && !copy.isAsset());
	}
}
