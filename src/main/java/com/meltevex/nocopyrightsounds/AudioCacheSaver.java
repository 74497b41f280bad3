/*
 * Saves a cache map that another component registered with AudioCacheService, on the IntentService
 * worker thread, and tells the requester the outcome by local broadcast. onCreate puts the service
 * in the foreground before any request runs. onHandleIntent looks the map up by the FILENAME
 * extra, writes it and picks the reply action. answer sends that action back with all the
 * request's extras, so a receiver can match the reply to its file. answer and getNotification are
 * shared with AudioCacheUpdater.
 */
package com.meltevex.nocopyrightsounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with {@link AudioCacheService#putCacheMap} under extra FILENAME to the
 * file of that name and answers with a SAVED, CANCELLED (no map registered) or ERROR local
 * broadcast that carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must enter the foreground at once.
		startForeground(R.id.audio_cache_notification, getNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.meltevex.nocopyrightsounds.extra.FILENAME");
		// A null map means nothing is registered under that name, so nothing is written and the
		// reply is CANCELLED.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		String action;
		if (cacheMap == null) {
			action = "com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				cacheMap.save(this, fileName);
				action = "com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write is only logged here; the caller learns of it from the ERROR
				// reply.
				action = "com.meltevex.nocopyrightsounds.AudioCacheSaver.broadcast.ERROR";
			}
		}
		answer(this, intent, action);
	}

	/**
	 * Answers the request with a local broadcast of the action that carries the request's extras.
	 */
	static void answer(Context context, Intent request, String action) {
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras, FILENAME among them, lets a receiver tell which request
		// this reply belongs to.
		resultIntent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	/**
	 * The notification shown while a cache file is written. It goes on AudioCacheService's channel
	 * with an id of its own, so it never replaces the download notification.
	 */
	static Notification getNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}
}
