/*
 * Fills Audio416663's track-info fields from the AudioItem alone and shows dialog 2, with dialog 3
 * removed first; nothing fetched is used, so this path works without any lookup.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Shows the track-info dialog with only the item's own title and description. All other fields are
 * blank.
 */
final class Audio416663ShowTrackInfoRunnable implements Runnable {

	final Audio416663	owner;
	final AudioItem 	audioItem;

	Audio416663ShowTrackInfoRunnable(Audio416663 audio416663, AudioItem audioItem) {
		this.owner = audio416663;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
        // clearTrackInfo runs before any field is set, so the assignments below are what dialog 2
        // sees.
        owner.clearTrackInfo();
        
        owner.trackInfoTitle       = audioItem.title;
        owner.trackInfoArtist      = "";
        owner.trackInfoAlbum       = "";
        owner.trackInfoYear        = "";
        owner.trackInfoShoutcast   = "";
        owner.trackInfoDescription = audioItem.description;
        
        // Fields are filled before dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        
        return;
	}
}
