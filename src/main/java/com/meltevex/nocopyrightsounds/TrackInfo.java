/*
 * Carries an audio file's artist, album and year tags as final strings.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Tags read from an audio file; each may be null.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
