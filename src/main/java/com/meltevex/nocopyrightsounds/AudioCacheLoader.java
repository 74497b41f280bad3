/*
 * Runs load requests one at a time on IntentService's worker thread, so reading the file never
 * blocks the main thread. Each of the three outcomes sets action and reaches the single answer
 * call at the end, which also receives the original intent.
 */
package com.meltevex.nocopyrightsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME, registers its map with
 * {@link AudioCacheService#putCacheMap} and answers with a LOADED, FILE_NOT_FOUND or ERROR local
 * broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
		String action;
		try {
			// Registered before LOADED goes out, because the service takes the map from there.
			AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
			action = "com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.meltevex.nocopyrightsounds.AudioCacheLoader.broadcast.ERROR";
		}
		AudioCacheSaver.answer(this, intent, action);
	}
}
