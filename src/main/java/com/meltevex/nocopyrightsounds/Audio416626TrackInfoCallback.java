/*
 * Applies a tag-read result for one AudioItem to Audio416626 and shows dialog 2: the item supplies
 * title and description, and the TrackInfo supplies artist, album and year.
 */
package com.meltevex.nocopyrightsounds;

final class Audio416626TrackInfoCallback
		implements TrackInfoListener
{
	final Audio416626 owner;
	final AudioItem item;

	Audio416626TrackInfoCallback(Audio416626 audio416626, AudioItem audioItem) {
		owner = audio416626;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so an earlier track's values are not left
		// behind.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Blanked on every call, with or without a result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
