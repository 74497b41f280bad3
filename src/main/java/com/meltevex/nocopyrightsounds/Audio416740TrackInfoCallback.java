/*
 * Applies a tag-read result for one AudioItem to Audio416740 and opens dialog 2. Title and
 * description always come from the item; artist, album and year come from the TrackInfo when it is
 * non-null.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Closes dialog 3 and opens dialog 2 filled with the item's details and any fetched track info.
 */
final class Audio416740TrackInfoCallback implements TrackInfoListener {
    final Audio416740 owner;
    final AudioItem item;

    Audio416740TrackInfoCallback(Audio416740 audio416740, AudioItem audioItem) {
        this.owner = audio416740;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        // Null info still opens the dialog, with artist, album and year blank.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Cleared on every call, so a value set earlier does not remain.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // The fields are set before showDialog so the dialog shows the new values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
