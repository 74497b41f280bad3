/*
 * Maps configured track-type strings onto four kinds and tells whether a kind is live.
 */
package com.meltevex.nocopyrightsounds;

import java.util.Locale;

/**
 * Kind of a track, from the values of the AudioNNN_track_types arrays: a file under the screen's
 * asset folder, a remote http(s) file, a live stream, or an M3U playlist that expands into tracks.
 */
public enum TrackType
{
	ASSET, URL, LIVE, PLAYLIST;

	/** The type named by a track_types value ("asset", "url", "live" or "playlist"). */
	public static TrackType fromName(String name)
	{
		// Trimming and upper-casing let " live " match LIVE. An unknown name makes valueOf throw
		// IllegalArgumentException, and a null name throws NullPointerException at trim.
		return valueOf(name.trim().toUpperCase(Locale.US));
	}

	/** A live stream has a status page instead of file metadata and is never downloaded. */
	public boolean isLiveStream()
	{
		return this == LIVE;
	}
}
