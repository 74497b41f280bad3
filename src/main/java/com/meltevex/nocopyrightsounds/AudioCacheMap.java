/*
 * Keeps per-URI cache items in an insertion-ordered map guarded by the instance lock; reads hand
 * out copies or single values, so callers never hold a live CacheItem. State changes are reported
 * to statusListener after the lock is released. save and load share one binary layout: a version
 * int, an entry count, then per entry the key, state name, cached flag, file name and length,
 * written through AtomicFile. merge folds another map in, while createPath and getDirectory build
 * file locations without touching the map.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. Its methods may be called from any
 * thread. Downloaded files go to an "audio" folder in the app's cache.
 */
public class AudioCacheMap {

	public interface Listener {
		void onDeleteResult(String key, String filePath, boolean success);
	}

	/**
	 * A sentinel that is never changed.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Written first by save and checked first by load, which refuses any other value with an
	 * IOException; a change to the per-entry layout needs a new value here.
	 */
	private static final int FILE_VERSION = 1;

	Listener listener;
	/**
	 * Told of every change of an item's state.
	 */
	AsyncLoader.Listener statusListener;
	/**
	 * LinkedHashMap keeps first-insertion order, which is the order save writes and load restores;
	 * putting an existing key again keeps its place.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(Listener listener) {
		this.listener = listener;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * A copy of the entry, or the empty item when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A copy is returned so the caller's changes never reach the map outside the lock.
		return item != null ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Adds a missing entry. An actual change is reported to statusListener.
	 */
	public void setStatus(String key, CacheItem.CacheState state) {
		boolean changed;
		// changed is worked out under the lock, but the listener is called after it is released,
		// so the callback never runs while this map is locked. Example: setting the same state
		// twice reports only the first call.
		synchronized (this) {
			CacheItem item = entry(key);
			changed = item.state != state;
			item.state = state;
		}
		// Read once into a local so a concurrent change to statusListener cannot split the null
		// check and the call across two different objects.
		AsyncLoader.Listener status = statusListener;
		if (changed && status != null) {
			status.onStatusChanged(key, state);
		}
	}

	/**
	 * Changes only an existing entry.
	 */
	public synchronized void setFlag(String key, boolean cached) {
		// A missing key is ignored rather than created, unlike setStatus and setPath; setLength
		// follows the same rule.
		CacheItem item = items.get(key);
		if (item != null) {
			item.cached = cached;
		}
	}

	/**
	 * Changes only an existing entry.
	 */
	public synchronized void setLength(String key, int length) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.length = length;
		}
	}

	/**
	 * The file path stored for the key, "" when there is none.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/**
	 * Adds a missing entry.
	 */
	public synchronized void setPath(String key, String path) {
		entry(key).fileName = path;
	}

	/**
	 * A path in the cache folder named after the URI's file, e.g. "track-1a2b3c4d.mp3": the hash of
	 * the URI keeps tracks of the same name apart, and gives a URI the same path every time.
	 */
	public String createPath(String uri) {
		// guessFileName supplies a file name for the URI, whose last dot splits base from
		// extension below.
		String name = URLUtil.guessFileName(uri, null, null);
		int dot = name.lastIndexOf('.');
		// With no dot the hash goes at the end, so "track" becomes "track-" followed by the hash.
		if (dot < 0) {
			dot = name.length();
		}
		// toHexString prints a negative hashCode in its eight-digit two's-complement form, so the
		// hash part never carries a minus sign.
		name = name.substring(0, dot) + "-" + Integer.toHexString(uri.hashCode()) + name.substring(dot);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * The app's external cache folder when there is one, else its internal one.
	 */
	public String getDirectory() {
		// Uses the application context rather than a caller's, and only builds the path; the
		// folder itself is not created here.
		Context context = AndromoApplication.getContext();
		File cacheDir = context.getExternalCacheDir();
		// getExternalCacheDir gives null when shared storage is not available, hence the internal
		// fallback.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, "audio").getAbsolutePath();
	}

	/**
	 * Copies the entries of other into this map; on the same key other's entry wins, but one
	 * without a file keeps the file of this map's entry.
	 */
	public void merge(AudioCacheMap other) {
		// Entries are copied under other's lock and applied under this one, so the two locks are
		// never held together and two maps merging into each other cannot deadlock.
		Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
				CacheItem old = items.get(entry.getKey());
				CacheItem item = entry.getValue();
				// Example: this map has key k with file /a.mp3 cached, and other has k with an
				// empty file name; the result takes other's state and length but keeps /a.mp3 and
				// its cached flag.
				if (old != null && item.fileName.length() == 0) {
					item.fileName = old.fileName;
					item.cached = old.cached;
				}
				items.put(entry.getKey(), item);
			}
		}
	}

	/**
	 * Writes the map to the named file in the app's files folder; the old file stays whole until
	 * the new one is complete.
	 */
	public synchronized void save(Context context, String fileName) throws IOException {
		// getFileStreamPath places the file in the app's private files folder, not in the cache
		// folder used for audio.
		AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
		FileOutputStream stream = file.startWrite();
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			out.writeInt(FILE_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				// Stored by enum name, so renaming a CacheState constant leaves older files
				// unreadable by load's valueOf.
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeUTF(item.fileName);
				out.writeInt(item.length);
			}
			// Flushed so the buffered bytes reach the stream before finishWrite syncs and commits
			// it.
			out.flush();
			file.finishWrite(stream);
		} catch (IOException e) {
			// failWrite drops the partial new file and leaves the previous one as it was; writeUTF
			// also ends up here for a string over 65535 encoded bytes.
			file.failWrite(stream);
			throw e;
		}
	}

	/**
	 * Reads a map written by save; a FileNotFoundException tells that there is no such file.
	 */
	public static AudioCacheMap load(Context context, String fileName) throws IOException {
		// openRead throws FileNotFoundException before the try when no file exists, and
		// AudioCacheLoader reports that case separately; a backup left by an unfinished write is
		// restored and read instead.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(context.getFileStreamPath(fileName)).openRead()));
		try {
			if (in.readInt() != FILE_VERSION) {
				throw new IOException("Unknown format of " + fileName);
			}
			AudioCacheMap map = new AudioCacheMap(null);
			// The fields are read in exactly the order save writes them; a count of zero or below
			// gives an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.fileName = in.readUTF();
				item.length = in.readInt();
				map.items.put(key, item);
			}
			return map;
		} finally {
			in.close();
		}
	}

	/**
	 * Finds or creates the entry; callers must hold the lock, since this may change items.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * A field-by-field copy; the strings are shared, and Java strings cannot change.
	 */
	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.cached = item.cached;
		copy.fileName = item.fileName;
		copy.length = item.length;
		return copy;
	}
}
