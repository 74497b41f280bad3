package com.meltevex.nocopyrightsounds;

final class Audio416626TrackInfoCallback
		implements TrackInfoListener
{
	final Audio416626 this$0;
	final AudioItem val$item;

	Audio416626TrackInfoCallback(Audio416626 audio416626, AudioItem audioItem) {
		this$0 = audio416626;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio416626 audio = this$0;
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year, so an earlier track's values are not left
		// behind.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
