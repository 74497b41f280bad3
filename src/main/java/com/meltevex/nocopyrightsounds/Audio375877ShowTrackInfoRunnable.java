/*
 * Builds Audio375877's track info from the AudioItem alone, with no lookup: dialog 3 is removed,
 * the fields are refilled and dialog 2 is shown.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Shows dialog 2 with only the title and description; every other track-info field is blank.
 */
final class Audio375877ShowTrackInfoRunnable implements Runnable {
    final Audio375877 audio;
    final AudioItem item;

    Audio375877ShowTrackInfoRunnable(Audio375877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Set before showDialog, so the flag is already true when dialog 2 is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
