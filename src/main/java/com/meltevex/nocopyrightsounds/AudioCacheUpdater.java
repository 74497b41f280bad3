/*
 * Marks one finished download as DOWNLOADED in a named cache file, on the IntentService worker
 * thread. The map comes from AudioCacheService when that file is registered there; otherwise it is
 * read from disk, and a missing file starts an empty map. The key then gets its path, kept flag
 * and state, and the map is written back. Any read or write IOException yields ERROR, and the
 * reply goes out through AudioCacheSaver.answer with the request's extras.
 */
package com.meltevex.nocopyrightsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extras KEY and PATH) as downloaded in the cache file named by extra
 * AUDIO_CACHE_FILENAME, which is not the service's current one, and answers with a SAVED or ERROR
 * local broadcast that carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.KEY");
		String action;
		try {
			// The registered map if that file is in use, else the file itself, else a new map.
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					cacheMap = new AudioCacheMap(null);
				}
			}
			// The same record the service makes of its own downloads.
			cacheMap.setPath(key, intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.PATH"));
			cacheMap.setFlag(key, true);
			cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cacheMap.save(this, fileName);
			action = "com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.meltevex.nocopyrightsounds.AudioCacheUpdater.broadcast.ERROR";
		}
		AudioCacheSaver.answer(this, intent, action);
	}
}
