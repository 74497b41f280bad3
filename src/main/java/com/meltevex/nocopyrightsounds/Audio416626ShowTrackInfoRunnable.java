/*
 * Fills Audio416626's track-info fields from the AudioItem alone and shows dialog 2 after removing
 * dialog 3; no lookup result is involved.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Fallback that shows only the item's title and description. The other fields are blanked so an
 * earlier track's values are not left.
 */
final class Audio416626ShowTrackInfoRunnable
		implements Runnable
{
	final Audio416626 owner;
	final AudioItem item;

	Audio416626ShowTrackInfoRunnable(Audio416626 audio416626, AudioItem audioItem) {
		owner = audio416626;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		// showingTrackInfo is already true at this point, so it is set by the time dialog 2 is
		// requested.
		owner.showDialog(2);
	}
}
