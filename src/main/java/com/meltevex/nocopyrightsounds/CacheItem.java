/*
 * Holds the cache state of one track, with one shared EMPTY entry answering for every track that
 * has none.
 */
package com.meltevex.nocopyrightsounds;

/**
 * The cache entry of one track: its state, whether its downloaded file is kept, the file's path and
 * the stored length.
 */
public class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * A new entry starts at NONE, not cached, with no file and a length of 0.
	 */
	public CacheState state = CacheState.NONE;
	/**
	 * True while the downloaded file is kept in the cache.
	 */
	public boolean cached;
	/**
	 * The full path of the downloaded file, "" when there is none.
	 */
	public String fileName = "";
	public int length;

	/**
	 * The shared item for a track without an entry; it is never stored or changed.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
