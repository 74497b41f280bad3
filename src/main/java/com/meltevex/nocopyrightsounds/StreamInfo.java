/*
 * Holds one parsed snapshot of a live stream's status as final fields. A single shared instance
 * with every count at zero stands for "no info". The title stays private behind a getter, while
 * the counts are read directly.
 */
package com.meltevex.nocopyrightsounds;

/**
 * A live stream's status as its SHOUTcast 7.html page gives it.
 */
final class StreamInfo
{
	/**
	 * Built once. Any other instance the constructor makes is a different object, even with the
	 * same values, so only identity marks "no info".
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 while the stream is offline */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	/** Takes the values in the order of the 7.html fields. */
	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** @return the one "no info" instance, which callers compare by identity */
	static StreamInfo empty()
	{
		return EMPTY;
	}

	/** @return the title of the song playing, never null */
	String getSongTitle()
	{
		return songTitle;
	}
}
