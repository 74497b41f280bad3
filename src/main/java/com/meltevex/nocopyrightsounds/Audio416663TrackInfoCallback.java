/*
 * Receives a tag-read result for one AudioItem and shows it in Audio416663's dialog 2. The item
 * always supplies the title and description; a non-null TrackInfo supplies artist, album and year,
 * and the shoutcast field is always empty.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Bound to one item at creation, so the result is paired with the item it was requested for.
 */
final class Audio416663TrackInfoCallback implements TrackInfoListener {

	final Audio416663	owner;
	final AudioItem audioItem;
	
	Audio416663TrackInfoCallback(Audio416663 audio416663, AudioItem audioItem) {
		this.owner     = audio416663;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
        
        owner.clearTrackInfo();

        owner.trackInfoTitle       = audioItem.title;
        
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
	        owner.trackInfoArtist      = trackInfo.artist;
	        owner.trackInfoAlbum       = trackInfo.album;
	        owner.trackInfoYear        = trackInfo.year;
        }
        else {
	        owner.trackInfoArtist      = "";
	        owner.trackInfoAlbum       = "";
	        owner.trackInfoYear        = "";
        }

        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = audioItem.description;

        // Fields are set before showDialog, so dialog 2 shows the new values.
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
	}
}
