/*
 * Replaces the owner's progress dialog with the track info dialog, using only the item's title and
 * description and leaving the other track info fields empty.
 */
package com.meltevex.nocopyrightsounds;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio416731 owner;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio416731 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    public final void run() {
        owner.removeDialog(Audio416731.DIALOG_PROGRESS);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // The empty strings keep the dialog from showing values left over from a previous track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio416731.DIALOG_TRACK_INFO);
    }
}
