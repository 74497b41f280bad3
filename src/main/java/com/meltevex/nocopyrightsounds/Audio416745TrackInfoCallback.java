/*
 * Turns a tag-read result for one AudioItem into Audio416745's track-info fields and shows dialog
 * 2.
 */
package com.meltevex.nocopyrightsounds;

final class Audio416745TrackInfoCallback implements TrackInfoListener
{
    final Audio416745 audio;
    final AudioItem audioItem;

    Audio416745TrackInfoCallback(Audio416745 audio,AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title is taken from the item, never from the TrackInfo.
        audio.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so nothing from a previous track stays.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
