/*
 * Turns a tag-read result for one AudioItem into Audio375877's track-info fields and shows dialog
 * 2; title and description always come from the item, and artist, album and year come from the
 * TrackInfo when there is one.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Holds the item fixed at creation, so a late result is still shown for the item it was requested
 * for.
 */
final class Audio375877TrackInfoCallback implements TrackInfoListener {
    final Audio375877 audio;
    final AudioItem item;

    Audio375877TrackInfoCallback(Audio375877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Null info blanks artist, album and year, so nothing from a previous track carries over.
        // The shoutcast field is always cleared.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
