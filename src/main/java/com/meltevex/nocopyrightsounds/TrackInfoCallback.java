/*
 * Receives fetched track info for one item, replaces the owner's progress dialog with the track
 * info dialog, and fills its fields from the item and the info.
 */
package com.meltevex.nocopyrightsounds;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio416731 owner;
    final AudioItem item;
    TrackInfoCallback(Audio416731 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio416731.DIALOG_PROGRESS);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year empty and only the
        // item's title and description filled in.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before showDialog(DIALOG_TRACK_INFO) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio416731.DIALOG_TRACK_INFO);
    }
}
