package com.meltevex.nocopyrightsounds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlists of the audio screens.
 */
public class AudioService extends Service
{
	/** What the player is doing; playlists carry it so their rows can show it. */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Called on a playlist manager's worker thread with a freshly loaded playlist. With no running
	 * service there is nothing to tell.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
	}

	/**
	 * Called on a playlist manager's worker thread with the playlist as it was before expansion.
	 * With no running service there is nothing to tell.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
