/*
 * Holds only the nested Listener, which receives a track URI together with its new CacheState.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Something that loads or changes cache items in the background and reports their states.
 */
public interface AsyncLoader {

	interface Listener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
