package com.meltevex.nocopyrightsounds;

/**
 * Fallback that shows only the item's title and description. The other fields are blanked so an
 * earlier track's values are not left.
 */
final class Audio416626ShowTrackInfoRunnable
		implements Runnable
{
	final Audio416626 this$0;
	final AudioItem val$item;

	Audio416626ShowTrackInfoRunnable(Audio416626 audio416626, AudioItem audioItem) {
		this$0 = audio416626;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		Audio416626 audio = this$0;
		audio.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
