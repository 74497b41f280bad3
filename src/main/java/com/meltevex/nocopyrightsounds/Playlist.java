/*
 * Holds a screen's track list together with the current position, the repeat and shuffle modes and
 * the playback state shown in its rows. Navigation works on play steps: in SEQUENTIAL mode a step
 * is the row position itself, and in SHUFFLE mode it indexes order, which maps steps to positions
 * and is redrawn whenever the current track is set. PlaylistBuilder fills a new list from resource
 * arrays and M3U files, and PlaylistLoader writes a list to a JSON file and reads it back. Both
 * report progress through LoaderState, which another thread may set to CANCELLED.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current index, the repeat and shuffle modes and the
 * player's state. Rows keep their positions: shuffling changes only the order that next() and
 * previous() follow.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadMode
	{
		AUTOMATIC
	}

	/** Why the list moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason
	{
		MANUAL, TRACK_COMPLETED
	}

	/** The class name of the activity the list belongs to. */
	public String id;
	/** The asset folder that asset uris are relative to; null or "" for none. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	/**
	 * Shown by PlaylistAdapter on the current row, and used there to choose which play controls a
	 * row's menu offers.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Positions in shuffled play order. */
	private final int[] order;
	private int currentIndex = -1;

	private Playlist(String id, String folder, List<AudioItem> items)
	{
		this.id = id;
		this.folder = folder;
		this.items = items;
		order = new int[items.size()];
		for(int i = 0; i < order.length; i++)
			order[i] = i;
	}

	/**
	 * True when the screen's track types name a playlist to expand, so its list goes through its
	 * PlaylistManager rather than being built from the resources at once.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesRes);
		String[] files = res.getStringArray(trackFilesRes);
		// Stops at the shorter of the two arrays, so a type without a matching file entry is never
		// counted.
		for(int i = 0; i < types.length && i < files.length; i++)
			if(TrackType.fromName(types[i]) == TrackType.PLAYLIST)
				return true;
		return false;
	}

	/** Called before lists are compared. No state is held apart from the lists, so nothing is done. */
	public static void syncState()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The item at the index, or null for an invalid index. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current index, or -1 when no track is current. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** An invalid index leaves no track current. Under SHUFFLE a new play order starts at the track set. */
	public void setCurrentIndex(int index)
	{
		// Out-of-range input, for example 7 in a five-track list, leaves no track current.
		currentIndex = isValidIndex(index) ? index : -1;
		// Redrawing here moves the new track to step 0, so the rest of the shuffled order follows
		// from the track just set.
		if(shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 check keeps a list with no current track from matching position -1.
		return index != -1 && index == currentIndex;
	}

	/** The key the cache keeps the track under: its uri. */
	public String getTrackKey(int index)
	{
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
	 * past the last track the list wraps round under ALL_TRACKS, a user's Next stays on the last
	 * track and an ended track leaves none current.
	 */
	public void next(AdvanceReason reason)
	{
		boolean manual = reason == AdvanceReason.MANUAL;
		// Empty lists never move. Under ONE_TRACK an ended track keeps currentIndex unchanged, so
		// the same track plays again; with no current track the list advances to step 0 instead.
		if(items.isEmpty() || (!manual && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1))
			return;
		// With no current track playStep() gives -1, so the first step is 0. Example in SEQUENTIAL
		// mode with 3 tracks and currentIndex 2: step becomes 3, which equals size. Under
		// ALL_TRACKS it then wraps to 0; otherwise a manual Next stays at 2, and a completed track
		// clears the current index.
		int step = playStep() + 1;
		if(step == items.size())
		{
			if(repeatMode == RepeatMode.ALL_TRACKS)
				step = 0;
			else if(manual)
				step = items.size() - 1;
			else
			{
				currentIndex = -1;
				return;
			}
		}
		// Under SHUFFLE the step is mapped back to a row position through order.
		currentIndex = positionAt(step);
	}

	/** Moves to the previous track in play order; before the first it wraps round only under ALL_TRACKS. */
	public void previous()
	{
		if(items.isEmpty())
			return;
		// With no current track the step is -2, which is clamped like any step before the first:
		// to the last track under ALL_TRACKS, otherwise to step 0.
		int step = playStep() - 1;
		if(step < 0)
			step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex = positionAt(step);
	}

	/** Draws a new play order that starts at the current track. */
	public void shuffle()
	{
		Random random = new Random();
		// Fisher–Yates shuffle: each pass swaps slot i with a random slot from 0 to i, so every
		// permutation is equally likely.
		for(int i = order.length - 1; i > 0; i--)
		{
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// Then swaps the current track into step 0. With no current track nothing matches, and the
		// order stays fully random.
		for(int i = 0; i < order.length; i++)
		{
			if(order[i] == currentIndex)
			{
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/** The step of the current track in play order, or -1 when none is current. */
	private int playStep()
	{
		// In SEQUENTIAL mode the step is the position itself, and -1 passes through unchanged.
		if(shuffleMode == ShuffleMode.SEQUENTIAL || currentIndex == -1)
			return currentIndex;
		for(int step = 0; step < order.length; step++)
			if(order[step] == currentIndex)
				return step;
		return -1;
	}

	private int positionAt(int step)
	{
		return shuffleMode == ShuffleMode.SEQUENTIAL ? step : order[step];
	}

	/** The same list: the other one has this one's id. */
	public boolean matches(Playlist other)
	{
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The very same instance. */
	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/** The same tracks in the same play order, so the other needs no shuffle of its own. */
	public boolean hasSameOrder(Playlist other)
	{
		if(this == other)
			return true;
		// A different size or play order rules the lists out before any track is compared.
		if(other == null || other.size() != size() || !Arrays.equals(order, other.order))
			return false;
		for(int i = 0; i < items.size(); i++)
			if(!items.get(i).isSameTrack(other.items.get(i)))
				return false;
		return true;
	}

	/** The position of the same track, or -1. */
	public int indexOf(AudioItem item)
	{
		for(int i = 0; i < items.size(); i++)
			if(items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	/** The position of the first track with this uri, or -1. */
	public int indexOfUri(String uri)
	{
		for(int i = 0; i < items.size(); i++)
			if(TextUtils.equals(items.get(i).uri, uri))
				return i;
		return -1;
	}

	/**
	 * Builds a playlist from the parallel track arrays of a screen, expanding each playlist entry
	 * into the tracks its M3U file lists. The managers run it on their worker thread and may
	 * cancel it from the main thread.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String folder;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final Context context;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because cancel() is called from the main thread while addTracks and addPlaylist
		 * read the state on the worker thread between tracks and M3U lines.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** The activities' form; they set the id and folder fields. */
		public PlaylistBuilder(Context context)
		{
			this.context = context;
		}

		/** The managers' form; asset playlists are read through the application. */
		public PlaylistBuilder(String id, String folder)
		{
			this(AndromoApplication.getContext());
			this.id = id;
			this.folder = folder;
		}

		/** Adds the tracks of the four parallel string arrays. */
		public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int trackTypes)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(trackTypes));
		}

		/** Adds one track per index; a playlist entry adds one track per entry of its M3U file. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// Leaves PENDING so that isRunning() is true while tracks are added. An earlier cancel
			// keeps CANCELLED, and the loop below then adds nothing.
			setState(PlaylistLoader.LoaderState.RUNNING);
			try
			{
				// Testing the state on each pass lets a cancel stop the loop before the next
				// track. All four arrays are read at the same index, so each needs at least as
				// many entries as files.
				for(int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++)
				{
					TrackType type = TrackType.fromName(trackTypes[i]);
					if(type == TrackType.PLAYLIST)
						addPlaylist(files[i], descriptions[i]);
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				// After a cancel setState leaves CANCELLED in place, so build() still returns
				// null.
				setState(PlaylistLoader.LoaderState.FINISHED);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// One unreadable M3U file fails the whole build, because build() returns null for
				// FAILED.
				setState(PlaylistLoader.LoaderState.FAILED);
			}
			return this;
		}

		/** Reads an M3U file, an asset under the folder or an http(s) URL, adding a track per entry. */
		private void addPlaylist(String file, String description) throws IOException
		{
			boolean remote = isWebAddress(file);
			// Local playlists are assets, placed under folder when one is set: file "a.m3u" with
			// folder "music" opens "music/a.m3u".
			InputStream in = remote ? new URL(file).openStream() : context.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")))
			{
				// The directory part of the playlist's own path, with its trailing slash, is
				// prefixed to relative entries: "lists/a.m3u" gives "lists/", and a name without a
				// slash gives an empty prefix.
				String base = file.substring(0, file.lastIndexOf('/') + 1);
				String title = null;
				String line;
				while((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING)
				{
					line = line.trim();
					// An #EXTINF line gives the title of the next entry, taken from after its
					// first comma, so "#EXTINF:123,Song" gives "Song"; other # lines are skipped.
					if(line.startsWith("#EXTINF:") && line.indexOf(',') > 0)
						title = line.substring(line.indexOf(',') + 1).trim();
					else if(line.length() > 0 && !line.startsWith("#"))
					{
						// Entries of a remote list are resolved against the list's URL. Local
						// entries keep absolute web addresses as they are and otherwise get the
						// base prefix.
						String uri = remote ? new URL(new URL(file), line).toString() : isWebAddress(line) ? line : base + line;
						// Without an #EXTINF title the entry's last path segment serves as its
						// title, and the track type follows the resolved uri.
						items.add(new AudioItem(uri, title != null ? title : line.substring(line.lastIndexOf('/') + 1), description, isWebAddress(uri) ? TrackType.URL : TrackType.ASSET));
						// Cleared so that a title applies to one entry only.
						title = null;
					}
				}
			}
		}

		private static boolean isWebAddress(String uri)
		{
			return uri.startsWith("http://") || uri.startsWith("https://");
		}

		/** The playlist, or null when adding the tracks failed or was cancelled. */
		public Playlist build()
		{
			if(state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			// Copies the items, so later addTracks calls do not change a playlist that has already
			// been built.
			Playlist playlist = new Playlist(id, folder, new ArrayList<>(items));
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The shuffle runs while no track is current, so the first order is fully random.
			if(shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		/** A cancel is final: no later state replaces it. */
		private synchronized void setState(PlaylistLoader.LoaderState state)
		{
			if(this.state != PlaylistLoader.LoaderState.CANCELLED)
				this.state = state;
		}

		public synchronized void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Reads or writes a playlist as a JSON file in the app's private files. Setting state to
	 * CANCELLED from another thread stops a read in progress.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file read was last written, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		/** A loader that reads a file. */
		public PlaylistLoader()
		{
			this(null);
		}

		/** A loader that saves the playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A cancelled read ends quietly
		 * with isCancelled() true.
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A loader cancelled before it starts reads nothing and stays CANCELLED.
			if(state == LoaderState.CANCELLED)
				return;
			state = LoaderState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try(InputStream in = context.openFileInput(filename))
			{
				// A missing file makes openFileInput throw FileNotFoundException; the catch below
				// passes it on unchanged after marking the loader FAILED.
				timestamp = context.getFileStreamPath(filename).lastModified();
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1)
				{
					// Checked between chunks so that a cancel from another thread stops the read
					// early, leaving json unset and the state CANCELLED.
					if(state == LoaderState.CANCELLED)
						return;
					bytes.write(buffer, 0, count);
				}
				if(state == LoaderState.CANCELLED)
					return;
				json = new JSONObject(bytes.toString("UTF-8"));
			}
			catch(IOException | JSONException e)
			{
				throw failed(e);
			}
			state = LoaderState.FINISHED;
		}

		/** The playlist read by load. */
		public Playlist getPlaylist(Context context) throws IOException
		{
			try
			{
				// Needs a finished load(), because json is set only there.
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for(int i = 0; i < array.length(); i++)
				{
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"), TrackType.valueOf(o.getString("type")));
					item.album = text(o, "album");
					item.artist = text(o, "artist");
					item.year = text(o, "year");
					items.add(item);
				}
				Playlist loaded = new Playlist(text(json, "id"), text(json, "folder"), items);
				// Set while shuffleMode is still the constructor's SEQUENTIAL, so no shuffle
				// happens yet; a stored index that is out of range becomes -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// Shuffling after the current index is restored makes the new order start at that
				// track. The play order itself is not saved, so each load draws a fresh one.
				if(loaded.shuffleMode == ShuffleMode.SHUFFLE)
					loaded.shuffle();
				return loaded;
			}
			catch(JSONException | IllegalArgumentException e)
			{
				// An unknown type or mode name rejected by valueOf is also reported as an
				// IOException.
				throw new IOException(e);
			}
		}

		/** Writes the playlist given to the constructor. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONArray array = new JSONArray();
				// org.json leaves out a key whose value is null, and text() reads the missing key
				// back as null.
				for(AudioItem item : playlist.items)
					array.put(new JSONObject().put("title", item.title).put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("uri", item.uri).put("type", item.type.name()));
				JSONObject file = new JSONObject().put("id", playlist.id).put("folder", playlist.folder).put("currentIndex", playlist.currentIndex)
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name()).put("items", array);
				out.write(file.toString().getBytes("UTF-8"));
			}
			catch(IOException | JSONException e)
			{
				throw failed(e);
			}
			state = LoaderState.FINISHED;
		}

		/** Marks the load or save failed; @return e as an IOException */
		private IOException failed(Exception e)
		{
			state = LoaderState.FAILED;
			return e instanceof IOException ? (IOException)e : new IOException(e);
		}

		/** A string value, null when absent. */
		private static String text(JSONObject object, String name) throws JSONException
		{
			// isNull is true both for a missing key and for an explicit JSON null.
			return object.isNull(name) ? null : object.getString(name);
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}
	}
}
