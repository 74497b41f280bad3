/*
 * Fills Audio416745's track-info fields straight from an AudioItem, with no lookup, then shows
 * dialog 2 after removing dialog 3.
 */
package com.meltevex.nocopyrightsounds;

final class Audio416745ShowTrackInfoRunnable
    implements Runnable
{

    final Audio416745 audio;
    final AudioItem audioItem;

    Audio416745ShowTrackInfoRunnable(Audio416745 audio,AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // clearTrackInfo comes before the assignments, so it cannot undo them.
        audio.clearTrackInfo();
        // This is the same display as a successful lookup, but only title and description come
        // from the item and every looked-up field is blank.
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // Set before showDialog, so the flag is already true when dialog 2 is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
